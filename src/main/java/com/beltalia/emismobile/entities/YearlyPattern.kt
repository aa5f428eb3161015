/*
 * Holds DayCount as an integer and MonthCount as a nullable string, both mapped by Gson and filled
 * after the no-argument constructor. It defines no equals, so unlike WeeklyPattern two instances
 * compare by identity.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class YearlyPattern : Parcelable {
    @JvmField
    @SerializedName("DayCount")
    var dayCount = 0

    /**
     * Typed as a nullable String, so it stays null when the JSON has no MonthCount.
     */
    @JvmField
    @SerializedName("MonthCount")
    var monthCount: String? = null

    constructor() {}
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<YearlyPattern?> = object : Parcelable.Creator<YearlyPattern?> {
            override fun createFromParcel(parcel: Parcel): YearlyPattern? {
                parcel.readInt()
                return YearlyPattern()
            }

            override fun newArray(size: Int): Array<YearlyPattern?> {
                return arrayOfNulls(size)
            }
        }
    }
}
