/*
 * Holds a recurrence's start date, its description and one slot for each kind (daily, weekly,
 * monthly, quarterly, yearly and none), each mapped by Gson from a capitalised key. equals
 * requires every slot to match and delegates to each slot type's own equals. The companion object
 * is itself the Parcelable creator, so Android finds it as the static CREATOR field.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class RecurrencePattern : Parcelable {
    @SerializedName("StartDate")
    @JvmField var startDate: String? = null

    @SerializedName("Description")
    @JvmField var description: String? = null

    @SerializedName("Daily")
    @JvmField var daily: RecurrenceDaily? = null

    @SerializedName("Weekly")
    @JvmField var weekly: RecurrenceWeekly? = null

    @SerializedName("Monthly")
    @JvmField var monthly: RecurrenceMonthly? = null

    @SerializedName("Quarterly")
    @JvmField var quarterly: RecurrenceQuarterly? = null

    @SerializedName("Yearly")
    @JvmField var yearly: RecurrenceYearly? = null

    @SerializedName("None")
    @JvmField var none: RecurrenceNone? = null

    /**
     * All recurrence slots must match in both directions, null included.
     */
    override fun equals(obj: Any?): Boolean {

        if (obj == null || obj !is RecurrencePattern) {
            return false
        }

        if (startDate != obj.startDate) {
            return false
        }

        if (description != obj.description) {
            return false
        }

        if (daily != obj.daily) {
            return false
        }

        if (monthly != obj.monthly) {
            return false
        }

        if (weekly != obj.weekly) {
            return false
        }

        if (quarterly != obj.quarterly) {
            return false
        }

        if (yearly != obj.yearly) {
            return false
        }

        // RecurrenceNone has no equals override, so RecurrenceNone objects compare by identity.
        // Only the same instance, or two nulls, match here.
        return none == obj.none
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }


    companion object CREATOR : Parcelable.Creator<RecurrencePattern> {
        /**
         * Reads the single marker int written by writeToParcel and returns a pattern with all
         * slots null.
         */
        override fun createFromParcel(parcel: Parcel): RecurrencePattern {
            parcel.readInt()
            return RecurrencePattern()
        }

        override fun newArray(size: Int): Array<RecurrencePattern?> {
            return arrayOfNulls(size)
        }
    }
}
