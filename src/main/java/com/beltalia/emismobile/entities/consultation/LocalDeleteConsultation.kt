package com.beltalia.emismobile.entities.consultation

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable by hand: writeToParcel and CREATOR must list the fields in the same order with the
 * same encodings, or every later field is read from the wrong bytes.
 */
data class LocalDeleteConsultation(
    /** Identifier of the local consultation to be deleted */
    var localConsultationId: Int = 0,

    /** Patient identifier */
    var patientId: Long? = null,

    /** User identifier */
    var userId: Int? = null,

    /** Human readable description of type of this consultation. */
    var consultationTypeDescription: String? = null,

    var effectiveTime: String? = null,

    /** Slot number. */
    var slotId: Int?,

    var notes: String? = null,

    /** Delete consultation reason. */
    var deleteReason: String? = null,

    /** Error message, if any. **/
    var errorMessage: String? = null,

    /** Whether syncing the deletion failed */
    var isSyncFailed: Boolean? = null,

    /** Template name */
    var templatesName: String? = null,

    /** GUID of the consultation to delete */
    var consultationGuid: String?,

    /** GUID of the patient */
    var patientGuid: String?

) : Parcelable {

     override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeInt(localConsultationId)
      // Nullable numbers are written as a presence int: 0 alone for null, or 1 followed by the
      // value. Strings need no flag because writeString accepts null.
      if (patientId == null) {
        parcel.writeInt(0)
      } else {
        parcel.writeInt(1)
        parcel.writeLong(patientId!!)
      }
        if (userId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(userId!!)
        }
        parcel.writeString(consultationTypeDescription)
        parcel.writeString(effectiveTime)
        if (slotId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(slotId!!)
        }
        parcel.writeString(notes)
        parcel.writeString(deleteReason)
        parcel.writeString(errorMessage)
        // A presence flag is written before the value when it is not null
        parcel.writeInt(if (isSyncFailed == null) 0 else {
            // This write runs while the outer writeInt's argument is being evaluated, so the flag
            // 1 lands before the boolean, which is stored as 1 or 0.
            parcel.writeInt(1)
            if (isSyncFailed!!) 1 else 0
        })
        parcel.writeString(templatesName)
        parcel.writeString(consultationGuid)
        parcel.writeString(patientGuid)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads follow writeToParcel field by field. The constructor call is positional, so the reads
     * must also match the parameter order.
     */
    companion object CREATOR : Parcelable.Creator<LocalDeleteConsultation> {
        override fun createFromParcel(parcel: Parcel): LocalDeleteConsultation = LocalDeleteConsultation(
            parcel.readInt(),
            parcel.readInt().let { if (it == 0) null else parcel.readLong() },
            parcel.readInt().let { if (it == 0) null else parcel.readInt() },
            parcel.readString(),
            parcel.readString(),
            parcel.readInt().let { if (it == 0) null else parcel.readInt() },
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt().let { if (it == 0) null else parcel.readInt() != 0 },
            parcel.readString(),
            parcel.readString(),
            parcel.readString())
        override fun newArray(size: Int): Array<LocalDeleteConsultation?> = arrayOfNulls(size)
    }

}
