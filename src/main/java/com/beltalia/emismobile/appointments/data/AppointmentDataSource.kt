package com.beltalia.emismobile.appointments.data

import com.beltalia.emismobile.entities.AppointmentJoinModel
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.LocalSlotStatus
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.SlotStatusRetryWrapper
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.config.CarePlanConfiguration
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto

/**
 * Storage contract for appointment data; most methods return nullable values, so callers must
 * handle null.
 */
interface AppointmentDataSource {

    /** Every appointment session of the session user, each with its slots. */
    val appointmentJoins: List<AppointmentJoinModel>
    /** Names of the sync handlers that have pending local data for the session user. */
    val allReferences: ArrayList<String?>
    /** Display names of other users who still hold unsynced local records. */
    val pendingUserNames: MutableList<String?>?
    /** The user service stored as selected, or null. */
    val currentUserService: UserServices?
    val carePlanConfiguration: CarePlanConfiguration?

    fun getRetryQueue(): MutableList<SlotStatusRetryWrapper?>?
    fun isSlotBooked(slotId: Int, patientId: Int): Boolean
    /**
     * A null result makes PatientSearchActivity set no result and stay open.
     */
    fun findSlot(id: String?): Slot?
    /** Deletes the session user's pending status rows for the slot (its retry entry). */
    fun deleteSlotStatusRetry(slotId: Int): Int?

    /** True when the patient joined to the slot is marked IsSyncFailed. */
    fun hasAppointment(patientId: Int, slotId: Int): Boolean
    /** Whether the session user has drafted local records; null without a user. */
    fun hasDraftedRecords(): Boolean?

    fun removeAppointment(slotId: Int): Int?
    /** Pending local records of one patient, summed across the local change tables. */
    fun getPendingRecordCount(slotId: Int, patientId: Int, isSyncFailed: String, filterBySlot: Boolean, skipSyncFailed: Boolean): Int?
    fun saveConsultation(consultation: LocalConsultation?): Int?
    fun saveInboundReferral(inboundReferral: LocalInboundReferral?): Int?
    fun saveUser(user: User?): Int?
    fun saveUserServices(frequentlyUsedData: UserServices?): Int?

    fun saveSlotStatus(slotStatus: LocalSlotStatus?): Long?
    /** Drafted records of the patient across the local change tables. */
    fun getAppointmentCount(patientId: Int): Int
    /** Drafted consultations of the session user on the slot. */
    fun getIncompleteEncounterCount(slotId: Int): Int
    /**
     * The return type is non-null, so implementations must return an object or throw when nothing
     * matches.
     */
    fun findOrganisationPerson(personId: String?): OrganisationPerson
    fun savePhoto(photo: LocalConsultationPhoto?): Int?
    /** Stores the selected service (JSON of UserServices) for the session user. */
    fun saveSelectedService(data: String?): Int?

    /** Like allReferences, narrowed to one patient and slot. */
    fun getReferencesInRange(patientId: Int, slotId: Int): ArrayList<String?>
    fun getConsultations(patientId: Int): ArrayList<LocalConsultation?>
    fun getPhotos(patientId: Int, consultationGuid: String?): ArrayList<LocalConsultationPhoto?>
    fun getUserServices(): ArrayList<UserServices?>
    /** Deletes the Slot row with that id. */
    fun getCountForId(slotId: Int): Int?
    /** Deletes the Patient row with that string id. */
    fun getCountByName(patientId: String?): Int?
    /** Local slot-status rows of the slot for the session user. */
    fun getBookedCount(slotId: Int, isSyncFailed: String, skipSyncFailed: Boolean): Int
    fun getInboundReferrals(patientId: Int): ArrayList<LocalInboundReferral?>
    fun getAnnotations(): ArrayList<AnnotationResourceDetail?>?
}
