package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import com.beltalia.emismobile.entities.ChangeServicePostBody
import com.beltalia.emismobile.entities.DischargeOrRejectReferralOutcomePostBody
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.SharedOrganisation
import com.beltalia.emismobile.entities.volley.ReferralPostBody
import com.beltalia.emismobile.entities.volley.SlotStatusPostBody
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import net.sqlcipher.Cursor

/**
 * Reads and updates the locally queued care-plan sync rows, always scoped to the user in
 * UserSessionCache; with no user in session, reads return empty lists or null and nothing is
 * written.
 */
class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {

    /**
     * Negative ids return an empty list before any query, and the SQL also requires PatientId > 0,
     * so 0 matches nothing.
     */
    override fun getPatientsForUser(entityId: Int): List<PatientDetails> {
        val patients = ArrayList<PatientDetails>()

        val user = UserSessionCache.user ?: return patients
        if (entityId < 0) {
            return patients
        }

        val cursor = rawQuery(
            "SELECT * FROM Patient WHERE ( PatientId=$entityId AND PatientId >0 ) AND UserId=${user.userId}",
            null
        )
        val results = readPatients(cursor)
        cursor?.close()
        return results
    }

    private fun loadSharedOrganisations(entityId: Int): List<SharedOrganisation> {
        val user = UserSessionCache.user ?: return ArrayList()

        val cursor = rawQuery(
            "SELECT * FROM SharedOrganisation WHERE PatientId=$entityId AND UserId=${user.userId}",
            null
        )
        val result = readSharedOrganisations(cursor)
        cursor?.close()
        return result
    }

    private fun readSharedOrganisations(cursor: Cursor?): List<SharedOrganisation> {
        var results = mutableListOf<SharedOrganisation>()
        if (cursor == null) return results

        results = ArrayList()
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val recordUnavailableNumber = cursor.getInt(cursor.getColumnIndex("RecordUnavailable"))
                val sharingContentRequiredNumber =
                    cursor.getInt(cursor.getColumnIndex("IsSharingConsentCaptureRequired"))
                val sharedOrganisation = SharedOrganisation()
                sharedOrganisation.id = cursor.getString(cursor.getColumnIndex("Id"))
                sharedOrganisation.displayName =
                    cursor.getString(cursor.getColumnIndex("DisplayName"))
                // Only a stored 1 counts as true. 0, NULL (read as 0) and any other number give
                // false.
                sharedOrganisation.isRecordUnavailable = recordUnavailableNumber == 1
                sharedOrganisation.isSharingConsentRequired = sharingContentRequiredNumber == 1
                // The row's PatientId column fills sortOrder, and PatientGuid fills patientId.
                sharedOrganisation.sortOrder =
                    cursor.getInt(cursor.getColumnIndex("PatientId"))
                sharedOrganisation.patientId =
                    cursor.getString(cursor.getColumnIndex("PatientGuid"))

                // ClinicalVersionNumber is read only when the flag is on; otherwise the field
                // keeps its default.
                if (UserFeatureFlags.isFeature9Enabled) {
                    sharedOrganisation.clinicalVersionNumber =
                        cursor.getLong(cursor.getColumnIndex("ClinicalVersionNumber"))
                }

                results.add(sharedOrganisation)
                cursor.moveToNext()
            }
        }
        cursor.close()

        return results
    }

    override fun findPatientByIdentifier(patientGuid: String): PatientDetails? {
        var patientData: PatientDetails? = null
        val user = UserSessionCache.user ?: return patientData

        val cursor = rawQuery(
            "SELECT * FROM Patient WHERE Id=? AND UserId=${user.userId}",
            arrayOf(patientGuid)
        )

        // If several rows match, the last one wins. Each matched row loads its shared
        // organisations by internalId.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                patientData = toPatientDetails(cursor)
                patientData.sharingOrganisations = loadSharedOrganisations(patientData.internalId)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return patientData
    }

    /**
     * patientId -1 means "all eligible patients"; any other value restricts the result to that one
     * patient.
     */
    override fun getChangeServiceBodies(patientId: Int): ArrayList<ChangeServicePostBody> {
        var cursor: Cursor? = null
        val user = UserSessionCache.user ?: return ArrayList()

        val query =
            "SELECT lps.* FROM LocalPatientAdminOutcomeChangeService lps WHERE lps.UserId = ${user.userId}"
        // For -1 (batch sync), keep only patients whose IsDrafted values sum to 0 across every
        // local table. For example, one drafted consultation (1) plus two undrafted tasks (0, 0)
        // sums to 1, so that patient is held back. LocalEndCarePlan and LocalDeleteCarePlan add 0,
        // so they only put a patient in the set and never block one. A patient with no row in any
        // of these tables is not in the set at all.
        val rawQuerySP = if (patientId == -1) {
            // Only patients without any drafted local items
            "$query AND lps. PatientId IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId) PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
        } else {
            "$query AND lps.PatientId = $patientId"
        }
        cursor = rawQuery(rawQuerySP, null)
        // If the draft filter leaves nothing, fall back to every queued row for the user, drafted
        // or not. The first cursor is closed before it is replaced.
        if (patientId == -1 && cursor != null && cursor.count == 0) {
            val allQuery = "SELECT * FROM LocalPatientAdminOutcomeChangeService WHERE UserId = ${user.userId}"
            cursor.close()
            cursor = rawQuery(allQuery, null)
        }
        return readChangeServices(cursor)
    }

    private fun readChangeServices(cursor: Cursor?): ArrayList<ChangeServicePostBody> {
        val changeServices = ArrayList<ChangeServicePostBody>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val pid =
                    cursor.getInt(cursor.getColumnIndex("PatientId"))
                val localIdGuid =
                    cursor.getString(cursor.getColumnIndex("LocalConsultationId"))
                val localScheduleIdGuid =
                    cursor.getString(cursor.getColumnIndex("LocalPatientScheduleId"))
                // Rows for which hasLocalConsultation, hasLocalSchedule or hasCancelledSchedule is
                // true are skipped without building a body, and the cursor is advanced before each
                // continue.
                if (hasLocalConsultation(pid, localIdGuid)) {
                    cursor.moveToNext()
                    continue
                }
                if (hasLocalSchedule(pid, localScheduleIdGuid)) {
                    cursor.moveToNext()
                    continue
                }
                if (hasCancelledSchedule(pid, localScheduleIdGuid)) {
                    cursor.moveToNext()
                    continue
                }
                val slotId =
                    cursor.getInt(cursor.getColumnIndex("SlotId"))
                val localPatientOutcomeChangeServiceId =
                    cursor.getInt(cursor.getColumnIndex("LocalPatientAdminOutcomeChangeServiceId"))

                val changeServicePostBody =
                    ChangeServicePostBody(pid, slotId, localPatientOutcomeChangeServiceId)
                val changeService = ChangeServicePostBody.ChangeService()
                changeService.episodeGuid =
                    cursor.getString(cursor.getColumnIndex("EpisodeGuid"))
                changeService.targetServiceId =
                    cursor.getLong(cursor.getColumnIndex("TargetServiceId"))
                changeService.targetStateGuid =
                    cursor.getString(cursor.getColumnIndex("TargetStateGuid"))
                changeService.stateActionId =
                    cursor.getString(cursor.getColumnIndex("StateActionId"))
                changeServicePostBody.changeService = changeService

                val userDataStamp = ChangeServicePostBody.UserDataStamp()
                // The user data stamp is attached only when JobCategoryName is non-null; otherwise
                // the body keeps its default userDataStamp.
                if (cursor.getString(cursor.getColumnIndex("JobCategoryName")) != null) {
                    userDataStamp.jobCategoryId =
                        cursor.getInt(cursor.getColumnIndex("JobCategoryId"))
                    userDataStamp.jobCategoryName =
                        cursor.getString(cursor.getColumnIndex("JobCategoryName"))
                    userDataStamp.serviceId =
                        cursor.getInt(cursor.getColumnIndex("ServiceId"))
                    userDataStamp.serviceName =
                        cursor.getString(cursor.getColumnIndex("ServiceName"))
                    changeServicePostBody.userDataStamp = userDataStamp
                }

                changeServices.add(changeServicePostBody)
                cursor.moveToNext()
            }
        }

        cursor?.close()
        return changeServices
    }

    /**
     * Deletes the queued change-service row with this local id and returns what deleteRows
     * reports.
     */
    override fun countPendingForPatient(key: Int): Int? {
        return deleteRows(
            "LocalPatientAdminOutcomeChangeService",
            "LocalPatientAdminOutcomeChangeServiceId = $key",
            null
        )
    }
    /**
     * Only ErrorMessage is written; the rest of the queued row is left unchanged.
     */
    override fun saveOutcomeChange(localPatientOutcomeChangeService: LocalPatientOutcomeChangeService): Int? {
        val values = ContentValues()
        values.put("ErrorMessage", localPatientOutcomeChangeService.errorMessage)

        return updateRows(
            "LocalPatientAdminOutcomeChangeService",
            values,
            "LocalPatientAdminOutcomeChangeServiceId = ${localPatientOutcomeChangeService.id}",
            null
        )
    }
    override fun getAllIds(): ArrayList<Int> {
        val patientIds = ArrayList<Int>()
        val user = UserSessionCache.user ?: return patientIds

        // The left joins give sessions with no slots a NULL PatientId. readPatientIds drops those
        // rows.
        val query =
            "SELECT distinct s2.PatientId FROM AppointmentSession s1 left outer JOIN Slot s2 ON s1.AppointmentSessionId=s2.AppointmentSessionId left outer JOIN Patient p on p.PatientId = s2.PatientId where s1.UserId='${user.userId}' order by s2.SlotOrder AND s2.AppointmentSessionId"
        val cursor = rawQuery(query, null)
        return readPatientIds(cursor)
    }

    private fun readPatientIds(cursor: Cursor?): ArrayList<Int> {
        val patientIds = ArrayList<Int>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // A NULL PatientId reads back as 0, so 0 is treated as "no patient" and skipped,
                // along with any stored 0.
                if (cursor.getInt(cursor.getColumnIndex("PatientId")) != 0) {
                    patientIds.add(cursor.getInt(cursor.getColumnIndex("PatientId")))
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return patientIds
    }
    /**
     * Upserts the admin outcome JSON for this patient and user. A 0 from findIdByColumns is taken
     * as "no row yet" and inserts; any other id updates the row matching PatientId and UserId.
     * Returns null when there is no session user.
     */
    override fun getCodeForPatientName(patientId: Int, patientAdminOutcomesResponse: String): Int? {
        var result : Int? = null
        val user = UserSessionCache.user
        if (user != null) {
            val id = findIdByColumns(
                "PatientAdminOutcomeAction",
                "PatientAdminId",
                arrayOf(
                    "PatientId",
                    "UserId"
                ),
                arrayOf(patientId.toString(), user.userId.toString())
            )
            val userId = user.userId
            val values = ContentValues()
            values.put("PatientId", patientId)
            values.put("UserId", userId)
            values.put("PatientAdminOutcomesResponseJson", patientAdminOutcomesResponse)
            if (id == 0) {
                result = insertRow("PatientAdminOutcomeAction", null, values)
            } else {
                result = updateRows(
                    "PatientAdminOutcomeAction",
                    values,
                    "PatientId = $patientId AND UserId = ${user?.userId}",
                    null
                )
            }
        }
        return result
    }
    /**
     * Sets IsSyncFailed, stored as the given string, on one queued discharge/reject row.
     */
    override fun getTermForPatient(key: Int, syncStatus: String): Int? {
        val values = ContentValues()
        values.put(
            "IsSyncFailed",
            syncStatus
        )

        return updateRows(
            "LocalDischargeOrRejectReferral",
            values,
            "LocalDischargeOrRejectReferralId = $key",
            null
        )
    }
    /**
     * Sets IsSyncFailed, stored as the given string, on one queued change-service row.
     */
    override fun getCountForPatientAndTerm(key: Int, syncStatus: String): Int? {
        val values = ContentValues()
        values.put(
            "IsSyncFailed",
            syncStatus
        )

        return updateRows(
            "LocalPatientAdminOutcomeChangeService",
            values,
            "LocalPatientAdminOutcomeChangeServiceId = $key",
            null
        )
    }
    /**
     * Deletes the queued discharge/reject row with this local id.
     */
    override fun countUnsyncedForPatient(key: Int): Int? {
        return deleteRows(
            "LocalDischargeOrRejectReferral",
            "LocalDischargeOrRejectReferralId = $key",
            null
        )
    }
    /**
     * Only ErrorMessage is written, keyed by the outcome's local id.
     */
    override fun saveReferralOutcome(localDischargeOrRejectReferralOutcome: LocalDischargeOrRejectReferralOutcome): Int? {
        val values = ContentValues()
        values.put("ErrorMessage", localDischargeOrRejectReferralOutcome.errorMessage)

        return updateRows(
            "LocalDischargeOrRejectReferral",
            values,
            "LocalDischargeOrRejectReferralId = ${localDischargeOrRejectReferralOutcome.localDischargeOrRejectReferralOutcomeId}",
            null
        )
    }
    override fun getDischargeOutcomeBodies(entityId: Int): List<DischargeOrRejectReferralOutcomePostBody> {
        val user = UserSessionCache.user ?: return ArrayList()

        var cursor: Cursor? = null
        val query =
            "SELECT ldr.* FROM LocalDischargeOrRejectReferral ldr WHERE ldr.UserId = ${user.userId}"
        // Same draft filter and empty-result fallback as getChangeServiceBodies, applied to
        // LocalDischargeOrRejectReferral.
        val rawQuerySP = if (entityId == -1) {
            // Only patients without any drafted local items
            "$query AND ldr. PatientId IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId) PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
        } else {
            "$query AND ldr.PatientId = $entityId"
        }
        cursor = rawQuery(rawQuerySP, null)
        // The filtered cursor is closed before the unfiltered one replaces it.
        if (entityId == -1 && cursor != null && cursor.count == 0) {
            val allQuery = "SELECT * FROM LocalDischargeOrRejectReferral WHERE UserId = ${user.userId}"
            cursor.close()
            cursor = rawQuery(allQuery, null)
        }
        return readDischargeOutcomes(cursor)
    }

    override fun getSlotStatusBodies(entityId: Int): ArrayList<SlotStatusPostBody> {
        val user = UserSessionCache.user ?: return ArrayList()

        var query =
            "SELECT ls.*, slot.LastUpdated FROM LocalSlotStatus ls  inner join Slot slot on ls.SlotId= slot. SlotId WHERE ls. UserId=${user.userId}"
        // -1 reads every queued slot status for the user. The inner join drops statuses whose slot
        // is no longer in Slot and adds Slot.LastUpdated to each row.
        if (entityId != -1) query += " AND ls.SlotId=$entityId"

        val cursor = rawQuery(query, null)
        val slotAcknowledgements = readSlotStatuses(cursor)
        cursor?.close()
        return slotAcknowledgements
    }
    /**
     * Deletes every queued status row for this slot id.
     */
    override fun getSlotCount(key: Int): Int? {
        return deleteRows(
            "LocalSlotStatus",
            "SlotId = $key",
            null
        )
    }
    /**
     * Writes the error code, message and sync-failed flag onto every queued status row for this
     * slot.
     */
    override fun findRecordIdByFilter(slotId: Int, errorCode: Int, errorMessage: String, isSyncFailed: String): Int? {
        val values = ContentValues()
        values.put(
            "ErrorCode",
            errorCode
        )
        values.put(
            "ErrorMessage",
            errorMessage
        )
        values.put("IsSyncFailed", isSyncFailed)

        return updateRows(
            "LocalSlotStatus",
            values,
            "SlotId = $slotId",
            null
        )
    }
    /**
     * modeType is bound as a query argument. Only non-e-referrals (IsEReferral = 0) are read. The
     * inner join on both PatientId and UserId drops referrals with no matching Patient row and
     * supplies the patient's Id column.
     */
    override fun getReferralPostBodies(patientId: Int, operation: Int, modeType: String): ArrayList<ReferralPostBody> {
        val user = UserSessionCache.user ?: return ArrayList()
        var queryCommand =
            "SELECT lb.LocalInboundReferralId,lb.ModeType," +
                    "lb.LocalInboundReferralGuid,lb.ReferralTarget," +
                    "lb.AssignedService," +
                    "lb.ServiceType," +
                    "lb.ReferralReceivedDate," +
                    "lb.ReferralMadeDate," +
                    "lb.Urgency," +
                    "lb.ClinicalTerm," +
                    "lb.ReferralMode,"+
                    "lb.ReferralReasons,"+
                    "lb.Comment,"+
                    "lb.Ubrn,"+
                    "lb.NHSPrivate,"+
                    "lb.Transport,"+
                    "lb.TransportId,"+
                    "lb.LinkedProblems,"+
                    "lb.RttMeasurementType,"+
                    "lb.InitialRTTPeriodCode,"+
                    "lb.EpisodeTitle,"+
                    "lb.CarePathway,"+
                    "lb.EarliestClinicalAppropriateDate,"+
                    "lb.LocationUniqueId,"+
                    "lb.TimeOfDay,"+
                    "lb.DayToInclude,"+
                    "lb.Preference,"+
                    "p.Id "+
                    "FROM LocalInboundReferral lb "+
                    "inner join Patient p on lb.PatientId=p.PatientId "+
                    "AND lb.UserId=p.UserId "+
                    "WHERE lb.UserId = ${user.userId} "+
                    "AND lb.ModeType = ? " +
                    "AND lb.IsEReferral= 0"

        // -1 applies the same no-drafts patient filter used for change-service and discharge
        // bodies, but with no fallback when it matches nothing.
        queryCommand += if (patientId == -1) {
            // Only patients without any drafted local items
            " AND lb.PatientId IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId) PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
        } else {
            " AND ( lb. PatientId = $patientId)"
        }
        val cursor = rawQuery(queryCommand, arrayOf(modeType))
        return readReferralPostBodies(cursor, patientId, operation)
    }
    /**
     * Deletes the queued inbound referral with this local id.
     */
    override fun getTaskCount(key: Int): Int? {
        return deleteRows(
            "LocalInboundReferral",
            "LocalInboundReferralId = $key",
            null
        )
    }

    companion object
}
