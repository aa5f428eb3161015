/*
 * Holds a yearly recurrence that Gson fills from FrequencyPerDay, End and Pattern and compares
 * field by field. Parcelling writes one marker int and recreates an empty instance, so frequency,
 * end details and pattern do not survive a trip through a Parcel.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class RecurrenceYearly : Parcelable {

    @SerializedName("FrequencyPerDay")
    @JvmField var frequencyPerDay: Int = 0

    @SerializedName("End")
    @JvmField var endDetails: RecurrenceEndDetails? = null

    @SerializedName("Pattern")
    @JvmField var pattern: YearlyPattern? = null

    /**
     * Two instances match only if frequency, end details and pattern are all equal, with null end
     * details or pattern matching only null.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (other !is RecurrenceYearly)
            return false
        if (other.frequencyPerDay != frequencyPerDay)
            return false
        if (other.endDetails != endDetails)
            return false
        if (other.pattern != pattern)
            return false
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // One int out here, one readInt in CREATOR; keeping the counts equal keeps the Parcel
        // aligned.
        out.writeInt(1)
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RecurrenceYearly> = object : Parcelable.Creator<RecurrenceYearly> {
            override fun createFromParcel(parcel: Parcel): RecurrenceYearly {
                parcel.readInt() // Only a placeholder value is parcelled; fields are not restored
                return RecurrenceYearly()
            }

            override fun newArray(size: Int): Array<RecurrenceYearly?> {
                return arrayOfNulls<RecurrenceYearly>(size)
            }
        }
    }
}
