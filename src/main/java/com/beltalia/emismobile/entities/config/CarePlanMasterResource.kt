/*
 * Names a master resource by name, GUID and latest version number, as mapped by Gson. It can be
 * passed through an Android Parcel, where writeToParcel and the private Parcel constructor use the
 * same three-field order.
 */
package com.beltalia.emismobile.entities.config

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CarePlanMasterResource(@SerializedName("LatestVersionNumber") val latestVersionNumber: Int,
                                  @SerializedName("Name") val name: String,
                                  @SerializedName("ResourceGuid") val resourceGuid: String)
    : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The layout is int, string, string, the same as CarePlanGoalResource, so the two can be
     * parcelled alike.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(latestVersionNumber)
        out.writeString(name)
        out.writeString(resourceGuid)
    }

    /**
     * A null name is read back as an empty string, while resourceGuid must not be null.
     */
    private constructor(parcel: Parcel) : this(latestVersionNumber = parcel.readInt(),
            name = parcel.readString() ?: "",
            resourceGuid = parcel.readString()!!)

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanMasterResource> = object : Parcelable.Creator<CarePlanMasterResource> {
            override fun createFromParcel(parcel: Parcel): CarePlanMasterResource {
                return CarePlanMasterResource(
                        parcel)
            }

            override fun newArray(size: Int): Array<CarePlanMasterResource?> {
                return arrayOfNulls(size)
            }
        }
    }
}
