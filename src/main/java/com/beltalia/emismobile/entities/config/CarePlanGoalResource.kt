/*
 * Names a goal resource by name, GUID and latest version number, as mapped by Gson, and shows its
 * name through IDisplayText. writeToParcel and the private Parcel constructor, reached through
 * CREATOR, write and read the same three fields in the same order.
 */
package com.beltalia.emismobile.entities.config

import android.os.Parcel
import android.os.Parcelable
import com.beltalia.emismobile.entities.IDisplayText
import com.google.gson.annotations.SerializedName

data class CarePlanGoalResource(@SerializedName("LatestVersionNumber") val latestVersionNumber: Int,
                                @SerializedName("Name") val name: String,
                                @SerializedName("ResourceGuid") val resourceGuid: String)
    : Parcelable, IDisplayText {

    override val displayText: String get() {
        // Gson may leave name null despite its declared type
        return name ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(latestVersionNumber)
        out.writeString(name)
        out.writeString(resourceGuid)
    }

    /**
     * A null name read from the parcel becomes an empty string, matching displayText. A null
     * resourceGuid instead throws at the !!.
     */
    private constructor(parcel: Parcel) : this(latestVersionNumber = parcel.readInt(),
            name = parcel.readString() ?: "",
            resourceGuid = parcel.readString()!!)

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanGoalResource> = object : Parcelable.Creator<CarePlanGoalResource> {
            override fun createFromParcel(parcel: Parcel): CarePlanGoalResource {
                return CarePlanGoalResource(
                        parcel)
            }

            override fun newArray(size: Int): Array<CarePlanGoalResource?> {
                return arrayOfNulls(size)
            }
        }
    }
}
