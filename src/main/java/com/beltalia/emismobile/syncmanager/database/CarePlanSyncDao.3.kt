package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import android.text.TextUtils
import com.beltalia.emismobile.entities.ConsentPostBody
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalOrganisation
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.MedicationPostBody
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.TaskPostBody
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import net.sqlcipher.Cursor

/**
 * Reads locally stored records into post bodies for sync, and writes per-row sync status and error
 * messages back to their tables. Every query builds its id values straight into the SQL text and
 * passes no bind arguments.
 */
class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {

    companion object

    /**
     * Maps one Patient row. The cursor must already be positioned on that row, and it is not moved
     * or closed here.
     */
    private fun toPatientDetails(cursor: Cursor): PatientDetails {
        return PatientDetails().apply {
            id = cursor.getString(cursor.getColumnIndex("Id"))
            internalId = cursor.getInt(cursor.getColumnIndex("PatientId"))
            // The organisation is created first so the later null-safe writes to it always take
            // effect.
            localOrganisation = LocalOrganisation().also { org ->
                org.organisationId = cursor.getString(cursor.getColumnIndex("LocalOrganisationId"))
            }
            primaryIdentifier = cursor.getString(cursor.getColumnIndex("PrimaryIdentifier"))
            primaryIdentifierType = cursor.getString(cursor.getColumnIndex("PrimaryIdentifierType"))
            name = cursor.getString(cursor.getColumnIndex("Name"))
            gender = cursor.getString(cursor.getColumnIndex("Gender"))
            age = cursor.getString(cursor.getColumnIndex("Age"))
            birthDate = cursor.getString(cursor.getColumnIndex("BirthDateTime"))
            deathDateTime = cursor.getString(cursor.getColumnIndex("DeathDateTime"))
            address = cursor.getString(cursor.getColumnIndex("Address"))
            postcode = cursor.getString(cursor.getColumnIndex("PostCode"))
            mobilePhone = cursor.getString(cursor.getColumnIndex("MobilePhone"))
            workPhone = cursor.getString(cursor.getColumnIndex("WorkPhone"))
            primaryEmailAddress = cursor.getString(cursor.getColumnIndex("Email"))
            homePhone = cursor.getString(cursor.getColumnIndex("HomePhone"))
            localOrganisation?.displayName = cursor.getString(cursor.getColumnIndex("LocalOrganisationName"))
            usualGP = cursor.getString(cursor.getColumnIndex("UsualGp"))
            caseloadPatientStatusDate =
                cursor.getString(cursor.getColumnIndex("CaseloadPatientStatusDate"))
            // The consent flag passes through AppUtils.isExceedingDaysThreshold with the status
            // date. It therefore depends on both the stored value and that date, not on the column
            // alone.
            inactivePatientAccessConsentRequired = AppUtils.isExceedingDaysThreshold(caseloadPatientStatusDate,
                cursor.getInt(cursor.getColumnIndex("InactivePatientConsentRequired")) == 1)
            version = cursor.getString(cursor.getColumnIndex("Version"))
            isRegistered = cursor.getInt(cursor.getColumnIndex("IsSharedDataAvailable")) == 1
            isDeleted = cursor.getInt(cursor.getColumnIndex("IsConsentRequired")) == 1
            registrationStatus = cursor.getString(cursor.getColumnIndex("IsSyncFailed"))
            accessInstructions = cursor.getString(cursor.getColumnIndex("AccessInstructions"))
            patientStatus = cursor.getString(cursor.getColumnIndex("PatientStatus"))
            val patientAssociatesJsonValue =
                cursor.getString(cursor.getColumnIndex("PatientAssociatesJsonValue"))
            // A null or empty JSON value leaves patientAssociates null instead of being parsed.
            patientAssociates = if (!TextUtils.isEmpty(patientAssociatesJsonValue)) {
                JsonUtils.parseJsonArray(patientAssociatesJsonValue)
            } else null
            // When feature 9 is off, the column is never read and the version is set to 0.
            localOrganisation?.clinicalVersionNumber = if (UserFeatureFlags.isFeature9Enabled()) {
                cursor.getLong(cursor.getColumnIndex("ClinicalVersionNumber"))
            } else 0L
            displayName = cursor.getString(cursor.getColumnIndex("ErrorMessage"))
            patientRegisteredOrganisation = cursor.getString(cursor.getColumnIndex("OrganisationName"))
            patientRegisteredOrgTelephoneNumber = cursor.getString(cursor.getColumnIndex("OrganisationTelephoneNumber"))
        }
    }


    /**
     * Deletes the consultation together with its filled template rows. The template rows go first
     * so none remain pointing at a consultation id that is gone. Only the consultation delete's
     * result is returned.
     */
    override fun insertPatientRecord(localConsultationId: Int): Int? {
        //Delete all related filled template entries, if any
        delete("FilledTemplate", "LocalConsultationId = $localConsultationId", null)
        return delete("LocalConsultation", "LocalConsultationId = $localConsultationId", null)
    }


    /**
     * Writes the sync status onto a consent row. The row must also match the given
     * InactivePatientConsentRequired value, so with a mismatched flag no row is updated.
     */
    override fun findRecordIdByNameFlag(
        patientConsentId: Int,
        syncStatus: String,
        inactivePatientConsentRequired: Boolean
    ): Int? {
        val values = ContentValues().apply {
            put("IsSyncFailed", syncStatus)
        }
        val where = "PatientConsentId = $patientConsentId AND InactivePatientConsentRequired = " +
                if (inactivePatientConsentRequired) "1" else "0"
        return update("PatientConsent", values, where, null)
    }

    /**
     * Writes the sync status onto one LocalMedication row by id.
     */
    override fun countByNameForPatient(localMedicationId: Int, syncStatus: String): Int? {
        val values = ContentValues().apply {
            put("IsSyncFailed", syncStatus)
        }
        return update("LocalMedication", values, "LocalMedicationId = $localMedicationId", null)
    }

    /**
     * Writes the sync status onto one LocalConsultation row by id.
     */
    override fun getIdByName(localConsultationId: Int, syncStatus: String): Int? {
        val values = ContentValues().apply {
            put("IsSyncFailed", syncStatus)
        }
        val where = "LocalConsultationId = $localConsultationId"
        return update("LocalConsultation", values, where, null)
    }

    /**
     * Writes the sync status onto one LocalTask row by id.
     */
    override fun getIdForPatientName(localTaskId: Int, syncStatus: String): Int? {
        val values = ContentValues().apply {
            put("IsSyncFailed", syncStatus)
        }
        return update("LocalTask", values, "LocalTaskId = $localTaskId", null)
    }

    /**
     * With patientId -1, this picks medications for every patient whose IsDrafted total is 0
     * across all the listed local tables. For example, a patient with one drafted task sums to 1
     * and is left out entirely. Any other patientId limits rows to that one patient. Rows are
     * always limited to the current user's id.
     */
    override fun getMedicationPostBodies(patientId: Int): ArrayList<MedicationPostBody> {
        val selectQuery = "Select lm" + "." + "*" + "," + "pp" + "." + "Id" + ", " + "pp" +
                "." + "UnitOfMeasure"+ " from " + "LocalMedication" + " "+ "lm" +" INNER JOIN " + "Preparation" + " " + "pp" + " ON " + "lm" +
                "." + "PreparationId" + " " + "=" + " " + "pp" + "." + "Id" + " " + "INNER JOIN" + " " + "Patient" + " " + "p" + " " +
                "ON" +" "+ "lm" +"."+"PatientId"+ " = "+"p"+"."+"PatientId"+
                " AND "+
                "lm"+"."+"UserId"+ " = "+"p"+"."+"UserId"+
                " WHERE " + "lm" + "." + "UserId" + " " + "=" + " " + UserSessionCache.getUser()?.userId +
                " AND " + "lm" + "." + "PatientId" + if (patientId == -1) {
            (" IN ( SELECT PatientId FROM ( " +
                    "SELECT PatientId,SUM(CAST(IsDrafted AS int )) " +
                    "AS aggIsDrafted FROM " +
                    "LocalConsultation" +
                    " GROUP BY PatientId UNION " +
                    "SELECT PatientId ,SUM (CAST(IsDrafted AS int)) " +
                    "AS aggIsDrafted from " +
                    "LocalTask GROUP BY PatientId UNION SELECT PatientId , " +
                    "SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from " +
                    "LocalPatientSchedule GROUP BY PatientId" +
                    " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted" +
                    " from LocalMedication GROUP BY PatientId" +
                    " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted" +
                    " from CancelledPatientSchedule GROUP BY PatientId" +
                    " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int))" +
                    " AS aggIsDrafted from LocalInboundReferral" +
                    " GROUP BY PatientId" +
                    " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int))" +
                    " AS aggIsDrafted from LocalCarePlan" +
                    " GROUP BY PatientId" +
                    " UNION SELECT PatientId , 0" +
                    " AS aggIsDrafted from LocalEndCarePlan" +
                    " GROUP BY PatientId" +
                    " UNION SELECT PatientId , 0" +
                    " AS aggIsDrafted from LocalDeleteCarePlan" +
                    " GROUP BY PatientId) PatientDraftStatus" +
                    " GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)")
        } else (" AND ( ${"lm" + "." + "PatientId"} = $patientId)")
        // The reader below closes this cursor.
        val cursor = rawQuery(selectQuery, null)
        return readMedicationPostBodies(cursor)
    }

    /**
     * Builds one post body per row, each holding exactly one item. A null or empty cursor gives an
     * empty list, and the cursor is closed in every case.
     */
    private fun readMedicationPostBodies(cursor: Cursor?): ArrayList<MedicationPostBody> {
        val list = ArrayList<MedicationPostBody>()
        if (cursor?.moveToFirst() == true) {
            while (!cursor.isAfterLast) {
                val medicationPostBody = MedicationPostBody()
                val itemsList = ArrayList<MedicationPostBody.Items>()
                val items = MedicationPostBody.Items()
                items.dosage = cursor.getString(cursor.getColumnIndex("DosageText"))
                items.quantity = cursor.getDouble(cursor.getColumnIndex("Quantity"))
                items.duration = cursor.getInt(cursor.getColumnIndex("Duration"))
                items.prescriptionType = cursor.getString(cursor.getColumnIndex("RxType"))
                items.isPrivate = cursor.getInt(cursor.getColumnIndex("IsPrivate")) != 0
                //Read the primary key as preparationId
                val preparationId = cursor.getLong(cursor.getColumnIndex("Id"))
                items.preparationId = "$preparationId"
                items.unitOfMeasure = cursor.getString(cursor.getColumnIndex("UnitOfMeasure"))
                val authorised = cursor.getInt(cursor.getColumnIndex("AuthorisedIssues"))
                // Zero or negative counts are left as null rather than set to 0.
                items.authorisedIssues = if (authorised > 0) authorised else null
                val issue = MedicationPostBody.Issue()
                val issueDate = cursor.getString(cursor.getColumnIndex("IssueDate"))
                // A null or empty date leaves issue.date at its default.
                if (issueDate != null && issueDate.isNotEmpty()) issue.date = issueDate
                issue.method = cursor.getString(cursor.getColumnIndex("IssueMethod"))
                items.issue = issue
                val reviewDate = cursor.getString(cursor.getColumnIndex("ReviewDate"))
                if (reviewDate != null && reviewDate.isNotEmpty()) items.reviewDate = reviewDate
                itemsList.add(items)
                medicationPostBody.patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                medicationPostBody.slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
                medicationPostBody.medicationId = cursor.getInt(cursor.getColumnIndex("LocalMedicationId"))
                medicationPostBody.items = itemsList
                // The provenance stamp is attached only when both the session check and the
                // organisation flag hold. These are checked again for every row.
                if (AppUtils.isSessionIdAtLeast(8)) {
                    if (UserSessionCache.getUser()?.orgConfig?.dataProvenanceEnabled == true) {
                        val userDataStamp = MedicationPostBody.UserDataStamp()
                        userDataStamp.jobCategoryId = cursor.getInt(cursor.getColumnIndex("JobCategoryId"))
                        userDataStamp.jobCategoryName = cursor.getString(cursor.getColumnIndex("JobCategoryName"))
                        // Only stamp the service when it has a valid id and a non-empty name
                        val serviceId = cursor.getInt(cursor.getColumnIndex("ServiceId"))
                        val serviceName = cursor.getString(cursor.getColumnIndex("ServiceName"))
                        // Besides null and empty, the literal text "null" in any case is treated
                        // as no service name.
                        if (serviceId > 0 && !TextUtils.isEmpty(serviceName) && !serviceName.equals("null", true)) {
                            userDataStamp.serviceId = serviceId
                            userDataStamp.serviceName = serviceName
                        }
                        medicationPostBody.userDataStamp = userDataStamp
                    }
                }
                list.add(medicationPostBody)
                cursor.moveToNext()
            }
        }

        cursor?.close()
        return list
    }

    /**
     * Deletes one LocalMedication row by id and returns the delete result.
     */
    override fun getCountForPatient(localMedicationId: Int): Int? {
        return delete("LocalMedication", "LocalMedicationId = $localMedicationId", null)
    }


    /**
     * Uses the same patient filter and user scoping as medications. The inner joins drop tasks
     * whose task type, assignee or author has no matching row. OrganisationPerson is joined twice:
     * rop supplies the assignee and aop the author.
     */
    override fun getTaskPostBodies(patientId: Int): ArrayList<TaskPostBody> {
        val selectQuery = "Select distinct" + " " + "lt" + "." + "*" + "," + " " + "rop" + "." + "Id" + " " + "as" +
                " " + "AssignedToId" + "," + " " + "rop" + "." + "DisplayName" + " " + "as" + " " +
                "AssignedToName" + "," + " " + "p" + "." + "Id" + " " + "as" + " " + "PatientUUID" + "," + " " +
                "p" + "." + "Name" + " " + "as" + " " + "PatientName" + "," + " " + "tt" + "." + "TaskDescription" + "," + " " +
                "tt" + "." + "Id" + " " + "as" + " " + "TaskTypeId" + "," + " " + "aop" + "." + "Id" + " " + "as" + " " +
                "AuthorId" + "," + " " + "aop" + "." + "DisplayName" + " " + "as" + " " + "AuthorName" + " from " +
                "LocalTask" + " " + "lt" +
                " INNER JOIN " + "TaskType" + " " + "tt" + " " + "ON" + " " + "lt" + "." + "TaskTypeId" + " " + "=" + " " +
                "tt" + "." + "Id" + " " + "INNER JOIN" + " " + "OrganisationPerson" + " " + "rop" + " " + "ON" + " " +
                "lt" + "." + "AssignedToOrganisationPersonIdGuid" + " " + "=" + " " + "rop" + "." + "Id" + " " +
                "INNER JOIN" + " " + "OrganisationPerson" + " " + "aop" + " " + "ON" + " " + "lt" + "." + "AuthorOrganisationPersonIdGuid" +
                " " + "=" + " " + "aop" + "." + "Id" + " INNER JOIN" +
                " " + "Patient" + " " + "p" + " " + "ON" +" "+ "lt" +"."+"PatientId"+ " = "+"p"+"."+"PatientId"+
                " AND "+ "lt"+"."+"UserId"+ " = "+"p"+"."+"UserId"+
                " WHERE " + "lt" + "." + "UserId" + " " + "=" + " " + UserSessionCache.getUser()?.userId +
                " AND " + "lt" + "." + "PatientId" + if (patientId == -1) {
            (" IN ( SELECT PatientId FROM ( " +
                    "SELECT PatientId,SUM(CAST(IsDrafted AS int )) " +
                    "AS aggIsDrafted FROM " +
                    "LocalConsultation" +
                    " GROUP BY PatientId UNION " +
                    "SELECT PatientId ,SUM (CAST(IsDrafted AS int)) " +
                    "AS aggIsDrafted from " +
                    "LocalTask GROUP BY PatientId UNION SELECT PatientId , " +
                    "SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from " +
                    "LocalPatientSchedule GROUP BY PatientId" +
                    " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted" +
                    " from LocalMedication GROUP BY PatientId" +
                    " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted" +
                    " from CancelledPatientSchedule GROUP BY PatientId" +
                    " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int))" +
                    " AS aggIsDrafted from LocalInboundReferral" +
                    " GROUP BY PatientId" +
                    " UNION SELECT PatientId , SUM(CAST(IsDrafted AS int))" +
                    " AS aggIsDrafted from LocalCarePlan" +
                    " GROUP BY PatientId" +
                    " UNION SELECT PatientId , 0" +
                    " AS aggIsDrafted from LocalEndCarePlan" +
                    " GROUP BY PatientId" +
                    " UNION SELECT PatientId , 0" +
                    " AS aggIsDrafted from LocalDeleteCarePlan" +
                    " GROUP BY PatientId) PatientDraftStatus" +
                    " GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)")
        } else (" AND ( ${"lt" + "." + "PatientId"} = $patientId)")
        val cursor = rawQuery(selectQuery, null)
        return readTaskPostBodies(cursor)
    }

    private fun readTaskPostBodies(cursor: Cursor?): ArrayList<TaskPostBody> {
        val list = ArrayList<TaskPostBody>()
        if (cursor?.moveToFirst() == true) {
            while (!cursor.isAfterLast) {
                val taskPostBody = TaskPostBody()
                // Only an IsPatientTask of exactly 1 counts as a patient task. Patient tasks get a
                // patient block and no subject, and all other tasks get a subject and no patient
                // block.
                val bit = cursor.getInt(cursor.getColumnIndex("IsPatientTask"))
                val isPatient = bit == 1
                if (isPatient) {
                    val patient = TaskPostBody.Patient()
                    patient.id = cursor.getString(cursor.getColumnIndex("PatientUUID"))
                    patient.name = cursor.getString(cursor.getColumnIndex("PatientName"))
                    taskPostBody.patient = patient
                }
                val author = TaskPostBody.Author()
                author.id = cursor.getString(cursor.getColumnIndex("AuthorId"))
                author.name = cursor.getString(cursor.getColumnIndex("AuthorName"))
                taskPostBody.author = author
                val task = TaskPostBody.Task()
                if (!isPatient) {
                    task.subject = cursor.getString(cursor.getColumnIndex("Subject"))
                }
                task.description = cursor.getString(cursor.getColumnIndex("Description"))
                task.dueDate = cursor.getString(cursor.getColumnIndex("DueDate"))
                task.isUrgent = cursor.getInt(cursor.getColumnIndex("IsUrgent")) != 0
                task.localTaskId = cursor.getInt(cursor.getColumnIndex("LocalTaskId"))
                task.slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
                task.patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                val taskType = TaskPostBody.TaskType()
                taskType.id = cursor.getInt(cursor.getColumnIndex("TaskTypeId"))
                taskType.description = cursor.getString(cursor.getColumnIndex("TaskDescription"))
                task.taskType = taskType
                val recipient = TaskPostBody.Recipient()
                recipient.id = cursor.getString(cursor.getColumnIndex("AssignedToId"))
                recipient.name = cursor.getString(cursor.getColumnIndex("AssignedToName"))
                task.recipient = recipient
                taskPostBody.task = task
                list.add(taskPostBody)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return list
    }

    /**
     * Deletes one LocalTask row by id and returns the delete result.
     */
    override fun getLastIdForPatient(localTaskId: Int): Int? {
        return delete("LocalTask", "LocalTaskId = $localTaskId", null)
    }

    override fun saveTask(localTask: LocalTask): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", localTask.location)
        }
        return update("LocalTask", values, "LocalTaskId = ${localTask.taskType}", null)
    }

    /**
     * Stores the consultation's error message on its row, matched by localConsultationId.
     */
    override fun saveConsultation(localConsultation: LocalConsultation): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", localConsultation.errorMessage)
        }
        return update("LocalConsultation", values, "LocalConsultationId = ${localConsultation.localConsultationId}", null)
    }

    override fun saveMedication(localMedication: LocalMedication): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", localMedication.errorMessage)
        }
        return update("LocalMedication", values, "LocalMedicationId = ${localMedication.localMedicationId}", null)
    }

    override fun saveSchedule(localPatientSchedule: LocalPatientSchedule): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", localPatientSchedule.errorMessage)
        }
        return update("LocalPatientSchedule",
            values,
            "LocalPatientScheduleId = ${localPatientSchedule.scheduleId}",
            null)
    }

    /**
     * Stores the error message on one CancelledPatientSchedule row by id.
     */
    override fun getLastIdForPatientName(cancelledPatientScheduleId: Int, errorMessage: String): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", errorMessage)
        }
        return update("CancelledPatientSchedule",
            values,
            "CancelledPatientScheduleId = $cancelledPatientScheduleId",
            null)
    }

    /**
     * With no signed-in user, no query runs and an empty list is returned. A patientId of -1
     * matches every patient of the user. Consents flagged InactivePatientConsentRequired are never
     * returned, and there is no draft filter here.
     */
    override fun getConsentPostBodies(patientId: Int): java.util.ArrayList<ConsentPostBody> {
        val user = UserSessionCache.getUser()
        return user?.let { currentUser ->
            val query = "SELECT * FROM PatientConsent WHERE (-1 = $patientId OR PatientId = $patientId) AND UserId = ${currentUser.userId} " +
                    "AND InactivePatientConsentRequired = 0"
            readConsentPostBodies(rawQuery(query, null))
        } ?: arrayListOf()
    }

    /**
     * Same cursor handling as the other readers: an empty list for a null or empty cursor, and the
     * cursor is always closed.
     */
    private fun readConsentPostBodies(cursor: Cursor?): ArrayList<ConsentPostBody> {
        val list = ArrayList<ConsentPostBody>()
        if (cursor?.moveToFirst() == true) {
            while (!cursor.isAfterLast) {
                val consentPostBody = ConsentPostBody().apply {
                    patientConsentId = cursor.getInt(cursor.getColumnIndex("PatientConsentId"))
                    consentCapture = ConsentPostBody.ConsentDetail().apply {
                        consentReason = cursor.getString(cursor.getColumnIndex("ConsentReason"))
                        consentReasonText = cursor.getString(cursor.getColumnIndex("ConsentReasonText"))
                        timeCaptured = cursor.getString(cursor.getColumnIndex("ConsentDateTime"))
                        patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                        slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
                    }
                }
                list.add(consentPostBody)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return list
    }

}
