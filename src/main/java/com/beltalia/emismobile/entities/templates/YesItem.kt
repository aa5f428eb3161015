/*
 * Holds a prompt and a Code definition that Gson fills from the "prompt" and "codeDefinition" JSON
 * keys, and lets the object move between Android components as a Parcelable.
 */
package com.beltalia.emismobile.entities.templates

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class YesItem() : Parcelable {

    @SerializedName("prompt")
    var prompt: String? = null

    @SerializedName("codeDefinition")
    var codeDefinition: Code? = null

    /**
     * Reads the fields in the same order that writeToParcel writes them, prompt first and
     * codeDefinition second, because reversing either side would misread the parcel.
     */
    constructor(parcel: Parcel) : this() {
        prompt = parcel.readString()
        codeDefinition = parcel.readParcelable(Code::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(prompt)
        parcel.writeParcelable(codeDefinition, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<YesItem> {
        override fun createFromParcel(parcel: Parcel): YesItem {
            return YesItem(parcel)
        }

        override fun newArray(size: Int): Array<YesItem?> {
            return arrayOfNulls(size)
        }
    }

}
