/*
 * Holds a display text with a label, key and selection flag, and makes the object Parcelable
 * through the CREATOR companion and the parcel constructor. Only displayText is written and read
 * back, so after a parcel round trip label and key are null and selected is false.
 */
package com.beltalia.emismobile.carerecord.model

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.IDisplayText

class TextItem : Parcelable, IDisplayText {
    override var displayText: String? = null
    var label: String? = null
    var key: String? = null
    var selected: Boolean = false


    constructor(parcel: Parcel) {
        displayText = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayText)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor() {

    }

    companion object CREATOR : Parcelable.Creator<TextItem> {
        override fun createFromParcel(parcel: Parcel): TextItem {
            return TextItem(parcel)
        }

        override fun newArray(size: Int): Array<TextItem?> {
            return arrayOfNulls(size)
        }
    }

}
