/*
 * Holds a monthly recurrence: a per-day frequency, a MonthlyPattern and end details, all mapped
 * from capitalised JSON keys. equals checks the frequency, then the end, then the pattern, and
 * each nullable part matches only when both sides are null or equal by their own equals.
 * Parcelling uses one marker int.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class RecurrenceMonthly : Parcelable {
    @SerializedName("FrequencyPerDay")
    @JvmField var frequencyPerDay: Int = 0

    @SerializedName("Pattern")
    @JvmField var pattern: MonthlyPattern? = null

    @SerializedName("End")
    @JvmField var end: RecurrenceEndDetails? = null

    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is RecurrenceMonthly) {
            return false
        }

        // The cheapest check comes first: an int comparison rejects a mismatch before any nested
        // equals runs.
        if (frequencyPerDay != obj.frequencyPerDay) {
            return false
        }

        // Uses RecurrenceEndDetails.equals, so two separate end objects with the same occurrence
        // count match.
        if (end != obj.end) {
            return false
        }

        if (pattern != (obj as RecurrenceMonthly).pattern) {
            return false
        }

        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RecurrenceMonthly> = object : Parcelable.Creator<RecurrenceMonthly> {
            override fun newArray(size: Int): Array<RecurrenceMonthly?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): RecurrenceMonthly {
                val p = RecurrenceMonthly()
                parcel.readInt()
                return p
            }
        }
    }
}
