/*
 * Holds how a care plan ended (end time, notes, outcome and reason fields) as Gson-mapped
 * properties that can also travel through an Android Parcel. writeToParcel flattens the properties
 * in a fixed order, and CREATOR rebuilds an instance by reading them back in exactly that order,
 * so the two must always change together. Nullable integers carry a presence marker because Parcel
 * ints cannot hold null.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CarePlanEndEntity(
    @SerializedName("endedDateTime")
    @JvmField var endedDateTime: String? = null,

    @SerializedName("notes")
    @JvmField var notes: String? = null,

    @SerializedName("otherOutcome")
    @JvmField var otherOutcome: String? = null,

    @SerializedName("otherReason")
    @JvmField var otherReason: String? = null,

    @SerializedName("outcomeDescription")
    @JvmField var outcomeDescription: String? = null,

    @SerializedName("outcomeId")
    @JvmField var outcomeId: Int? = null,

    @SerializedName("reasonDescription")
    @JvmField var reasonDescription: String? = null,

    @SerializedName("reasonNotMetId")
    @JvmField var reasonNotMetId: Int? = null

    ) : Parcelable {
    /**
     * Returns 0 because the object carries no file descriptors or other special Parcel contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(endedDateTime)
            writeString(notes)
            writeString(otherOutcome)
            writeString(otherReason)
            writeString(outcomeDescription)
            // A nullable Int is written as 0 alone for null, or as 1 followed by the value, so
            // outcomeId = 7 writes 1 then 7. The !! is needed because a mutable property cannot be
            // smart-cast after the null check.
            if (outcomeId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(outcomeId!!)
            }
            writeString(reasonDescription)
            if (reasonNotMetId == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(reasonNotMetId!!)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanEndEntity> =
            object : Parcelable.Creator<CarePlanEndEntity> {
                override fun newArray(size: Int): Array<CarePlanEndEntity?> {
                    return arrayOfNulls(size)
                }

                // Arguments are evaluated left to right, mirroring writeToParcel. Each marker read
                // decides whether the next int is consumed, so moving one field shifts every later
                // read.
                override fun createFromParcel(parcel: Parcel): CarePlanEndEntity? {
                    return CarePlanEndEntity(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt()
                    )
                }
            }
    }
}
