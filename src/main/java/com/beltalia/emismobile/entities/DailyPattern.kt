/*
 * Holds a daily recurrence setting bound from JSON under "DayPattern" and "EveryWeekday", with
 * @JvmField exposing both as plain fields to Java. Two patterns are equal when both fields match;
 * parcelling carries only a placeholder int, so CREATOR returns a pattern with a null dayPattern
 * and everyWeekday false.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class DailyPattern : Parcelable {
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is DailyPattern) {
            return false
        }
        val rightObj = other 

        if (dayPattern != rightObj.dayPattern) return false

        if (everyWeekday != rightObj.everyWeekday) return false

        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Only a placeholder int is written; the pattern's data is not parcelled
        out.writeInt(1)
    }

    @SerializedName("DayPattern")
    @JvmField var dayPattern: String? = null

    /**
     * Stays false when the JSON omits EveryWeekday, since Gson starts from the no-argument
     * constructor's defaults.
     */
    @SerializedName("EveryWeekday")
    @JvmField var everyWeekday = false

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DailyPattern?> = object : Parcelable.Creator<DailyPattern?> {
            override fun newArray(size: Int): Array<DailyPattern?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): DailyPattern? {
                // Only a placeholder int is parcelled; an empty pattern is returned
                parcel.readInt()
                return DailyPattern()
            }
        }
    }
}
