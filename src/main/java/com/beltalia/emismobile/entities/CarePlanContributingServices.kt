/*
 * Carries one contributing service of a care plan, either built by Gson from JSON keys or passed
 * between Android components as a Parcelable. writeToParcel and createFromParcel must handle the
 * four fields in the same order. Each nullable number travels as a presence int, 0 for null or 1
 * for a value, followed by the value only when it is present.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * carePlanId has no SerializedName, so Gson uses the key "carePlanId". As a data class, equals and
 * hashCode cover all four properties.
 */
data class CarePlanContributingServices(@SerializedName("carePlanDetailId") @JvmField var carePlanDetailId: Long? = null, @SerializedName("serviceId") @JvmField var serviceId: Long? = null, @SerializedName("serviceName") @JvmField var serviceName: String? = null, @JvmField var carePlanId: Int? = null) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CarePlanContributingServices> {
            override fun newArray(size: Int): Array<CarePlanContributingServices?> = arrayOfNulls(size)

            override fun createFromParcel(input: Parcel): CarePlanContributingServices = CarePlanContributingServices(
                    carePlanDetailId = if (input.readInt() == 0) {
                        null
                    } else {
                        input.readLong()
                    },
                    serviceId = if (input.readInt() == 0) {
                        null
                    } else {
                        input.readLong()
                    },
                    serviceName = input.readString(),
                    carePlanId = if (input.readInt() == 0) {
                        null
                    } else {
                        input.readInt()
                    }
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // For example, carePlanDetailId 5, serviceId null, serviceName "Clinic" and carePlanId 2
        // are written as 1, 5L, 0, "Clinic", 1, 2, and createFromParcel rebuilds the same four
        // values from that sequence.
        if (carePlanDetailId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(carePlanDetailId!!)
        }

        if (serviceId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(serviceId!!)
        }

        out.writeString(serviceName)

        if (carePlanId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(carePlanId!!)
        }

    }
}
