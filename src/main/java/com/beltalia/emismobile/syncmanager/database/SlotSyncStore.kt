/*
 * Keeps the local SQLite copy of appointment slots, their sessions and the patients they refer to
 * in step with what sync brings down, for whichever user UserSessionCache currently holds. Bulk
 * writes go through a CompiledStatement inside a transaction, while single-row changes go through
 * the DatabaseAccessor helpers. Most methods scope their SQL to the current user and do nothing,
 * or return null or an empty result, when no user is set. Sync failures are tracked through the
 * Slot IsSyncFailed flag, which markSlotSyncFailed sets, getSyncFailedSlots reads,
 * clearSlotSyncFailures resets and clearSlots uses to keep flagged slots.
 */
package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues

import com.beltalia.emismobile.entities.AppointmentSession
import com.beltalia.emismobile.entities.AppointmentSessionService
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache

class SlotSyncStore : DatabaseAccessor(), AppointmentSlotStore {

    /**
     * Deletes slots that can be dropped, then deletes sessions that no longer have any slot, so
     * the order of the two deletes matters.
     */
    override fun clearSlots() {
        val userId = UserSessionCache.getUser()?.userId
        // Used only by the session delete; inside the let block userId is known to be non-null.
        var clause = "AND UserId = $userId"

        userId?.let { id ->
            val timeout24Hours = (System.currentTimeMillis() / 1000) - 24 * 60 * 60
            // A slot is chosen when its session has SessionId > 0 or it is older than the cut-off,
            // and at least one joined combination has no drafted consultation, medication,
            // schedule or task row, or none at all. It must also not be flagged as sync-failed and
            // must not have SlotReference -2.
            val whereClause = "InternalSlotId in (select t1.InternalSlotId from Slot t1 inner join AppointmentSession t2 on t1.AppointmentSessionId = t2.AppointmentSessionId " +
                                "left join LocalConsultation lc on t1.PatientId = lc.PatientId " +
                                "left join LocalMedication lm on t1.PatientId = lm.PatientId " +
                                "left join LocalPatientSchedule lp on t1.PatientId = lp.PatientId " +
                                "left join LocalTask lt on t1.PatientId = lt.PatientId " +
                                "where (t2.SessionId > 0 OR  t1.CreatedTime < $timeout24Hours) AND (lc.IsDrafted = 0 OR lc.IsDrafted IS NULL) AND (lm.IsDrafted = 0 OR lm.IsDrafted IS NULL) AND " +
                                "(lp.IsDrafted = 0 OR lp.IsDrafted IS NULL) AND (lt.IsDrafted = 0 OR lt.IsDrafted IS NULL) AND t2.UserId = $userId) " +
                                "AND IsSyncFailed=0 AND SlotReference != -2 "

            // Runs after the slot delete, so sessions emptied by it are removed in the same call;
            // only the current user's sessions are touched.
            val apptWhereClause = "AppointmentSessionId NOT IN (SELECT DISTINCT AppointmentSessionId FROM Slot) " + clause

            deleteRows("Slot", whereClause, null)
            deleteRows("AppointmentSession", apptWhereClause, null)
        }
    }

    /**
     * Only SlotId and PatientId are read; the other fields keep the defaults of a new Slot.
     * Returns an empty list when the cursor is null or has no rows.
     */
    override fun getSyncFailedSlots(apptSessionId: Int): List<Slot> {
        var cursor = rawQuery("SELECT SlotId, PatientId FROM Slot WHERE IsSyncFailed = 1 AND AppointmentSessionId = $apptSessionId", null)
        var list = mutableListOf<Slot>()
        if(cursor != null && cursor.moveToFirst()) {
            while(!cursor.isAfterLast) {
                var slot = Slot()
                slot.slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
                slot.patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                list.add(slot)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return list
    }

    /**
     * Applies one update to seven local tables for the current user and sums the counts each
     * returned, skipping null results. Returns 0 when no user is set.
     */
    override fun negateSlotIdInLocalTables(slotId: Int): Int {
        var rowsChanged = 0
        val userId = UserSessionCache.getUser()?.userId

        userId?.let { id ->
            val whereClause = "SlotId = $slotId AND UserId = $userId"
            // Rows of this slot get the slot id stored negated
            var values = ContentValues()
            // For slot 42 the stored value becomes -42, so calling this again with 42 no longer
            // matches those rows.
            values.put("SlotId", -1 * slotId)

            updateRows("PatientConsent", values, whereClause, null)?.let { rowsChanged += it }
            updateRows("LocalConsultation", values, whereClause, null)?.let { rowsChanged += it }
            updateRows("LocalTask", values, whereClause, null)?.let { rowsChanged += it }
            updateRows("LocalMedication", values, whereClause, null)?.let { rowsChanged += it }
            updateRows("LocalPatientSchedule", values, whereClause, null)?.let { rowsChanged += it }
            updateRows("CancelledPatientSchedule", values, whereClause, null)?.let { rowsChanged += it }
            updateRows("LocalSlotStatus", values, whereClause, null)?.let { rowsChanged += it }
        }

        return rowsChanged
    }

    /**
     * Resets IsSyncFailed to 0 on every slot in the current user's sessions.
     */
    override fun clearSlotSyncFailures() {
        val userId = UserSessionCache.getUser()?.userId

        userId?.let { id ->
            val whereClause = "InternalSlotId IN (SELECT slot.InternalSlotId FROM Slot slot INNER JOIN AppointmentSession session ON slot.AppointmentSessionId =  session.AppointmentSessionId WHERE session.UserId = $userId)"
            var values = ContentValues()
            values.put("IsSyncFailed", 0)
            updateRows("Slot", values, whereClause, null)
        }
    }

    /**
     * Matches on session and slot id only, with no user filter, and returns the updateRows result
     * unchanged.
     */
    override fun negateSlotId(apptSessionId: Int, slotId: Int): Int? {
        val whereClause = "AppointmentSessionId = $apptSessionId AND SlotId = $slotId"
        // The slot id is stored negated
        var values = ContentValues()
        values.put("SlotId", -1 * slotId)
        return updateRows("Slot", values, whereClause, null)
    }

    /**
     * Writes only Patient rows linking each patient to the current user; the slots themselves are
     * written by updateSlots.
     */
    override fun saveSlots(slots: List<Slot>) {
        val userId = UserSessionCache.getUser()?.userId

        userId?.let { id ->
            val sql = "INSERT OR IGNORE INTO Patient(PatientId,UserId)VALUES (?,?);"

            // One compiled statement is reused for every slot, with bindings cleared before each
            // one.
            val stmt = CompiledStatement(DatabaseAccessor.currentDatabase, sql)
            beginTransaction()
            try {

            for (slot in slots) {
                // A patientId of 0 is skipped and gets no Patient row.
                if (slot.patientId != 0) {
                    stmt.clearBindings()
                    stmt.bindLong(1, slot.patientId.toLong())
                    stmt.bindLong(2, userId.toLong())
                    // INSERT OR IGNORE leaves an existing row in place instead of failing on a
                    // duplicate key.
                    stmt.execute()
                }
            }

            // Reached only when every insert ran; if one throws, the finally block ends the
            // transaction without it being marked successful.
            setTransactionSuccessful()
            } finally {
            // The finally block runs on success and on failure, so the statement is always closed
            // and the transaction always ended.
            stmt.close()
            endTransaction()
            }
        }
    }

    /**
     * Writes every slot in one transaction; a row that clashes with a unique key is replaced as a
     * whole rather than merged.
     */
    override fun updateSlots(slots: List<Slot>) {
        val sql = "INSERT OR REPLACE INTO Slot(SlotId,CareEpisodeId,PatientId,PatientNumber,SlotTypeDescription,StartDateTime,EndDateTime,PatientName," +
                "AppointmentSessionId,Reason,SlotOrder,BookingNotes,SlotNotes,Blocked,Urgent,CurrentStatus,NextStatuses,PreviousStatus,LastUpdated," +
                "SlotTypeId,StatusTypeId,SlotGuid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"


        val stmt = CompiledStatement(DatabaseAccessor.currentDatabase, sql)
        beginTransaction()
        try {
        for(slot in slots) {
            stmt.clearBindings()
            stmt.bindLong(1, slot.slotId.toLong())
            stmt.bindString(2, slot.careEpisodeId)
            stmt.bindLong(3, slot.patientId.toLong())
            // A null patientNumber is stored as 0; text that is not a number makes Integer.valueOf
            // throw, which aborts the loop before the transaction is marked successful.
            stmt.bindLong(4, (if (slot.patientNumber != null) Integer.valueOf(slot.patientNumber) else 0).toLong())
            stmt.bindString(5, slot.slotTypeDescription)
            stmt.bindString(6, slot.startDateTime)
            stmt.bindString(7, slot.endDateTime)
            stmt.bindString(8, slot.patientName)
            stmt.bindLong(9, slot.duration.toLong())
            stmt.bindString(10, slot.reason)
            stmt.bindLong(11, slot.displayOrder.toLong())
            stmt.bindString(12, slot.bookingNotes)
            stmt.bindString(13, slot.notes)
            stmt.bindLong(14, if (slot.blocked) 1 else 0)
            stmt.bindLong(15, if (slot.urgent) 1 else 0)
            stmt.bindString(16, slot.currentStatus)
            // The next statuses are stored as one JSON string by Gson.
            stmt.bindString(17, com.google.gson.Gson().toJson(slot.nextStatuses))
            stmt.bindString(18, slot.previousStatus)
            stmt.bindString(19, slot.lastUpdated)
            stmt.bindLong(20, slot.slotTypeId.toLong())
            stmt.bindLong(21, slot.statusTypeId.toLong())
            stmt.bindString(22, slot.slotGuid)
            stmt.execute()
        }

        setTransactionSuccessful()
        } finally {
        stmt.close()
        endTransaction()
        }
    }

    /**
     * Updates the matching slot in place and never inserts; SlotId, AppointmentSessionId and
     * SlotGuid are left as they were. Returns the updateRows result, or null when no user is set.
     */
    override fun saveSlot(slot: Slot): Int? {
        val userId = UserSessionCache.getUser()?.userId

        userId?.let { id ->

            val whereClause = "InternalSlotId IN (SELECT slot.InternalSlotId FROM Slot slot INNER JOIN AppointmentSession session ON slot.AppointmentSessionId =  session" +
                    ".AppointmentSessionId WHERE session.UserId = $userId AND SlotId = ${slot.slotId})"
            var contentValues = ContentValues()

            contentValues.put("CareEpisodeId", slot.careEpisodeId)
            contentValues.put("PatientId", slot.patientId)
            contentValues.put("PatientNumber", if (slot.patientNumber != null) Integer.valueOf(slot.patientNumber) else 0)
            contentValues.put("SlotTypeDescription", slot.slotTypeDescription)
            contentValues.put("StartDateTime", slot.startDateTime)
            contentValues.put("EndDateTime", slot.endDateTime)
            contentValues.put("PatientName", slot.patientName)
            contentValues.put("Reason", slot.reason)
            contentValues.put("SlotOrder", slot.displayOrder)
            contentValues.put("BookingNotes", slot.bookingNotes)
            contentValues.put("SlotNotes", slot.notes)
            contentValues.put("Blocked", if(slot.blocked) 1 else 0)
            contentValues.put("Urgent", if (slot.urgent) 1 else 0)
            contentValues.put("CurrentStatus", slot.currentStatus)
            contentValues.put("NextStatuses", com.google.gson.Gson().toJson(slot.nextStatuses))
            contentValues.put("PreviousStatus", slot.previousStatus)
            contentValues.put("LastUpdated", slot.lastUpdated)
            contentValues.put("SlotTypeId", slot.slotTypeId)
            contentValues.put("StatusTypeId", slot.statusTypeId)

            return updateRows("Slot", contentValues, whereClause, null)
        }

        return null

    }

    /**
     * Updates the Patient row keyed by the slot's patient and the current user, writing back the
     * same PatientId and UserId it matches on. Returns null when no user is set.
     */
    override fun updateSlot(slot: Slot): Int? {
        val userId = UserSessionCache.getUser()?.userId

        userId?.let {  id ->
            var contentValues = ContentValues()

            UserSessionCache.getUser()?.let { user ->
                contentValues.put("PatientId", slot.patientId)
                contentValues.put("UserId", user.userId)
            }

            return updateRows("Patient", contentValues, "PatientId = ${slot.patientId} AND UserId = $userId", null)
        }

        return null

    }

    /**
     * Uses a plain INSERT with no user filter, so a repeated call adds the services again.
     */
    override fun saveSessionServices(apptSessionId: Int, services: List<AppointmentSessionService>) {
        val sql = "INSERT INTO AppointmentSessionService(AppointmentSessionId,ServiceId)VALUES (?,?);"

        val stmt = CompiledStatement(DatabaseAccessor.currentDatabase, sql)
        beginTransaction()
        try {

        for (service in services) {
            stmt.clearBindings()
            stmt.bindLong(1, apptSessionId.toLong())
            // A null serviceId is stored as 0.
            stmt.bindLong(2, service.serviceId?.toLong() ?: 0L)
            stmt.execute()
        }

        setTransactionSuccessful()
        } finally {
        stmt.close()
        endTransaction()
        }
    }

    override fun insertSlot(slot: Slot): Int? {
        val contentValues = ContentValues()
        contentValues.put("SlotId", slot.slotId)
        contentValues.put("PatientId", slot.patientId)
        contentValues.put("PatientName", slot.patientName)
        contentValues.put("PatientNumber", slot.patientNumber)
        contentValues.put("CareEpisodeId", slot.careEpisodeId)
        contentValues.put("AppointmentSessionId", slot.duration)
        contentValues.put("StartDateTime", slot.startDateTime)
        // Stamped in seconds, which is the unit the 24-hour rule in clearSlots compares against.
        contentValues.put("CreatedTime", System.currentTimeMillis() / 1000)
        contentValues.put("Blocked", slot.blocked)
        contentValues.put("Urgent", slot.urgent)
        contentValues.put("SlotReference", slot.version)
        // The result of insertOrReplace is narrowed to Int, and null passes through.
        return insertOrReplace("Slot", null, contentValues)?.toInt()
    }

    /**
     * Finds the session by SessionId and current user, then updates it or inserts a new row.
     */
    override fun saveSession(session: AppointmentSession): Int? {
        val contentValues = ContentValues()

        contentValues.put("SessionId", session.durationMinutes)
        contentValues.put("SessionHolderId", session.startTime)
        contentValues.put("SessionCategoryName", session.name)
        contentValues.put("SessionDescription", session.sessionTypeId)
        contentValues.put("SessionHolderDisplayName", session.ownerName)
        contentValues.put("StartDatetime", session.description)
        contentValues.put("EndDatetime", session.location)
        contentValues.put("AvailableForMobile", session.isBooked)
        contentValues.put("UserId", UserSessionCache.getUser()?.userId)
        contentValues.put("RetrievalTime", session.notes)

        // Check if the session already exists in the database before attempting update / insert
        val sessionIdCol = "SessionId"
        val userCol = "UserId"

        val columns = arrayOf(sessionIdCol, userCol)
        // The user id is turned into text with toString, so with no user set the lookup compares
        // UserId against the text "null".
        val values = arrayOf(session.durationMinutes.toString(), UserSessionCache.getUser()?.userId.toString())
        val sessionId = findIdByColumns("AppointmentSession", "AppointmentSessionId", columns, values)

        // update the session if it exists
        if(sessionId!! > 0) {
            updateRows("AppointmentSession", contentValues, "AppointmentSessionId = $sessionId", null)
        }
        // insert new session otherwise...
        else {
            return insertRow("AppointmentSession", null, contentValues)
        }

        // Only the update path reaches here; it returns the existing row id, not the count of rows
        // updated.
        return sessionId
    }

    /**
     * Deletes the current user's SlotAttended rows whose SlotId matches no slot in that user's
     * sessions. Returns the delete count, or null when no user is set.
     */
    override fun deleteOrphanSlotAttended(): Int? {
        val userId = UserSessionCache.getUser()?.userId

        userId?.let { id ->
            val whereClause = "SlotId NOT IN (SELECT slot.SlotId FROM Slot slot INNER JOIN AppointmentSession session on slot.AppointmentSessionId = session.AppointmentSessionId WHERE session.UserId = $userId) AND UserId = $userId"

            return deleteRows("SlotAttended", whereClause, null)
        }

        return null
    }

    /**
     * Returns ids of the current user's patients that have no slot in any of that user's sessions,
     * and an empty list when no user is set or nothing matches.
     */
    override fun getPatientIdsWithoutSlots(): List<Int> {
        val patientIds = mutableListOf<Int>()

        UserSessionCache.getUser()?.userId?.let { userId ->
            val whereClause = "SELECT PatientId FROM Patient WHERE PatientId NOT IN (SELECT st.PatientId FROM Slot st INNER JOIN AppointmentSession ass ON st.AppointmentSessionId = ass.AppointmentSessionId WHERE ass.UserId = $userId) AND UserId = $userId"
            val cursor = rawQuery(whereClause, null)
            cursor?.let {
                if(cursor.moveToFirst()) {
                    while(!it.isAfterLast) {
                        // The column index is looked up on every row rather than once before the
                        // loop.
                        patientIds.add(it.getInt(it.getColumnIndex("PatientId")))
                        it.moveToNext()
                    }
                }

                it.close()
            }
        }

        return patientIds
    }

    /**
     * Foreign keys are switched off before the user check and back on after the delete, or when no user is set.
     */
    override fun deletePatients(patientIds: List<Int>): Int? {
        disableForeignKeys()
        // When a user is set, the block returns from the method, so the later enableForeignKeys
        // call is reached only when no user is set.
        UserSessionCache.getUser()?.userId?.let { userId ->
            val whereClause = "PatientId IN (${AppUtils.joinIntegers(patientIds)}) AND UserId = $userId"
            return deleteRows("Patient", whereClause, null).also { enableForeignKeys() }
        }

        enableForeignKeys()
        return null
    }

    /**
     * Flags the current user's rows of this slot as sync-failed and returns the rows updated.
     * getSyncFailedSlots reads these flags, clearSlotSyncFailures resets them and clearSlots skips flagged slots.
     */
    override fun markSlotSyncFailed(slotId: Int): Int? {
        UserSessionCache.getUser()?.userId?.let { userId ->
            val values = ContentValues()
            values.put("IsSyncFailed", 1)
            // If the same SlotId appears in several of the user's sessions, every one of those
            // rows is flagged.
            val whereClause = "InternalSlotId in (select s.InternalSlotId from Slot s inner join AppointmentSession ap on s.AppointmentSessionId = ap.AppointmentSessionId where s.SlotId = $slotId AND ap.UserId = $userId)"
            return updateRows("Slot", values, whereClause, null)
        }

        return null
    }

}
