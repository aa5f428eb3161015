/*
 * Holds the three text fields of a quarterly recurrence pattern, mapped by Gson from capitalised
 * JSON keys. As a Parcelable it writes only a marker int, and createFromParcel reads that int back
 * and returns a new instance whose fields are null.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class QuarterlyPattern : Parcelable {

    @SerializedName("DayType")
    @JvmField var dayType: String? = null

    @SerializedName("MonthInQuarter")
    @JvmField var monthInQuarter: String? = null

    @SerializedName("DayPattern")
    @JvmField var dayPattern: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<QuarterlyPattern> = object : Parcelable.Creator<QuarterlyPattern> {
            override fun newArray(size: Int): Array<QuarterlyPattern?> {
                return arrayOfNulls(size)
            }

            // Must read exactly what writeToParcel wrote, one int, so the two stay in step.
            override fun createFromParcel(parcel: Parcel): QuarterlyPattern {
                val p = QuarterlyPattern()
                parcel.readInt()
                return p
            }
        }
    }
}
