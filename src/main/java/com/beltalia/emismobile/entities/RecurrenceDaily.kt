package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class RecurrenceDaily : Parcelable {

    @SerializedName("FrequencyPerDay")
    @JvmField var frequencyPerDay: Int = 0

    @SerializedName("Pattern")
    @JvmField var pattern: DailyPattern? = null

    @SerializedName("End")
    @JvmField var end: RecurrenceEndDetails? = null

    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is RecurrenceDaily) {
            return false
        }

        if (frequencyPerDay != obj.frequencyPerDay) {
            return false
        }

        // Pattern is compared on both sides. A null pattern matches only a null pattern
        // on the other object.
        if (pattern != obj.pattern) {
            return false
        }

        // The same rule applies to end: a null end matches only a null end.
        return end == obj.end
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RecurrenceDaily> = object : Parcelable.Creator<RecurrenceDaily> {
            override fun newArray(size: Int): Array<RecurrenceDaily?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): RecurrenceDaily {
                val p = RecurrenceDaily()
                parcel.readInt()
                return p
            }
        }
    }
}
