/*
 * Holds a care plan resource (its name, id, GUID and latest version number), read from JSON by
 * Gson, and shows its name as display text. All four fields are non-null, so the parcel format has
 * no presence markers. writeToParcel writes int, string, string, int, and CREATOR reads them back
 * in that order.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Data class that represents a Care Plan resource.
 *
 * @property latestVersionNumber The latest version of the care plan.
 */
class CarePlanResources(

    @SerializedName("LatestVersionNumber")
    val latestVersionNumber: Int,

    @SerializedName("Name")
    var name: String,

    @SerializedName("ResourceGuid")
    val resourceGuid: String,

    @SerializedName("ResourceId")
    val resourceId: Int

) : Parcelable, IDisplayText {
    override val displayText: String? get() {
        return name
    }
    override fun describeContents(): Int {
        return 0
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarePlanResources) return false

        if (latestVersionNumber != other.latestVersionNumber) return false
        if (name != other.name) return false
        if (resourceGuid != other.resourceGuid) return false
        if (resourceId != other.resourceId) return false

        return true
    }

    /**
     * Int fields go in as their own values. With version 2, the fold starts at 2 and becomes 62
     * plus the name's hash.
     */
    override fun hashCode(): Int {
        var result = latestVersionNumber
        result = 31 * result + name.hashCode()
        result = 31 * result + resourceGuid.hashCode()
        result = 31 * result + resourceId
        return result
    }

    override fun toString(): String {
        return "CarePlanResources(latestVersionNumber=$latestVersionNumber, name=$name, resourceGuid=$resourceGuid, resourceId=$resourceId)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(latestVersionNumber)
        out.writeString(name)
        out.writeString(resourceGuid)
        out.writeInt(resourceId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CarePlanResources> {
            // The !! calls throw NullPointerException if a string slot holds null, which
            // writeToParcel does not write, because name and resourceGuid are non-null.
            override fun createFromParcel(parcel: Parcel) = CarePlanResources(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt()
            )

            override fun newArray(size: Int): Array<CarePlanResources?> = arrayOfNulls(size)
        }
    }
}
