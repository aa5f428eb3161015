/*
 * Holds one consent record: numeric status, type and scope codes, three text fields and three
 * flags. Alias properties expose several of these under other names without adding storage.
 * Equality and hashing work by content over the same nine fields, so consentId never takes part.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class PatientConsent  : Parcelable {

    var consentId: Int = 0
    var consentStatus: Int = 0

    var consentType: Int = 0

    var consentScope: Int = 0

    var consentNotes: String? = null

    var consentSource: String? = null

    var consentReference: String? = null

    var isActive: Boolean = false

    var isGranted: Boolean = false

    var isRecorded: Boolean = false

    // The care record's names for the same values: the patient, the slot, the reason, its text and the time.
    var patientId: Int get() = consentStatus; set(value) { consentStatus = value }
    /**
     * The aliases have no fields of their own: patientId shares its value with consentStatus, and
     * appointmentId with consentScope. Setting patientId = 42 therefore also makes consentStatus
     * 42 and changes what equals and hashCode see. The same holds for reason, comment and
     * consentDate against the notes, source and reference fields.
     */
    var appointmentId: Int get() = consentScope; set(value) { consentScope = value }
    var reason: String? get() = consentNotes; set(value) { consentNotes = value }
    var comment: String? get() = consentSource; set(value) { consentSource = value }
    var consentDate: String? get() = consentReference; set(value) { consentReference = value }

    /**
     * The Kotlin getter for the isRecorded property is named isRecorded(). This plain method gives
     * callers a get-prefixed name for the same flag.
     */
    fun getIsRecorded(): Boolean = isRecorded

    /**
     * Two consents that differ only in consentId are equal. Strings compare exactly, case
     * included, and two null strings match.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is PatientConsent) {
            if (this.consentStatus != other.consentStatus) return false
            if (this.consentScope != other.consentScope) return false
            if (this.consentType != other.consentType) return false
            if (this.consentNotes != other.consentNotes) return false
            if (this.consentSource != other.consentSource) return false
            if (this.consentReference != other.consentReference) return false
            if (this.isActive != other.isActive) return false
            if (this.isGranted != other.isGranted) return false
            if (this.isRecorded != other.isRecorded) return false


            return true
        } else {
            return false
        }
    }

    /**
     * Hashes the same nine fields that equals compares, as one list, so equal consents always
     * share a hash.
     */
    override fun hashCode(): Int = listOf(consentStatus, consentScope, consentType, consentNotes, consentSource,
            consentReference, isActive, isGranted, isRecorded).hashCode()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PatientConsent> = object : Parcelable.Creator<PatientConsent> {
            override fun createFromParcel(`in`: Parcel): PatientConsent {
                `in`.readInt()
                return PatientConsent()
            }

            override fun newArray(size: Int): Array<PatientConsent?> {
                return arrayOfNulls(size)
            }
        }
    }
}
