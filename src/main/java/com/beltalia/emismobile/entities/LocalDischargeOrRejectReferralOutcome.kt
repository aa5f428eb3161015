/*
 * Holds one locally recorded patient outcome for a care episode: target state, acknowledgement,
 * RTT status code, the positions selected in two lists, notes and an optional UserDataStamp. It
 * passes between Android components as a Parcelable. The primary constructor is private, so
 * instances come either from the no-argument constructor, which builds a blank record, or from the
 * Parcel constructor that CREATOR calls. writeToParcel and the Parcel constructor must list all
 * twenty fields in the same order and with matching read and write types. equals, hashCode and
 * toString cover all twenty fields.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * The local consultation and patient schedule ids are kept as Strings, while patientId and slotId
 * are Ints.
 */
class LocalDischargeOrRejectReferralOutcome private constructor(
    var localConsultationId: String?, //local id of local consultation
    var localPatientScheduleId: String?, //local patient schedule id
    var careEpisodeGuid: String?,
    var targetStateGuid: String?,
    var date: String?,
    var patientId: Int,
    var acknowledgementType: String?,
    var stateActionId: String?,
    var rttPeriodStatusCodeId: Int,
    var localDischargeOrRejectReferralOutcomeId: Int,
    var id: Int,
    var code: String?,
    var text: String?,
    var errorMessage: String?,
    var patientOutcomeType: String?,
    var slotId: Int,
    var selectedRejectReferralReasonPosition: Int,
    var selectedRTTStatusPosition: Int,
    var notes: String?,
    var userDataStamp: UserDataStamp?
) : Parcelable
{

    // A blank record: every String is empty, every Int is 0 and userDataStamp is null.
    constructor() : this("", "", "", "", "", 0, "", "", 0, 0, 0, "", "", "", "", 0, 0, 0, "", null)


    // Reads the fields in writeToParcel's order, relying on Kotlin evaluating arguments left to
    // right: five Strings, then patientId as an Int, and so on. A String written as null comes
    // back as null, even though the no-argument constructor never sets one. The stamp is read with
    // UserDataStamp's class loader so its type can be resolved.
    constructor(`in`: Parcel) : this(
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readInt(),
        `in`.readString(),
        `in`.readString(),
        `in`.readInt(),
        `in`.readInt(),
        `in`.readInt(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readString(),
        `in`.readInt(),
        `in`.readInt(),
        `in`.readInt(),
        `in`.readString(),
        `in`.readValue(UserDataStamp::class.java.classLoader) as UserDataStamp?
    )

    override fun describeContents(): Int {
        return 0
    }

    // The order and types here define the parcel layout. Adding a field means adding the matching
    // read at the same position in the Parcel constructor.
    override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(localConsultationId)
            dest.writeString(localPatientScheduleId)
            dest.writeString(this.careEpisodeGuid)
            dest.writeString(this.targetStateGuid)
            dest.writeString(this.date)
            dest.writeInt(this.patientId)
            dest.writeString(this.acknowledgementType)
            dest.writeString(this.stateActionId)
            dest.writeInt(this.rttPeriodStatusCodeId)
            dest.writeInt(this.localDischargeOrRejectReferralOutcomeId)
            dest.writeInt(this.id)
            dest.writeString(this.code)
            dest.writeString(this.text)
            dest.writeString(this.errorMessage)
            dest.writeString(this.patientOutcomeType)
            dest.writeInt(this.slotId)
            dest.writeInt(this.selectedRejectReferralReasonPosition)
            dest.writeInt(this.selectedRTTStatusPosition)
            dest.writeString(this.notes)
            // writeValue records a type tag along with the value and accepts null, which is why
            // the Parcel constructor reads this field with readValue rather than a typed read.
            dest.writeValue(userDataStamp)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes, rather than using an is check, accepts only exact
        // LocalDischargeOrRejectReferralOutcome instances. A null argument fails here because
        // other?.javaClass is null.
        if (javaClass != other?.javaClass) return false

        other as LocalDischargeOrRejectReferralOutcome

        if (localConsultationId != other.localConsultationId) return false
        if (localPatientScheduleId != other.localPatientScheduleId) return false
        if (careEpisodeGuid != other.careEpisodeGuid) return false
        if (targetStateGuid != other.targetStateGuid) return false
        if (date != other.date) return false
        if (patientId != other.patientId) return false
        if (acknowledgementType != other.acknowledgementType) return false
        if (stateActionId != other.stateActionId) return false
        if (rttPeriodStatusCodeId != other.rttPeriodStatusCodeId) return false
        if (localDischargeOrRejectReferralOutcomeId != other.localDischargeOrRejectReferralOutcomeId) return false
        if (id != other.id) return false
        if (code != other.code) return false
        if (text != other.text) return false
        if (errorMessage != other.errorMessage) return false
        if (patientOutcomeType != other.patientOutcomeType) return false
        if (slotId != other.slotId) return false
        if (selectedRejectReferralReasonPosition != other.selectedRejectReferralReasonPosition) return false
        if (selectedRTTStatusPosition != other.selectedRTTStatusPosition) return false
        if (notes != other.notes) return false
        if (userDataStamp != other.userDataStamp) return false

        return true
    }

    // Folds all twenty fields with 31, with a null counting as 0, so instances that equals accepts
    // always hash alike.
    override fun hashCode(): Int {
        var result = localConsultationId?.hashCode() ?: 0
        result = 31 * result + (localPatientScheduleId?.hashCode() ?: 0)
        result = 31 * result + (careEpisodeGuid?.hashCode() ?: 0)
        result = 31 * result + (targetStateGuid?.hashCode() ?: 0)
        result = 31 * result + (date?.hashCode() ?: 0)
        result = 31 * result + patientId
        result = 31 * result + (acknowledgementType?.hashCode() ?: 0)
        result = 31 * result + (stateActionId?.hashCode() ?: 0)
        result = 31 * result + rttPeriodStatusCodeId
        result = 31 * result + localDischargeOrRejectReferralOutcomeId
        result = 31 * result + id
        result = 31 * result + (code?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (errorMessage?.hashCode() ?: 0)
        result = 31 * result + (patientOutcomeType?.hashCode() ?: 0)
        result = 31 * result + slotId
        result = 31 * result + selectedRejectReferralReasonPosition
        result = 31 * result + selectedRTTStatusPosition
        result = 31 * result + (notes?.hashCode() ?: 0)
        result = 31 * result + (userDataStamp?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LocalDischargeOrRejectReferralOutcome(localConsultationId=$localConsultationId, localPatientScheduleId=$localPatientScheduleId, careEpisodeGuid=$careEpisodeGuid, targetStateGuid=$targetStateGuid, date=$date, patientId=$patientId, acknowledgementType=$acknowledgementType, stateActionId=$stateActionId, rttPeriodStatusCodeId=$rttPeriodStatusCodeId, localDischargeOrRejectReferralOutcomeId=$localDischargeOrRejectReferralOutcomeId, id=$id, code=$code, text=$text, errorMessage=$errorMessage, patientOutcomeType=$patientOutcomeType, slotId=$slotId, selectedRejectReferralReasonPosition=$selectedRejectReferralReasonPosition, selectedRTTStatusPosition=$selectedRTTStatusPosition, notes=$notes, userDataStamp=$userDataStamp)"
    }


    // Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Android looks
    // up to rebuild Parcelables. It delegates to the Parcel constructor.
    companion object CREATOR : Parcelable.Creator<LocalDischargeOrRejectReferralOutcome> {
        override fun createFromParcel(parcel: Parcel): LocalDischargeOrRejectReferralOutcome {
            return LocalDischargeOrRejectReferralOutcome(parcel)
        }

        override fun newArray(size: Int): Array<LocalDischargeOrRejectReferralOutcome?> {
            return arrayOfNulls(size)
        }
    }

}
