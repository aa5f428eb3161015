/*
 * Holds two integers, Count and Days, which Gson reads under those capitalised JSON names. Both
 * default to 0 and are set after the no-argument constructor.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class WeeklyPattern : Parcelable {
    @JvmField
    @SerializedName("Count")
    var count = 0

    @JvmField
    @SerializedName("Days")
    var days = 0
    /**
     * Two patterns are equal only when count and days both match; for example count 2 and days 5
     * equals 2 and 5 but not 2 and 6.
     */
    override fun equals(other: Any?): Boolean {
        if (other is WeeklyPattern) {
            if (count != other.count) {
                return false
            }
            return if (days != other.days) {
                false
            } else true
        }
        return false
    }

    constructor() {}
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeeklyPattern?> = object : Parcelable.Creator<WeeklyPattern?> {
            override fun createFromParcel(parcel: Parcel): WeeklyPattern? {
                parcel.readInt()
                return WeeklyPattern()
            }

            override fun newArray(size: Int): Array<WeeklyPattern?> {
                return arrayOfNulls(size)
            }
        }
    }
}
