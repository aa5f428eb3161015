/*
 * Holds the occurrence count that ends a recurrence, mapped from the Occurrences JSON key.
 * Equality depends on that count alone, so two ends with 10 occurrences are equal. Parcelling
 * writes and reads back one marker int, which gives a fresh instance with occurrences set to 0.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class RecurrenceEndDetails : Parcelable {

    @SerializedName("Occurrences")
    @JvmField var occurrences: Int = 0

    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is RecurrenceEndDetails) {
            return false
        }

        // An unset count of 0 equals another unset count.
        return occurrences == obj.occurrences
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RecurrenceEndDetails> = object : Parcelable.Creator<RecurrenceEndDetails> {
            override fun newArray(size: Int): Array<RecurrenceEndDetails?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): RecurrenceEndDetails {
                val p = RecurrenceEndDetails()
                parcel.readInt()
                return p
            }
        }
    }
}
