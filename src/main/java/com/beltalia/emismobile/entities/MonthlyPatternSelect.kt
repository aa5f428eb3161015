/*
 * Carries a day pattern, a day type and a month count that Gson reads from DayPattern, DayType and
 * MonthCount. The strings stay null and the count stays 0 when their keys are missing, and
 * @JvmField makes all three plain public fields for Java code. Parcelling writes one marker int
 * and reads it back into a new instance, so none of the values are carried across.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MonthlyPatternSelect : Parcelable {

    @SerializedName("DayPattern")
    @JvmField var dayPattern: String? = null

    @SerializedName("DayType")
    @JvmField var dayType: String? = null

    @SerializedName("MonthCount")
    @JvmField var monthCount: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MonthlyPatternSelect> = object : Parcelable.Creator<MonthlyPatternSelect> {
            override fun createFromParcel(`in`: Parcel): MonthlyPatternSelect {
                `in`.readInt()
                return MonthlyPatternSelect()
            }

            override fun newArray(size: Int): Array<MonthlyPatternSelect?> {
                return arrayOfNulls(size)
            }
        }
    }
}
