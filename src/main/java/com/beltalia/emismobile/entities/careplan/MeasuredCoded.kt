/*
 * Holds measured and target readings for a care-plan item, including separate systolic and
 * diastolic values, along with their dates as strings, and passes them between Android components
 * as a Parcelable. Being a data class, its equals, hashCode, toString and copy come from the eight
 * constructor properties.
 */
package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable

data class MeasuredCoded(
    @JvmField var diastolicNewValue: Double? = null,
    @JvmField var diastolicTargetValue: Double? = null,
    @JvmField var newValue: Double? = null,
    @JvmField var newValueDate: String? = null,
    @JvmField var systolicNewValue: Double? = null,
    @JvmField var systolicTargetValue: Double? = null,
    @JvmField var targetDate: String? = null,
    @JvmField var targetValue: Double? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each Double is written as a marker int, 0 for null or 1 for present, and only then the
     * value. For example, a newValue of 7.5 writes 1 and then 7.5, while a null writes only 0. The
     * two date strings use writeString, which also carries null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        diastolicNewValue.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeDouble(it) }
        diastolicTargetValue.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeDouble(it) }
        newValue.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeDouble(it) }
        parcel.writeString(newValueDate)
        systolicNewValue.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeDouble(it) }
        systolicTargetValue.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeDouble(it) }
        parcel.writeString(targetDate)
        targetValue.also { parcel.writeInt(if(it == null) 0 else 1); if(it != null) parcel.writeDouble(it) }
    }

    companion object CREATOR : Parcelable.Creator<MeasuredCoded> {
        /**
         * Arguments are read positionally in the same order as writeToParcel. A marker of 0 gives
         * null without reading a Double.
         */
        override fun createFromParcel(parcel: Parcel): MeasuredCoded {
            return MeasuredCoded(
                if(parcel.readInt() == 0) null else parcel.readDouble(),
                if(parcel.readInt() == 0) null else parcel.readDouble(),
                if(parcel.readInt() == 0) null else parcel.readDouble(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else parcel.readDouble(),
                if(parcel.readInt() == 0) null else parcel.readDouble(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<MeasuredCoded?> {
            return arrayOfNulls(size)
        }
    }
}
