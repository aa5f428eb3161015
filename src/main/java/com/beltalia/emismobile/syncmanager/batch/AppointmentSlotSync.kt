/*
 * Builds a local appointment slot for one patient. loadPatientDetails syncs a single patient
 * through PatientSync and returns what it loaded. saveSlot then finds or creates one
 * AppointmentSession row for the logged-in user and inserts a Slot that links the patient to that
 * session's id. Both rows are looked up with findIdByColumns before anything is written, so
 * repeated calls for the same patient and session add no duplicate rows.
 */
package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.entities.AppointmentSession
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppointmentSlotSync {
    @JvmStatic
    fun loadPatientDetails(inPatientId: String?): PatientDetails? {
        val ps = PatientSync()
        ps.syncPatient(inPatientId)
        return ps.patient
    }

    @JvmStatic
    fun saveSlot(inPatientDetails: PatientDetails?, inPatientNumber: String?) {
        // Nothing is written when either the patient details or the cached user is null.
        if (inPatientDetails != null) {
            val user = UserSessionCache.getUser()
            if (user != null) {
                val dao = SyncDataAccessProvider.createAppointmentSlotStore()
                var appointmentSessionId = 0
                val appointmentSession = AppointmentSession()
                appointmentSession.sessionTypeId = AppUtils.getStringResource(SyncResources.SyncMessages.appointmentSessionTypeLabel)
                appointmentSession.name = AppUtils.getStringResource(SyncResources.SyncMessages.appointmentSessionName)
                // The session is keyed by the user: durationMinutes holds the negated user id and
                // maxSlots the user id, and the lookup below matches them against the SessionId
                // and UserId columns, e.g. user 42 gives SessionId -42 and UserId 42.
                appointmentSession.durationMinutes = user.userId * -1
                appointmentSession.maxSlots = user.userId
                appointmentSessionId = dao.findIdByColumns(
                    "AppointmentSession", "AppointmentSessionId",  arrayOf(
                        "SessionId", "UserId"), arrayOf(
                        appointmentSession.durationMinutes.toString(), appointmentSession.maxSlots.toString()))
                // A return of 0 means no matching row. If saveSession also returns null, the id
                // stays 0 and the slot below is stored and looked up with session 0.
                if (appointmentSessionId == 0) {
                    val savedSessionId = dao.saveSession(appointmentSession)
                    if (savedSessionId != null) {
                        appointmentSessionId = savedSessionId
                    }
                }
                val slot = Slot()
                val patientId = inPatientDetails.internalId
                slot.slotId = patientId * ResourceConstants.noneIndex
                slot.patientId = patientId
                slot.patientName = inPatientDetails.name
                slot.patientNumber = inPatientNumber
                // duration carries the session id, and the slot lookup below reads it back as the
                // AppointmentSessionId value.
                slot.duration = appointmentSessionId
                slot.careEpisodeId = ResourceConstants.sentinelText
                // The current device time in this pattern, with no zone offset.
                slot.startDateTime = (
                    SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(Date())
                )
                slot.version = ResourceConstants.noneIndex
                val slotId = dao.findIdByColumns(
                    "Slot", "SlotId",  arrayOf(
                        "PatientId", "AppointmentSessionId"), arrayOf(
                        patientId.toString(),
                        slot.duration.toString()))
                // The slot is inserted only when no row already pairs this patient with this
                // session.
                if (slotId == 0) {
                    dao.insertSlot(slot)
                }
            }
        }
    }
}
