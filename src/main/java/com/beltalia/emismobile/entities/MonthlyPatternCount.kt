/*
 * Carries a month count and a day count that Gson reads from MonthCount and DayCount; either one
 * stays 0 when its key is missing, because the no-argument constructor runs the initializers.
 * @JvmField makes both plain public fields for Java code. The parcel holds only one marker int, so
 * createFromParcel returns an instance with both counts at 0.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MonthlyPatternCount : Parcelable {

    @SerializedName("MonthCount")
    @JvmField var monthCount: Int = 0

    @SerializedName("DayCount")
    @JvmField var dayCount: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MonthlyPatternCount> = object : Parcelable.Creator<MonthlyPatternCount> {
            override fun createFromParcel(`in`: Parcel): MonthlyPatternCount {
                `in`.readInt()
                return MonthlyPatternCount()
            }

            override fun newArray(size: Int): Array<MonthlyPatternCount?> {
                return arrayOfNulls(size)
            }
        }
    }
}
