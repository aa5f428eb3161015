/*
 * Holds a titled section of lines for display, mapped by Gson and passed as a Parcelable; equals
 * compares all four fields, with lines compared element by element.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Section : Parcelable {
    @SerializedName("lines")
    var lines: List<Line>? = null
    @SerializedName("title")
    var title: String? = null
    private var subtitle: String? = null
    private var sortOrder = 0

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is Section) return false
        if (subtitle != other.subtitle) return false
        if (lines != other.lines) return false
        if (title != other.title) return false
        return if (sortOrder != other.sortOrder) false else true
    }

    constructor() {}

    /**
     * Reads back only the single int that writeToParcel writes, so every field keeps its default
     * value.
     */
    private constructor(parcel: Parcel) {
        parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<Section> {
        override fun createFromParcel(parcel: Parcel?): Section? {
            return Section(parcel!!)
        }

        override fun newArray(size: Int): Array<Section?> {
            return arrayOfNulls<Section>(size)
        }
    }
}
