/*
 * Reads and writes a clinician's appointment data in a local SQLite database through net.sqlcipher
 * cursors. That data covers sessions with their slots, queued slot status changes, pending and
 * drafted clinical records, chosen services, consultation photos and configuration. Most methods
 * take the signed-in user from UserSessionCache, and many return 0, an empty list or null when
 * there is none; otherwise they run SQL text through DatabaseAccessor's rawQuery, updateRows,
 * insertRow or deleteRows. Counts pass through queryCount, and allReferences and
 * getReferencesInRange turn non-zero counts into SyncHandlerType handler names. Appointments come
 * from one joined query; readAppointmentSessions folds it into one model per session, and readSlot
 * queries LocalSlotStatus for each slot row.
 */
package com.beltalia.emismobile.appointments.data

import android.content.ContentValues
import android.text.TextUtils
import com.beltalia.emismobile.entities.AppointmentJoinModel
import com.beltalia.emismobile.entities.AppointmentSession
import com.beltalia.emismobile.entities.FrequentlyUsedDataEntity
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
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.SyncHandlerType
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.sqlcipher.Cursor

/**
 * Each public member answers one AppointmentDataSource call against the open database. The only
 * field is lastCursor, so every call reads the current tables and the current session user again.
 */
class AppointmentSqliteStore : DatabaseAccessor(), AppointmentDataSource {
    /**
     * Holds whichever cursor was opened most recently by a method that records it. Every method
     * that assigns it closes that cursor before returning, either directly, through use, or inside
     * a reader helper, so after a call it refers to a closed cursor or null. During
     * appointmentJoins, the nested getLocalSlotStatus queries replace it while the session cursor
     * is still being read through the reader's parameter.
     */
    private var lastCursor: Cursor? = null

    /**
     * Returns one AppointmentJoinModel per session of the current user, each carrying that
     * session's slots, or an empty list when nobody is signed in.
     */
    override val appointmentJoins: List<AppointmentJoinModel>
        get() {
            val user = UserSessionCache.getUser()
            if (user != null) {
                // Session and Slot both have StartDateTime and EndDateTime, so each pair is
                // aliased. This lets the session reader and readSlot pick the right one from a
                // single row. The left outer join keeps sessions that have no slots, and their
                // slot columns come back NULL. Ordered by session first, so that each session's rows
                // are adjacent for readAppointmentSessions to merge, then by the slots' order.
                lastCursor = rawQuery(
                    ("SELECT distinct *, s1.StartDateTime as AppointmentSessionStartDateTime, s2.StartDateTime as SlotStartDateTime,"
                            + "s1.EndDateTime as AppointmentSessionEndDateTime, s2.EndDateTime as SlotEndDateTime "
                            + "FROM AppointmentSession s1 left outer JOIN Slot s2 ON s1.AppointmentSessionId=s2.AppointmentSessionId "
                            + ("left outer JOIN Patient p on p.PatientId = s2.PatientId AND p.UserId = s1.UserId where s1.UserId='" + user.userId + "' ")
                            + "order by s2.AppointmentSessionId, s2.SlotOrder"), null
                )
                // A session with no slots has NULL in s2.AppointmentSessionId, and SQLite sorts
                // NULL first, so such sessions come ahead of sessions that have slots.
                // readAppointmentSessions closes the cursor after reading every row.
                return readAppointmentSessions(lastCursor)
            }
            return ArrayList<AppointmentJoinModel>()
        }

    /**
     * Returns the total number of local records for one patient and the current user across the
     * tables below, as one SUM over a UNION ALL of per-table counts. With skipSyncFailed true, the
     * IsSyncFailed filter is dropped, so failed and unfailed rows both count. With filterBySlot
     * true, each table is narrowed to slotId. The referral, admin outcome and care plan tables
     * join the union only while their feature flags are on. Returns 0 with no user.
     */
    override fun getPendingRecordCount(
        slotId: Int,
        patientId: Int,
        isSyncFailed: String,
        filterBySlot: Boolean,
        skipSyncFailed: Boolean
    ): Int? {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val userId = user.userId
            // The derived table is named totalCount and the outer sum is aliased Count, the name
            // queryCount reads. SQLite column names are case-insensitive, so totalCount.count
            // picks up each inner Count. Example: patientId 12, userId 3, skipSyncFailed false and
            // isSyncFailed "1" start the text as SELECT SUM (totalCount.count) AS Count from
            // (SELECT count(PatientConsentId) as Count FROM PatientConsent WHERE PatientId = 12
            // AND UserId = 3 AND IsSyncFailed = 1.
            var query = ("SELECT SUM (totalCount.count) AS Count from ("
                    + "SELECT count(PatientConsentId) as Count FROM PatientConsent WHERE PatientId = "
                    + patientId
                    + " AND UserId = "
                    + userId)

            if (!skipSyncFailed) {
                // isSyncFailed is appended without quotes, so the caller's text becomes part of
                // the SQL as it stands. It has to be a bare SQL value such as 0 or 1.
                query += " AND IsSyncFailed = " + isSyncFailed
            }

            if (filterBySlot) {
                query += " AND SlotId = " + slotId
            }

            // Each SELECT is followed by UNION ALL before the next one is appended. UNION ALL
            // keeps equal rows: consents counted 2 and tasks counted 2 sum to 4. UNION would merge
            // the two equal rows and give 2.
            query += " UNION ALL "

            // LocalReferralStatus is counted only while referral details are allowed. Its trailing
            // UNION ALL is added inside the branch, so the union stays well formed when the branch
            // is skipped.
            if (UserFeatureFlags.isReferralDetailsAllowed()) {
                query += ("SELECT count(ReferralId) as Count FROM LocalReferralStatus WHERE PatientId = "
                        + patientId
                        + " AND UserId = "
                        + userId)

                if (!skipSyncFailed) {
                    query += " AND IsSyncFailed = " + isSyncFailed
                }

                if (filterBySlot) {
                    query += " AND SlotId = " + slotId
                }

                query += " UNION ALL "
            }

            // Only consultations with IsEConsultation 0 count, so e-consultations never add to
            // this total.
            query += ("SELECT count(LocalConsultationId) as Count "
                    + "FROM LocalConsultation WHERE ( PatientId = "
                    + patientId
                    + " AND IsEConsultation = 0 ) "
                    + " AND UserId = "
                    + userId)

            if (!skipSyncFailed) {
                query += " AND IsSyncFailed = " + isSyncFailed
            }

            if (filterBySlot) {
                query += " AND SlotId = " + slotId
            }

            query += " UNION ALL "

            // The user is read again from the session cache for the inbound referral part, and
            // only rows with IsEReferral 0 count.
            val userForInboundReferral = UserSessionCache.getUser()
            if (userForInboundReferral != null) {
                query += ("SELECT count(LocalInboundReferralId) as Count "
                        + "FROM LocalInboundReferral WHERE PatientId = "
                        + patientId
                        + " AND IsEReferral = 0 "
                        + " AND UserId = "
                        + userForInboundReferral.userId)

                if (!skipSyncFailed) {
                    query += " AND IsSyncFailed = " + isSyncFailed
                }

                if (filterBySlot) {
                    query += " AND SlotId = " + slotId
                }
            }

            query += " UNION ALL "

            query += ("SELECT count(LocalTaskId) as Count FROM LocalTask WHERE PatientId = "
                    + patientId
                    + " AND UserId = "
                    + userId)

            if (!skipSyncFailed) {
                query += " AND IsSyncFailed = " + isSyncFailed
            }

            if (filterBySlot) {
                query += " AND SlotId = " + slotId
            }

            query += " UNION ALL "
            query +=
                    ("SELECT count(LocalMedicationId) as Count "
                            + "FROM LocalMedication WHERE PatientId = "
                            + patientId
                            + " AND UserId = "
                            + userId)

            if (!skipSyncFailed) {
                query += " AND IsSyncFailed = " + isSyncFailed
            }

            if (filterBySlot) {
                query += " AND SlotId = " + slotId
            }

            query += " UNION ALL "
            query +=
                    ("SELECT count(LocalPatientScheduleId) as Count "
                            + "FROM LocalPatientSchedule WHERE PatientId = "
                            + patientId
                            + " AND UserId = "
                            + userId)

            if (!skipSyncFailed) {
                query += " AND IsSyncFailed = " + isSyncFailed
            }

            if (filterBySlot) {
                query += " AND SlotId = " + slotId
            }

            query += " UNION ALL "
            // CancelledPatientSchedule is tied to the patient through the PatientSchedule rows
            // whose Id appears as its PatientScheduleId. Both the subquery and the outer table are
            // restricted to the same user.
            query +=
                    ("SELECT count(CancelledPatientScheduleId) as Count "
                            + "FROM CancelledPatientSchedule WHERE PatientScheduleId IN (SELECT Id FROM PatientSchedule WHERE PatientId = "
                            + patientId
                            + " AND UserId = "
                            + userId
                            + ")"
                            + " AND UserId = "
                            + userId)

            if (!skipSyncFailed) {
                query += " AND IsSyncFailed = " + isSyncFailed
            }

            if (filterBySlot) {
                query += " AND SlotId = " + slotId
            }

            query += " UNION ALL "
            query +=
                    ("SELECT count(LocalDeleteConsultationId) as Count "
                            + "FROM LocalDeleteConsultation WHERE PatientId = "
                            + patientId
                            + " AND UserId = "
                            + userId)

            if (!skipSyncFailed) {
                query += " AND IsSyncFailed = " + isSyncFailed
            }

            if (filterBySlot) {
                query += " AND SlotId = " + slotId
            }

            // Discharge or reject referral outcomes and change service outcomes count only while
            // patient admin outcomes are allowed. From here the UNION ALL goes before each SELECT,
            // because the LocalDeleteConsultation part above ends without one.
            if (UserFeatureFlags.isPatientAdminOutcomesAllowed()) {
                query += " UNION ALL "
                query +=
                        ("SELECT count(LocalDischargeOrRejectReferralId) as Count "
                                + "FROM LocalDischargeOrRejectReferral WHERE PatientId = "
                                + patientId
                                + " AND UserId = "
                                + userId)

                if (!skipSyncFailed) {
                    query += " AND IsSyncFailed = " + isSyncFailed
                }

                if (filterBySlot) {
                    query += " AND SlotId = " + slotId
                }

                query += " UNION ALL "
                query +=
                        ("SELECT count(LocalPatientAdminOutcomeChangeServiceId) as Count "
                                + "FROM LocalPatientAdminOutcomeChangeService WHERE PatientId = "
                                + patientId
                                + " AND UserId = "
                                + userId)

                if (!skipSyncFailed) {
                    query += " AND IsSyncFailed = " + isSyncFailed
                }

                if (filterBySlot) {
                    query += " AND SlotId = " + slotId
                }
            }

            // The three care plan tables join the union only when care plan sync is allowed and
            // the sync version is supported. Both checks must pass.
            if (UserFeatureFlags.isCarePlanSyncAllowed()) {
                if (UserFeatureFlags.isSyncVersionSupported()) {
                    query += " UNION ALL "
                    query +=
                            ("SELECT count(CarePlanId) as Count FROM LocalDeleteCarePlan WHERE"
                                    + " PatientId = "
                                    + patientId
                                    + " AND UserId = "
                                    + userId)

                    if (!skipSyncFailed) {
                        query += " AND IsSyncFailed = " + isSyncFailed
                    }

                    if (filterBySlot) {
                        query += " AND SlotId = " + slotId
                    }

                    query += " UNION ALL "
                    query +=
                            (" SELECT count(CarePlanId) as Count FROM LocalEndCarePlan WHERE"
                                    + " PatientId = "
                                    + patientId
                                    + " AND UserId = "
                                    + userId)

                    if (!skipSyncFailed) {
                        query += " AND IsSyncFailed = " + isSyncFailed
                    }

                    if (filterBySlot) {
                        query += " AND SlotId = " + slotId
                    }

                    query += " UNION ALL "
                    query +=
                            (" SELECT count(CarePlanId) as Count FROM LocalCarePlan WHERE"
                                    + " PatientId = "
                                    + patientId
                                    + " AND UserId = "
                                    + userId)

                    if (!skipSyncFailed) {
                        query += " AND IsSyncFailed = " + isSyncFailed
                    }

                    if (filterBySlot) {
                        query += " AND SlotId = " + slotId
                    }
                }
            }
            // Closes the derived table and names it totalCount, the name the outer SUM refers to.
            query += " )totalCount"

            // Every count part yields one row, so the SUM gives exactly one row and is 0 when all
            // parts count 0.
            return queryCount(query)
        }
        return 0
    }

    /**
     * Adds up drafted rows (IsDrafted = 1) for the patient and current user across consultations,
     * tasks, medications, schedules, inbound referrals and care plans, with one query per table.
     * Example: two drafted consultations and one drafted task give 2 + 1 + 0 + 0 + 0 + 0 = 3.
     * Unlike getPendingRecordCount, no feature flag or sync failure filter applies here. Returns 0
     * with no user.
     */
    override fun getAppointmentCount(patientId: Int): Int {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val userId = user.userId

            var query = ("SELECT count(LocalConsultationId) as Count FROM LocalConsultation WHERE "
                    + "PatientId = "
                    + patientId
                    + " AND UserId = "
                    + userId
                    + " AND IsDrafted = 1")
            var count = queryCount(query)

            query = ("SELECT count(LocalTaskId) as Count FROM LocalTask WHERE "
                    + "PatientId = "
                    + patientId
                    + " AND UserId = "
                    + userId
                    + " AND IsDrafted = 1")
            count += queryCount(query)

            query = ("SELECT count(LocalMedicationId) as Count FROM LocalMedication WHERE "
                    + "PatientId = "
                    + patientId
                    + " AND UserId = "
                    + userId
                    + " AND IsDrafted = 1")
            count += queryCount(query)

            query = ("SELECT count(LocalPatientScheduleId) as Count FROM LocalPatientSchedule WHERE "
                    + "PatientId = "
                    + patientId
                    + " AND UserId = "
                    + userId
                    + " AND IsDrafted = 1")
            count += queryCount(query)

            query = ("SELECT count(LocalInboundReferralId) as Count FROM LocalInboundReferral WHERE "
                    + "PatientId = "
                    + patientId
                    + " AND UserId = "
                    + userId
                    + " AND IsDrafted = 1")
            count += queryCount(query)

            query = ("SELECT count(LocalCarePlanId) as Count FROM LocalCarePlan WHERE "
                    + "PatientId = "
                    + patientId
                    + " AND UserId = "
                    + userId
                    + " AND IsDrafted = 1")
            count += queryCount(query)
            return count
        }

        return 0
    }

    /** Whether the current user has any drafted consultation, medication, schedule, task, referral or care plan. */
    override fun hasDraftedRecords(): Boolean? {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val userId = user.userId
            // UNION removes duplicate rows, and each SELECT returns the same UserId value. The
            // result therefore has at most one row: 1 when any of the six tables holds a drafted
            // row for the user, and 0 otherwise.
            val cursor = rawQuery(
                ("SELECT UserId FROM LocalConsultation WHERE UserId = " + userId
                        + " AND IsDrafted = 1 UNION SELECT UserId FROM LocalMedication WHERE UserId = " + userId
                        + " AND IsDrafted = 1 UNION SELECT UserId FROM LocalPatientSchedule WHERE UserId = " + userId
                        + " AND IsDrafted = 1 UNION SELECT UserId FROM LocalTask WHERE UserId = " + userId
                        + " AND IsDrafted = 1 UNION SELECT UserId FROM LocalInboundReferral WHERE UserId = " + userId
                        + " AND IsDrafted = 1 UNION SELECT UserId FROM LocalCarePlan WHERE UserId = " + userId
                        + " AND IsDrafted = 1"), null
            )
            lastCursor = cursor
            val count = cursor?.count ?: 0
            lastCursor?.close()
            return count > 0
        }
        // Returning null rather than false lets callers tell "no user signed in" apart from "no
        // drafts".
        return null
    }

    /**
     * Counts drafted consultations for one slot and the current user, using bound arguments. use
     * closes the cursor. No user, a null cursor or an empty result all give 0.
     */
    override fun getIncompleteEncounterCount(slotId: Int): Int {
        val user = UserSessionCache.getUser() ?: return 0
        val cursor = rawQuery(
            "SELECT count(LocalConsultationId) FROM LocalConsultation WHERE SlotId = ? AND UserId = ? AND IsDrafted = 1",
            arrayOf(slotId.toString(), user.userId.toString())
        ) ?: return 0
        return cursor.use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Counts queued LocalSlotStatus rows for the slot and current user. When skipSyncFailed is
     * false, only rows whose IsSyncFailed equals isSyncFailed are counted.
     */
    override fun getBookedCount(slotId: Int, isSyncFailed: String, skipSyncFailed: Boolean): Int {
        val user = UserSessionCache.getUser()
        var query = ""

        if (user != null) {
            query =
                "SELECT count(SlotId) as Count FROM LocalSlotStatus WHERE UserId = " + user.userId + " AND SlotId = " + slotId

            if (!skipSyncFailed) {
                query += " AND IsSyncFailed = " + isSyncFailed
            }
        }

        return queryCount(query)
    }

    /**
     * Runs query and returns the integer in the column named Count, which is why every count query
     * in this class aliases its result as Count. The loop keeps the value of the last row; for the
     * single-row aggregates used here, that is the only row. No rows or a null cursor gives 0. The
     * cursor is stored in lastCursor and closed by use.
     */
    private fun queryCount(query: String): Int {
        var count = 0

        val cursor = rawQuery(query, null)
        this.lastCursor = cursor
        if (cursor != null) {
            cursor.use { cursor ->
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        val columnIndex = cursor.getColumnIndex("Count")
                        count = cursor.getInt(columnIndex)
                        cursor.moveToNext()
                    }
                }
            }
        }

        return count
    }

    /**
     * Turns the joined session rows into AppointmentJoinModel objects. Each row yields a candidate
     * session and an optional slot. If the previous model has the same durationMinutes value, the
     * slot is folded into that model; otherwise a new model starts. Only the previous model is
     * compared, so rows of one session have to be adjacent to end up in one model. Closes the
     * cursor when done.
     */
    private fun readAppointmentSessions(cursor: Cursor?): List<AppointmentJoinModel> {
        val appointments = ArrayList<AppointmentJoinModel>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    val joinModel = AppointmentJoinModel()
                    val appointment = AppointmentSession()
                    appointment.sessionId = cursor.getInt(cursor.getColumnIndex("AppointmentSessionId"))

                    // Several AppointmentSession fields receive columns of other names.
                    // durationMinutes gets SessionId, startTime gets SessionHolderId,
                    // sessionTypeId gets SessionDescription, and description and location get the
                    // aliased session start and end times. maxSlots gets UserId and notes gets
                    // RetrievalTime, so anything reading these fields receives those column
                    // values.
                    val sessionId = cursor.getInt(cursor.getColumnIndex("SessionId"))
                    appointment.durationMinutes = sessionId
                    val sessionHolderId = cursor.getString(cursor.getColumnIndex("SessionHolderId"))
                    appointment.startTime = sessionHolderId

                    appointment.name = cursor.getString(cursor.getColumnIndex("SessionCategoryName"))
                    appointment.sessionTypeId = cursor.getString(cursor.getColumnIndex("SessionDescription"))
                    appointment.ownerName = cursor.getString(cursor.getColumnIndex("SessionHolderDisplayName"))
                    appointment.description = cursor.getString(cursor.getColumnIndex("AppointmentSessionStartDateTime"))
                    appointment.location = cursor.getString(cursor.getColumnIndex("AppointmentSessionEndDateTime"))

                    // Only 0 and 1 set isBooked. Any other value leaves the field as a new
                    // AppointmentSession sets it.
                    val available = cursor.getInt(cursor.getColumnIndex("AvailableForMobile"))
                    if (available == 0) {
                        appointment.isBooked = false
                    } else if (available == 1) {
                        appointment.isBooked = true
                    }
                    appointment.maxSlots = cursor.getInt(cursor.getColumnIndex("UserId"))
                    appointment.notes = cursor.getString(cursor.getColumnIndex("RetrievalTime"))

                    // readSlot returns null for a row without a slot, which the outer join
                    // produces for a session with no slots.
                    val slot = readSlot(cursor)

                    var foundDuplicate = false

                    // rows of the same session are merged into the last join model
                    if (appointments.size > 0) {
                        // durationMinutes holds the SessionId column, so consecutive rows sharing
                        // a SessionId are merged. Example: rows (SessionId 7, slot A), (7, slot
                        // B), (9, no slot) give two models: 7 with [A, B], and 9 with null slots.
                        val current = appointments[appointments.size - 1]
                        val lastAppointment: AppointmentSession? = current.session
                        val duration: Int? = lastAppointment?.durationMinutes
                        val newDuration = appointment.durationMinutes
                        if (duration != null && duration == newDuration) {
                            val currentSlots = current.slots
                            if (currentSlots != null && slot != null) {
                                // A slot with patientId 0 whose description is exactly "Comment"
                                // is not listed on its own; it becomes the linkedSlot of the slot
                                // before it. When the list is still empty, it is added as an
                                // ordinary slot.
                                if (slot.patientId == 0 && slot.slotTypeDescription == "Comment" && currentSlots.size > 0) {
                                    currentSlots[currentSlots.size - 1].linkedSlot = slot
                                } else {
                                    currentSlots.add(slot)
                                }
                            }
                            if (currentSlots != null) {
                                current.slots = currentSlots
                            }
                            // Set even when this row had no slot, so a repeated session row never
                            // opens a second model.
                            foundDuplicate = true
                        }
                    }

                    if (!foundDuplicate) {
                        joinModel.session = appointment
                        // A session with no slot keeps slots as null rather than an empty list, so
                        // code reading slots must handle null.
                        var slots: ArrayList<Slot>? = null
                        if (slot != null) {
                            slots = ArrayList<Slot>()
                            slots.add(slot)
                        }
                        joinModel.slots = slots
                        appointments.add(joinModel)
                    }

                    cursor.moveToNext()
                }
            }
            cursor.close()
        }

        return appointments
    }

    /**
     * Builds a Slot from the current row, or returns null when SlotId reads 0, which is how a NULL
     * slot column from the outer join reads through getInt. appointmentJoins and findSlot both
     * alias the slot's times as SlotStartDateTime and SlotEndDateTime so this reader can use one
     * pair of names. Each slot costs one extra query to attach any queued local status.
     */
    private fun readSlot(cursor: Cursor?): Slot? {
        var slot: Slot? = null
        if (cursor != null) {
            val slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
            if (slotId == 0) return null
            slot = Slot()
            slot.slotId = slotId
            slot.internalSlotId = cursor.getInt(cursor.getColumnIndex("InternalSlotId"))
            slot.appointmentSessionId = cursor.getInt(cursor.getColumnIndex("AppointmentSessionId"))
            slot.careEpisodeId = cursor.getString(cursor.getColumnIndex("CareEpisodeId"))
            val slotPatientId = cursor.getInt(cursor.getColumnIndex("PatientId"))

            slot.patientId = slotPatientId
            // PatientNumber is read as an int and then turned into text, so a NULL number becomes
            // "0".
            slot.patientNumber = cursor.getInt(cursor.getColumnIndex("PatientNumber")).toString()
            slot.slotTypeDescription = cursor.getString(cursor.getColumnIndex("SlotTypeDescription"))
            slot.startDateTime = cursor.getString(cursor.getColumnIndex("SlotStartDateTime"))
            slot.endDateTime = cursor.getString(cursor.getColumnIndex("SlotEndDateTime"))
            slot.patientName = cursor.getString(cursor.getColumnIndex("PatientName"))
            slot.reason = cursor.getString(cursor.getColumnIndex("Reason"))
            slot.bookingNotes = cursor.getString(cursor.getColumnIndex("BookingNotes"))
            slot.notes = cursor.getString(cursor.getColumnIndex("SlotNotes"))
            slot.slotOrder = cursor.getInt(cursor.getColumnIndex("SlotOrder"))
            slot.sessionId = cursor.getInt(cursor.getColumnIndex("SessionId"))
            // getColumnIndex gives -1 when the result set has no PatientStatus column. The read is
            // then skipped and the field keeps its default.
            if (cursor.getColumnIndex("PatientStatus") > 0) {
                slot.patientStatus = cursor.getString(cursor.getColumnIndex("PatientStatus"))
            }
            slot.blocked = cursor.getInt(cursor.getColumnIndex("Blocked")) == 1
            slot.urgent = cursor.getInt(cursor.getColumnIndex("Urgent")) == 1
            slot.currentStatus = cursor.getString(cursor.getColumnIndex("CurrentStatus"))

            // NextStatuses is stored as JSON array text and parsed with Gson into a list. A NULL
            // column gives a null list.
            val gson = Gson()
            slot.nextStatuses = gson.fromJson<MutableList<String?>?>(
                cursor.getString(cursor.getColumnIndex("NextStatuses")),
                StringListTypeToken().type
            )

            slot.previousStatus = cursor.getString(cursor.getColumnIndex("PreviousStatus"))
            slot.lastUpdated = cursor.getString(cursor.getColumnIndex("LastUpdated"))
            slot.slotTypeId = cursor.getInt(cursor.getColumnIndex("SlotTypeId"))
            slot.statusTypeId = cursor.getInt(cursor.getColumnIndex("StatusTypeId"))
            // Looks up the queued status for this slot and its patient. A non-empty result is kept
            // on the slot and marks it as having an unsynced status.
            val status = getLocalSlotStatus(slotId, slotPatientId)
            slot.localSlotStatus = status
            /** determines if we have unsynced slot status record  */
            slot.hasUnsyncedStatus = !TextUtils.isEmpty(status)

            slot.slotReference = cursor.getInt(cursor.getColumnIndex("SlotReference"))
            slot.slotGuid = cursor.getString(cursor.getColumnIndex("SlotGuid"))
        }

        return slot
    }

    /**
     * Returns NewStatus of the last LocalSlotStatus row the cursor yields for the slot, patient
     * and current user. With no such row or no user, it returns an empty string. Example: two
     * queued rows with statuses A and B, read in that order, give B.
     */
    private fun getLocalSlotStatus(slotId: Int, patientId: Int): String {
        var status = ""
        val user = UserSessionCache.getUser()
        if (user != null) {
            val cursor = rawQuery(
                "Select NewStatus from LocalSlotStatus WHERE"
                        + " SlotId = " + slotId
                        + " AND PatientId = " + patientId + " AND UserId = " + user.userId, null
            )
            lastCursor = cursor

            if (cursor != null) {
                cursor.use { res ->
                    if (res.moveToFirst()) {
                        while (res.isAfterLast == false) {
                            status = res.getString(res.getColumnIndex("NewStatus"))
                            res.moveToNext()
                        }
                    }
                }
            }
        }
        return status
    }

    /**
     * Loads an OrganisationPerson by its Id. Single quotes in personId are doubled so they stay
     * inside the SQL string; a null personId becomes the text null inside quotes. With no match,
     * the returned entity is newly built and empty rather than null. If several rows match, the
     * last one wins. sortOrder receives OrganisationPersonId.
     */
    override fun findOrganisationPerson(personId: String?): OrganisationPerson {
        val cursor = rawQuery(
            "Select * from OrganisationPerson WHERE"
                    + " Id = '" + personId?.replace("'", "''") + "'", null
        )
        lastCursor = cursor
        val entity = OrganisationPerson()

        if (cursor != null) {
            cursor.use { res ->
                if (res.moveToFirst()) {
                    while (res.isAfterLast == false) {
                        val displayName = res.getColumnIndex("DisplayName")
                        entity.setDisplayName(res.getString(displayName))
                        val id = res.getColumnIndex("Id")
                        entity.personId = res.getString(id)

                        entity.sortOrder = res.getInt(res
                                .getColumnIndex("OrganisationPersonId")
                        )

                        res.moveToNext()
                    }
                }
            }
        }

        return entity
    }

    /**
     * Lists display names of other users whose local consultations, medications, schedules,
     * consents or tasks are stored here. The subqueries gather those UserIds, UserSession maps
     * them to UserInRoleId, and that value is matched against OrganisationPerson.Id. DISTINCT
     * leaves each name once. Returns null with no user, or an empty list when nothing matches.
     */
    override val pendingUserNames: MutableList<String?>?
        get() {
            val user = UserSessionCache.getUser()
            if (user != null) {
                val userId = user.userId
                val userNames = ArrayList<String?>()
                val cursor = rawQuery(
                    ("SELECT DISTINCT(DisplayName) FROM OrganisationPerson WHERE UserId != "
                            + userId
                            + " AND Id IN (SELECT UserInRoleId FROM UserSession WHERE "
                            + "UserId IN (SELECT UserId FROM LocalConsultation WHERE UserId != "
                            + userId
                            + " UNION "
                            + "SELECT UserId FROM LocalMedication WHERE UserId != "
                            + userId
                            + " UNION "
                            + "SELECT UserId FROM LocalPatientSchedule WHERE UserId != "
                            + userId
                            + " UNION "
                            + "SELECT UserId FROM PatientConsent WHERE UserId != "
                            + userId
                            + " UNION "
                            + "SELECT UserId FROM LocalTask WHERE UserId != "
                            + userId
                            + "))"), null
                )
                lastCursor = cursor

                if (cursor != null) {
                    cursor.use { res ->
                        if (res.moveToFirst()) {
                            while (res.isAfterLast == false) {
                                val columnIndex = res
                                    .getColumnIndex("DisplayName")
                                val name: String = res.getString(columnIndex)
                                userNames.add(name)
                                res.moveToNext()
                            }
                        }
                    }
                }
                return userNames
            }

            return null
        }

    /**
     * Writes user.lastSync into the User row's LastSync column, using a bound argument for UserId.
     * Returns null for a null user.
     */
    override fun saveUser(user: User?): Int? {
        var numberOfRowsUpdated: Int? = null
        if (user != null) {
            val values = ContentValues()

            values.put("LastSync", user.lastSync)

            numberOfRowsUpdated = updateRows(
                "User",
                values, "UserId = ?", arrayOf<String>(
                    user.userId.toString()
                )
            )
        }
        return numberOfRowsUpdated
    }

    /**
     * True when at least one SlotAttended row exists for the slot, patient and current user. False
     * when nobody is signed in.
     */
    override fun isSlotBooked(slotId: Int, patientId: Int): Boolean {
        var result = false
        val user = UserSessionCache.getUser()

        if (user != null) {
            val query =
                ("SELECT count(SlotAttendedId) as Count FROM SlotAttended WHERE SlotId = "
                        + slotId
                        + " AND PatientId = "
                        + patientId
                        + " AND UserId ='"
                        + user.userId + "'")
            val count = queryCount(query)
            result = count > 0
        }

        return result
    }

    /**
     * Finds the slot of the patient whose Id equals id, limited to slots with a negative SlotId
     * and to the current user's patients. The inner joins require both the Patient and the
     * AppointmentSession row, and SessionId comes from the session. Single quotes in id are
     * doubled. Only the first row is read; with no match or no user, the result is null.
     */
    override fun findSlot(id: String?): Slot? {
        var slot: Slot? = null
        val user = UserSessionCache.getUser()
        if (user != null) {
            val userId = user.userId
            val cursor = rawQuery(
                "select s.* ,s.StartDateTime as SlotStartDateTime , s.EndDateTime as SlotEndDateTime , p.PatientId as PatientJoinId , apt.SessionId from Slot s inner join Patient p on s.PatientId = p.PatientId inner join AppointmentSession apt on s.AppointmentSessionId = apt.AppointmentSessionId where p.Id = '" + id?.replace("'", "''") + "' and s.SlotId < 0 and p.UserId = " + userId,
                null
            )
            if (cursor != null && cursor.moveToFirst()) {
                slot = readSlot(cursor)
            }

            cursor?.close()
        }
        return slot
    }

    /**
     * Returns true only when IsSyncFailed of the patient joined to this slot is the text "1". Only
     * the first row is checked, and the query is not limited to the current user.
     */
    override fun hasAppointment(patientId: Int, slotId: Int): Boolean {
        var isSynced = false
        val cursor = rawQuery(
            ("select patient.IsSyncFailed"
                    + " from Patient patient inner join Slot slot on patient.PatientId=slot.PatientId"
                    + " where patient.PatientId=" + patientId) + " and slot.SlotId=" + slotId, null
        )

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val isSyncFailed =
                    cursor.getString(cursor.getColumnIndex("IsSyncFailed"))
                /** checks the IsSyncFailed column of the patient joined to the slot */
                if (isSyncFailed != null && isSyncFailed == "1") {
                    isSynced = true
                }
            }
        }

        cursor?.close()

        return isSynced
    }


    /**
     * Builds the ordered list of sync handler names that have queued work for the current user.
     * There is one count query per kind of record, and a name is added when its count is above 0,
     * in the order the checks run. Returns an empty list with no user.
     */
    override val allReferences: ArrayList<String?>
        get() {
            val user = UserSessionCache.getUser()
            if (user != null) {
                val userId = user.userId
                val references = ArrayList<String?>()

                if (queryCount("SELECT count(SlotId) as Count FROM LocalSlotStatus WHERE UserId =" + userId)
                    > 0
                ) {
                    references.add(SyncHandlerType.SLOT_STATUS_SYNC_HANDLER.handlerName)
                }

                if (UserFeatureFlags.isReferralDetailsAllowed()) {
                    if ((queryCount("SELECT count(ReferralId) as Count FROM LocalReferralStatus WHERE UserId ="
                                + userId)
                                > 0)
                    ) {
                        references.add(SyncHandlerType.POST_REFERRAL_STATUS_SYNC_HANDLER.handlerName)
                    }

                    // New inbound referrals are those with ModeType equal to
                    // ResourceConstants.addLabel and IsEReferral 0. Edited ones match
                    // ResourceConstants.editLabelAlt, with no IsEReferral filter.
                    var referralPostCount =
                        "SELECT count(LocalInboundReferralId) as Count FROM LocalInboundReferral WHERE IsEReferral =  0 " +
                                " AND UserId =" + userId + " AND ModeType = '" +
                                ResourceConstants.addLabel + "'"
                    var count = queryCount(referralPostCount)
                    if (count > 0) {
                        references.add(SyncHandlerType.POST_REFERRAL_HANDLER.handlerName)
                    }

                    referralPostCount = ("SELECT count(LocalInboundReferralId) as Count FROM LocalInboundReferral"
                            + " WHERE UserId =" + userId
                            + " AND ModeType"
                            + " = '" + ResourceConstants.editLabelAlt + "'")
                    count = queryCount(referralPostCount)
                    if (count > 0) {
                        references.add(SyncHandlerType.EDIT_REFERRAL_HANDLER.handlerName)
                    }
                }

                // Consent rows split on InactivePatientConsentRequired: 0 goes to the consent
                // handler and 1 to the inactive consent handler. One table can therefore add both
                // names.
                if (queryCount("SELECT count(PatientConsentId) as Count FROM PatientConsent WHERE UserId ="
                        + userId + " AND InactivePatientConsentRequired = 0")
                    > 0
                ) {
                    references.add(SyncHandlerType.CONSENT_SYNC_HANDLER.handlerName)
                }

                if (queryCount("SELECT count(PatientConsentId) as Count FROM PatientConsent WHERE UserId ="
                        + userId
                        + " AND InactivePatientConsentRequired = 1")
                    > 0
                ) {
                    references.add(SyncHandlerType.INACTIVE_CONSENT_SYNC_HANDLER.handlerName)
                }

                var query =
                    ("SELECT count(LocalConsultationId) as Count FROM LocalConsultation WHERE"
                            + " IsEConsultation =  0 "
                            + " AND UserId ="
                            + userId
                            + " AND IsEditConsultation = 0")

                // Queued new consultations (not edits, not e-consultations) choose their handler
                // by the annotation image flag. With the flag on, the new consultation handler is
                // added, plus the pre-signed URL and upload photo handlers when any photo exists
                // for the user's role. With it off, CONSULTATION_SYNC_HANDLER is added alone.
                if (queryCount(query) > 0) {
                    if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                        references.add(SyncHandlerType.NEW_CONSULTATION_SYNC_HANDLER.handlerName)

                        if (queryCount(buildPhotoCountQuery()) > 0) {
                            references.add(SyncHandlerType.PRE_SIGNED_URL_SYNC_HANDLER.handlerName)
                            references.add(SyncHandlerType.UPLOAD_PHOTO_HANDLER.handlerName)
                        }
                    } else {
                        references.add(SyncHandlerType.CONSULTATION_SYNC_HANDLER.handlerName)
                    }
                }

                query = ("SELECT count(LocalConsultationId) as Count FROM LocalConsultation WHERE"
                        + " IsEConsultation =  0 "
                        + " AND UserId ="
                        + userId
                        + " AND IsEditConsultation = 1")

                // Edited consultations add a handler only while the annotation image flag is on.
                // When new and edited consultations are both queued and photos exist, each branch
                // adds the pre-signed URL and upload photo names, so the list holds them twice.
                if (queryCount(query) > 0) {
                    if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                        references.add(SyncHandlerType.EDIT_CONSULTATION_HANDLER.handlerName)
                        if (queryCount(buildPhotoCountQuery()) > 0) {
                            references.add(SyncHandlerType.PRE_SIGNED_URL_SYNC_HANDLER.handlerName)
                            references.add(SyncHandlerType.UPLOAD_PHOTO_HANDLER.handlerName)
                        }
                    }
                }

                if (UserFeatureFlags.isPatientAdminOutcomesAllowed()) {
                    if (queryCount("SELECT count(LocalDischargeOrRejectReferralId) as Count FROM LocalDischargeOrRejectReferral WHERE UserId ="
                            + userId)
                        > 0
                    ) {
                        references.add(SyncHandlerType.POST_PATIENT_ADMIN_OUTCOMES_HANDLER.handlerName)
                    }

                    if (queryCount("SELECT count(LocalPatientAdminOutcomeChangeServiceId) as Count FROM LocalPatientAdminOutcomeChangeService WHERE UserId ="
                            + userId)
                        > 0
                    ) {
                        references.add(SyncHandlerType.POST_CHANGE_SERVICE_HANDLER.handlerName)
                    }
                }

                if (queryCount("SELECT count(LocalTaskId) as Count FROM LocalTask WHERE UserId = " + userId)
                    > 0
                ) {
                    references.add(SyncHandlerType.TASK_SYNC_HANDLER.handlerName)
                }

                if (queryCount("SELECT count(LocalMedicationId) as Count FROM LocalMedication WHERE UserId = " + userId)
                    > 0
                ) {
                    references.add(SyncHandlerType.MEDICATION_SYNC_HANDLER.handlerName)
                }

                // Schedules with a null PatientScheduleId go to the schedule handler. Those with a
                // PatientScheduleId go to the edit schedule handler.
                if (queryCount("SELECT count(LocalPatientScheduleId) as Count FROM LocalPatientSchedule WHERE "
                        + "UserId =" + userId + " AND PatientScheduleId is null")
                    > 0
                ) {
                    references.add(SyncHandlerType.SCHEDULE_SYNC_HANDLER.handlerName)
                }

                if (queryCount("SELECT count(LocalPatientScheduleId) as Count FROM LocalPatientSchedule WHERE "
                        + "UserId =" + userId + " AND PatientScheduleId is not null")
                    > 0
                ) {
                    references.add(SyncHandlerType.EDIT_SCHEDULE_SYNC_HANDLER.handlerName)
                }

                if (queryCount("SELECT count(CancelledPatientScheduleId) as Count FROM CancelledPatientSchedule WHERE PatientScheduleId IN (SELECT Id FROM PatientSchedule WHERE UserId =" + userId + ") AND UserId =" + userId)
                    > 0
                ) {
                    references.add(SyncHandlerType.CANCEL_SCHEDULE_SYNC_HANDLER.handlerName)
                }

                // Care plan handlers need both the care plan flag and the sync version flag.
                // Delete, end, and add-or-edit are checked separately.
                if (UserFeatureFlags.isCarePlanSyncAllowed()) {
                    if (UserFeatureFlags.isSyncVersionSupported()) {
                        if (queryCount(
                                ("SELECT count(CarePlanId) as Count "
                                        + "FROM LocalDeleteCarePlan WHERE UserId =" + userId)
                            )
                            > 0
                        ) {
                            references.add(SyncHandlerType.POST_DELETE_CARE_PLAN_HANDLER.handlerName)
                        }

                        if (queryCount(
                                ("SELECT count(CarePlanId) as Count "
                                        + "FROM LocalEndCarePlan WHERE UserId =" + userId)
                            )
                            > 0
                        ) {
                            references.add(SyncHandlerType.POST_END_CARE_PLAN_HANDLER.handlerName)
                        }

                        if (queryCount(("SELECT count(CarePlanId) as Count "
                                    + "FROM LocalCarePlan"
                                    + " WHERE UserId =" + userId))
                            > 0
                        ) {
                            references.add(SyncHandlerType.EDIT_OR_ADD_CARE_PLAN_HANDLER.handlerName)
                        }
                    }
                }

                if (queryCount("SELECT count(LocalDeleteConsultationId) as Count FROM LocalDeleteConsultation WHERE UserId ="
                        + userId)
                    > 0
                ) {
                    references.add(SyncHandlerType.POST_DELETE_CONSULTATION_HANDLER.handlerName)
                }

                return references
            }

            return ArrayList<String?>()
        }

    /**
     * Runs the checks of allReferences narrowed to one patient and the current user, with these
     * differences. Slot status rows are matched by slotId and user rather than by patient. Admin
     * outcome rows are checked through PatientOutcomeType. There is no LocalCarePlan add-or-edit
     * check. The photo count still covers every photo for the user's role. Returns an empty list
     * with no user.
     */
    override fun getReferencesInRange(patientId: Int, slotId: Int): ArrayList<String?> {
        var query: String
        val references = ArrayList<String?>()
        val user = UserSessionCache.getUser()

        if (user != null) {
            val userId = user.userId
            if ((queryCount("SELECT count(SlotId) as Count FROM LocalSlotStatus WHERE SlotId = " + slotId + " AND UserId = " + userId)
                        > 0)
            ) {
                references.add(SyncHandlerType.SLOT_STATUS_SYNC_HANDLER.handlerName)
            }

            if (UserFeatureFlags.isReferralDetailsAllowed()) {
                if (queryCount("SELECT count(ReferralId) as Count FROM LocalReferralStatus WHERE PatientId = "
                            + patientId
                            + " AND UserId ="
                            + userId)
                    > 0
                ) {
                    references.add(SyncHandlerType.POST_REFERRAL_STATUS_SYNC_HANDLER.handlerName)
                }

                val referralPostCount =
                    ("SELECT count(LocalInboundReferralId) as Count FROM LocalInboundReferral WHERE  ( PatientId = " +
                            patientId
                            + " AND IsEReferral = 0 ) "
                            + " AND UserId ="
                            + userId
                            + " AND ModeType = '" + ResourceConstants.addLabel + "'")
                var count = queryCount(referralPostCount)
                if (count > 0) {
                    references.add(SyncHandlerType.POST_REFERRAL_HANDLER.handlerName)
                }

                // Edited referrals match the edit label for this patient and user, with no
                // IsEReferral filter.
                query = ("SELECT count(LocalInboundReferralId) as Count"
                        + " FROM LocalInboundReferral ")

                query += ("WHERE PatientId = " + patientId + " AND UserId =" + userId)

                query += (" AND ModeType"
                        + " = '" + ResourceConstants.editLabelAlt + "'")

                count = queryCount(query)

                if (count > 0) {
                    references.add(SyncHandlerType.EDIT_REFERRAL_HANDLER.handlerName)
                }
            }

            if (queryCount("SELECT count(PatientConsentId) as Count FROM PatientConsent WHERE PatientId = "
                        + patientId
                        + " AND UserId ="
                        + userId
                        + " AND InactivePatientConsentRequired = 0")
                > 0
            ) {
                references.add(SyncHandlerType.CONSENT_SYNC_HANDLER.handlerName)
            }

            if (queryCount("SELECT count(PatientConsentId) as Count FROM PatientConsent WHERE PatientId = "
                        + patientId
                        + " AND UserId ="
                        + userId
                        + " AND InactivePatientConsentRequired = 1")
                > 0
            ) {
                references.add(SyncHandlerType.INACTIVE_CONSENT_SYNC_HANDLER.handlerName)
            }

            if (queryCount("SELECT count(LocalConsultationId) as Count FROM LocalConsultation WHERE  ( PatientId = "
                        + patientId
                        + " AND IsEConsultation = 0 ) "
                        + " AND UserId ="
                        + userId
                        + " AND IsEditConsultation = 0")
                > 0
            ) {
                if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                    references.add(SyncHandlerType.NEW_CONSULTATION_SYNC_HANDLER.handlerName)

                    if (queryCount(buildPhotoCountQuery()) > 0) {
                        references.add(SyncHandlerType.PRE_SIGNED_URL_SYNC_HANDLER.handlerName)
                        references.add(SyncHandlerType.UPLOAD_PHOTO_HANDLER.handlerName)
                    }
                } else {
                    references.add(SyncHandlerType.CONSULTATION_SYNC_HANDLER.handlerName)
                }
            }

            if (queryCount("SELECT count(LocalConsultationId) as Count FROM LocalConsultation WHERE  ( PatientId = "
                        + patientId
                        + " AND IsEConsultation = 0 ) "
                        + " AND UserId ="
                        + userId
                        + " AND IsEditConsultation = 1")
                > 0
            ) {
                if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                    references.add(SyncHandlerType.EDIT_CONSULTATION_HANDLER.handlerName)
                    if (queryCount(buildPhotoCountQuery()) > 0) {
                        references.add(SyncHandlerType.PRE_SIGNED_URL_SYNC_HANDLER.handlerName)
                        references.add(SyncHandlerType.UPLOAD_PHOTO_HANDLER.handlerName)
                    }
                }
            }

            if (UserFeatureFlags.isPatientAdminOutcomesAllowed()) {
                query = ("SELECT count(LocalDischargeOrRejectReferralId) as Count "
                        + "FROM LocalDischargeOrRejectReferral WHERE PatientId = "
                        + patientId + " AND PatientOutcomeType like '%Discharge%' AND UserId = " + userId)

                val rejectReferralQuery =
                    ("SELECT count(LocalDischargeOrRejectReferralId) as Count "
                            + "FROM LocalDischargeOrRejectReferral WHERE PatientId = "
                            + patientId + " AND PatientOutcomeType like '%Reject Referral%' AND UserId =" + userId)

                // An outcome row counts when PatientOutcomeType contains Discharge or Reject
                // Referral; SQLite's LIKE ignores ASCII case by default. The || skips the reject
                // query once the discharge query finds rows.
                if (queryCount(query) > 0 || queryCount(rejectReferralQuery) > 0) {
                    references.add(SyncHandlerType.POST_PATIENT_ADMIN_OUTCOMES_HANDLER.handlerName)
                }

                query = ("SELECT count(LocalPatientAdminOutcomeChangeServiceId) as Count "
                        + "FROM LocalPatientAdminOutcomeChangeService WHERE PatientId = "
                        + patientId + " AND UserId = " + userId)

                val count = queryCount(query)

                if (count > 0) {
                    references.add(SyncHandlerType.POST_CHANGE_SERVICE_HANDLER.handlerName)
                }
            }

            if (queryCount("SELECT count(LocalTaskId) as Count FROM LocalTask WHERE PatientId = "
                        + patientId
                        + " AND UserId =" + userId)
                > 0
            ) {
                references.add(SyncHandlerType.TASK_SYNC_HANDLER.handlerName)
            }

            if (queryCount("SELECT count(LocalMedicationId) as Count FROM LocalMedication WHERE PatientId = "
                        + patientId
                        + " AND UserId =" + userId)
                > 0
            ) {
                references.add(SyncHandlerType.MEDICATION_SYNC_HANDLER.handlerName)
            }

            if (queryCount("SELECT count(LocalPatientScheduleId) as Count FROM LocalPatientSchedule WHERE PatientId = "
                        + patientId
                        + " AND UserId ="
                        + userId
                        + " AND PatientScheduleId is null")
                > 0
            ) {
                references.add(SyncHandlerType.SCHEDULE_SYNC_HANDLER.handlerName)
            }

            if (queryCount("SELECT count(LocalPatientScheduleId) as Count FROM LocalPatientSchedule WHERE PatientId = "
                        + patientId
                        + " AND UserId ="
                        + userId
                        + " AND PatientScheduleId is not null")
                > 0
            ) {
                references.add(SyncHandlerType.EDIT_SCHEDULE_SYNC_HANDLER.handlerName)
            }

            if (queryCount("SELECT count(CancelledPatientScheduleId) as Count FROM CancelledPatientSchedule WHERE PatientScheduleId IN (SELECT Id FROM PatientSchedule WHERE PatientId = "
                    + patientId + " AND UserId =" + userId + ") AND UserId =" + userId)
                > 0
            ) {
                references.add(SyncHandlerType.CANCEL_SCHEDULE_SYNC_HANDLER.handlerName)
            }

            // Only the delete and end care plan tables are checked here.
            if (UserFeatureFlags.isCarePlanSyncAllowed()) {
                if (UserFeatureFlags.isSyncVersionSupported()) {
                    if ((queryCount(
                            "SELECT count(CarePlanId) as Count "
                                    + "FROM LocalDeleteCarePlan WHERE PatientId = " + patientId
                                    + " AND UserId =" + userId
                        )
                                > 0)
                    ) {
                        references.add(SyncHandlerType.POST_DELETE_CARE_PLAN_HANDLER.handlerName)
                    }

                    if ((queryCount(
                            "SELECT count(CarePlanId) as Count "
                                    + "FROM LocalEndCarePlan WHERE PatientId = " + patientId
                                    + " AND UserId =" + userId
                        )
                                > 0)
                    ) {
                        references.add(SyncHandlerType.POST_END_CARE_PLAN_HANDLER.handlerName)
                    }
                }
            }

            if ((queryCount("SELECT count(LocalDeleteConsultationId) as Count FROM LocalDeleteConsultation WHERE PatientId = "
                        + patientId + " AND UserId = " + userId)
                > 0)
            ) {
                references.add(SyncHandlerType.POST_DELETE_CONSULTATION_HANDLER.handlerName)
            }
        }

        return references
    }

    /**
     * Stores data as given in the current user's SelectedUserService column. currentUserService
     * later parses that column as UserServices JSON, so data has to be that JSON for a service to
     * come back. Returns the updated row count, or null with no user.
     */
    override fun saveSelectedService(data: String?): Int? {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val values = ContentValues()

            values.put("SelectedUserService", data)

            val rowsUpdated = updateRows(
                "User", values,
                "UserId = " + user.userId, null
            )

            return rowsUpdated
        }
        return null
    }

    /**
     * Deletes the Patient rows whose Id equals patientId, with single quotes doubled, and returns
     * the number deleted.
     */
    override fun getCountByName(patientId: String?): Int? {
        var rowsDeleted: Int? = null
        // Foreign key enforcement is switched off for the delete and back on after it.
        disableForeignKeys()
        rowsDeleted = deleteRows(
            "Patient",
            "Id = '" + patientId?.replace("'", "''") + "'", null
        )
        enableForeignKeys()
        return rowsDeleted
    }


    /**
     * Returns up to four of the current user's services: most used first, then most recently used,
     * then by name. The join on both Id and UserId keeps another user's counts out.
     */
    override fun getUserServices(): ArrayList<UserServices?> {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val query =
                ("Select us.Id ,us.Guid ,us.Name ,us.IsInboundReferral from UserServices us inner join FrequentlyUsedUserServices fus on us.Id = fus.Id and us.UserId = fus.UserId where fus.UserId="
                        + user.userId
                        + " order by fus.Count desc, datetime (fus.CurrentDateTime) desc , us.Name asc limit 4")
            lastCursor = rawQuery(query, null)
            return readUserServicesList(lastCursor)
        }
        return ArrayList<UserServices?>()
    }

    override val currentUserService: UserServices?
        /**
         * returns the user service currently selected for the user
         */
        get() {
            // With a User row present, the last row's SelectedUserService is parsed into a
            // UserServices. With no row or no user, the result is null.
            var entity: UserServices? = null
            val user = UserSessionCache.getUser()
            if (user != null) {
                val query = "SELECT SelectedUserService FROM User WHERE UserId = " + user.userId

                val cursor = rawQuery(query, null)
                lastCursor = cursor

                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        entity = readUserService(cursor, true)
                        cursor.moveToNext()
                    }
                }
                cursor?.close()
            }

            return entity
        }

    /**
     * Records one more use of a service for the current user in FrequentlyUsedUserServices, the
     * table getUserServices ranks by. The stored Count is read, increased by one and written back
     * with the current timestamp. Example: a stored Count of 3 writes 4. A lookup of 0 gives 1,
     * which is taken as a first use and inserted instead of updated. Returns null when the
     * argument or the user is null.
     */
    override fun saveUserServices(frequentlyUsedData: UserServices?): Int? {
        var rowCountUpdated: Int? = null

        if (frequentlyUsedData != null) {
            val user = UserSessionCache.getUser()
            if (user != null) {
                var index = 0

                val key = arrayOf("Id", "UserId")
                val values = arrayOf(frequentlyUsedData.id.toString(), user.userId.toString())
                val count = findIdByColumns(
                    "FrequentlyUsedUserServices",
                    "Count", key, values
                )
                index = count + 1
                // FrequentlyUsedDataEntity fields act as carriers here: usageCount holds the user
                // id, name the timestamp and sortOrder the new count. Each is then copied into its
                // column in the ContentValues below.
                val entity = FrequentlyUsedDataEntity()
                entity.usageCount = user.userId
                entity.id = frequentlyUsedData.id
                entity.name = DateTimeUtils.currentTimestamp()
                entity.sortOrder = index

                val cv = ContentValues()

                cv.put("Id", entity.id)
                cv.put("Count", entity.sortOrder)
                cv.put("UserId", entity.usageCount)
                cv.put("CurrentDateTime", entity.name)

                if (index == 1) {
                    rowCountUpdated = insertRow(
                        "FrequentlyUsedUserServices",
                        null, cv
                    )
                } else {
                    rowCountUpdated = updateRows(
                        "FrequentlyUsedUserServices", cv,
                        "Id = " + entity.id + " and " +
                                "UserId = " + entity.usageCount, null
                    )
                }
            }
        }

        return rowCountUpdated
    }

    /**
     * Queues a slot status change for the current user with IsSyncFailed "0". These rows feed
     * getLocalSlotStatus, getBookedCount, getRetryQueue and the slot status handler in both
     * reference lists. Returns insertRow's result as a Long, or null when that result is null.
     */
    override fun saveSlotStatus(slotStatus: LocalSlotStatus?): Long? {
        val values = ContentValues()

        if (slotStatus != null) {
            val user = UserSessionCache.getUser()
            if (user != null) {
                values.put("PatientId", slotStatus.patientId)
                values.put("SlotId", slotStatus.slotId)
                values.put("NewStatus", slotStatus.newStatus)
                values.put("CurrentStatus", slotStatus.currentStatus)
                values.put("UserId", user.userId)
                values.put("IsSyncFailed", "0")
            }
        }

        val insertedRowId = insertRow("LocalSlotStatus", null, values)
        return insertedRowId?.toLong()
    }

    /**
     * Removes every queued status row for the slot and current user and returns the number
     * deleted. Returns null with no user.
     */
    override fun deleteSlotStatusRetry(slotId: Int): Int? {
        var rowDeleted: Int? = null
        val user = UserSessionCache.getUser()

        if (user != null) {
            rowDeleted = deleteRows(
                "LocalSlotStatus",
                "SlotId = " + slotId
                        +
                        " AND UserId = " + user.userId, null
            )
        }

        return rowDeleted
    }

    /**
     * Lists queued slot status changes of the current user, joined to their Slot rows. Both tables
     * share column names, so aliases separate them. ActualCurrentStatus is the status stored with
     * the change, NewCurrentStatus is the slot's present CurrentStatus, ConsentPatientId is the
     * queued PatientId and SlotPatientId is the slot's PatientId. The inner join leaves out queued
     * rows whose slot is missing. Returns null with no user or no rows.
     */
    override fun getRetryQueue(): MutableList<SlotStatusRetryWrapper?>? {
        var appointmentSlotList: MutableList<SlotStatusRetryWrapper?>? = null
        val user = UserSessionCache.getUser()

        if (user != null) {
            val query =
                ("SELECT ls.*,ls.CurrentStatus AS ActualCurrentStatus ,ls.PatientId AS ConsentPatientId , "
                        + "slot.CurrentStatus AS NewCurrentStatus,slot.NextStatuses,slot.PreviousStatus,"
                        + "slot.PatientId AS SlotPatientId FROM LocalSlotStatus ls  "
                        + "inner join Slot slot on ls.SlotId= slot.SlotId WHERE ls.UserId=" + user.userId.toString())
            val cursor = rawQuery(query, null)
            if (cursor != null && cursor.moveToFirst()) {
                appointmentSlotList = ArrayList<SlotStatusRetryWrapper?>()
                while (!cursor.isAfterLast()) {
                    // The user is read again for each row, and the row is skipped if the cache
                    // holds none at that moment.
                    val latestUser = UserSessionCache.getUser()

                    var wrapper: SlotStatusRetryWrapper? = null
                    if (latestUser != null) {
                        val userId = latestUser.userId
                        val status = SlotStatusRetryWrapper(
                            cursor.getInt(cursor.getColumnIndex("SlotId")),
                            cursor.getInt(cursor.getColumnIndex("ConsentPatientId")),
                            cursor.getString(cursor.getColumnIndex("NewStatus")),
                            cursor.getString(cursor.getColumnIndex("NewCurrentStatus")),
                            userId, cursor
                                .getString(cursor.getColumnIndex("NextStatuses")),
                            cursor.getString(cursor.getColumnIndex("ErrorCode")),
                            cursor.getString(cursor.getColumnIndex("ActualCurrentStatus")),
                            cursor.getInt(cursor.getColumnIndex("SlotPatientId"))
                        )
                        wrapper = status
                    }

                    if (null != wrapper) {
                        appointmentSlotList.add(wrapper)
                    }

                    cursor.moveToNext()
                }
            }

            cursor?.close()
        }
        return appointmentSlotList
    }

    /**
     * Deletes all queued LocalSlotStatus rows for the slot, for every user, and returns the number
     * deleted.
     */
    override fun removeAppointment(slotId: Int): Int? {
        var rowDeleted: Int? = null

        rowDeleted = deleteRows(
            "LocalSlotStatus",
            "SlotId = " + slotId, null
        )

        return rowDeleted
    }

    /**
     * Loads the patient's local consultations for the current user, one row per
     * LocalConsultationId. The left joins keep consultations that have no type or filled template.
     * GROUP_CONCAT joins the distinct template names with commas, so templates A and B give "A,B".
     * LocalConsultationJoinId gives the reader a fixed name, since FilledTemplate also has a
     * LocalConsultationId column.
     */
    override fun getConsultations(patientId: Int): ArrayList<LocalConsultation?> {
        var lastConsultations = ArrayList<LocalConsultation?>()
        val user = UserSessionCache.getUser()
        if (user != null) {
            val query = ("select distinct *,lc.LocalConsultationId"
                    + " as LocalConsultationJoinId" + ",lc.IsDrafted IsConsultationDrafted "
                    + ",lc.ConsultationTypeId as ConsultationTypeId,GROUP_CONCAT( DISTINCT ft."
                    + "TemplateName) as FormattedTemplateName,ct." +
                    "ConsultationDescription as ConsultationTypeDescription from "
                    + "LocalConsultation lc left outer join ConsultationType" +
                    " ct on lc.ConsultationTypeId = ct.CodeId"
                    + " left outer join FilledTemplate ft on lc.LocalConsultationId"
                    + " = ft.LocalConsultationId where PatientId"
                    + "=" + patientId + " and lc.UserId=" + user.userId +
                    " group by " + "lc.LocalConsultationId")
            lastCursor = rawQuery(query, null)
            lastConsultations = readLocalConsultations(lastCursor)
        }

        return lastConsultations
    }

    /**
     * Updates the patient, slot, draft flag, e-consultation flag and EpcPatientId of the
     * consultation row found by localConsultationId. drafted is stored as 1 or 0. Returns the
     * updated row count, or null for a null argument.
     */
    override fun saveConsultation(consultation: LocalConsultation?): Int? {
        if (consultation != null) {
            val values = ContentValues()
            values.put("PatientId", consultation.patientId)
            values.put("SlotId", consultation.slotId)
            values.put("IsDrafted", if (consultation.drafted) 1 else 0)
            values.put("IsEConsultation", consultation.eConsultation)
            values.put("EpcPatientId", consultation.epcPatientId)
            val rowUpdated = updateRows(
                "LocalConsultation",
                values, "LocalConsultationId = " +
                        consultation.localConsultationId, null
            )

            return rowUpdated
        }
        return null
    }

    /**
     * Returns the patient's inbound referrals for the current user, read and closed by
     * readLocalInboundReferrals. Returns an empty list with no user.
     */
    override fun getInboundReferrals(patientId: Int): ArrayList<LocalInboundReferral?> {
        val user = UserSessionCache.getUser()
        if (user != null) {
            lastCursor = rawQuery(
                ("Select " + "distinct *" + " from " +
                        "LocalInboundReferral where PatientId") + "=" + patientId +
                        " AND UserId = " + user.userId,
                null
            )

            return readLocalInboundReferrals(lastCursor)
        }
        return ArrayList<LocalInboundReferral?>()
    }

    /**
     * Rewrites the editable columns of the inbound referral row found by localInboundReferralId
     * and resets IsSyncFailed to "0". IsSyncFailed is put twice, and ContentValues keeps the last
     * value for a key. UserId is taken from the referral, not from the session.
     */
    override fun saveInboundReferral(inboundReferral: LocalInboundReferral?): Int? {
        if (inboundReferral != null) {
            val contentValues = ContentValues()

            contentValues.put("SlotId", inboundReferral.slotId)
            contentValues.put("PatientId", inboundReferral.patientId)
            contentValues.put("ReferralTarget", inboundReferral.referralTarget)
            contentValues.put("ServiceType", inboundReferral.serviceType)
            contentValues.put("AssignedService", inboundReferral.assignedService)

            contentValues.put("ReferralDate", inboundReferral.referralDate)
            contentValues.put(
                "ReferralReceivedDate",
                inboundReferral.referralReceivedDate
            )
            contentValues.put(
                "ReferralMadeDate",
                inboundReferral.referralMadeDate
            )
            contentValues.put(
                "ReferralReceivedTime",
                inboundReferral.referralReceivedTime
            )
            contentValues.put(
                "ReferralMadeTime",
                inboundReferral.referralMadeTime
            )
            contentValues.put("IsSyncFailed", "0")
            contentValues.put("Urgency", inboundReferral.urgency)

            contentValues.put("ClinicalTerm", inboundReferral.clinicalTerm)
            contentValues.put("Purpose", inboundReferral.purpose)
            contentValues.put("ReferralMode", inboundReferral.referralMode)
            contentValues.put(
                "ReferralReasons",
                inboundReferral.referralReasons
            )
            contentValues.put("Comment", inboundReferral.comment)
            contentValues.put("Ubrn", inboundReferral.ubrn)
            contentValues.put("NHSPrivate", inboundReferral.nhsPrivate)
            contentValues.put("Transport", inboundReferral.transport)
            contentValues.put("TransportId", inboundReferral.transportId)
            contentValues.put("LinkedProblems", inboundReferral.linkedProblems)
            contentValues.put(
                "RttMeasurementType",
                inboundReferral.rttMeasurementType
            )
            contentValues.put(
                "InitialRTTPeriodCode",
                inboundReferral.initialRTTPeriodCode
            )

            contentValues.put("CarePathway", inboundReferral.carePathway)
            contentValues.put("EpisodeTitle", inboundReferral.episodeTitle)
            contentValues.put(
                "EarliestClinicalAppropriateDate",
                inboundReferral.earliestClinicalAppropriateDate
            )
            contentValues.put("TimeOfDay", inboundReferral.timeOfDay)
            contentValues.put(
                "LocationUniqueId",
                inboundReferral.locationId
            )
            contentValues.put("DayToInclude", inboundReferral.dayToInclude)
            contentValues.put("Preference", inboundReferral.preference)
            contentValues.put("UserId", inboundReferral.userId)
            contentValues.put("IsSyncFailed", "0")
            contentValues.put("IsDrafted", inboundReferral.isDrafted)
            contentValues.put("IsEReferral", inboundReferral.isEReferral)

            val rowUpdated = updateRows(
                "LocalInboundReferral",
                contentValues, "LocalInboundReferralId = " +
                        inboundReferral.localInboundReferralId, null
            )

            return rowUpdated
        }
        return null
    }

    /**
     * Deletes the Slot row with this SlotId and returns how many rows were removed.
     */
    override fun getCountForId(slotId: Int): Int? {
        var rowDeleted: Int? = null
        rowDeleted = deleteRows(
            "Slot",
            "SlotId = " + slotId, null
        )
        return rowDeleted
    }


    /** Get CarePlanConfiguration runtime from SQLite  */
    override val carePlanConfiguration: CarePlanConfiguration?
        get() {
            // Parses the CarePlanConfig JSON stored for the user's CDB. With no user, the
            // condition reads CDB=null, which matches no row in SQL, so the result is null. If
            // several rows match, the last one wins.
            var config: CarePlanConfiguration? = null
            val user = UserSessionCache.getUser()
            /**  Get configurations value specific to the user's CDB  */
            val cursor = rawQuery(
                ("SELECT CarePlanConfig" +
                        " FROM Configurations"
                        + " WHERE CDB=" + user?.cdb), null
            )
            lastCursor = cursor

            if (null != cursor && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val columnIndex: Int = cursor.getColumnIndex("CarePlanConfig")
                    val configJson = cursor.getString(columnIndex)
                    config = JsonUtils.fromJson<CarePlanConfiguration?>(
                        configJson,
                        CarePlanConfigTypeToken().type
                    )
                    cursor.moveToNext()
                }
            }
            cursor?.close()

            return config
        }

    /**
     * Updates PatientId and EpcPatientId of the photo row whose PhotoAutoId equals photo.id.
     * Returns null for a null photo.
     */
    override fun savePhoto(photo: LocalConsultationPhoto?): Int? {
        val values: ContentValues = ContentValues()

        if (photo != null) {
            values.put("PatientId", photo.patientId)
            values.put("EpcPatientId", photo.epcPatientId)
            val rowUpdated = updateRows(
                "ConsultationPhoto",
                values, "PhotoAutoId = " +
                        photo.id, null
            )

            return rowUpdated
        }
        return null
    }

    /**
     * Returns the photos of one consultation for the patient, limited to the current user's role
     * and CDB, with single quotes in consultationGuid doubled. With no user, both conditions
     * compare with null and match nothing, giving an empty list.
     */
    override fun getPhotos(patientId: Int, consultationGuid: String?): ArrayList<LocalConsultationPhoto?> {
        lastCursor = rawQuery(
            "Select * from ConsultationPhoto where " +
                    "UserRoleId=" + UserSessionCache.getUser()?.userInRoleId +
                    " AND " +
                    "PatientId=" + patientId + " AND ConsultationGuid" +
                    "='" + consultationGuid?.replace("'", "''") + "' AND Cdb=" + UserSessionCache.getUser()?.cdb, null
        )

        return readConsultationPhotos(lastCursor)
    }

    /**
     * Lists the annotation resources already downloaded for the user's CDB. Returns null with no
     * user and an empty list when none are downloaded.
     */
    override fun getAnnotations(): ArrayList<AnnotationResourceDetail?>? {
        val user: User? = UserSessionCache.getUser()

        if (null != user) {
            val cdb = user.cdb
            val annotationsHandler: ArrayList<AnnotationResourceDetail?> = ArrayList<AnnotationResourceDetail?>()

            val query: String = "SELECT * FROM AnnotationResourceDetail" +
                    " WHERE CDB = " + cdb +
                    " AND IsDownloaded = 1 "

            val cursor: Cursor? = rawQuery(query, null)

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        val annotationDetail = readAnnotationDetail(cursor)
                        annotationsHandler.add(annotationDetail)
                        cursor.moveToNext()
                    }
                }
                cursor.close()
            }
            return annotationsHandler
        }

        return null
    }

    /**
     * Subclassing TypeToken keeps the List<String> type argument available at runtime, which Gson
     * needs to parse NextStatuses into a list.
     */
    class StringListTypeToken : TypeToken<List<String>>()

    /**
     * Gives JsonUtils the CarePlanConfiguration type for parsing the CarePlanConfig column.
     */
    class CarePlanConfigTypeToken : TypeToken<CarePlanConfiguration>()

    /**
     * Holds the cursor readers and the photo count query, none of which use instance state.
     */
    companion object {
        /**
         * Reads every row as a service from the Id, Guid, Name and IsInboundReferral columns, then
         * closes the cursor. A null cursor gives an empty list.
         */
        private fun readUserServicesList(cursor: Cursor?): ArrayList<UserServices?> {
            val data = ArrayList<UserServices?>()
            var userServices: UserServices?
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        userServices = readUserService(cursor, false)
                        data.add(userServices)

                        cursor.moveToNext()
                    }
                }
            }
            cursor?.close()
            return data
        }

        /**
         * With isSelectedService true, parses the SelectedUserService JSON column, which can yield
         * null. Otherwise it fills a new UserServices from the service columns, where
         * IsInboundReferral 1 means true. A null cursor returns an empty UserServices.
         */
        private fun readUserService(cursor: Cursor?, isSelectedService: Boolean): UserServices? {
            var userServices: UserServices? = UserServices()
            if (cursor != null) {
                if (isSelectedService) {
                    val service: String? = cursor.getString(
                        cursor
                            .getColumnIndex("SelectedUserService")
                    )
                    userServices = JsonUtils.fromJson<UserServices?>(service, object : TypeToken<UserServices>() {}.getType())
                } else {
                    // The !! applies to the UserServices created above, which this branch has not
                    // replaced.
                    userServices!!.id = cursor.getInt(cursor.getColumnIndex("Id"))
                    userServices.guid = cursor.getString(cursor.getColumnIndex("Guid"))
                    userServices.name = cursor.getString(cursor.getColumnIndex("Name"))
                    userServices.isInboundReferral = cursor
                        .getInt(
                            cursor
                                .getColumnIndex("IsInboundReferral")
                        ) == 1
                }
            }
            return userServices
        }

        /**
         * Counts every photo stored for the current user's role, with no patient or consultation
         * filter. With no user, the condition becomes UserRoleId = null, which matches nothing, so
         * the count is 0.
         */
        private fun buildPhotoCountQuery(): String {
            val query: String =
                "SELECT count(PhotoAutoId" +
                        ") as Count FROM ConsultationPhoto" +
                        " WHERE UserRoleId = " + UserSessionCache.getUser()?.userInRoleId
            return query
        }

        /**
         * Maps a row onto AnnotationResourceDetail: sortOrder gets AnnotationLocalId, selected
         * gets IsDownloaded and position gets CDB. getColumnIndexOrThrow throws when a column is
         * missing. The catch logs the exception and returns the detail filled only up to that
         * column.
         */
        private fun readAnnotationDetail(cursor: Cursor): AnnotationResourceDetail {
            val annotationDetail = AnnotationResourceDetail()
            try {
                annotationDetail.sortOrder =
                    cursor.getInt(cursor.getColumnIndexOrThrow("AnnotationLocalId"))
                annotationDetail.id = cursor.getString(cursor.getColumnIndexOrThrow("Id"))
                annotationDetail.title = cursor.getString(cursor.getColumnIndexOrThrow("Title"))
                annotationDetail.isActive =
                    cursor.getInt(cursor.getColumnIndexOrThrow("IsActive")) == 1
                annotationDetail.selected =
                    cursor.getInt(cursor.getColumnIndexOrThrow("IsDownloaded")) == 1
                annotationDetail.position = cursor.getInt(cursor.getColumnIndexOrThrow("CDB"))
            } catch (e: Exception) {
                AnalyticsHelper.logException(e)
            }
            return annotationDetail
        }

        /**
         * Builds a LocalInboundReferral for every row and closes the cursor. IsDrafted is read as
         * text and means drafted only when it is "1". LocationUniqueId is read into locationId.
         */
        private fun readLocalInboundReferrals(cursor: Cursor?): ArrayList<LocalInboundReferral?> {
            val inboundReferralsHandler = ArrayList<LocalInboundReferral?>()

            if (cursor != null && cursor.moveToFirst()) {
                while (cursor.isAfterLast == false) {
                    val localInboundReferral = LocalInboundReferral()
                    localInboundReferral.localInboundReferralId =
                        cursor.getInt(cursor.getColumnIndex("LocalInboundReferralId"))
                    localInboundReferral.referralTarget =
                        cursor.getString(cursor.getColumnIndex("ReferralTarget"))
                    localInboundReferral.slotId =
                        cursor.getInt(cursor.getColumnIndex("SlotId"))
                    localInboundReferral.assignedService =
                        cursor.getString(cursor.getColumnIndex("AssignedService"))
                    localInboundReferral.serviceType =
                        cursor.getString(cursor.getColumnIndex("ServiceType"))
                    localInboundReferral.referralDate =
                        cursor.getString(cursor.getColumnIndex("ReferralDate"))
                    localInboundReferral.referralReceivedDate =
                        cursor.getString(cursor.getColumnIndex("ReferralReceivedDate"))
                    localInboundReferral.referralMadeDate =
                        cursor.getString(cursor.getColumnIndex("ReferralMadeDate"))
                    localInboundReferral.urgency =
                        cursor.getString(cursor.getColumnIndex("Urgency"))
                    localInboundReferral.clinicalTerm =
                        cursor.getString(cursor.getColumnIndex("ClinicalTerm"))
                    localInboundReferral.referralReceivedTime =
                        cursor.getString(cursor.getColumnIndex("ReferralReceivedTime"))
                    localInboundReferral.referralMadeTime =
                        cursor.getString(cursor.getColumnIndex("ReferralMadeTime"))
                    localInboundReferral.comment =
                        cursor.getString(cursor.getColumnIndex("Comment"))
                    localInboundReferral.purpose =
                        cursor.getString(cursor.getColumnIndex("Purpose"))
                    localInboundReferral.referralMode =
                        cursor.getString(cursor.getColumnIndex("ReferralMode"))
                    localInboundReferral.referralReasons =
                        cursor.getString(cursor.getColumnIndex("ReferralReasons"))
                    localInboundReferral.ubrn =
                        cursor.getString(cursor.getColumnIndex("Ubrn"))
                    localInboundReferral.nhsPrivate =
                        cursor.getString(cursor.getColumnIndex("NHSPrivate"))
                    localInboundReferral.transport =
                        cursor.getString(cursor.getColumnIndex("Transport"))
                    localInboundReferral.linkedProblems =
                        cursor.getString(cursor.getColumnIndex("LinkedProblems"))
                    localInboundReferral.rttMeasurementType =
                        cursor.getString(cursor.getColumnIndex("RttMeasurementType"))
                    localInboundReferral.initialRTTPeriodCode =
                        cursor.getString(cursor.getColumnIndex("InitialRTTPeriodCode"))
                    localInboundReferral.carePathway =
                        cursor.getString(cursor.getColumnIndex("CarePathway"))
                    localInboundReferral.episodeTitle =
                        cursor.getString(cursor.getColumnIndex("EpisodeTitle"))
                    localInboundReferral.earliestClinicalAppropriateDate =
                        cursor.getString(cursor.getColumnIndex("EarliestClinicalAppropriateDate"))
                    localInboundReferral.timeOfDay =
                        cursor.getString(cursor.getColumnIndex("TimeOfDay"))
                    localInboundReferral.preference =
                        cursor.getString(cursor.getColumnIndex("Preference"))
                    localInboundReferral.locationId =
                        cursor.getInt(cursor.getColumnIndex("LocationUniqueId"))
                    localInboundReferral.dayToInclude =
                        cursor.getString(cursor.getColumnIndex("DayToInclude"))
                    localInboundReferral.patientId =
                        cursor.getInt(cursor.getColumnIndex("PatientId"))
                    localInboundReferral.userId =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    val drafted: String = cursor.getString(cursor.getColumnIndex("IsDrafted"))
                    localInboundReferral.isDrafted = !TextUtils.isEmpty(drafted) && drafted == "1"
                    localInboundReferral.isEReferral =
                        cursor.getInt(cursor.getColumnIndex("IsEReferral"))
                    inboundReferralsHandler.add(localInboundReferral)
                    cursor.moveToNext()
                }
            }
            cursor?.close()
            return inboundReferralsHandler
        }

        /**
         * Builds a LocalConsultationPhoto from every row and closes the cursor. SyncFailed,
         * IsUploaded and IsDrafted become true when they equal ResourceConstants.defaultOption.
         */
        private fun readConsultationPhotos(cursor: Cursor?): ArrayList<LocalConsultationPhoto?> {
            val result: ArrayList<LocalConsultationPhoto?> = ArrayList<LocalConsultationPhoto?>()
            var photo: LocalConsultationPhoto?

            if (cursor != null && cursor.moveToFirst()) {
                while (cursor.isAfterLast == false) {
                    photo = LocalConsultationPhoto(
                        cursor.getString(cursor.getColumnIndex("PhotoAutoId")),
                        cursor.getString(cursor.getColumnIndex("ConsultationGuid")),
                        cursor.getString(cursor.getColumnIndex("DocumentGuid")),
                        cursor.getString(cursor.getColumnIndex("PhotoFilePath")),
                        cursor.getInt(cursor.getColumnIndex("SizeInBytes")),
                        cursor.getString(cursor.getColumnIndex("FileName")),
                        cursor.getString(cursor.getColumnIndex("PreSignedURL")),
                        cursor.getString(cursor.getColumnIndex("PreSignedDateTime")),
                        cursor.getString(cursor.getColumnIndex("PhotoCapturedTime")),
                        cursor.getInt(cursor.getColumnIndex("SyncFailed")) == ResourceConstants.defaultOption,
                        cursor.getInt(cursor.getColumnIndex("IsUploaded")) == ResourceConstants.defaultOption,
                        cursor.getString(cursor.getColumnIndex("ErrorMessage")),
                        cursor.getInt(cursor.getColumnIndex("IsDrafted")) == ResourceConstants.defaultOption,
                        cursor.getInt(cursor.getColumnIndex("PatientId")),
                        cursor.getInt(cursor.getColumnIndex("EpcPatientId")),
                        cursor.getInt(cursor.getColumnIndex("UserRoleId")),
                        cursor.getInt(cursor.getColumnIndex("Cdb"))
                    )

                    if (null != photo)
                        result.add(photo)
                    cursor.moveToNext()
                }
            }
            cursor?.close()

            return result
        }

        /**
         * Builds LocalConsultation objects from the getConsultations query. The id comes from
         * LocalConsultationJoinId and the draft flag from IsConsultationDrafted, where "1" means
         * drafted. Closes the cursor.
         */
        private fun readLocalConsultations(cursor: Cursor?): ArrayList<LocalConsultation?> {
            val lastConsultations = ArrayList<LocalConsultation?>()
            if (cursor != null && cursor.moveToFirst()) {
                while (cursor.isAfterLast == false) {
                    val localConsultation = LocalConsultation()
                    localConsultation.localConsultationId =
                        cursor.getInt(cursor.getColumnIndex("LocalConsultationJoinId"))
                    localConsultation.id = cursor.getString(cursor.getColumnIndex("Id"))
                    localConsultation.effectiveTime =
                        cursor.getString(cursor.getColumnIndex("EffectiveTime"))
                    localConsultation.userId =
                        cursor.getInt(cursor.getColumnIndex("UserId"))
                    localConsultation.consultationTypeId =
                        cursor.getLong(cursor.getColumnIndex("ConsultationTypeId"))
                    localConsultation.duration =
                        cursor.getInt(cursor.getColumnIndex("Duration"))
                    localConsultation.notes =
                        cursor.getString(cursor.getColumnIndex("Notes"))
                    localConsultation.patientId =
                        cursor.getInt(cursor.getColumnIndex("PatientId"))
                    localConsultation.epcPatientId =
                        cursor.getInt(cursor.getColumnIndex("EpcPatientId"))
                    localConsultation.slotId =
                        cursor.getInt(cursor.getColumnIndex("SlotId"))
                    localConsultation.consultationTypeDescription =
                        cursor.getString(cursor.getColumnIndex("ConsultationTypeDescription"))
                    localConsultation.careEpisodeId =
                        cursor.getString(cursor.getColumnIndex("CareEpisodeId"))
                    localConsultation.careEpisodeContact =
                        cursor.getString(cursor.getColumnIndex("CareEpisodeContact"))
                    localConsultation.careEpisodeSubject =
                        cursor.getString(cursor.getColumnIndex("CareEpisodeSubject"))
                    localConsultation.validNextRttStatusCode =
                        cursor.getLong(cursor.getColumnIndex("ValidNextRttStatusCode"))
                    localConsultation.formattedTemplateName =
                        cursor.getString(cursor.getColumnIndex("FormattedTemplateName"))
                    localConsultation.travelMileage =
                        cursor.getInt(cursor.getColumnIndex("TravelMileage"))
                    localConsultation.travelTime =
                        cursor.getInt(cursor.getColumnIndex("TravelTime"))
                    localConsultation.locationId =
                        cursor.getString(cursor.getColumnIndex("LocationId"))
                    localConsultation.accompanyingHcp =
                        cursor.getString(cursor.getColumnIndex("AccompanyingHcp"))
                    localConsultation.organisationPersonIdGuid =
                        cursor.getString(cursor.getColumnIndex("OrganisationPersonIdGuid"))
                    val draftConsultation: String =
                        cursor.getString(cursor.getColumnIndex("IsConsultationDrafted"))
                    localConsultation.drafted =
                        !TextUtils.isEmpty(draftConsultation) && draftConsultation == "1"
                    localConsultation.errorMessage =
                        cursor.getString(cursor.getColumnIndex("ErrorMessage"))
                    localConsultation.jobCategoryId =
                        cursor.getInt(cursor.getColumnIndex("JobCategoryId"))
                    localConsultation.jobCategoryName =
                        cursor.getString(cursor.getColumnIndex("JobCategoryName"))
                    localConsultation.serviceId =
                        cursor.getInt(cursor.getColumnIndex("ServiceId"))
                    localConsultation.serviceName =
                        cursor.getString(cursor.getColumnIndex("ServiceName"))
                    // PhotoConsentValue is checked for NULL first, because getInt would read NULL
                    // as 0. A NULL leaves photoConsent unset, and only the value 1 makes it true.
                    val photoConsentColumn = cursor.getColumnIndex("PhotoConsentValue")
                    val photoConsentValue = if (cursor.isNull(photoConsentColumn)) null else
                        cursor
                            .getInt(photoConsentColumn)
                    if (photoConsentValue != null) {
                        localConsultation.photoConsent = photoConsentValue == 1
                    }

                    lastConsultations.add(localConsultation)

                    cursor.moveToNext()
                }
            }
            cursor?.close()
            return lastConsultations
        }
    }
}
