package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import com.beltalia.emismobile.entities.CancelSchedulePostBody
import com.beltalia.emismobile.entities.CancelSchedulePostBody.CancelledScheduleDetails
import com.beltalia.emismobile.entities.CreateSchedulePostBody
import com.beltalia.emismobile.entities.CreateSchedulePostBody.PatientScheduleDetails
import com.beltalia.emismobile.entities.CreateSchedulePostBody.ScheduleDefinition
import com.beltalia.emismobile.entities.InactiveConsentPostBody
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.RecurrencePattern
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.SyncResources
import net.sqlcipher.Cursor

// Reads and writes sync data in the local database.
class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {

    /**
     * This deletes PatientConsent rows with this id and InactivePatientConsentRequired flag, and
     * returns the deleteRows result.
     */
    override fun countByPatientFlag(patientConsentId: Int, inactiveRequired: Boolean): Int? {
        return deleteRows("PatientConsent",
                "PatientConsentId = " + patientConsentId
                        + " AND InactivePatientConsentRequired = " + (if (inactiveRequired) "1" else "0"), null)
    }

    override fun savePatientSchedules(patientSchedules: List<PatientSchedule>) {

        // Without a session user nothing is inserted. UserId is taken from the session, not from
        // the schedule.
        val user = UserSessionCache.user
        if (user != null) {
            val cs = CompiledStatement(database, "INSERT INTO PatientSchedule(Id,PatientId,ServiceId,Dependency," +
                    "StartDate,EndDate,TimeBand,ScheduleId,SlotTypeId," +
                    "Notes,Reason,LinkedCareEpisodeId,LastModified," +
                    "RecurrencePattern,UserId,VisitDuration,PredictedTravelTime,LocationId,LastAppointment,NextOccurrence)" +
                    " VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
            // The whole batch is inserted in one transaction with one reused compiled statement.
            beginTransaction()
            for (patientSchedule in patientSchedules) {
                // Clearing bindings on every row matters because columns 19 and 20 are bound only
                // on newer sessions. Without it, an older session would reuse the previous row's
                // values for those columns instead of inserting NULL.
                cs.clearBindings()
                cs.bindLong(1, patientSchedule.id.toLong())
                cs.bindLong(2, patientSchedule.tempInt1.toLong())
                cs.bindString(3, patientSchedule.serviceId)
                cs.bindString(4, patientSchedule.dependency)
                cs.bindString(5, patientSchedule.startDate)
                cs.bindString(6, patientSchedule.endDate)
                cs.bindString(7, patientSchedule.timeBand)
                cs.bindString(8, patientSchedule.scheduleId)
                cs.bindString(9, patientSchedule.slotTypeId)
                cs.bindString(10, patientSchedule.notes)
                cs.bindString(11, patientSchedule.reason)
                cs.bindString(12, patientSchedule.linkedCareEpisodeId)
                cs.bindString(13, patientSchedule.lastModified)
                cs.bindString(14, patientSchedule.tempText1)
                cs.bindLong(15, user.userId.toLong())
                cs.bindLong(16, patientSchedule.visitDuration.toLong())
                cs.bindLong(17, patientSchedule.predictedTravelTime.toLong())
                cs.bindString(18, patientSchedule.locationId)
                // LastAppointment and NextOccurrence are written only when getSessionId() is at
                // least 2. Below that, both columns are stored as NULL.
                if (AppUtils.getSessionId() >= 2) {
                    cs.bindString(19, patientSchedule.lastAppointment)
                    // nextOccurrence is expected in the form yyyy-MM-dd'T'HH:mm:ss, with no zone,
                    // before it is converted for storage.
                    cs.bindString(20, DateTimeUtils.parseToTimestamp(patientSchedule.nextOccurrence, "yyyy-MM-dd'T'HH:mm:ss"))
                }
                cs.execute()
            }
            cs.close()

            setTransactionSuccessful()
            endTransaction()
        }
    }

    /**
     * This deletes the LocalPatientSchedule row with this id.
     */
    override fun getStatusForPatient(localPatientScheduleId: Int): Int? {
        return deleteRows("LocalPatientSchedule", "LocalPatientScheduleId = " + localPatientScheduleId, null)
    }

    /**
     * This sets IsSyncFailed on one LocalPatientSchedule row.
     */
    override fun getIdForPatientKey(localPatientScheduleId: Int, syncStatus: String): Int? {
        val values = ContentValues()
        values.put("IsSyncFailed", syncStatus)
        return updateRows("LocalPatientSchedule", values, "LocalPatientScheduleId"
                + " = " + localPatientScheduleId, null)
    }

    override fun getCreateSchedulePostBodies(patientId: Int): ArrayList<CreateSchedulePostBody> {
        return queryPatientSchedules(patientId, false)
    }

    override fun getPendingSchedules(patientId: Int): ArrayList<CreateSchedulePostBody> {
        return queryPatientSchedules(patientId, true)
    }

    /**
     * When flag is false, this reads rows without a PatientScheduleId; when true, rows that
     * already have one. With no session user it returns an empty list.
     */
    private fun queryPatientSchedules(patientId: Int, flag: Boolean): ArrayList<CreateSchedulePostBody> {

        val user = UserSessionCache.user
        return if (user != null) {
            // The INNER JOINs drop local schedules that have no matching SlotType or Service for
            // the same user. The LEFT JOINs keep schedules that have no Location or template.
            cursorToPatientSchedules(rawQuery("SELECT ps.*, s.Name AS ServiceDescription"
                    + ", st.DisplayName AS SlotTypeDescription"
                    + ", l.DisplayName AS LocationDescription"
                    + ", sct.Name AS ScheduleDescription"
                    + ", sct.RecurrencePattern AS ScheduleTemplateRecurrencePattern"
                    + ",ps.LinkedCareEpisodeId,ps.RecurrencePattern As PendingRecurrencePattern"
                    + " FROM LocalPatientSchedule ps"
                    + " INNER JOIN SlotType st ON ps.SlotTypeId = st.Id AND ps.UserId = st.UserId"
                    + " LEFT OUTER JOIN Location l ON ps.LocationId = l.Id AND ps.UserId = l.UserId"
                    + " INNER JOIN Service s ON ps.ServiceId = s.Id AND ps.UserId = s.UserId"
                    + " LEFT OUTER JOIN ScheduleTemplate sct ON ps.ScheduleId = sct.Id AND ps.UserId = sct.UserId"
                    + " WHERE " + " ps.UserId = " + user.userId
                    + " AND ps.PatientScheduleId" + (if (flag) " IS NOT NULL" else " IS NULL")
                    + " AND ps.PatientId" + if (patientId == -1)
                " IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId" +
                        " UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId" +
                        " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId" +
                        " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId" +
                        " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId" +
                        " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId" +
                        " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId" +
                        " UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId" +
                        " UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId" +
                        ") PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
            else
                " AND ( ps.PatientId = " + patientId + ")"
                    , null),
                    flag)
        } else {
            ArrayList()
        }
    }

    /**
     * This closes the cursor it is given. A null or empty cursor yields an empty list.
     */
    private fun cursorToPatientSchedules(cursor: Cursor?, flag: Boolean): ArrayList<CreateSchedulePostBody> {
        val patientScheduleBodies = ArrayList<CreateSchedulePostBody>()
        if (cursor != null && cursor!!.moveToFirst()) {
            // Loop through all Results
            while (!cursor!!.isAfterLast) {
                val patientScheduleBody = CreateSchedulePostBody()
                patientScheduleBody.localPatientScheduleId = cursor!!.getInt(cursor!!.getColumnIndex("LocalPatientScheduleId"))
                val patientSchedule = PatientScheduleDetails()
                patientSchedule.patientId = cursor!!.getInt(cursor!!.getColumnIndex("PatientId"))
                patientSchedule.patientScheduleId = cursor!!.getString(cursor!!.getColumnIndex("PatientScheduleId"))
                patientSchedule.lastModified = cursor!!.getString(cursor!!.getColumnIndex("LastModified"))
                patientSchedule.slotId = cursor!!.getInt(cursor!!.getColumnIndex("SlotId"))
                patientSchedule.slotTypeId = cursor!!.getString(cursor!!.getColumnIndex("SlotTypeId"))
                patientSchedule.serviceId = cursor!!.getString(cursor!!.getColumnIndex("ServiceId"))
                patientSchedule.scheduleId = cursor!!.getString(cursor!!.getColumnIndex("ScheduleId"))
                patientSchedule.locationId = cursor!!.getString(cursor!!.getColumnIndex("LocationId"))
                patientSchedule.startDate = cursor!!.getString(cursor!!.getColumnIndex("StartDate"))
                patientSchedule.endDate = cursor!!.getString(cursor!!.getColumnIndex("EndDate"))
                patientSchedule.dependency = cursor!!.getString(cursor!!.getColumnIndex("Dependency"))
                patientSchedule.timeBand = cursor!!.getString(cursor!!.getColumnIndex("TimeBand"))
                patientSchedule.predictedTravelTime = cursor!!.getInt(cursor!!.getColumnIndex("PredictedTravelTime"))
                patientSchedule.visitDuration = cursor!!.getInt(cursor!!.getColumnIndex("VisitDuration"))
                patientSchedule.notes = cursor!!.getString(cursor!!.getColumnIndex("Notes"))
                patientSchedule.reason = cursor!!.getString(cursor!!.getColumnIndex("Reason"))
                patientSchedule.linkedCareEpisodeId = cursor!!.getString(cursor!!.getColumnIndex("LinkedCareEpisodeId"))
                val scheduleId = cursor!!.getString(cursor!!.getColumnIndex("ScheduleId"))
                patientSchedule.scheduleId = scheduleId
                var includeDefinition = false
                // Rows that already have a PatientScheduleId get a definition only when no
                // ScheduleTemplate matches. An empty scheduleId skips the lookup and so always
                // includes the definition.
                if (flag) {
                    var templateExists = false
                    val user = UserSessionCache.user
                    if (user != null && scheduleId.length > 0) {
                        // A template counts as existing when any of this user's template Ids
                        // contains scheduleId as a substring, not only when it matches exactly.
                        val templateCursor = rawQuery("SELECT count(Id) as Count FROM ScheduleTemplate"
                                + " WHERE Id LIKE ?"
                                + " AND UserId = " + user.userId, arrayOf("%" + scheduleId + "%"))
                        var count = 0
                        // The query always returns one row; the match count is its value
                        if (templateCursor != null && templateCursor.moveToFirst()) {
                            count = templateCursor.getInt(0)
                        }
                        templateCursor?.close()
                        if (count > 0) {
                            templateExists = true
                        }
                    }
                    includeDefinition = !templateExists
                } else {
                    // For new rows, sessions below 5 always send a definition. From 5 on, a
                    // definition is sent only when ScheduleId is an empty string, so a NULL
                    // ScheduleId gets none.
                    if (!AppUtils.isSessionIdAtLeast(5))
                        includeDefinition = true
                    else if (AppUtils.isSessionIdAtLeast(5) && scheduleId != null && scheduleId.length <= 0)
                        includeDefinition = true
                }
                if (includeDefinition) {
                    // The template's recurrence pattern takes precedence. The pending pattern on
                    // the local row is used when the template column is NULL, which is what an
                    // unmatched LEFT JOIN produces.
                    var temp = cursor!!.getString(cursor!!.getColumnIndex("ScheduleTemplateRecurrencePattern"))
                    if (temp == null || temp.length < 0) {
                        temp = cursor!!.getString(cursor!!.getColumnIndex("PendingRecurrencePattern"))
                    }
                    val definition = ScheduleDefinition()
                    // A null or empty pattern still attaches a definition, just one with no
                    // recurrence pattern.
                    if (temp != null && !temp.isEmpty()) {
                        val recurrencePattern = JsonUtils.fromJson(temp, RecurrencePattern::class.java)
                        definition.setRecurrencePattern(recurrencePattern)
                    }
                    patientSchedule.setDefinition(definition)
                }
                patientScheduleBody.setPatientSchedule(patientSchedule)
                patientScheduleBodies.add(patientScheduleBody)
                cursor!!.moveToNext()
            }
        }

        cursor?.close()
        return patientScheduleBodies
    }

    override fun getCancelSchedulePostBodies(patientId: Int): ArrayList<CancelSchedulePostBody> {
        val user = UserSessionCache.user
        return if (user != null) {
            // Cancellations whose PatientSchedule row is missing for the same user are excluded,
            // because the join supplies PatientId and LastModified.
            cursorToCancelledSchedules(rawQuery("SELECT cps.*, ps.PatientId"
                    + " AS PatientId, ps.LastModified AS LastModified"
                    + " FROM CancelledPatientSchedule cps"
                    + " INNER JOIN PatientSchedule ps ON cps.UserId = ps.UserId AND cps.PatientScheduleId = ps.Id"
                    + " WHERE " + " cps.UserId = " + user.userId
                    + " AND ps.PatientId" + if (patientId == -1) " IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId" +
            " UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId" +
            " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId" +
            " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId" +
            " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId" +
            " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId" +
            " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId" +
            " UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId" +
            " UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId" +
            ") PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
        else " AND ( ps.PatientId = " + patientId + ")", null))
        } else {
            ArrayList()
        }
    }

    /**
     * This closes the cursor it is given. A null or empty cursor yields an empty list.
     */
    private fun cursorToCancelledSchedules(cursor: Cursor?): ArrayList<CancelSchedulePostBody> {
        val cancelledSchedules = ArrayList<CancelSchedulePostBody>()

        if (cursor != null && cursor!!.moveToFirst()) {
            // Loop through all Results
            while (!cursor!!.isAfterLast) {
                val cancelledSchedule = CancelSchedulePostBody()
                val cancelledScheduleDetails = CancelledScheduleDetails()
                cancelledScheduleDetails.cancelledPatientScheduleId = cursor!!.getInt(cursor!!.getColumnIndex("CancelledPatientScheduleId"))
                cancelledScheduleDetails.cancellationReason = cursor!!.getString(cursor!!.getColumnIndex("CancellationReason"))
                cancelledScheduleDetails.slotId = cursor!!.getInt(cursor!!.getColumnIndex("SlotId"))
                // A stored value of 1 means true; any other value, including 0, means false.
                cancelledScheduleDetails.deleteAssociatedAppointments = cursor!!.getInt(cursor!!.getColumnIndex("DeleteAssociatedAppointments")) == 1
                cancelledScheduleDetails.patientId = cursor!!.getInt(cursor!!.getColumnIndex("PatientId"))
                cancelledScheduleDetails.patientScheduleId = cursor!!.getString(cursor!!.getColumnIndex("PatientScheduleId"))
                cancelledScheduleDetails.lastModified = cursor!!.getString(cursor!!.getColumnIndex("LastModified"))
                cancelledSchedule.setCancelSchedule(cancelledScheduleDetails)
                cancelledSchedules.add(cancelledSchedule)
                cursor!!.moveToNext()
            }
        }

        cursor?.close()
        return cancelledSchedules
    }

    /**
     * This deletes the CancelledPatientSchedule row with this id.
     */
    override fun getLastSyncIdForPatient(localPatientScheduleId: Int): Int? {
        return deleteRows("CancelledPatientSchedule", "CancelledPatientScheduleId = " + localPatientScheduleId, null)
    }

    /**
     * This sets IsSyncFailed on one CancelledPatientSchedule row.
     */
    override fun getStatusForPatientName(localPatientScheduleId: Int, syncStatus: String): Int? {
        val values = ContentValues()
        values.put("IsSyncFailed", syncStatus)
        return updateRows("CancelledPatientSchedule", values, "CancelledPatientScheduleId"
                + " = " + localPatientScheduleId, null)
    }

    private fun markPatientSharedData(organisation: List<SharedOrgListener>?, patientId: Int) {
        if (organisation != null) {
            for (curOrg in organisation) {
                // The first organisation with a non-empty id marks the patient, and break stops
                // further identical updates. A null list marks nothing.
                if (curOrg.organisationIdVal != null && curOrg.organisationIdVal!!.isNotEmpty()) {
                    val user = UserSessionCache.user
                    if (user != null) {
                        markPatientSharedDataAvailable(patientId, user.userId)
                    }
                    break
                }
            }
        }
    }

    private fun markSharedDataIfNotEmpty(aob: String?, patientId: Int) {
        // A null or empty value leaves the patient unmarked.
        if (aob != null && !aob.isEmpty()) {
            val user = UserSessionCache.user
            if (user != null) {
                markPatientSharedDataAvailable(patientId, user.userId)
            }
        }
    }

    /**
     * The update is limited to the patient's row for this user.
     */
    private fun markPatientSharedDataAvailable(patientId: Int, userId: Int) {
        val values = ContentValues()
        values.put("IsSharedDataAvailable", true)
        updateRows("Patient", values,
                "PatientId = " + patientId + " AND UserId = " + userId, null)
    }

    /**
     * This sets IsAnyDataUploaded for the patient's slot. It returns null when there is no session
     * user.
     */
    override fun findRecordId(patientId: Int, slotId: Int): Int? {
        val user = UserSessionCache.user
        if (user != null) {
            val values = ContentValues()
            values.put("IsAnyDataUploaded", 1)
            return updateRows("SlotAttended", values, "PatientId = " + patientId
                    + " AND SlotId = " + slotId
                    + " AND UserId = " + user.userId, null)
        }
        return null
    }

    override fun findRecordIdByNameAndType(patientId: Int, syncStatus: String, errorMessage: String?): Int? {
        val values = ContentValues()
        if (errorMessage != null) {
            // The sync warning message is stored, but IsSyncFailed is forced to "0" whatever
            // syncStatus is passed.
            if (errorMessage == AppUtils.getStringResource(SyncResources.Strings.syncWarningMessage)) {
                values.put("ErrorMessage", errorMessage)
                values.put("IsSyncFailed", "0")
            } else {
                values.put("IsSyncFailed", syncStatus)
                values.put("ErrorMessage", errorMessage)
            }
        } else {
            // A null errorMessage writes NULL to ErrorMessage, which clears any earlier error.
            values.put("IsSyncFailed", syncStatus)
            values.put("ErrorMessage", errorMessage)
        }

        return updateRows("Patient", values, "PatientId = " + patientId, null)
    }

    override fun getInactiveConsentBodies(patientId: Int): ArrayList<InactiveConsentPostBody> {

        val user = UserSessionCache.user
        if (user != null) {
            // "-1 = patientId" is true only when -1 is passed, so every patient is matched. For 12
            // the clause becomes "(-1 = 12 OR pc.PatientId = 12)".
            return cursorToInactiveConsents(rawQuery("SELECT * FROM PatientConsent pc inner join Patient p ON pc.PatientId= p.PatientId"
                    + " WHERE " + "(-1 = " + patientId + " OR " + "pc.PatientId = " + patientId + ")"
                    + " AND pc.UserId = " + user.userId + " AND pc.InactivePatientConsentRequired = 1", null))
        } else {
            return ArrayList()
        }
    }

    /**
     * This closes the cursor it is given. A null or empty cursor yields an empty list.
     */
    private fun cursorToInactiveConsents(cursor: Cursor?): ArrayList<InactiveConsentPostBody> {
        val consents = ArrayList<InactiveConsentPostBody>()
        if (cursor != null && cursor!!.moveToFirst()) {
            // Loop through all Results
            while (!cursor!!.isAfterLast) {
                val consent = InactiveConsentPostBody()
                consent.patientConsentId = cursor!!.getInt(cursor!!.getColumnIndex("PatientConsentId"))
                consent.reason = cursor!!.getString(cursor!!.getColumnIndex("ConsentReason"))
                // PatientId appears in both joined tables. The join makes the two values equal, so
                // whichever column getColumnIndex returns is correct.
                consent.patientId = cursor!!.getInt(cursor!!.getColumnIndex("PatientId"))
                consent.patientName = cursor!!.getString(cursor!!.getColumnIndex("Name"))
                consent.accessedDate = cursor!!.getString(cursor!!.getColumnIndex("ConsentDateTime"))
                // CaseloadPatientStatusDate is read only on session 18 or later, and
                // IsAccessCancelled only on 10 or later. Otherwise the body keeps its defaults.
                if (AppUtils.isSessionIdAtLeast(18)) {
                    consent.caseloadPatientStatusDate = cursor!!.getString(cursor!!.getColumnIndex("CaseloadPatientStatusDate"))
                }
                if (AppUtils.isSessionIdAtLeast(10))
                    consent.accessCancelled = cursor!!.getInt(cursor!!.getColumnIndex("IsAccessCancelled")) == 1
                consents.add(consent)
                cursor!!.moveToNext()
            }
        }

        cursor?.close()
        return consents
    }

    companion object
}
