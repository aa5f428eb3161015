package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable

/**
 * An entity representing a locally ended CarePlan
 *
 * @property slotId The SlotId of the Patient
 * @property patientId The PatientId of the Patient
 * @property patientGuid The PatientGuid of the Patient
 * @property carePlanId The CarePlanId of the CarePlan that was ended
 * @property localEndCarePlanJson The json representation of the stored CarePlan
 * @property outcome The outcome of the CarePlan at the time in which the CarePlan was ended
 * @property notes Notes associated of the CarePlan at the time in which the CarePlan was ended (if any)
 * @property userId UserId of the user
 **/
data class LocalEndCarePlan(
        val slotId: Int?,
        val patientId: Long?,
        val patientGuid: String?,
        val carePlanId: String?,
        val carePlanName: String?,
        val notes: String?,
        val reason: String?,
        val outcome: String?,
        val localEndCarePlanJson: String?,
        private val userId: Int?,
        private val isSyncFailed: Boolean,
        val errorMessage: String?
): Parcelable {

    /**
     * Reads in writeToParcel's order. The strings run carePlanName, notes, reason, outcome, then
     * the JSON, so reordering constructor parameters requires changing both sides.
     */
    constructor(parcel: Parcel) : this(
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (slotId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(slotId)
        }
        if (patientId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(patientId)
        }
        parcel.writeString(patientGuid)
        parcel.writeString(carePlanId)
        parcel.writeString(carePlanName)
        parcel.writeString(notes)
        parcel.writeString(reason)
        parcel.writeString(outcome)
        parcel.writeString(localEndCarePlanJson)
        if (userId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(userId)
        }
        // Any non-zero int reads back as true.
        parcel.writeInt(if (isSyncFailed) 1 else 0)
        parcel.writeString(errorMessage)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A companion named CREATOR becomes the static CREATOR field that Android looks up when
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<LocalEndCarePlan> {
        override fun createFromParcel(parcel: Parcel): LocalEndCarePlan {
            return LocalEndCarePlan(parcel)
        }

        override fun newArray(size: Int): Array<LocalEndCarePlan?> {
            return arrayOfNulls(size)
        }
    }
}
