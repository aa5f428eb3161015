/*
 * Stores an appointments list parsed from JSON in the local slot store, in one of two modes chosen
 * by the sync argument. For PatientLevel, only matching slots are saved and nothing is cleared. In
 * the other mode all slots are cleared and each entry becomes a saved session whose id is stamped
 * on its slots and services. Conflicting sync-failed slots are negated, and patients left without
 * any slot have their files and rows deleted.
 */
package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.entities.AppointmentSession
import com.beltalia.emismobile.entities.AppointmentSessionService
import com.beltalia.emismobile.entities.AppointmentsList
import com.beltalia.emismobile.entities.AppointmentsListEntry
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.database.AppointmentSlotStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.google.gson.reflect.TypeToken

internal object AppointmentListSync {
    @JvmStatic
    fun updateAppointments(json: String?, sync: String?, patientId: Int) {
        // Nothing is written when the JSON does not parse to a list.
        val appointmentsList = JsonUtils.fromJson(json, object : TypeToken<AppointmentsList>() {}.getType()) as AppointmentsList?
        if (appointmentsList != null) {
            var savedSessionId: Int?
            val entries: List<AppointmentsListEntry>? = appointmentsList.entries
            val dbHandler: AppointmentSlotStore = SyncDataAccessProvider.createAppointmentSlotStore()

            if (sync == "PatientLevel") {
                if (entries != null) {
                    for (entry in entries) {
                        val sessionSlots: List<Slot>? = entry.slots
                        if (sessionSlots != null) {
                            for (sessionSlot in sessionSlots) {
                                // Only slots whose slotId equals the patientId argument are saved,
                                // and such a slot is also updated when it carries a non-zero
                                // patientId.
                                if (patientId == sessionSlot.slotId) {
                                    dbHandler.saveSlot(sessionSlot)

                                    if (sessionSlot.patientId != 0) {
                                        dbHandler.updateSlot(sessionSlot)
                                    }
                                }
                            }
                        }
                    }
                    // In PatientLevel mode the method ends here, or falls through to the end when
                    // entries is null, so the cleanup steps of the other branch never run.
                    return
                }
            }
            else {
                // A full sync clears the existing slots before rebuilding them from the entries.
                dbHandler.clearSlots()

                if (entries != null) {
                    for (entry in entries) {
                        // A fresh session is built for every entry by copying entry fields as
                        // assigned below and is then saved; the returned id links the entry's
                        // slots and services to it.
                        entry.session = AppointmentSession()
                        entry.session?.isBooked = entry.availableForMobile
                        entry.session?.location = entry.endDateTime
                        entry.session?.name = entry.sessionCategoryName
                        entry.session?.ownerName = entry.sessionHolderDisplayName
                        entry.session?.durationMinutes = entry.sessionId
                        entry.session?.description = entry.startDateTime
                        entry.session?.sessionTypeId = entry.description
                        entry.session?.startTime = entry.sessionHolderId
                        entry.session?.notes = entry.retrievalTime
                        val session = entry.session
                        if (session != null) {
                            savedSessionId = dbHandler.saveSession(session)
                            val sessionSlots: List<Slot>? = entry.slots
                            if (sessionSlots != null && !sessionSlots.isEmpty()) {
                                var slots: List<Slot>? = null
                                if (savedSessionId != null) {
                                    // Slots whose earlier sync failed are read here, before
                                    // clearSlotSyncFailures runs after the loop.
                                    slots = dbHandler.getSyncFailedSlots(savedSessionId)
                                }

                                for (slot in sessionSlots) {
                                    if (savedSessionId != null) {
                                        slot.duration = savedSessionId
                                    }

                                    if (slots != null) {
                                        for (extSlot in slots) {
                                            // An incoming slot conflicts with a failed one when
                                            // they share a slotId but differ in patientId. For
                                            // example, incoming slot 12 for patient 5 against
                                            // failed slot 12 for patient 7 negates slot id 12 in
                                            // the local tables and in the saved session.
                                            if (slot.slotId == extSlot.slotId && slot.patientId != extSlot.patientId) {
                                                dbHandler.negateSlotIdInLocalTables(extSlot.slotId)
                                                // slots is non-null only when savedSessionId was
                                                // non-null, so the !! cannot throw here.
                                                dbHandler.negateSlotId(savedSessionId!!, extSlot.slotId)
                                            }
                                        }
                                    }
                                }

                                // updateSlots runs before saveSlots for the whole entry, after
                                // every slot has its session id set.
                                dbHandler.updateSlots(sessionSlots)
                                dbHandler.saveSlots(sessionSlots)
                            }

                            val sessionDeliveryServiceModels: List<AppointmentSessionService>? = entry.services
                            if (sessionDeliveryServiceModels != null && !sessionDeliveryServiceModels.isEmpty()) {
                                if (savedSessionId != null) {
                                    dbHandler.saveSessionServices(savedSessionId, sessionDeliveryServiceModels)
                                }
                            }
                        }
                    }
                }

                // This runs once after all entries, so the sync-failure data read inside the loop
                // is cleared only when it is no longer needed.
                dbHandler.clearSlotSyncFailures()
                dbHandler.deleteOrphanSlotAttended()
                val deletedSlotPatients: List<Int> = dbHandler.getPatientIdsWithoutSlots()
                // Patient files are deleted before deletePatients runs with the same ids.
                PatientFileCleaner.deletePatientFiles(deletedSlotPatients)
                dbHandler.deletePatients(deletedSlotPatients)
            }
        }
    }
}
