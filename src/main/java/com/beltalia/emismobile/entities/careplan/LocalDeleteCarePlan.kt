package com.beltalia.emismobile.entities.careplan

import android.os.Parcel
import android.os.Parcelable

/**
 * An entity representing a local deletion of a CarePlan
 *
 * @property slotId The SlotId of the CarePlan
 * @property patientId The PatientID of the Patient
 * @property patientGuid The PatientGuid of the Patient
 * @property carePlanId The CarePlanId of the CarePlan
 * @property deleteReason A reason for why a CarePlan is being deleted
 * @property lastModified When the record was last modified
 * @property carePlanName The Name of the CarePlan being deleted
 * @property userId UserId of the user
 * @property isSyncFailed Whether or not the record has failed to sync
 * @property errorMessage Error message explaining why the record failed to sync
 */
data class LocalDeleteCarePlan(
    val slotId: Int?,
    val patientId: Long?,
    val patientGuid: String?,
    val carePlanId: String?,
    val deleteReason: String?,
    val lastModified: String?,
    val carePlanName: String?,
    private val userId: Int?,
    private val isSyncFailed: Boolean?,
    val errorMessage: String?): Parcelable {

    /**
     * Mirrors writeToParcel: slotId, patientId and userId each follow a 0/1 presence int, and
     * patientId is a long, not an int.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString()) {
    }

    /**
     * Includes the private userId and isSyncFailed, which are otherwise not readable from outside.
     */
    override fun toString(): String {
        return "LocalDeleteCarePlan(SlotId=$slotId, patientId=$patientId, patientGuid=$patientGuid" +
                ", carePlanId=$carePlanId, deleteReason=$deleteReason, lastModified=$lastModified" +
                ", carePlanName=$carePlanName, userId=$userId, isSyncFailed=$isSyncFailed, errorMessage=$errorMessage)"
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
        parcel.writeString(deleteReason)
        parcel.writeString(lastModified)
        parcel.writeString(carePlanName)
        if (userId == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(userId)
        }
        // The nullable Boolean takes two ints, a presence flag then the value, so null, false and
        // true are written as 0; 1,0; 1,1.
        if (isSyncFailed == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (isSyncFailed == true) 1 else 0)
        }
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
    companion object CREATOR : Parcelable.Creator<LocalDeleteCarePlan> {
        override fun createFromParcel(parcel: Parcel): LocalDeleteCarePlan {
            return LocalDeleteCarePlan(parcel)
        }

        override fun newArray(size: Int): Array<LocalDeleteCarePlan?> {
            return arrayOfNulls(size)
        }
    }
}
