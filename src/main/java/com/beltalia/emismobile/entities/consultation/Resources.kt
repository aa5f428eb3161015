/*
 * Describes a named, typed resource with an optional version, deserialized by Gson and carried
 * through an Android Parcel whose write and read sides must list the fields in the same order.
 */
package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Resources(
    @SerializedName("resourceGuid")
    var resourceGuid: String? = null,
    @SerializedName("resourceType")
    var resourceType: String? = null,
    @SerializedName("version")
    var version: Int? = null,
    @SerializedName("name")
    var name: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(p0: Parcel, p1: Int) {
        p0.writeString(resourceGuid)
        p0.writeString(resourceType)
        // The version is preceded by a presence flag: version 3 writes 1 then 3, null writes only
        // 0, and createFromParcel reads the second int only when the flag is nonzero.
        if (version == null) {
            p0.writeInt(0)
        }
        else {
            p0.writeInt(1)
            p0.writeInt(version!!)
        }
        p0.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<Resources> {
        override fun createFromParcel(parcel: Parcel): Resources {
            val resourceGuid = parcel.readString()
            val resourceType = parcel.readString()
            val version = if(parcel.readInt() == 0) null else parcel.readInt()
            val name = parcel.readString()
            return Resources(resourceGuid, resourceType, version, name)
        }

        override fun newArray(size: Int): Array<Resources?> {
            return arrayOfNulls(size)
        }
    }
}
