/*
 * Groups a MonthlyPatternSelect and a MonthlyPatternCount, which Gson fills from the keys
 * PatternSelect and PatternCount; @JvmField exposes both to Java as plain public fields. The
 * parcel form writes one marker int, and createFromParcel returns a new MonthlyPattern, so neither
 * part is carried through a Parcel.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MonthlyPattern : Parcelable {

    @SerializedName("PatternSelect")
    @JvmField var patternSelect: MonthlyPatternSelect? = null

    @SerializedName("PatternCount")
    @JvmField var patternCount: MonthlyPatternCount? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MonthlyPattern> = object : Parcelable.Creator<MonthlyPattern> {
            override fun createFromParcel(`in`: Parcel): MonthlyPattern {
                `in`.readInt()
                return MonthlyPattern()
            }

            override fun newArray(size: Int): Array<MonthlyPattern?> {
                return arrayOfNulls(size)
            }
        }
    }
}
