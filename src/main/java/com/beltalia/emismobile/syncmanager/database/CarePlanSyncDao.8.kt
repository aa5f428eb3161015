package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import android.text.TextUtils
import com.beltalia.emismobile.entities.AccompanyingHCP
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.careplan.DeleteCarePlanPostBody
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken
import net.sqlcipher.Cursor

class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {

    /**
     * Returns the locally ended care plans of the given patient, or of all patients without
     * drafted entries when patientId is -1.
     */
    override fun getCarePlansForUser(patientId: Int): ArrayList<CarePlanBase> {
        // Without a session user no query runs and an empty list is returned.
        val user = UserSessionCache.getUser()
        return if (user != null) {
            readEndCarePlans(
                rawQuery(
                    "SELECT * FROM LocalEndCarePlan WHERE UserId = " + user.userId +
                            (if (patientId == -1) " AND PatientId" + DATABASE_EXCLUDE_ALL_PATIENT_WITH_DRAFTED_ENTRY else " AND ( PatientId = $patientId)"), null
                )
            )
        } else {
            ArrayList()
        }
    }

    private fun readEndCarePlans(cursor: Cursor?): ArrayList<CarePlanBase> {
        val scheduleList = ArrayList<CarePlanBase>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                    val patientGuid = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                    val slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
                    val carePlanJson = cursor.getString(cursor.getColumnIndex("LocalEndCarePlanJson"))
                    val carePlanBase = JsonUtils.fromJson<CarePlanBase>(carePlanJson, object : TypeToken<CarePlanBase>() {}.type)
                    // This throws if the stored JSON does not parse to an object. Patient and slot
                    // fields from the row's columns overwrite any values in the JSON.
                    carePlanBase!!.patientId = patientId.toLong()
                    carePlanBase.patientGuid = patientGuid
                    carePlanBase.slotId = slotId
                    scheduleList.add(carePlanBase)
                    cursor.moveToNext()
                }
            }
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cursor?.close()
        return scheduleList
    }

    override fun getDeleteCarePlanBodies(patientId: Int): ArrayList<DeleteCarePlanPostBody> {
        val user = UserSessionCache.getUser()
        return if (user != null) {
            val cursor = rawQuery(
                "SELECT * FROM LocalDeleteCarePlan WHERE UserId = " + user.userId +
                        (if (patientId == -1) " AND PatientId" + DATABASE_EXCLUDE_ALL_PATIENT_WITH_DRAFTED_ENTRY else " AND ( PatientId = $patientId)"), null
            )
            val scheduleList = readDeleteCarePlans(cursor)
            cursor?.close()
            scheduleList
        } else {
            ArrayList()
        }
    }

    private fun readDeleteCarePlans(cursor: Cursor?): ArrayList<DeleteCarePlanPostBody> {
        val scheduleList = ArrayList<DeleteCarePlanPostBody>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // Every body built here carries the delete label as its request type.
                    val reqType: String? = ResourceConstants.deleteLabel
                    val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                    val patientGuid = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                    val carePlanGuid = cursor.getString(cursor.getColumnIndex("CarePlanId"))
                    val careSlotId: Int = cursor.getInt(cursor.getColumnIndex("SlotId"))
                    val reason = cursor.getString(cursor.getColumnIndex("DeleteReason"))
                    val lastModified = cursor.getString(cursor.getColumnIndex("LastModified"))
                    // CarePlanName is read only when feature 18 is enabled; otherwise the body
                    // gets null.
                    val carePlanName = if (UserFeatureFlags.isFeatureEnabled(18))
                        cursor.getString(cursor.getColumnIndex("CarePlanName"))
                    else
                        null
                    val deleteCarePlanPostBody = DeleteCarePlanPostBody(
                        patientId,
                        carePlanGuid,
                        patientGuid,
                        careSlotId,
                        reqType,
                        reason,
                        lastModified,
                        carePlanName
                    )
                    scheduleList.add(deleteCarePlanPostBody)
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()
        return scheduleList
    }

    /** Deletes the patient's row for the care plan from LocalDeleteCarePlan. */
    override fun findIdByNameAndPatient(carePlanId: String, patientId: Int): Int? {
        // Only carePlanId is bound as an argument; patientId is written into the clause text.
        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return delete("LocalDeleteCarePlan", whereClause, arrayOf(carePlanId))
    }

    /** Deletes the patient's row for the care plan from LocalEndCarePlan. */
    override fun findIdByNameAndTime(carePlanId: String, patientId: Long): Int? {
        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return delete("LocalEndCarePlan", whereClause, arrayOf(carePlanId))
    }

    /** Deletes the patient's row for the care plan from LocalCarePlan. */
    override fun countByNameAndTime(carePlanId: String, patientId: Long): Int? {
        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return delete("LocalCarePlan", whereClause, arrayOf(carePlanId))
    }

    /** Stores the sync error and failure flag on the patient's LocalDeleteCarePlan row. */
    override fun findIdByNameAndPatientFilter(carePlanId: String, patientId: Int, errorMessage: String, isSyncFailed: String): Int? {
        val v = ContentValues()
        v.put("ErrorMessage", errorMessage)
        v.put("IsSyncFailed", isSyncFailed)

        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return update("LocalDeleteCarePlan", v, whereClause, arrayOf(carePlanId))
    }

    /** Stores the sync error and failure flag on the patient's LocalEndCarePlan row. */
    override fun findIdByNameTimeFilter(carePlanId: String, patientId: Long, errorMessage: String, isSyncFailed: String): Int? {
        val v = ContentValues()
        v.put("ErrorMessage", errorMessage)
        v.put("IsSyncFailed", isSyncFailed)

        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return update("LocalEndCarePlan", v, whereClause, arrayOf(carePlanId))
    }

    /** Stores the sync error and failure flag on the patient's LocalCarePlan row. */
    override fun countByNameTimeFilter(carePlanId: String, patientId: Long, errorMessage: String, isSyncFailed: String): Int? {
        val v = ContentValues()
        v.put("ErrorMessage", errorMessage)
        v.put("IsSyncFailed", isSyncFailed)
        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return update("LocalCarePlan", v, whereClause, arrayOf(carePlanId))
    }

    /** Deletes the user's care plan resource definitions that no care plan resource refers to. */
    override fun getMaxId(): Int? {
        val user = UserSessionCache.getUser()
        return if (user != null) {
            // Cleanup is limited to the user's Cdb on both sides, so definitions referenced only
            // under another Cdb are still deleted. Without a session user nothing is deleted and
            // null is returned.
            val whereClause = ("CarePlanResourceGuid NOT IN (SELECT ResourceGuid FROM CarePlanResources WHERE Cdb = " + user.cdb + ")"
                    + " AND Cdb = " + user.cdb)
            delete("CarePlanResourceDefinition", whereClause, null)
        } else {
            null
        }
    }

    override fun getNewConsultationPostBodies(patientId: Int, isEditConsultation: Boolean): List<NewConsultationPostBody> {
        val user = UserSessionCache.getUser()
        return if (user != null) {
            // Consultations with a ConsultationPhoto row whose IsUploaded equals
            // ResourceConstants.rowCount are left out. The inner joins also drop consultations
            // whose type, organisation person or patient row is missing.
            var query = "Select distinct " +
                    "lc.*" +
                    ", op.Id as OrganisationPersonUUID" +
                    ", op.DisplayName" +
                    ", p.Id as PatientUUID" +
                    ", p.Name" +
                    ", ct.CodeId" +
                    ", ct.ConsultationDescription" +
                    " from LocalConsultation lc" +
                    " INNER JOIN ConsultationType ct ON lc.ConsultationTypeId = ct.CodeId" +
                    " INNER JOIN OrganisationPerson op ON lc.OrganisationPersonIdGuid = op.Id" +
                    " INNER JOIN Patient p ON lc.PatientId = p.PatientId AND lc.UserId = p.UserId" +
                    " WHERE lc.UserId = " + user.userId +
                    " AND lc.Id NOT IN" +
                    " (SELECT ConsultationGuid FROM ConsultationPhoto cp WHERE lc.Id=cp.ConsultationGuid AND cp.IsUploaded=" + ResourceConstants.rowCount + ")"
            // A patientId of -1 selects every patient without drafts. Any other value selects that
            // patient only, whatever their draft state.
            query += if (patientId == -1) " AND lc.PatientId" + DATABASE_EXCLUDE_ALL_PATIENT_WITH_DRAFTED_ENTRY else " AND ( lc.PatientId = $patientId)"
            // New and edited consultations are read in separate calls, so each call returns only
            // one kind.
            query += if (isEditConsultation) " AND lc.IsEditConsultation = 1" else " AND lc.IsEditConsultation = 0"

            readConsultationPostBodies(rawQuery(query, null))
        } else {
            ArrayList()
        }
    }

    /**
     * This always returns an object, even for an empty or null cursor, in which case id keeps its
     * default. If several rows match, the last one wins.
     */
    private fun readPatientDetails(cursor: Cursor?): PatientDetails? {
        val patientDetails = PatientDetails()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    patientDetails.id = cursor.getString(cursor.getColumnIndex("Id"))
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()
        return patientDetails
    }

    private fun readConsultationPostBodies(cursor: Cursor?): ArrayList<NewConsultationPostBody> {
        val postBodies = ArrayList<NewConsultationPostBody>()
        // A null or empty cursor yields an empty list.
        if (cursor?.moveToFirst() == true) {
            while (cursor.isAfterLast == false) {
                val postBody = NewConsultationPostBody()
                applyAccompanyingDetails(cursor, postBody)
                val subject = cursor.getString(cursor.getColumnIndex("CareEpisodeId"))
                if (subject != null) {
                    val careContact = NewConsultationPostBody.CareContact()
                    careContact.careEpisodeGuid = subject
                    careContact.contact = cursor.getString(cursor.getColumnIndex("CareEpisodeContact"))
                    val validNextValue = cursor.getLong(cursor.getColumnIndex("ValidNextRttStatusCode"))
                    // getLong gives 0 both for a stored 0 and for NULL, so either case sends no
                    // RTT status.
                    careContact.rttStatusId =if(validNextValue == 0L) null else validNextValue
                    careContact.setSubject(cursor.getString(cursor.getColumnIndex("CareEpisodeSubject")))
                    postBody.setCareContact(careContact)
                }

                postBody.consultorGuid = cursor.getString(cursor.getColumnIndex("OrganisationPersonUUID"))
                // A NULL or non-numeric Duration throws here, and that stops the whole read rather
                // than skipping the row.
                postBody.durationMinutes = Integer.valueOf(cursor.getString(cursor.getColumnIndex("Duration")))
                postBody.effectiveDateTime = cursor
                    .getString(cursor.getColumnIndex("EffectiveTime"))
                postBody.localConsultationId = cursor.getInt(cursor.getColumnIndex("LocalConsultationId"))
                postBody.appointmentSlotGuid = cursor.getString(cursor.getColumnIndex("SlotGuid"))
                postBody.slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
                postBody.patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                postBody.sourceCodeId = cursor.getLong(cursor.getColumnIndex("CodeId")).toString()
                val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                val user = UserSessionCache.getUser()
                var patientDetails: PatientDetails? = null

                if (user != null) {
                    // This runs one extra query per consultation to find the patient's Id for the
                    // same user.
                    val patientCursor = rawQuery("SELECT Id FROM Patient" +
                            " WHERE PatientId=" + patientId + " AND UserId=" + user.userId, null)
                    patientDetails = readPatientDetails(patientCursor)
                    patientCursor?.close()
                }

                postBody.patientGuid = AppUtils.getValidString2(patientDetails?.id)
                val consultation_id = cursor.getString(cursor.getColumnIndex("Id"))
                postBody.consultationGuid = consultation_id
                populatePostBody(cursor, postBody)

                // Provenance is sent only when the session id is at least 8 and the current user's
                // org config enables it.
                if (AppUtils.isSessionIdAtLeast(8)) {
                    // The user is read again from the session cache here, not taken from the value
                    // read above.
                    val orgConfig = UserSessionCache.getUser()?.orgConfig
                    if (orgConfig?.dataProvenanceEnabled == true) {
                        val userDataStamp = NewConsultationPostBody.UserDataStamp()
                        userDataStamp.jobCategoryId = (cursor.getInt(cursor.getColumnIndex("JobCategoryId")))
                        userDataStamp.jobCategoryName = (cursor.getString(cursor.getColumnIndex("JobCategoryName")))
                        val serviceId = cursor.getInt(cursor.getColumnIndex("ServiceId"))
                        val serviceName = cursor.getString(cursor.getColumnIndex("ServiceName"))
                        // Service details are attached only for a positive id and a name that is
                        // neither empty nor the literal text "null".
                        if (serviceId > 0 && !TextUtils.isEmpty(serviceName) && !serviceName.equals("null", ignoreCase = true)) {
                            userDataStamp.serviceId = (serviceId)
                            userDataStamp.serviceName = (serviceName)
                        }
                        postBody.userDataStamp = userDataStamp
                    }
                }

                postBodies.add(postBody)

                cursor.moveToNext()
            }
        }
        cursor?.close()
        return postBodies
    }

    /**
     * Every field set here stays unset when the feature level check fails.
     */
    private fun applyAccompanyingDetails(cursor: Cursor, postBody: NewConsultationPostBody) {
        if (UserFeatureFlags.hasMinimumFeatureLevel()) {
            val json = cursor.getString(cursor.getColumnIndex("AccompanyingHcp"))
            val accompanyingHcpList: ArrayList<AccompanyingHCP>? = JsonUtils.fromJson(json, object : TypeToken<ArrayList<AccompanyingHCP>>() {}.type)
            val hcpIds = ArrayList<String>()
            // Entries without an hcpId are skipped, and an empty result is sent as null rather
            // than an empty list.
            accompanyingHcpList?.forEach { accompanyingHcp ->
                accompanyingHcp.hcpId?.let { hcpId ->
                    hcpIds.add(hcpId)
                }
            }
            postBody.accompanyingHcps = if (hcpIds.isEmpty()) null else hcpIds
            val locationId = cursor.getString(cursor.getColumnIndex("LocationId"))
            postBody.locationGuid = (if (TextUtils.isEmpty(locationId)) null else locationId)
            // getDouble and getInt give 0 for NULL. Zero or negative mileage and travel time are
            // sent as null.
            val mileageValue = cursor.getDouble(cursor.getColumnIndex("TravelMileage"))
            postBody.travelMileage = if (mileageValue > 0) mileageValue.toString() else null
            val travelTime = cursor.getInt(cursor.getColumnIndex("TravelTime"))
            postBody.travelTimeMinutes = if (travelTime > 0) travelTime.toString() else null
        }
    }

    /**
     * This returns the first section with a matching type, or null when none match or the list is
     * empty.
     */
    private fun findSectionByType(sections: List<NewConsultationPostBody.Pages.Sections>, type: String): NewConsultationPostBody.Pages.Sections? {
        var section: NewConsultationPostBody.Pages.Sections? = null
        for (sectionEntry in sections) {
            if (type == sectionEntry.sectionType) {
                section = sectionEntry
                break
            }
        }
        return section
    }

    /**
     * A blood pressure always counts as not abnormal and takes priority over a coded entry. A
     * coded entry counts only when it has a numeric value. Otherwise the result is null.
     */
    private fun getEncounterEventFlag(encounterEvent: EncounterEvent): Boolean? {
        var isAbnormal: Boolean? = null
        if (encounterEvent.bloodPressure != null) {
            isAbnormal = false
        } else if (encounterEvent.codedEntry?.numericValue != null) {
            isAbnormal = encounterEvent.codedEntry?.abnormalValue
        }
        return isAbnormal
    }

    /**
     * The subquery keeps only patients whose IsDrafted values add up to 0 across all listed
     * tables, so one drafted row in any table holds back all of that patient's rows.
     * LocalEndCarePlan and LocalDeleteCarePlan add a fixed 0, so a patient with rows only there
     * still qualifies. UNION merges identical (PatientId, sum) pairs. That cannot change the
     * result: two tables each summing to 1 merge into one row of 1, which still excludes the
     * patient.
     */
    companion object {
        // Subquery that keeps only patients with no drafted rows in any local table.
        private const val DATABASE_EXCLUDE_ALL_PATIENT_WITH_DRAFTED_ENTRY =
            " IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId) PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
    }
}
