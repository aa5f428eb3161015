/*
 * Holds a problem linked to a care plan, read from JSON through Gson field names, and flattens it
 * into an Android Parcel to pass between components. writeToParcel and CREATOR.createFromParcel
 * must handle the same fields in the same order. Each nullable number or flag is preceded by an
 * int marker: 0 for null, 1 for present.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CarePlanLinkedProblem(

    @SerializedName("displayName")
    @JvmField var displayName: String? = null,

    @SerializedName("observationId")
    @JvmField var observationId: Long? = null,

    @SerializedName("status")
    @JvmField var status: String? = null,

    @SerializedName("onSetDate")
    @JvmField var onSetDate: String? = null,

    @SerializedName("problemGuid")
    @JvmField var problemGuid: String? = null,

    @JvmField var isNotAProblem: Boolean? = null


) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(displayName)

        // A lone 0 stands for null, so the reader skips readLong. An id of 42 is written as 1,
        // then 42.
        if (observationId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(observationId!!)
        }

        out.writeString(status)
        out.writeString(onSetDate)
        out.writeString(problemGuid)

        // The flag takes two ints, presence and then value, so true is written as 1, 1 and null as
        // a single 0.
        if (isNotAProblem != null) {
            out.writeInt(1)
            out.writeInt(if (isNotAProblem!!) 1 else 0)
        } else {
            out.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanLinkedProblem>  = object : Parcelable.Creator<CarePlanLinkedProblem> {
            // Reads in the exact order written: a string, a marker with a long, three strings,
            // then a marker with a flag.
            override fun createFromParcel(parcel: Parcel): CarePlanLinkedProblem = CarePlanLinkedProblem(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
            override fun newArray(size: Int): Array<CarePlanLinkedProblem?> = arrayOfNulls(size)
        }
    }
}
