/*
 * Holds the prompt text and code of a component's no item; Gson reads it from JSON, and the parcel
 * carries the prompt and then the code.
 */
package com.beltalia.emismobile.entities.templates

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class NoItem() : Parcelable {

    @SerializedName("prompt")
    var prompt: String? = null

    @SerializedName("codeDefinition")
    var codeDefinition: Code? = null

    /**
     * Reads in the order writeToParcel writes: the prompt, then the code through Code's CREATOR,
     * found with Code's class loader.
     */
    protected constructor(`in`: Parcel) : this() {
        prompt = `in`.readString()
        codeDefinition = `in`.readParcelable(Code::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(prompt)
        // The code is nested as a Parcelable; a null code is written as null and read back as
        // null.
        dest.writeParcelable(codeDefinition, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NoItem> {
        override fun createFromParcel(parcel: Parcel): NoItem {
            return NoItem(parcel)
        }

        override fun newArray(size: Int): Array<NoItem?> {
            return arrayOfNulls(size)
        }
    }
}
