/*
 * Carries a user's job category and service as a data class, so equals, hashCode and copy come
 * from its four constructor properties. writeToParcel and CREATOR use the same field order and put
 * a presence flag before each nullable Int, which lets a null value survive a round trip.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

data class UserDataStamp(
    var jobCategoryId: Int? = 0,
    var jobCategoryName: String? = null,
    var serviceId: Int? = null,
    var serviceName: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Flag 0 means null and no value follows; flag 1 is followed by the value, so a
        // jobCategoryId of 7 writes 1 and then 7.
        if (jobCategoryId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            jobCategoryId?.let { out.writeInt(it) }
        }
        out.writeString(jobCategoryName)
        if (serviceId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            serviceId?.let { out.writeInt(it) }
        }
        out.writeString(serviceName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserDataStamp> = object : Parcelable.Creator<UserDataStamp> {
            override fun createFromParcel(parcel: Parcel): UserDataStamp {
                // The flag is read first, and the second readInt runs only when the flag is
                // non-zero, which matches what writeToParcel wrote.
                val jobCategoryId = if (parcel.readInt() == 0) null else parcel.readInt()
                val jobCategoryName = parcel.readString()
                val serviceId = if (parcel.readInt() == 0) null else parcel.readInt()
                val serviceName = parcel.readString()
                return UserDataStamp(jobCategoryId, jobCategoryName, serviceId, serviceName)
            }

            override fun newArray(size: Int): Array<UserDataStamp?> = arrayOfNulls(size)
        }
    }
}
