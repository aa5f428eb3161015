/*
 * Holds an identifier and value string pair that Gson fills from the JSON keys of the same names,
 * and that can be passed through an Android Parcel.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Qualifier(
    @SerializedName("identifier")
    var identifier: String? = null,
    @SerializedName("value")
    var value: String? = null
): Parcelable {
    /**
     * Writes both strings in a fixed order that createFromParcel reads back by position, and a
     * null string round-trips as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
        dest.writeString(value)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Qualifier> {
        override fun createFromParcel(parcel: Parcel): Qualifier {
            return Qualifier(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<Qualifier?> {
            return arrayOfNulls(size)
        }
    }
}
