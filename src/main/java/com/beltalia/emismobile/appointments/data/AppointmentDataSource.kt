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
    
    fun getRetryQueue(): List<SlotStatusRetryWrapper>
    fun isSlotBooked(slotGuid: Int, roleId: Int): Boolean
    /**
     * A null result makes PatientSearchActivity set no result and stay open.
     */
    fun findSlot(addPatientTempId: String?): Slot?
    fun getStatusCode(slotId: Int): Int?
    fun getPendingIds(): List<String>
    
    fun hasAppointment(arg1: Int, arg2: Int) : Boolean
    
    fun removeAppointment(arg: Int): Int?
    fun saveAppointment(patientId: Int, slotid: Int, guid: String?, synced: Boolean, clinical: Boolean): Int?
    fun saveConsultation(input: LocalConsultation): Int?
    fun saveInboundReferral(input: LocalInboundReferral): Int?
    fun saveUser(input: User): Int?
    fun saveUserServices(input: UserServices): Int?

    fun saveSlotStatus(status: LocalSlotStatus): Long?
    fun getAppointmentCount(eventId: Int): Int
    /**
     * The return type is non-null, so implementations must return an object or throw when nothing
     * matches.
     */
    fun findOrganisationPerson(userId: String): OrganisationPerson
    fun savePhoto(photo: LocalConsultationPhoto): Int?
    fun getIdByReference(reference: String?): Int?
    fun isSynced(): Boolean?
    
    fun getAllReferences(): ArrayList<String>
    fun getReferencesInRange(startId: Int, endId: Int): ArrayList<String>
    fun getConsultations(appointmentId: Int): ArrayList<LocalConsultation>
    fun getPhotos(photoGroupId: Int, uri: String): ArrayList<LocalConsultationPhoto>
    fun getUserServices(): ArrayList<UserServices>
    /**
     * Non-null like findOrganisationPerson: an implementation must return an object or throw,
     * never null.
     */
    fun getCurrentUserService(): UserServices
    fun getCountForId(appointmentId: Int): Int?
    fun getCountByName(lastName: String): Int?
    fun getAppointmentJoins() : List<AppointmentJoinModel>
    fun getBookedCount(patientId: Int, userId: String, status: Boolean): Int
    fun getInboundReferrals(appointmentId: Int): ArrayList<LocalInboundReferral>
    fun getCarePlanConfiguration() : CarePlanConfiguration?
    fun getAnnotations(): ArrayList<AnnotationResourceDetail>
}
