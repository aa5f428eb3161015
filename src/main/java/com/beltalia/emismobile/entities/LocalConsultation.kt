/*
 * Carries one consultation record in two blocks of fields: a first block of general consultation
 * fields, and a block matching the LocalConsultation table's columns. isDraft, dateTime, syncError
 * and recordId are alias properties over drafted, effectiveTime, errorMessage and patientId, so
 * writing an alias changes the underlying field. equals and hashCode look only at first-block
 * fields, so instances that differ only in table columns compare equal. As a Parcelable it carries
 * a single int, and the creator returns a fresh instance with default values.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class LocalConsultation : Parcelable {

    var localId: Int = 0
    var consultationGuid: String?=null
    var title: String?=null
    var patientId: Int=0
    var status: Int = 0
    var clinicianId: Int=0
    var slotId: Int=0
    var startTime: Long= 0
    var location: String?=null
    var typeId: Int=0
    var reason: String?=null
    var outcome: String?=null
    var note: String?=null
    var summary: String?=null
    var followUp: String?=null
    var details: String?=null
    var createdTime: Long=0
    var duration: Int = 0
    var priority: Int=0
    var category: String?=null
    var subject: String?=null
    var isComplete: Boolean=false
    var comment: String?=null
    var sequence: Int=0
    var recipient: String?=null
    var channel: Int= 0
    var referralNote: String?=null
    var retryCount: Int= 0
    var attemptCount: Int= 0
    var header: String?=null
    var footer: String? = null
    var contactEmail: String? = null
    var isOnline: Boolean? = null
    var phone: String? = null
    var address: String? = null
    var expiryTime: Long? = null
    var code: String? = null
    var version: Int? = null
    var region: String? = null
    var zone: String? = null
    var label: String? = null

    // The LocalConsultation table's columns, as the store reads and writes them.
    var localConsultationId: Int = 0
    var id: String? = null
    var effectiveTime: String? = null
    var userId: Int = 0
    var epcPatientId: Int = 0
    var consultationTypeId: Long = 0
    var consultationTypeDescription: String? = null
    var notes: String? = null
    var careEpisodeId: String? = null
    var careEpisodeContact: String? = null
    var careEpisodeSubject: String? = null
    var validNextRttStatusCode: Long = 0
    var formattedTemplateName: String? = null
    var travelMileage: Int = 0
    var travelTime: Int = 0
    var locationId: String? = null
    var accompanyingHcp: String? = null
    var organisationPersonIdGuid: String? = null
    var drafted: Boolean = false
    var eConsultation: Int = 0
    var errorMessage: String? = null
    var jobCategoryId: Int = 0
    var jobCategoryName: String? = null
    var serviceId: Int = 0
    var serviceName: String? = null
    var photoConsent: Boolean = false
    var photoConsentValue: String? = null
    /** IsEditConsultation: 1 for an edit of a saved consultation; the upload sends new and edited ones apart. */
    var editConsultation: Boolean = false
    var tags: String? = null

    // The consultation list reads these names for the same columns.
    @set:JvmName("setIsDraft")
    var isDraft: Boolean
        get() = drafted
        set(value) { drafted = value }
    var dateTime: String?
        get() = effectiveTime
        set(value) { effectiveTime = value }
    var syncError: String?
        get() = errorMessage
        set(value) { errorMessage = value }
    /**
     * Read-only view of the first-block patientId, not of epcPatientId.
     */
    val recordId: Int get() = patientId

    /**
     * Compares first-block fields, including the nullable isOnline, but no column from
     * localConsultationId onward. A null argument, or one that is not a LocalConsultation, is
     * never equal.
     */
    override fun equals(o: Any?): Boolean {
        if (o == null || o !is LocalConsultation) {
            return false
        }

        if (startTime != o.startTime) return false
        if (consultationGuid != o.consultationGuid) return false
        if (patientId != o.patientId) return false
        if (clinicianId != o.clinicianId) return false
        if (typeId != o.typeId) return false
        if (reason != o.reason) return false
        if (this.title != o.title) return false
        if (this.title != o.title) return false
        if (outcome != o.outcome) return false
        if (summary != o.summary) return false
        if (details != o.details) return false
        if (followUp != o.followUp) return false
        if (createdTime != o.createdTime) return false
        if (isComplete != o.isComplete) return false
        if (reason != o.reason) return false
        if (this.title != o.title) return false
        if (comment != o.comment) return false
        if (sequence != o.sequence) return false
        if (recipient != o.recipient) return false
        if (channel != o.channel) return false
        if (referralNote != o.referralNote) return false
        if (retryCount != o.retryCount) return false
        if (attemptCount != o.attemptCount) return false
        if (header != o.header) return false
        if (footer != o.footer) return false
        if (phone != o.phone) return false
        if (contactEmail != o.contactEmail) return false
        if (isOnline != o.isOnline) return false
        return if (status != o.status) false else true
    }

    override fun hashCode(): Int {
        // Uses only consultationGuid, patientId, startTime and status, and equals compares all
        // four, so equal instances hash alike. startTime is a Long, so it enters through its own
        // hashCode.
        var result = consultationGuid?.hashCode() ?: 0
        result = 31 * result + patientId
        result = 31 * result + startTime.hashCode()
        result = 31 * result + status
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This single int is the whole parcel payload; no field is written.
        dest.writeInt(1) //write the sentinel
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LocalConsultation> = object : Parcelable.Creator<LocalConsultation> {

            override fun createFromParcel(parcel: Parcel): LocalConsultation? {
                // Reading the int keeps the parcel position matched to what writeToParcel wrote.
                // The returned instance has every field at its default, for example
                // localConsultationId 0 and effectiveTime null.
                parcel.readInt() //consumes the sentinel
                return LocalConsultation()
            }

            override fun newArray(size: Int): Array<LocalConsultation?> {
                return arrayOfNulls(size)
            }

        }
    }
}
