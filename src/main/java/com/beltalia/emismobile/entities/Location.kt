/*
 * Models a location read from JSON by Gson, which maps the keys Id, DisplayName and LocationId
 * onto its properties, and exposes displayName through IDisplayText. Its parcel form holds one int
 * and no field values, so createFromParcel returns a Location with every property at its default.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Location : Parcelable, IDisplayText {
    @SerializedName("Id")
    var externalId: String? = null

    @SerializedName("DisplayName")
    var displayName: String? = null

    @SerializedName("LocationId")
    var locationId: Int? = null

    /**
     * Without a SerializedName, Gson matches this to a JSON key named type.
     */
    var type: Int = 0

    override val displayText: String? get() {
        return displayName
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Location> = object : Parcelable.Creator<Location> {
            override fun createFromParcel(`in`: Parcel): Location {
                `in`.readInt()
                return Location()
            }

            override fun newArray(size: Int): Array<Location?> {
                return arrayOfNulls(size)
            }
        }
    }
}
