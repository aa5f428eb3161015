/*
 * Holds a weekly recurrence that Gson fills from FrequencyPerDay, End and Pattern, with equality
 * over all three fields. Only a marker int crosses a Parcel, so a received copy has frequency 0
 * and null end details and pattern, whatever was sent.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class RecurrenceWeekly : Parcelable {

    @SerializedName("FrequencyPerDay")
    @JvmField var frequencyPerDay: Int = 0

    @SerializedName("End")
    @JvmField var endDetails: RecurrenceEndDetails? = null

    @SerializedName("Pattern")
    @JvmField var pattern: WeeklyPattern? = null

    /**
     * Checks run from cheapest to nested: type first, then the int, then end details through their
     * equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (other !is RecurrenceWeekly)
            return false
        if (other.frequencyPerDay != frequencyPerDay)
            return false
        if (other.endDetails != endDetails)
            return false
        // A null pattern matches only a null pattern on other; a non-null pattern needs an equal one.
        return pattern == other.pattern
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Must remain the only write, matching the one readInt in CREATOR, or later data on the
        // same Parcel is misread.
        out.writeInt(1)
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RecurrenceWeekly> = object : Parcelable.Creator<RecurrenceWeekly> {
            override fun createFromParcel(parcel: Parcel): RecurrenceWeekly {
                parcel.readInt() // Only a placeholder value is parcelled; fields are not restored
                return RecurrenceWeekly()
            }

            override fun newArray(size: Int): Array<RecurrenceWeekly?> {
                return arrayOfNulls<RecurrenceWeekly>(size)
            }
        }
    }
}
