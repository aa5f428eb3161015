/*
 * Links a service id to its list of ServiceType entries, which Gson maps from the ServiceId and
 * ServiceTypes keys. It parcels the id, then a count, then each entry inline, and CREATOR reads
 * them back in that order through ServiceType.CREATOR. equals and hashCode use both fields, and
 * list equality relies on ServiceType's own equals.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class OrganisationServiceType constructor(
    @SerializedName("ServiceId") val serviceId: String,
    @SerializedName("ServiceTypes") val serviceTypes: List<ServiceType>
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrganisationServiceType) return false
        if (this.serviceId != other.serviceId) return false
        if (this.serviceTypes != other.serviceTypes) return false
        return true
    }

    /**
     * Starts from serviceId's hash, multiplies it by 31 and adds the list's hash, so two instances
     * that are equal by both fields always hash equal.
     */
    override fun hashCode(): Int {
        var result = serviceId.hashCode()
        result = 31 * result + serviceTypes.hashCode()
        return result
    }

    override fun toString(): String {
        return "OrganisationServiceType(serviceId=$serviceId, serviceTypes=$serviceTypes)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.serviceId)
        // The count comes first, then each item's own fields inline. The reader calls
        // ServiceType.CREATOR directly, so items must be written with their own writeToParcel and
        // never through writeParcelable.
        dest.writeInt(this.serviceTypes.size)
        for (item in this.serviceTypes) {
            item.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrganisationServiceType> = object : Parcelable.Creator<OrganisationServiceType> {
            override fun createFromParcel(source: Parcel): OrganisationServiceType {
                // The !! holds because writeToParcel always writes the non-null serviceId first.
                val serviceId = source.readString()!!
                val size = source.readInt()
                // A count of zero gives an empty list, and the loop reads exactly size entries in
                // the order they were written.
                val serviceTypes = ArrayList<ServiceType>(size)
                for (i in 0..<size) {
                    serviceTypes.add(ServiceType.CREATOR.createFromParcel(source))
                }
                return OrganisationServiceType(serviceId, serviceTypes)
            }

            override fun newArray(size: Int): Array<OrganisationServiceType?> {
                return arrayOfNulls(size)
            }
        }
    }
}
