/*
 * Keeps the local encrypted store and the server in step. Downloaded patient records, record
 * sections and reference data are written into tables. Locally captured work (consultations,
 * tasks, medications, schedules, consents, referrals, care plans, outcomes, slot statuses and
 * photos) is read back as post bodies for upload, and those local rows are then marked, updated or
 * deleted by result. Nearly every query is scoped by the user that UserSessionCache returns,
 * through userId, userInRoleId or cdb, and many methods do nothing or return an empty result when
 * no user is cached. Upload readers share a drafted-patient subquery so that a patientId of -1
 * selects every patient with no drafted local work. Consultation upload goes deepest:
 * readConsultationPostBodies calls populatePostBody, which reads filled templates and stored page
 * JSON and hands problem sections to buildProblemSections to lay out the pages.
 */
package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import android.text.TextUtils
import com.beltalia.emismobile.entities.AccompanyingHCP
import com.beltalia.emismobile.entities.Alert
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.AppointmentInformation
import com.beltalia.emismobile.entities.CancelSchedulePostBody
import com.beltalia.emismobile.entities.CancelSchedulePostBody.CancelledScheduleDetails
import com.beltalia.emismobile.entities.CareEpisode
import com.beltalia.emismobile.entities.CareEpisodeRttStatus
import com.beltalia.emismobile.entities.CarePathway
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanResources
import com.beltalia.emismobile.entities.ChangeServicePostBody
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.ConsentPostBody
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.CreateSchedulePostBody
import com.beltalia.emismobile.entities.CreateSchedulePostBody.PatientScheduleDetails
import com.beltalia.emismobile.entities.CreateSchedulePostBody.ScheduleDefinition
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.DischargeOrRejectReferralOutcomePostBody
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.EpisodeDischargeEntity
import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.InactiveConsentPostBody
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalOrganisation
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.MainLanguage
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.MedicationPostBody
import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.AnnotatedImage
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.ChildObservation
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.Diary
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.Observation
import com.beltalia.emismobile.entities.NewConsultationPostBody.Pages.Sections.SectionEvent.Problem
import com.beltalia.emismobile.entities.NewConsultationPostBody.Resources
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReasonEntity
import com.beltalia.emismobile.entities.RecurrencePattern
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.SMSDetails
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.entities.SharedOrganisation
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.TaskPostBody
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserDataStamp
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.careplan.DeleteCarePlanPostBody
import com.beltalia.emismobile.entities.consultation.ConsultationPages
import com.beltalia.emismobile.entities.consultation.ConsultationPagesDBEntity
import com.beltalia.emismobile.entities.consultation.DeleteConsultationPostBody
import com.beltalia.emismobile.entities.consultation.Document
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.consultation.Qualifier
import com.beltalia.emismobile.entities.consultation.post.DocumentPresignedURL
import com.beltalia.emismobile.entities.consultation.post.PreSignedPostBody
import com.beltalia.emismobile.entities.enums.ConsultationSectionTypeEnum
import com.beltalia.emismobile.entities.enums.EpisodeStatus
import com.beltalia.emismobile.entities.enums.PhotoConsentEnum
import com.beltalia.emismobile.entities.enums.ProblemSignificance
import com.beltalia.emismobile.entities.enums.ProblemStatus
import com.beltalia.emismobile.entities.enums.ReferralModeEnum
import com.beltalia.emismobile.entities.enums.UrgencyEnum
import com.beltalia.emismobile.entities.referral.detail.ReferralDetailItem
import com.beltalia.emismobile.entities.referral.detail.ReferralStatusPostBody
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.entities.templates.EncounterEvent
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemEpisodeEnum
import com.beltalia.emismobile.entities.templates.enumConstants.ProblemStatusEnum
import com.beltalia.emismobile.entities.volley.AppointmentPreferences
import com.beltalia.emismobile.entities.volley.AssignedService
import com.beltalia.emismobile.entities.volley.DaysToExclude
import com.beltalia.emismobile.entities.volley.LinkedProblem
import com.beltalia.emismobile.entities.volley.ReferralPostBody
import com.beltalia.emismobile.entities.volley.ReferralReasons
import com.beltalia.emismobile.entities.volley.ReferralTargetService
import com.beltalia.emismobile.entities.volley.SlotStatusPostBody
import com.beltalia.emismobile.entities.volley.TimeOfDay
import com.beltalia.emismobile.framework.consultation.problems.ProblemFilters
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Modifier
import java.math.BigDecimal
import java.util.TreeMap
import net.sqlcipher.Cursor
import org.json.JSONArray
import org.json.JSONException

/**
 * Has no fields of its own apart from companion constants. Every method therefore reads its state
 * from the database and from the user that UserSessionCache returns at call time, so a change of
 * signed-in user between two calls changes which rows later calls see and write.
 */
open class CarePlanSyncDao : DatabaseAccessor(), ClinicalRecordStore {

    // Save routines that write patient, consultation, care pathway, care episode, appointment,
    // diary, immunisation, medication and referral rows to the local database.
    //region Save Queries
    override fun savePatient(patientDetails: PatientDetails): Int? {
        // Upserts the patient row keyed by PatientId and UserId. findIdByColumns looks for an
        // existing PatientId for that pair: 0 leads to an insert that also sets PatientId from
        // internalId, and any other value updates the matched row with every column that
        // buildPatientValues puts. Returns null when no user is cached; otherwise it returns
        // whatever insertRow or updateRows returns.
        var id: Int? = null
        // The cached user is read once and used for both the lookup and the write, so both run
        // under the same UserId.
        val user = UserSessionCache.getUser()
        if (user != null) {
            val existingId = findIdByColumns("Patient", "PatientId", arrayOf("PatientId", "UserId"), arrayOf(patientDetails.internalId.toString(), user.userId.toString()))
            val contentValues = buildPatientValues(patientDetails, user.userId)
            if (existingId == 0) {
                contentValues.put("PatientId", patientDetails.internalId)
                id = insertRow("Patient", null, contentValues)
            } else {
                // PatientId is put into the values only in the insert branch, so an update never
                // rewrites the key column itself. The update condition matches on the id found by
                // the lookup together with the current user.
                id = updateRows("Patient", contentValues, "PatientId = " + existingId + " AND UserId = " + user.userId, null)
            }
        }
        return id
    }

    /**
     * Inserts SMS consent and mobile number details for a patient without first looking for an
     * existing row. The patient key is read from the index field. Returns null when no user is
     * cached.
     */
    override fun saveSmsDetails(smsDetails: SMSDetails): Int? {
        var id: Int? = null
        val user = UserSessionCache.getUser()
        if (user != null) {
            val userId = user.userId
            val contentValues = ContentValues()
            contentValues.put("PatientId", smsDetails.index)
            contentValues.put("Consents", smsDetails.consents)
            contentValues.put("MobileNumber", smsDetails.mobileNumber)
            contentValues.put("UserId", userId)
            id = insertRow("PatientSmsDetails", null, contentValues)
        }
        return id
    }

    /**
     * Inserts one Consultation row per entry. Entry i is paired with element i of
     * consultationsJsonArray, whose text is stored as JsonContent, so the list and the array must
     * be in the same order and the array must be at least as long as the list. If indexing fails
     * partway, the transaction is left unmarked. Nothing is inserted when no user is cached.
     */
    override fun updateConsultations(patientId: Int, consultationsJsonArray: JsonArray, consultations: List<Consultation>) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            // The statement names twenty-two columns with twenty-two placeholders. The bind
            // positions below follow this column order, so adding a column means adding a
            // placeholder and a bind at the same position.
            val compileStatement = CompiledStatement(currentDatabase, "INSERT INTO Consultation(PatientId,OrganisationId,ConsultationDate,Source,Author,JsonContent,UserId,EnteredByUserName,EnteredByJobCategoryId,EnteredByJobCategoryGuid,EnteredByJobCategoryName,EnteredByServiceId,EnteredByServiceGuid,EnteredByServiceName,AuthorisingUserName,AuthorisingUserJobCategoryId,AuthorisingUserJobCategoryGuid,AuthorisingUserJobCategoryName,AuthorisingUserServiceId,AuthorisingUserServiceGuid,AuthorisingUserServiceName,Id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
            beginTransaction()
            try {
            for (i in consultations.indices) {
                val consultation = consultations[i]
                val organisationId = consultation.organisationIdVal
                // A consultation that carries a non-empty organisation id marks the patient as
                // having shared data before its own row is bound.
                markSharedDataIfNotEmpty(organisationId, patientId)
                val sQLiteStatement = compileStatement
                // sQLiteStatement and compileStatement refer to the same statement. Bindings are
                // cleared at the top of each pass so that a value bound for the previous
                // consultation cannot carry over into this row.
                sQLiteStatement.clearBindings()
                compileStatement.bindLong(1, patientId.toLong())
                compileStatement.bindString(2, organisationId)
                // The consultation date is reformatted with the pattern from
                // AppUtils.getDateFormat before it is stored in ConsultationDate.
                compileStatement.bindString(3, DateTimeUtils.timestampFormat(consultation.date, AppUtils.getDateFormat()))
                compileStatement.bindString(4, consultation.source)
                compileStatement.bindString(5, consultation.author)
                compileStatement.bindString(6, consultationsJsonArray[i].toString())
                compileStatement.bindLong(7, user.userId.toLong())

                compileStatement.bindString(8, consultation.enteredByUserName)
                compileStatement.bindLong(9, consultation.enteredByJobCategoryId.toLong())
                compileStatement.bindString(10, consultation.enteredByJobCategoryGuid)
                compileStatement.bindString(11, consultation.enteredByJobCategoryName)
                compileStatement.bindLong(12, consultation.enteredByServiceId.toLong())
                compileStatement.bindString(13, consultation.enteredByServiceGuid)
                compileStatement.bindString(14, consultation.enteredByServiceName)
                compileStatement.bindString(15, consultation.authorisingUserName)
                compileStatement.bindLong(16, consultation.authorisingUserJobCategoryId.toLong())
                compileStatement.bindString(17, consultation.authorisingUserJobCategoryGuid)
                compileStatement.bindString(18, consultation.authorisingUserJobCategoryName)
                compileStatement.bindLong(19, consultation.authorisingUserServiceId.toLong())
                compileStatement.bindString(20, consultation.authorisingUserServiceGuid)
                compileStatement.bindString(21, consultation.authorisingUserServiceName)
                // A consultation without an id stores 0 in the Id column, not NULL.
                compileStatement.bindLong(22, (consultation.id?.toLong() ?: 0L))
                sQLiteStatement.execute()
            }
            // setTransactionSuccessful is reached only after every row has executed. An exception
            // skips it, and the finally block still closes the statement and ends the transaction.
            setTransactionSuccessful()
            } finally {
            compileStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Runs the same insert as updateConsultations, but for NewEditConsultation entries, which take
     * their organisation id and date from different fields. The list and the JSON array must line
     * up index by index here as well.
     */
    override fun updateNewConsultations(patientId: Int, consultationsJsonArray: JsonArray, consultations: List<NewEditConsultation>) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val compileStatement = CompiledStatement(currentDatabase, "INSERT INTO Consultation(PatientId,OrganisationId,ConsultationDate,Source,Author,JsonContent,UserId,EnteredByUserName,EnteredByJobCategoryId,EnteredByJobCategoryGuid,EnteredByJobCategoryName,EnteredByServiceId,EnteredByServiceGuid,EnteredByServiceName,AuthorisingUserName,AuthorisingUserJobCategoryId,AuthorisingUserJobCategoryGuid,AuthorisingUserJobCategoryName,AuthorisingUserServiceId,AuthorisingUserServiceGuid,AuthorisingUserServiceName,Id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
            beginTransaction()
            try {
            for (i in consultations.indices) {
                val consultation = consultations[i]
                val organisationId = consultation.organisationId
                markSharedDataIfNotEmpty(organisationId, patientId)
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                compileStatement.bindLong(1, patientId.toLong())
                compileStatement.bindString(2, organisationId)

                // Prefer a non-empty, valid date time; otherwise fall back to the consultation date
                var dateTime: String? = consultation.dateTime
                // Example: a dateTime of "" or one that Consultation.isValidDate rejects becomes
                // null, so consultationDate is formatted instead. A valid dateTime is used even
                // when consultationDate is also set.
                if (dateTime == null || dateTime.length <= 0 || !Consultation.isValidDate(dateTime))
                    dateTime = null
                if (dateTime == null)
                    dateTime = consultation.consultationDate

                compileStatement.bindString(3, DateTimeUtils.timestampFormat(dateTime, AppUtils.getDateFormat()))
                compileStatement.bindString(4, consultation.source)
                compileStatement.bindString(5, consultation.author)
                compileStatement.bindString(6, consultationsJsonArray[i].toString())
                compileStatement.bindLong(7, user.userId.toLong())

                compileStatement.bindString(8, consultation.enteredByUserName)
                compileStatement.bindLong(9, consultation.enteredByJobCategoryId.toLong())
                compileStatement.bindString(10, consultation.enteredByJobCategoryGuid)
                compileStatement.bindString(11, consultation.enteredByJobCategoryName)
                compileStatement.bindLong(12, consultation.enteredByServiceId.toLong())
                compileStatement.bindString(13, consultation.enteredByServiceGuid)
                compileStatement.bindString(14, consultation.enteredByServiceName)
                compileStatement.bindString(15, consultation.authorisingUserName)
                compileStatement.bindLong(16, consultation.authorisingUserJobCategoryId.toLong())
                compileStatement.bindString(17, consultation.authorisingUserJobCategoryGuid)
                compileStatement.bindString(18, consultation.authorisingUserJobCategoryName)
                compileStatement.bindLong(19, consultation.authorisingUserServiceId.toLong())
                compileStatement.bindString(20, consultation.authorisingUserServiceGuid)
                compileStatement.bindString(21, consultation.authorisingUserServiceName)
                compileStatement.bindLong(22, (consultation.id?.toLong() ?: 0L))
                sQLiteStatement.execute()
            }
            setTransactionSuccessful()
            } finally {
            compileStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Inserts one CarePathway row with the name, the user id and a PatientId taken from the
     * position field. Returns null when no user is cached.
     */
    override fun saveCarePathway(carePathway: CarePathway): Int? {
        var id: Int? = null
        val user = UserSessionCache.getUser()
        if (user != null) {
            val userId = user.userId
            val contentValues = ContentValues()
            contentValues.put("Name", carePathway.name)
            contentValues.put("PatientId", carePathway.position)
            contentValues.put("UserId", userId)
            id = insertRow("CarePathway", null, contentValues)
        }
        return id
    }

    /**
     * Inserts a CareEpisode row with no user check and no UserId column. The CarePathwayId column
     * is filled from the revision field. The current and previous RTT code, term and clock-state
     * columns are put only when the matching status object exists; otherwise they are left out of
     * the insert.
     */
    override fun saveCareEpisode(careEpisode: CareEpisode): Int? {
        var id: Int?
        val contentValues = ContentValues()
        contentValues.put("Id", careEpisode.id)
        contentValues.put("Title", careEpisode.title)
        contentValues.put("DisplayText", careEpisode.displayText)
        contentValues.put("ServiceId", careEpisode.serviceId)
        contentValues.put("Contact", careEpisode.contact)
        contentValues.put("Subject", careEpisode.subject)
        contentValues.put("StartDate", careEpisode.startDate)
        contentValues.put("EndDate", careEpisode.endDate)
        contentValues.put("RttPeriodStartDate", careEpisode.rttPeriodStartDate)
        contentValues.put("CarePathwayId", careEpisode.revision)
        contentValues.put("CurrentState", careEpisode.currentState)
        contentValues.put("IsActive", careEpisode.active)
        contentValues.put("IsPostAcceptanceActive", careEpisode.postAcceptanceActive)
        contentValues.put("EpisodeId", careEpisode.episodeId)
        if (careEpisode.rttStatus != null) {
            contentValues.put("RttStatusCode", careEpisode.rttStatus!!.code.toLong())
            contentValues.put("RttStatusTerm", careEpisode.rttStatus!!.term)
            contentValues.put("RttStatusClockState", careEpisode.rttStatus!!.rttClockState)
        }
        if (careEpisode.previousRttStatus != null) {
            contentValues.put("PreviousRttStatusCode", careEpisode.previousRttStatus!!.code.toLong())
            contentValues.put("PreviousRttStatusTerm", careEpisode.previousRttStatus!!.term)
            contentValues.put("PreviousRttStatusClockState", careEpisode.previousRttStatus!!.rttClockState)
        }
        contentValues.put("ElapsedTime", careEpisode.elapsedTime)
        id = insertRow("CareEpisode", null, contentValues)
        return id
    }

    /**
     * Batch-inserts PatientAppointment rows with a mapping that does not follow the names: Type
     * holds locationName and PatientId holds sessionId. A null status is stored as 0. Nothing is
     * written when no user is cached.
     */
    override fun saveAppointments(appointmentInformations: List<AppointmentInformation>) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val compileStatement = CompiledStatement(currentDatabase, "INSERT INTO PatientAppointment(Status,Type,PatientId,Category,StartDateTime,EndDateTime,SessionName,SessionOwners,UserId) VALUES (?,?,?,?,?,?,?,?,?);")
            beginTransaction()
            try {
            for (appointmentInformation in appointmentInformations) {
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                // bindLong needs a primitive value, so a missing status falls back to 0.
                compileStatement.bindLong(1, (appointmentInformation.status?.toLong() ?: 0L))
                compileStatement.bindString(2, appointmentInformation.locationName)
                compileStatement.bindLong(3, appointmentInformation.sessionId.toLong())
                compileStatement.bindString(4, appointmentInformation.category)
                // Only the start time is reformatted, using the yyyy-MM-dd'T'HH:mm:ss pattern, and
                // an empty string is stored when it is absent. The end time on the next line is
                // stored exactly as received.
                compileStatement.bindString(5, if (appointmentInformation.startDateTime != null) DateTimeUtils.timestampFormat(appointmentInformation.startDateTime, "yyyy-MM-dd'T'HH:mm:ss") else "")
                compileStatement.bindString(6, appointmentInformation.endDateTime)
                compileStatement.bindString(7, appointmentInformation.sessionName)
                compileStatement.bindString(8, appointmentInformation.sessionOwners)
                compileStatement.bindLong(9, user.userId.toLong())
                sQLiteStatement.execute()
            }
            setTransactionSuccessful()
            } finally {
            compileStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts DiaryEntry rows. Each entry's type field serves as the patient key, both for
     * the shared-data mark and for the PatientId column bound at position 6.
     */
    override fun saveDiaryEntries(diaryEntries: List<DiaryEntry>) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val compileStatement = CompiledStatement(currentDatabase, "INSERT INTO DiaryEntry(DiaryEntryId,AssociatedText,OrganisationId,Date,OrderDate,PatientId,Term,UserId) VALUES (?,?,?,?,?,?,?,?);")
            beginTransaction()
            try {
            for (diaryEntry in diaryEntries) {
                val organisationId = diaryEntry.organisationIdVal
                // The patient passed for marking is the type field, the same value bound as
                // PatientId below, so the flag and the row refer to the same patient.
                markSharedDataIfNotEmpty(organisationId,  diaryEntry.type)
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                val statement = compileStatement.statement
                // DiaryEntryId is bound to NULL on the underlying statement rather than through
                // CompiledStatement. If that statement is null, the bind is skipped.
                statement?.bindNull(1)
                compileStatement.bindString(2, diaryEntry.associatedText)
                compileStatement.bindString(3, organisationId)
                compileStatement.bindString(4, diaryEntry.date)
                // Date keeps the received text, while OrderDate holds the copy converted by
                // DateTimeUtils.toOrderDate.
                compileStatement.bindString(5, DateTimeUtils.toOrderDate(diaryEntry.date))
                compileStatement.bindLong(6, diaryEntry.type.toLong())
                compileStatement.bindString(7, diaryEntry.term)
                compileStatement.bindLong(8, user.userId.toLong())
                sQLiteStatement.execute()
            }
            setTransactionSuccessful()
            } finally {
            compileStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts immunisations and reads the patient key from the version field. When an
     * immunisation has history, the history array is stored as text in HistoryJsonContent; without
     * history that column stays unbound for the row.
     */
    override fun saveImmunisations(immunisations: List<Immunisation>) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val compileStatement = CompiledStatement(currentDatabase, "INSERT INTO Immunisation(PatientId,AssociatedText,Date,OrderDate,Term,OrganisationId,HistoryJsonContent,UserId) VALUES (?,?,?,?,?,?,?,?);")
            beginTransaction()
            try {
            for (immunisation in immunisations) {
                val organisationId = immunisation.organisationIdVal
                // version serves as the patient id for both the shared-data mark and the PatientId
                // column.
                val patientId = immunisation.version
                markSharedDataIfNotEmpty(organisationId, patientId)
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                compileStatement.bindLong(1, patientId.toLong())
                compileStatement.bindString(2, immunisation.associatedText)
                compileStatement.bindString(3, immunisation.date)
                compileStatement.bindString(4, DateTimeUtils.toOrderDate(immunisation.date))
                compileStatement.bindString(5, immunisation.term)
                compileStatement.bindString(6, organisationId)
                if (immunisation.history != null) {
                    // history must be a Gson JsonArray for this cast to succeed. Its text is
                    // parsed once for shared-data marking and also stored unchanged.
                    val historyJson = (immunisation.history as JsonArray).toString()
                    // The history JSON is parsed into a DiaryEntry list and marked against
                    // the same patient key before it is stored.
                    markPatientSharedData(JsonUtils.fromJson(historyJson, object : TypeToken<List<DiaryEntry>>() {}.type), patientId)
                    // Bound only inside the history branch. Because clearBindings runs on every
                    // pass, an immunisation without history cannot inherit the previous row's
                    // JSON.
                    compileStatement.bindString(7, historyJson)
                }
                compileStatement.bindLong(8, user.userId.toLong())
                sQLiteStatement.execute()
            }
            setTransactionSuccessful()
            } finally {
            compileStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts Medication rows. The patient key comes from issueCount and the Type column
     * from medicationId. Compliance and both entered-by ids go through toString, so they are
     * stored as text even when numeric.
     */
    override fun saveMedicationEntries(medicationEntries: List<MedicationEntry>) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val compileStatement = CompiledStatement(currentDatabase, "INSERT INTO Medication(PatientId,Dosage,Quantity,IssueDate,LastIssueDate,Term,Type,Compliance,IssueNumber,Author,ReviewDate,IsPrivate,OrganisationId,UserId,EnteredByUserName,EnteredByJobCategoryId,EnteredByJobCategoryGuid,EnteredByJobCategoryName,EnteredByServiceId,EnteredByServiceGuid,EnteredByServiceName) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
            beginTransaction()
            try {
            for (medicationEntry in medicationEntries) {
                val organisationId = medicationEntry.organisationIdVal
                markSharedDataIfNotEmpty(organisationId, medicationEntry.issueCount)
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                // issueCount is bound as the PatientId and is also the value the shared-data mark
                // used above.
                compileStatement.bindLong(1, medicationEntry.issueCount.toLong())
                compileStatement.bindString(2, medicationEntry.dosageInstructions)
                compileStatement.bindString(3, medicationEntry.quantity)
                compileStatement.bindString(4, medicationEntry.issueDate)
                compileStatement.bindString(5, medicationEntry.lastIssueDate)
                compileStatement.bindString(6, medicationEntry.term)
                compileStatement.bindString(7, medicationEntry.medicationId)
                compileStatement.bindString(8, medicationEntry.compliance.toString())
                compileStatement.bindString(9, medicationEntry.issueNumber)
                compileStatement.bindString(10, medicationEntry.author)
                compileStatement.bindString(11, medicationEntry.reviewDate)
                compileStatement.bindLong(12, if (medicationEntry.isPrivate) 1L else 0L)
                compileStatement.bindString(13, organisationId)
                compileStatement.bindLong(14, user.userId.toLong())

                compileStatement.bindString(15, medicationEntry.enteredByUserName)
                compileStatement.bindString(16, medicationEntry.enteredByJobCategoryId.toString())
                compileStatement.bindString(17, medicationEntry.enteredByJobCategoryGuid)
                compileStatement.bindString(18, medicationEntry.enteredByJobCategoryName)
                compileStatement.bindString(19, medicationEntry.enteredByServiceId.toString())
                compileStatement.bindString(20, medicationEntry.enteredByServiceGuid)
                compileStatement.bindString(21, medicationEntry.enteredByServiceName)

                sQLiteStatement.execute()
            }
            setTransactionSuccessful()
            } finally {
            compileStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts Referral rows for each entry's own patientId. A null status and a null comment
     * are both written as empty strings, and the observation id is written as text.
     */
    override fun saveReferralEntries(referrals: List<ReferralEntry>) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val compileStatement = CompiledStatement(currentDatabase, "INSERT INTO Referral(PatientId,Urgency,ReferralType,ReferralDate,ReferralFrom,ReferralTo,Term,OrganisationId,UserId,Status,ReferralComment,ReferralObservationId,PatientGuid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);")
            beginTransaction()
            try {
            for (referralEntry in referrals) {
                // status is a var only so that a null value can be swapped for an empty string
                // before binding position 10.
                var status = referralEntry.status
                val organisationId = referralEntry.organisationIdVal
                val patientId = referralEntry.patientId
                markSharedDataIfNotEmpty(organisationId, patientId)
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                compileStatement.bindLong(1, patientId.toLong())
                compileStatement.bindString(2, referralEntry.urgency)
                compileStatement.bindString(3, referralEntry.type)
                // A null referral date becomes an empty string. Otherwise it arrives in the
                // dd-MMM-yyyy pattern, such as 05-Jan-2020, and is stored as a timestamp.
                compileStatement.bindString(4, if (referralEntry.date != null) DateTimeUtils.timestampFormat(referralEntry.date, "dd-MMM-yyyy") else "")
                compileStatement.bindString(5, referralEntry.from)
                compileStatement.bindString(6, referralEntry.to)
                compileStatement.bindString(7, referralEntry.term)
                compileStatement.bindString(8, organisationId)
                compileStatement.bindLong(9, user.userId.toLong())
                if (status == null) {
                    status = ""
                }
                compileStatement.bindString(10, status)
                // AppUtils.nullToEmpty turns a missing comment into an empty string, matching how
                // the status is treated.
                compileStatement.bindString(11, AppUtils.nullToEmpty(referralEntry.referralComment))
                compileStatement.bindString(12, referralEntry.referralObservationId.toString())
                compileStatement.bindString(13, referralEntry.patientGuid)
                sQLiteStatement.execute()
            }
            setTransactionSuccessful()
            } finally {
            compileStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Writes synced patient record sections into the local database, one batch per section. Most rows
     * are scoped by the signed-in user's UserId.
     */
    // Insert the problems of a patient in one transaction
    override fun saveProblems(patientId: Int, problemsEntries: List<ProblemsEntry>) {
        // The patient key comes from the argument, not from each entry, so all entries in one call
        // are stored under one patient. Nothing is written when no user is cached.
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val compiledStatement = CompiledStatement(
                currentDatabase,
                "INSERT INTO Problem(" +
                        "ProblemType," +
                        "ObservationId," +
                        "ProblemGuid," +
                        "PatientId," +
                        "OrganisationId," +
                        "OnsetDate," +
                        "EndDate," +
                        "OrderDate," +
                        "AssociatedText," +
                        "Term," +
                        "Type," +
                        "Code," +
                        "LastReviewDate," +
                        "CDB," +
                        "UserId," +
                        "QualifiersJsonContent," +
                        "SnomedConceptId) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
            )

            beginTransaction()
            try {

            // Insert each problem entry
            for (entry in problemsEntries) {
                val organisationId = entry.organisationIdVal

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)

                compiledStatement.clearBindings()
                compiledStatement.bindString(1, entry.category)
                compiledStatement.bindLong(2, entry.problemId.toLong())
                compiledStatement.bindString(3, entry.problemGuid)
                compiledStatement.bindLong(4, patientId.toLong())
                compiledStatement.bindString(5, organisationId)
                compiledStatement.bindString(6, entry.onsetDate)
                compiledStatement.bindString(7, entry.endDate)
                // OrderDate is computed from onsetDate by DateTimeUtils.toTimestampString, while
                // OnsetDate keeps the received text.
                compiledStatement.bindString(8, DateTimeUtils.toTimestampString(entry.onsetDate))
                compiledStatement.bindString(9, entry.associatedText)
                compiledStatement.bindString(10, entry.term)
                compiledStatement.bindString(11, entry.type)
                compiledStatement.bindString(12, entry.codeId)
                compiledStatement.bindString(13, entry.lastReviewDate)
                // The user's cdb is copied into every row as text. readProblems later reads this
                // CDB column back into the summary field.
                compiledStatement.bindString(14, user.cdb.toString())
                compiledStatement.bindLong(15, user.userId.toLong())
                // Null qualifiers are stored as the JSON of an empty list rather than left
                // unbound. readProblems parses this column back through a type token.
                compiledStatement.bindString(16, JsonUtils.toJsonList(entry.qualifiers ?: arrayListOf()))
                compiledStatement.bindString(17, entry.snomedConceptId)

                compiledStatement.execute()
            }

            // One transaction covers all problem rows, so the transaction is marked successful
            // only after the last entry executes.
            setTransactionSuccessful()
            } finally {
            compiledStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts Document rows. The patient key is taken from sortOrder, and the IsDownloaded
     * column is filled from isShared.
     */
    override fun saveDocuments(documentDetails: List<DocumentDetail>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                currentDatabase,
                "INSERT INTO Document(Id,FileType,Size,AssociatedText,PatientId,IsAvailable,Date,Term,OrganisationId,IsDownloaded,UserId,ObservationId) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?);"
            )

            beginTransaction()
            try {

            for (documentDetail in documentDetails) {
                val organisationId = documentDetail.organisationIdVal
                val patientId = documentDetail.sortOrder

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)

                compiledStatement.clearBindings()
                // A document without an id is stored with Id 0.
                compiledStatement.bindLong(1, (documentDetail.id?.toLong() ?: 0L))
                compiledStatement.bindString(2, documentDetail.fileType)
                compiledStatement.bindLong(3, documentDetail.size.toLong())
                compiledStatement.bindString(4, documentDetail.associatedText)
                compiledStatement.bindLong(5, patientId.toLong())
                // available is stored as 1 or 0 in IsAvailable.
                compiledStatement.bindLong(6, (if (documentDetail.available) 1 else 0).toLong())

                // The date arrives in dd-MMM-yyyy form, for example 17-Mar-2021, and
                // DateTimeUtils.parseToTimestamp converts it before binding.
                compiledStatement.bindString(
                    7,
                    DateTimeUtils.parseToTimestamp(
                        documentDetail.date,
                        "dd-MMM-yyyy"
                    )
                )

                compiledStatement.bindString(8, documentDetail.term)
                compiledStatement.bindString(9, organisationId)
                // IsDownloaded takes the isShared flag, written as 1 or 0.
                compiledStatement.bindLong(10, if (documentDetail.isShared) 1L else 0L)
                compiledStatement.bindLong(11, user.userId.toLong())

                // Observation id is left unbound when there is none
                val observationId = documentDetail.observationId
                if (observationId != null) {
                    compiledStatement.bindLong(12, observationId)
                }

                compiledStatement.execute()
            }

            setTransactionSuccessful()
            } finally {
            compiledStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts Allergy rows with the patient key read from codeId. OrderDate is derived from
     * the date by toTimestampString, and Date keeps the original text.
     */
    override fun saveAllergies(allergies: List<Allergy>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                currentDatabase,
                "INSERT INTO Allergy(PatientId,OrganisationId,Date,OrderDate,Term,AssociatedText,UserId) " +
                        "VALUES (?,?,?,?,?,?,?);"
            )

            beginTransaction()
            try {

            for (allergy in allergies) {
                val organisationId = allergy.organisationIdVal
                // codeId serves as the patient id for both the mark and the PatientId column.
                val patientId = allergy.codeId

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)

                compiledStatement.clearBindings()
                compiledStatement.bindLong(1, patientId.toLong())
                compiledStatement.bindString(2, organisationId)
                compiledStatement.bindString(3, allergy.date)
                compiledStatement.bindString(4, DateTimeUtils.toTimestampString(allergy.date))
                compiledStatement.bindString(5, allergy.term)
                compiledStatement.bindString(6, allergy.associatedText)
                compiledStatement.bindLong(7, user.userId.toLong())
                compiledStatement.execute()
            }

            setTransactionSuccessful()
            } finally {
            compiledStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts HealthStatus rows with the patient key read from version and IsAbnormal
     * written as 1 or 0. The term passes through AppUtils.getValidString before binding.
     */
    override fun saveHealthStatuses(healthStatuses: List<HealthStatus>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                currentDatabase,
                "INSERT INTO HealthStatus(PatientId,Date,OrderDate,Term,Value,HistoryJsonContent,OrganisationId,UserId,IsAbnormal) " +
                        "VALUES (?,?,?,?,?,?,?,?,?);"
            )

            beginTransaction()
            try {

            for (healthStatus in healthStatuses) {
                val organisationId = healthStatus.organisationIdVal
                // version is the patient key for health statuses, as it is for immunisations.
                val patientId = healthStatus.version

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)
                compiledStatement.clearBindings()

                compiledStatement.bindLong(1, patientId.toLong())
                compiledStatement.bindString(2, healthStatus.date)
                compiledStatement.bindString(3, DateTimeUtils.toTimestampString(healthStatus.date))
                compiledStatement.bindString(4, AppUtils.getValidString(healthStatus.term))
                compiledStatement.bindString(5, healthStatus.value)

                // Leave history unbound if there is none
                val historyJsonArray: JsonArray? = healthStatus.history
                // History is used twice. The parsed entries mark the patient as having shared data
                // through markPatientSharedData, and the raw JSON array goes into HistoryJsonContent.
                // Without history, both are skipped.
                if (historyJsonArray != null) {
                    val jsonHistoryString = historyJsonArray.toString()

                    // Read history entries from JSON string
                    val historyEntries: List<HealthStatus> = JsonUtils.fromJson(jsonHistoryString, HealthStatusListTypeToken().type)
                    markPatientSharedData(historyEntries, patientId)

                    // Save JSON string to history column
                    compiledStatement.bindString(6, jsonHistoryString)
                }

                compiledStatement.bindString(7, organisationId)
                compiledStatement.bindLong(8, user.userId.toLong())
                compiledStatement.bindLong(9, if (healthStatus.abnormal) 1L else 0L)
                compiledStatement.execute()
            }

            setTransactionSuccessful()
            } finally {
            compiledStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts Value rows with the patient key read from priority. Units, Value and Range are
     * stored as received text, and IsAbnormal is written as 1 or 0.
     */
    override fun saveValueEntries(values: List<ValueEntry>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                currentDatabase,
                "INSERT INTO Value(" +
                        "Code," +
                        "PatientId," +
                        "AssociatedText," +
                        "Date," +
                        "OrderDate," +
                        "IsAbnormal," +
                        "Term," +
                        "Units," +
                        "Value," +
                        "Range," +
                        "HistoryJsonContent," +
                        "OrganisationId," +
                        "SnomedConceptId," +
                        "UserId) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
            )

            beginTransaction()
            try {

            for (valueEntry in values) {
                val organisationId = valueEntry.organisationIdVal
                // priority serves as the patient id for both the shared-data mark and the
                // PatientId column.
                val patientId = valueEntry.priority

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)

                compiledStatement.clearBindings()
                compiledStatement.bindString(1, valueEntry.code)
                compiledStatement.bindLong(2, patientId.toLong())
                compiledStatement.bindString(3, valueEntry.associatedText)
                compiledStatement.bindString(4, valueEntry.date)
                compiledStatement.bindString(5, DateTimeUtils.toTimestampString(valueEntry.date))
                compiledStatement.bindLong(6, if (valueEntry.abnormal) 1L else 0L)
                compiledStatement.bindString(7, valueEntry.term)
                compiledStatement.bindString(8, valueEntry.units)
                compiledStatement.bindString(9, valueEntry.value)
                compiledStatement.bindString(10, valueEntry.range)

                // Leave history unbound if there is none
                val historyJsonArray: JsonArray? = valueEntry.history
                // As for health statuses, parsed history entries mark shared data for this patient,
                // and the raw JSON is kept in HistoryJsonContent.
                if (historyJsonArray != null) {
                    val jsonHistoryString = historyJsonArray.toString()

                    // Read history entries from JSON string
                    val historyEntries: List<ValueEntry> = JsonUtils.fromJson(jsonHistoryString, ValueEntryListTypeToken().type)
                    markPatientSharedData(historyEntries, patientId)

                    // Save JSON string to history column
                    compiledStatement.bindString(11, jsonHistoryString)
                }

                compiledStatement.bindString(12, organisationId)
                // SnomedConceptId is filled only while feature 11 is on; otherwise an empty string
                // is written, not NULL.
                compiledStatement.bindString(
                    13,
                    if (UserFeatureFlags.isFeature11Enabled()) AppUtils.getValidString(valueEntry.snomedConceptId) else ""
                )
                compiledStatement.bindLong(14, user.userId.toLong())
                compiledStatement.execute()
            }

            setTransactionSuccessful()
            } finally {
            compiledStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts Alert rows with the patient key read from severity. Priority is stored as
     * text.
     */
    override fun saveAlerts(alerts: List<Alert>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                currentDatabase,
                "INSERT INTO Alert(Priority,PatientId,SummaryMessage,DetailedMessage,OrganisationId,UserId) " +
                        "VALUES (?,?,?,?,?,?);"
            )

            beginTransaction()
            try {

            for (alert in alerts) {
                val organisationId = alert.organisationIdVal
                // severity is bound as PatientId at position 2.
                val patientId = alert.severity

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)
                compiledStatement.clearBindings()

                compiledStatement.bindString(1, alert.priority)
                compiledStatement.bindLong(2, patientId.toLong())
                compiledStatement.bindString(3, alert.summaryMessage)
                compiledStatement.bindString(4, alert.detailedMessage)
                compiledStatement.bindString(5, organisationId)
                compiledStatement.bindLong(6, user.userId.toLong())
                compiledStatement.execute()
            }

            setTransactionSuccessful()
            } finally {
            compiledStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Batch-inserts valid next RTT statuses with no user check. The rank field fills
     * CareEpisodeId, so that field carries the link to the owning episode. The code is stored as
     * text.
     */
    override fun saveCareEpisodeRttStatuses(careEpisodeRttStatuses: List<CareEpisodeRttStatus>) {
        val compiledStatement = CompiledStatement(
            currentDatabase,
            "INSERT INTO ValidNextRttStatus(Code,Term,RttClockState,CareEpisodeId) " +
                    "VALUES (?,?,?,?);"
        )

        beginTransaction()
        try {

        for (careEpisodeRttStatus in careEpisodeRttStatuses) {
            compiledStatement.clearBindings()
            // The code goes in through toString, so Code holds text even for a numeric code.
            compiledStatement.bindString(1, careEpisodeRttStatus.code.toString())
            compiledStatement.bindString(2, careEpisodeRttStatus.term)
            compiledStatement.bindString(3, careEpisodeRttStatus.rttClockState)
            compiledStatement.bindLong(4, careEpisodeRttStatus.rank.toLong())
            compiledStatement.execute()
        }

        setTransactionSuccessful()
        } finally {
        compiledStatement.close()
        endTransaction()
        }
    }

    /**
     * Inserts a PatientWarning row whose PatientId comes from the level field. Before the insert,
     * the patient is marked as having shared data when the warning has an organisation id. Returns
     * null when no user is cached.
     */
    override fun saveWarning(warning: Warning): Int? {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Update patient has shared data. WarningLevel is patientId in table
            markSharedDataIfNotEmpty(warning.organisationIdVal, warning.level)
            val userId: Int = user.userId

            // Create values
            val contentValues = ContentValues()
            // level is written as PatientId, the same value used for the shared-data mark above.
            contentValues.put("PatientId", warning.level)
            contentValues.put("Term", warning.term)
            contentValues.put("OrganisationId", warning.organisationIdVal)
            contentValues.put("UserId", userId)

            // Run query to insert values
            return insertRow("PatientWarning", null, contentValues)
        }

        return null
    }

    /**
     * Inserts one trigger row linked by WarningId. No lookup for an existing trigger is made and
     * no user check is applied.
     */
    override fun saveWarningTrigger(warningId: Int, trigger: String): Int? {
        val values = ContentValues()
        values.put("WarningId", warningId)
        values.put("Trigger", trigger)

        // Run query to insert values
        return insertRow("PatientWarningTriggerMap", null, values)
    }

    /**
     * Records a sharing organisation for a patient whose key is read from sortOrder. When the
     * organisation needs sharing consent, the patient row is first updated with IsConsentRequired,
     * which toPatientDetails later exposes as isDeleted. The insert happens whenever a user is
     * cached, with or without the consent flag.
     */
    override fun saveSharedOrganisation(sharedOrganisation: SharedOrganisation): Int? {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Update patients table to prompt to capture sharing consent
            if (sharedOrganisation.isSharingConsentRequired) {
                val patientId: Int = sharedOrganisation.sortOrder
                val userId: Int = user.userId

                // Create values
                val updateValues = ContentValues()
                // Only the consent flag is written, so other patient columns keep their values.
                updateValues.put("IsConsentRequired", true)

                // Update patient
                updateRows(
                    "Patient",
                    updateValues,
                    "PatientId = $patientId AND UserId = $userId",
                    null
                )
            }

            val userId: Int = user.userId

            // Create values
            val contentValues = ContentValues()
            contentValues.put("Id", sharedOrganisation.id)
            contentValues.put("DisplayName", sharedOrganisation.displayName)
            contentValues.put("PatientId", sharedOrganisation.sortOrder)
            contentValues.put("RecordUnavailable", sharedOrganisation.isRecordUnavailable)
            contentValues.put("IsSharingConsentCaptureRequired", sharedOrganisation.isSharingConsentRequired)
            contentValues.put("UserId", userId)

            // PatientGuid and ClinicalVersionNumber are written only with feature 9 on.
            // readSharedOrganisations reads ClinicalVersionNumber back under the same flag.
            if (UserFeatureFlags.isFeature9Enabled()) {
                contentValues.put("PatientGuid", sharedOrganisation.patientId.toString())
                contentValues.put("ClinicalVersionNumber", sharedOrganisation.clinicalVersionNumber)
            }

            // Run query to insert values
            return insertRow("SharedOrganisation", null, contentValues)
        }

        return null
    }

    /**
     * When isFailed is true, returns the patients flagged IsSyncFailed = 1; otherwise returns
     * every positive PatientId for the user. readPatients loads shared organisations for each
     * patient, which adds one query per row.
     */
    override fun getPatients(userId: Int, isFailed: Boolean): List<PatientDetails> {
        val cursor: Cursor? = if (isFailed) {
            rawQuery("SELECT * FROM Patient WHERE IsSyncFailed = 1 AND UserId = $userId", null)
        } else {
            // PatientId != 0 AND PatientId > 0 together reduce to PatientId > 0, so rows with a
            // PatientId of 0 or below are left out.
            rawQuery("SELECT * FROM Patient WHERE UserId = $userId AND ( PatientId != 0 AND PatientId >0 )", null)
        }

        // Read the matching patients
        val patientDetails: List<PatientDetails> = readPatients(cursor)
        // readPatients has already closed the cursor, and this second close also runs.
        cursor?.close()
        return patientDetails
    }

    /**
     * Subclass of TypeToken that captures ArrayList<HealthStatus>, so that Gson deserialises the
     * history JSON with its element type.
     */
    private class HealthStatusListTypeToken : TypeToken<ArrayList<HealthStatus>>() {

    }

    /**
     * Captures ArrayList<ValueEntry> for the value history in the same way as
     * HealthStatusListTypeToken.
     */
    private class ValueEntryListTypeToken : TypeToken<ArrayList<ValueEntry>>() {

    }

    /**
     * Maps one Patient row to PatientDetails. Several columns land on fields with other names:
     * IsSharedDataAvailable becomes isRegistered, IsConsentRequired becomes isDeleted,
     * IsSyncFailed becomes registrationStatus and ErrorMessage becomes displayName. This mirrors
     * buildPatientValues, which writes displayName into ErrorMessage. The cursor must already be
     * on a row.
     */
    private fun toPatientDetails(cursor: Cursor): PatientDetails {
        return PatientDetails().apply {
            id = cursor.getString(cursor.getColumnIndex("Id"))
            internalId = cursor.getInt(cursor.getColumnIndex("PatientId"))
            // localOrganisation is always created here, so the later safe calls on it always
            // assign.
            localOrganisation = LocalOrganisation().also { org ->
                org.organisationId = cursor.getString(cursor.getColumnIndex("LocalOrganisationId"))
            }
            primaryIdentifier = cursor.getString(cursor.getColumnIndex("PrimaryIdentifier"))
            primaryIdentifierType = cursor.getString(cursor.getColumnIndex("PrimaryIdentifierType"))
            name = cursor.getString(cursor.getColumnIndex("Name"))
            gender = cursor.getString(cursor.getColumnIndex("Gender"))
            age = cursor.getString(cursor.getColumnIndex("Age"))
            birthDate = cursor.getString(cursor.getColumnIndex("BirthDateTime"))
            deathDate = cursor.getString(cursor.getColumnIndex("DeathDateTime"))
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
            // inactivePatientAccessConsentRequired is not the stored flag alone.
            // AppUtils.isExceedingDaysThreshold combines that flag with CaseloadPatientStatusDate,
            // which is read just above.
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
            // Empty or null associate JSON gives null, not an empty array.
            patientAssociates = if (!TextUtils.isEmpty(patientAssociatesJsonValue)) {
                JsonUtils.parseJsonArray(patientAssociatesJsonValue)
            } else null
            // ClinicalVersionNumber is read only with feature 9 on; otherwise the organisation
            // gets 0.
            localOrganisation?.clinicalVersionNumber = if (UserFeatureFlags.isFeature9Enabled()) {
                cursor.getLong(cursor.getColumnIndex("ClinicalVersionNumber"))
            } else 0L
            displayName = cursor.getString(cursor.getColumnIndex("ErrorMessage"))
            patientRegisteredOrganisation = cursor.getString(cursor.getColumnIndex("OrganisationName"))
            patientRegisteredOrgTelephoneNumber = cursor.getString(cursor.getColumnIndex("OrganisationTelephoneNumber"))
        }
    }

    override fun deleteLocalConsultationById(localConsultationId: Int): Int? {
        //Delete all related filled template entries, if any
        deleteRows("FilledTemplate", "LocalConsultationId = $localConsultationId", null)
        // Filled templates are removed before the consultation row. The return value comes only
        // from the LocalConsultation delete, so it does not count the template rows.
        return deleteRows("LocalConsultation", "LocalConsultationId = $localConsultationId", null)
    }

    /**
     * Writes the status string into IsSyncFailed of one consent row.
     */
    override fun updateConsentSyncStatus(
        patientConsentId: Int,
        syncStatus: String,
        inactivePatientConsentRequired: Boolean
    ): Int? {
        val values = ContentValues().apply {
            put("IsSyncFailed", syncStatus)
        }
        // The condition also matches InactivePatientConsentRequired, written as 1 or 0, so only
        // the consent of the requested kind is touched.
        val where = "PatientConsentId = $patientConsentId AND InactivePatientConsentRequired = " +
                if (inactivePatientConsentRequired) "1" else "0"
        return updateRows("PatientConsent", values, where, null)
    }

    /**
     * Stores the status string in IsSyncFailed of one LocalMedication row. No user filter is
     * applied; the local id alone selects the row.
     */
    override fun updateMedicationSyncStatus(localMedicationId: Int, syncStatus: String): Int? {
        val values = ContentValues().apply {
            put("IsSyncFailed", syncStatus)
        }
        return updateRows("LocalMedication", values, "LocalMedicationId = $localMedicationId", null)
    }

    /**
     * Same status write for one LocalConsultation row, selected by its local id.
     */
    override fun updateConsultationSyncStatus(localConsultationId: Int, syncStatus: String): Int? {
        val values = ContentValues().apply {
            put("IsSyncFailed", syncStatus)
        }
        val where = "LocalConsultationId = $localConsultationId"
        return updateRows("LocalConsultation", values, where, null)
    }

    /**
     * Same status write for one LocalTask row, selected by its local id.
     */
    override fun updateTaskSyncStatus(localTaskId: Int, syncStatus: String): Int? {
        val values = ContentValues().apply {
            put("IsSyncFailed", syncStatus)
        }
        return updateRows("LocalTask", values, "LocalTaskId = $localTaskId", null)
    }

    /**
     * Builds medication upload bodies from LocalMedication joined to Preparation, for the
     * preparation id and unit of measure, and to Patient on PatientId and UserId. A medication
     * whose patient is not stored for this user is therefore not returned. A specific patientId
     * restricts the result to that patient; -1 uses the drafted-patient subquery.
     */
    override fun getMedicationPostBodies(patientId: Int): ArrayList<MedicationPostBody> {
        // With -1, the subquery sums IsDrafted per patient in each local table, combines those
        // rows with UNION and keeps patients whose total is 0. Example: patient 7 with
        // LocalConsultation rows drafted 0 and 0 and a LocalTask row drafted 1 gives (7,0) and
        // (7,1), a total of 1, so patient 7 is skipped. LocalEndCarePlan and LocalDeleteCarePlan
        // add 0, so they can make a patient eligible but never block one. A patient absent from
        // every listed table is never selected.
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
        // readMedicationPostBodies closes this cursor after reading it.
        val cursor = rawQuery(selectQuery, null)
        return readMedicationPostBodies(cursor)
    }

    /**
     * Turns each row into one MedicationPostBody holding exactly one item, so each local
     * medication is uploaded as its own body with its own LocalMedicationId. The cursor is closed
     * before returning.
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
                // Any non-zero IsPrivate value counts as private.
                items.isPrivate = cursor.getInt(cursor.getColumnIndex("IsPrivate")) != 0
                //Read the primary key as preparationId
                val preparationId = cursor.getLong(cursor.getColumnIndex("Id"))
                items.preparationId = "$preparationId"
                items.unitOfMeasure = cursor.getString(cursor.getColumnIndex("UnitOfMeasure"))
                val authorised = cursor.getInt(cursor.getColumnIndex("AuthorisedIssues"))
                // An AuthorisedIssues value of 0 or less is sent as null. For example, 0 becomes
                // null and 3 stays 3.
                items.authorisedIssues = if (authorised > 0) authorised else null
                val issue = MedicationPostBody.Issue()
                val issueDate = cursor.getString(cursor.getColumnIndex("IssueDate"))
                // Empty issue and review dates are left unset rather than sent as empty strings.
                if (issueDate != null && issueDate.isNotEmpty()) issue.date = issueDate
                issue.method = cursor.getString(cursor.getColumnIndex("IssueMethod"))
                items.issue = issue
                val reviewDate = cursor.getString(cursor.getColumnIndex("ReviewDate"))
                if (reviewDate != null && reviewDate.isNotEmpty()) items.reviewDate = reviewDate
                itemsList.add(items)
                // PatientId and SlotId come from the LocalMedication columns selected by lm.*.
                medicationPostBody.patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                medicationPostBody.slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
                medicationPostBody.medicationId = cursor.getInt(cursor.getColumnIndex("LocalMedicationId"))
                medicationPostBody.items = itemsList
                // The provenance stamp is added only when the session id is at least 8 and the
                // user's org config enables data provenance. Otherwise the body has no stamp.
                if (AppUtils.isSessionIdAtLeast(8)) {
                    if (UserSessionCache.getUser()?.orgConfig?.dataProvenanceEnabled == true) {
                        val userDataStamp = MedicationPostBody.UserDataStamp()
                        userDataStamp.jobCategoryId = cursor.getInt(cursor.getColumnIndex("JobCategoryId"))
                        userDataStamp.jobCategoryName = cursor.getString(cursor.getColumnIndex("JobCategoryName"))
                        // Only stamp the service when it has a valid id and a non-empty name
                        val serviceId = cursor.getInt(cursor.getColumnIndex("ServiceId"))
                        val serviceName = cursor.getString(cursor.getColumnIndex("ServiceName"))
                        // Example: ServiceId 12 with ServiceName "NULL" leaves the service out,
                        // because the literal text null is rejected ignoring case. ServiceId 0
                        // with a real name is left out too, while the job category is still sent.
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

    override fun deleteLocalMedication(localMedicationId: Int): Int? {
        return deleteRows("LocalMedication", "LocalMedicationId = $localMedicationId", null)
    }

    /**
     * Builds task upload bodies from LocalTask joined to TaskType and to OrganisationPerson twice:
     * once as recipient through AssignedToOrganisationPersonIdGuid and once as author through
     * AuthorOrganisationPersonIdGuid. The join to Patient adds the patient's GUID and name. A task
     * that misses any join is not returned. patientId -1 applies the same drafted-patient subquery
     * as getMedicationPostBodies.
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

    /**
     * Maps each joined row to a TaskPostBody with author, task type, recipient and task details.
     * The cursor is closed before returning.
     */
    private fun readTaskPostBodies(cursor: Cursor?): ArrayList<TaskPostBody> {
        val list = ArrayList<TaskPostBody>()
        if (cursor?.moveToFirst() == true) {
            while (!cursor.isAfterLast) {
                val taskPostBody = TaskPostBody()
                // IsPatientTask decides the body's shape: 1 attaches the patient's GUID and name
                // and omits the subject, while any other value sends the subject and no patient.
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

    override fun deleteLocalTask(localTaskId: Int): Int? {
        return deleteRows("LocalTask", "LocalTaskId = $localTaskId", null)
    }

    /**
     * Writes only ErrorMessage. The location field supplies the message, and the taskType field
     * selects the LocalTaskId to update.
     */
    override fun saveTask(localTask: LocalTask): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", localTask.location)
        }
        return updateRows("LocalTask", values, "LocalTaskId = ${localTask.taskType}", null)
    }

    /**
     * Writes only ErrorMessage, on the LocalConsultation row whose id matches.
     */
    override fun saveConsultation(localConsultation: LocalConsultation): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", localConsultation.errorMessage)
        }
        return updateRows("LocalConsultation", values, "LocalConsultationId = ${localConsultation.localConsultationId}", null)
    }

    /**
     * Writes only ErrorMessage, on the LocalMedication row whose id matches.
     */
    override fun saveMedication(localMedication: LocalMedication): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", localMedication.errorMessage)
        }
        return updateRows("LocalMedication", values, "LocalMedicationId = ${localMedication.localMedicationId}", null)
    }

    /**
     * Writes only ErrorMessage; the scheduleId field selects the LocalPatientScheduleId row.
     */
    override fun saveSchedule(localPatientSchedule: LocalPatientSchedule): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", localPatientSchedule.errorMessage)
        }
        return updateRows("LocalPatientSchedule",
            values,
            "LocalPatientScheduleId = ${localPatientSchedule.scheduleId}",
            null)
    }

    /**
     * Stores a sync error on one cancelled schedule row, selected by its id.
     */
    override fun updateCancelledScheduleError(cancelledPatientScheduleId: Int, errorMessage: String): Int? {
        val values = ContentValues().apply {
            put("ErrorMessage", errorMessage)
        }
        return updateRows("CancelledPatientSchedule",
            values,
            "CancelledPatientScheduleId = $cancelledPatientScheduleId",
            null)
    }

    /**
     * Returns consents with InactivePatientConsentRequired = 0; inactive ones go through
     * getInactiveConsentBodies. The (-1 = id OR PatientId = id) test lets -1 match every patient,
     * without the drafted-patient filter used elsewhere. Returns an empty list when no user is
     * cached.
     */
    override fun getConsentPostBodies(patientId: Int): java.util.ArrayList<ConsentPostBody> {
        val user = UserSessionCache.getUser()
        // The query runs only inside let, so a missing user yields the empty list from the elvis
        // branch without a database call.
        return user?.let { currentUser ->
            val query = "SELECT * FROM PatientConsent WHERE (-1 = $patientId OR PatientId = $patientId) AND UserId = ${currentUser.userId} " +
                    "AND InactivePatientConsentRequired = 0"
            readConsentPostBodies(rawQuery(query, null))
        } ?: arrayListOf()
    }

    /**
     * Each row becomes one body. The consent detail carries reason, reason text, capture time,
     * patient and slot, while the consent id stays on the outer body for the later status update
     * or delete.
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

    // Reads and writes sync data in the local database.
    override fun deletePatientConsent(patientConsentId: Int, inactiveRequired: Boolean): Int? {
        // Deletes only the consent row of the given kind, matching the inactive flag as 1 or 0 in
        // the same way as updateConsentSyncStatus.
        return deleteRows("PatientConsent",
                "PatientConsentId = " + patientConsentId
                        + " AND InactivePatientConsentRequired = " + (if (inactiveRequired) "1" else "0"), null)
    }

    /**
     * Batch-inserts downloaded patient schedules. PatientId comes from tempInt1 and
     * RecurrencePattern from tempText1. Nothing is written when no user is cached.
     */
    override fun savePatientSchedules(patientSchedules: List<PatientSchedule>) {

        val user = UserSessionCache.getUser()
        if (user != null) {
            // Twenty columns and twenty placeholders; the binds below follow this order.
            val cs = CompiledStatement(currentDatabase, "INSERT INTO PatientSchedule(Id,PatientId,ServiceId,Dependency," +
                    "StartDate,EndDate,TimeBand,ScheduleId,SlotTypeId," +
                    "Notes,Reason,LinkedCareEpisodeId,LastModified," +
                    "RecurrencePattern,UserId,VisitDuration,PredictedTravelTime,LocationId,LastAppointment,NextOccurrence)" +
                    " VALUES " + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
            beginTransaction()
            try {
            for (patientSchedule in patientSchedules) {
                cs.clearBindings()
                // A schedule without an id stores Id 0.
                cs.bindLong(1, (patientSchedule.id?.toLong() ?: 0L))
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
                // LastAppointment and NextOccurrence are bound only when the session id is 2 or
                // more; below that they stay unbound for the row. NextOccurrence is converted from
                // the yyyy-MM-dd'T'HH:mm:ss form by parseToTimestamp.
                if (AppUtils.getSessionId() >= 2) {
                    cs.bindString(19, patientSchedule.lastAppointment)
                    cs.bindString(20, DateTimeUtils.parseToTimestamp(patientSchedule.nextOccurrence, "yyyy-MM-dd'T'HH:mm:ss"))
                }
                cs.execute()
            }

            setTransactionSuccessful()
            } finally {
            cs.close()
            endTransaction()
            }
        }
    }

    override fun deleteLocalPatientSchedule(localPatientScheduleId: Int): Int? {
        return deleteRows("LocalPatientSchedule", "LocalPatientScheduleId = " + localPatientScheduleId, null)
    }

    override fun updateScheduleSyncStatus(localPatientScheduleId: Int, syncStatus: String): Int? {
        val values = ContentValues()
        values.put("IsSyncFailed", syncStatus)
        return updateRows("LocalPatientSchedule", values, "LocalPatientScheduleId"
                + " = " + localPatientScheduleId, null)
    }

    /**
     * New schedules: local rows with no PatientScheduleId yet.
     */
    override fun getCreateSchedulePostBodies(patientId: Int): ArrayList<CreateSchedulePostBody> {
        return queryPatientSchedules(patientId, false)
    }

    /**
     * Pending schedules: local rows that already carry a PatientScheduleId. Whether they get a
     * definition depends on the template check in cursorToPatientSchedules.
     */
    override fun getPendingSchedules(patientId: Int): ArrayList<CreateSchedulePostBody> {
        return queryPatientSchedules(patientId, true)
    }

    /**
     * flag chooses rows without a PatientScheduleId (false) or with one (true), and is passed on
     * to decide when a schedule definition is attached. SlotType and Service are inner joins, so a
     * local schedule whose slot type or service is not stored for the same user is not returned.
     * Location and ScheduleTemplate are outer joins that only add descriptions and the template's
     * recurrence pattern.
     */
    private fun queryPatientSchedules(patientId: Int, flag: Boolean): ArrayList<CreateSchedulePostBody> {

        val user = UserSessionCache.getUser()
        return if (user != null) {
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
     * Builds one CreateSchedulePostBody per row and attaches a ScheduleDefinition only in the
     * cases chosen below. The cursor is closed before returning.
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
                // ScheduleId is read a second time into a local variable for the definition
                // checks; it holds the same value as the one assigned above.
                val scheduleId = cursor!!.getString(cursor!!.getColumnIndex("ScheduleId"))
                patientSchedule.scheduleId = scheduleId
                var includeDefinition = false
                // For pending rows, the definition is sent only when no stored template matches.
                // Example: scheduleId "S1" matches any template whose Id contains S1, such as
                // "XS1Y", because LIKE is used with % on both sides. A null or empty scheduleId
                // skips the lookup and so always attaches the definition.
                if (flag) {
                    var templateExists = false
                    val user = UserSessionCache.getUser()
                    if (user != null && !scheduleId.isNullOrEmpty()) {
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
                    // For new rows, a session id below 5 always attaches the definition. From 5
                    // on, it is attached only when scheduleId is non-null and empty, so a null
                    // scheduleId gets none.
                    if (!AppUtils.isSessionIdAtLeast(5))
                        includeDefinition = true
                    else if (AppUtils.isSessionIdAtLeast(5) && scheduleId != null && scheduleId.length <= 0)
                        includeDefinition = true
                }
                if (includeDefinition) {
                    // The template's recurrence pattern is preferred, and the pattern stored on
                    // the local row is used when the template's is null. The definition is
                    // attached even when neither pattern exists.
                    var temp = cursor!!.getString(cursor!!.getColumnIndex("ScheduleTemplateRecurrencePattern"))
                    if (temp == null || temp.length < 0) {
                        temp = cursor!!.getString(cursor!!.getColumnIndex("PendingRecurrencePattern"))
                    }
                    val definition = ScheduleDefinition()
                    if (temp != null && !temp.isEmpty()) {
                        val recurrencePattern = JsonUtils.fromJson<RecurrencePattern>(temp, RecurrencePattern::class.java)
                        definition.recurrencePattern = recurrencePattern
                    }
                    patientSchedule.definition = definition
                }
                patientScheduleBody.patientSchedule = patientSchedule
                patientScheduleBodies.add(patientScheduleBody)
                cursor!!.moveToNext()
            }
        }

        cursor?.close()
        return patientScheduleBodies
    }

    /**
     * Joins each cancelled schedule to its downloaded PatientSchedule through
     * cps.PatientScheduleId = ps.Id, and takes PatientId and LastModified from that schedule. A
     * cancellation whose schedule row is absent is not returned. The -1 case applies the
     * drafted-patient subquery to ps.PatientId.
     */
    override fun getCancelScheduleBodies(patientId: Int): ArrayList<CancelSchedulePostBody> {
        val user = UserSessionCache.getUser()
        return if (user != null) {
            // The PatientId and LastModified aliases read by cursorToCancelledSchedules come from
            // ps, not from the cancelled row.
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
     * Maps each cancelled schedule row to a CancelSchedulePostBody and closes the cursor.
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
                // DeleteAssociatedAppointments is true only for a stored 1.
                cancelledScheduleDetails.deleteAssociatedAppointments = cursor!!.getInt(cursor!!.getColumnIndex("DeleteAssociatedAppointments")) == 1
                cancelledScheduleDetails.patientId = cursor!!.getInt(cursor!!.getColumnIndex("PatientId"))
                cancelledScheduleDetails.patientScheduleId = cursor!!.getString(cursor!!.getColumnIndex("PatientScheduleId"))
                cancelledScheduleDetails.lastModified = cursor!!.getString(cursor!!.getColumnIndex("LastModified"))
                cancelledSchedule.cancelSchedule = cancelledScheduleDetails
                cancelledSchedules.add(cancelledSchedule)
                cursor!!.moveToNext()
            }
        }

        cursor?.close()
        return cancelledSchedules
    }

    override fun deleteCancelledSchedule(localPatientScheduleId: Int): Int? {
        return deleteRows("CancelledPatientSchedule", "CancelledPatientScheduleId = " + localPatientScheduleId, null)
    }

    override fun updateCancelledScheduleSyncStatus(localPatientScheduleId: Int, syncStatus: String): Int? {
        val values = ContentValues()
        values.put("IsSyncFailed", syncStatus)
        return updateRows("CancelledPatientSchedule", values, "CancelledPatientScheduleId"
                + " = " + localPatientScheduleId, null)
    }

    /**
     * Marks the patient once if any entry has a non-empty organisation id. The loop stops at the
     * first such entry, so a list of ten entries whose third is shared makes one update. A null
     * list or a missing user does nothing.
     */
    private fun markPatientSharedData(organisation: List<SharedOrgListener>?, patientId: Int) {
        if (organisation != null) {
            for (curOrg in organisation) {
                if (curOrg.organisationIdVal != null && curOrg.organisationIdVal!!.isNotEmpty()) {
                    val user = UserSessionCache.getUser()
                    if (user != null) {
                        markPatientSharedDataAvailable(patientId, user.userId)
                    }
                    break
                }
            }
        }
    }

    /**
     * A non-null, non-empty aob together with a cached user sets IsSharedDataAvailable on the
     * patient. Empty or null values leave the flag as it is.
     */
    private fun markSharedDataIfNotEmpty(aob: String?, patientId: Int) {
        if (aob != null && !aob.isEmpty()) {
            val user = UserSessionCache.getUser()
            if (user != null) {
                markPatientSharedDataAvailable(patientId, user.userId)
            }
        }
    }

    /**
     * Sets IsSharedDataAvailable for one patient of one user. buildPatientValues resets it to
     * false whenever the patient is saved again.
     */
    private fun markPatientSharedDataAvailable(patientId: Int, userId: Int) {
        val values = ContentValues()
        values.put("IsSharedDataAvailable", true)
        updateRows("Patient", values,
                "PatientId = " + patientId + " AND UserId = " + userId, null)
    }

    /**
     * Sets IsAnyDataUploaded on the attended slot of a patient for the current user. Returns null
     * when no user is cached.
     */
    override fun markSlotDataUploaded(patientId: Int, slotId: Int): Int? {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val values = ContentValues()
            values.put("IsAnyDataUploaded", 1)
            return updateRows("SlotAttended", values, "PatientId = " + patientId
                    + " AND SlotId = " + slotId
                    + " AND UserId = " + user.userId, null)
        }
        return null
    }

    /**
     * Writes the sync result of a patient row in two columns, IsSyncFailed and ErrorMessage.
     */
    override fun updatePatientSyncStatus(patientId: Int, syncStatus: String?, errorMessage: String?): Int? {
        val values = ContentValues()
        if (errorMessage != null) {
            // A message equal to the localised sync warning text is stored with IsSyncFailed
            // forced to "0", whatever syncStatus was passed. Any other message stores syncStatus
            // as given, and a null message clears ErrorMessage.
            if (errorMessage == AppUtils.getStringResource(SyncResources.Strings.syncWarningMessage)) {
                values.put("ErrorMessage", errorMessage)
                values.put("IsSyncFailed", "0")
            } else {
                values.put("IsSyncFailed", syncStatus)
                values.put("ErrorMessage", errorMessage)
            }
        } else {
            values.put("IsSyncFailed", syncStatus)
            values.put("ErrorMessage", errorMessage as String?)
        }

        // The UserId condition is appended only when a user is cached; without one, every row with
        // this PatientId is updated.
        return updateRows("Patient", values, "PatientId = " + patientId
                + (UserSessionCache.getUser()?.let { " AND UserId = " + it.userId } ?: ""), null)
    }

    /**
     * Returns consents flagged InactivePatientConsentRequired = 1, joined to Patient for the
     * patient's name. -1 matches all patients.
     */
    override fun getInactiveConsentBodies(patientId: Int): ArrayList<InactiveConsentPostBody> {

        val user = UserSessionCache.getUser()
        if (user != null) {
            // The inner join on PatientId and UserId drops any consent whose patient is not stored
            // for this user.
            return cursorToInactiveConsents(rawQuery("SELECT * FROM PatientConsent pc inner join Patient p ON pc.PatientId= p.PatientId AND pc.UserId = p.UserId"
                    + " WHERE " + "(-1 = " + patientId + " OR " + "pc.PatientId = " + patientId + ")"
                    + " AND pc.UserId = " + user.userId + " AND pc.InactivePatientConsentRequired = 1", null))
        } else {
            return ArrayList()
        }
    }

    /**
     * The caseload status date is read only from session id 18 and the access-cancelled flag only
     * from session id 10, so older sessions leave those fields at their defaults.
     */
    private fun cursorToInactiveConsents(cursor: Cursor?): ArrayList<InactiveConsentPostBody> {
        val consents = ArrayList<InactiveConsentPostBody>()
        if (cursor != null && cursor!!.moveToFirst()) {
            // Loop through all Results
            while (!cursor!!.isAfterLast) {
                val consent = InactiveConsentPostBody()
                consent.patientConsentId = cursor!!.getInt(cursor!!.getColumnIndex("PatientConsentId"))
                consent.reason = cursor!!.getString(cursor!!.getColumnIndex("ConsentReason"))
                consent.patientId = cursor!!.getInt(cursor!!.getColumnIndex("PatientId"))
                consent.patientName = cursor!!.getString(cursor!!.getColumnIndex("Name"))
                consent.accessedDate = cursor!!.getString(cursor!!.getColumnIndex("ConsentDateTime"))
                if (AppUtils.isSessionIdAtLeast(18)) {
                    consent.caseloadPatientStatusDate = cursor!!.getString(cursor!!.getColumnIndex("CaseloadPatientStatusDate"))
                }
                if (AppUtils.isSessionIdAtLeast(10))
                    consent.isAccessCancelled = cursor!!.getInt(cursor!!.getColumnIndex("IsAccessCancelled")) == 1
                consents.add(consent)
                cursor!!.moveToNext()
            }
        }

        cursor?.close()
        return consents
    }

    /**
     * Returns the single patient whose PatientId equals entityId, as a list. The list is empty
     * when no user is cached or the id is negative.
     */
    override fun getPatientsForUser(entityId: Int): List<PatientDetails> {
        val patients = ArrayList<PatientDetails>()

        val user = UserSessionCache.getUser() ?: return patients
        if (entityId < 0) {
            return patients
        }

        // An entityId of 0 passes the negative check above but is excluded by PatientId > 0, so it
        // also returns an empty list.
        val cursor = rawQuery(
            "SELECT * FROM Patient WHERE ( PatientId=$entityId AND PatientId >0 ) AND UserId=${user.userId}",
            null
        )
        val results = readPatients(cursor)
        cursor?.close()
        return results
    }

    /**
     * Reads the shared organisations of one patient for the current user. readPatients and
     * findPatientByIdentifier call it once per patient row.
     */
    private fun loadSharedOrganisations(entityId: Int): List<SharedOrganisation> {
        val user = UserSessionCache.getUser() ?: return ArrayList()

        val cursor = rawQuery(
            "SELECT * FROM SharedOrganisation WHERE PatientId=$entityId AND UserId=${user.userId}",
            null
        )
        val result = readSharedOrganisations(cursor)
        cursor?.close()
        return result
    }

    /**
     * RecordUnavailable and IsSharingConsentCaptureRequired are true only for a stored 1.
     * PatientGuid is always read, while ClinicalVersionNumber needs feature 9, matching how
     * saveSharedOrganisation writes them.
     */
    private fun readSharedOrganisations(cursor: Cursor?): List<SharedOrganisation> {
        var results = mutableListOf<SharedOrganisation>()
        if (cursor == null) return results

        // The first list is replaced by a new ArrayList once the cursor is known to be non-null;
        // the result is the same, an empty list when there are no rows.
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
                sharedOrganisation.isRecordUnavailable = recordUnavailableNumber == 1
                sharedOrganisation.isSharingConsentRequired = sharingContentRequiredNumber == 1
                sharedOrganisation.sortOrder =
                    cursor.getInt(cursor.getColumnIndex("PatientId"))
                sharedOrganisation.patientId =
                    cursor.getString(cursor.getColumnIndex("PatientGuid"))

                if (UserFeatureFlags.isFeature9Enabled()) {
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

    /**
     * Looks the patient up by its GUID in the Id column, bound as a query argument. No match gives
     * null.
     */
    override fun findPatientByIdentifier(patientGuid: String): PatientDetails? {
        var patientData: PatientDetails? = null
        val user = UserSessionCache.getUser() ?: return patientData

        val cursor = rawQuery(
            "SELECT * FROM Patient WHERE Id=? AND UserId=${user.userId}",
            arrayOf(patientGuid)
        )

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // When several rows match, each one is mapped and loaded with shared
                // organisations, but only the last is returned.
                patientData = toPatientDetails(cursor)
                patientData.sharingOrganisations = loadSharedOrganisations(patientData.internalId)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return patientData
    }

    /**
     * Reads pending change-service outcomes for the user.
     */
    override fun getChangeServiceBodies(patientId: Int): ArrayList<ChangeServicePostBody> {
        var cursor: Cursor? = null
        val user = UserSessionCache.getUser() ?: return ArrayList()

        val query =
            "SELECT lps.* FROM LocalPatientAdminOutcomeChangeService lps WHERE lps.UserId = ${user.userId}"
        val rawQuerySP = if (patientId == -1) {
            // Only patients without any drafted local items
            "$query AND lps. PatientId IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId) PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
        } else {
            "$query AND lps.PatientId = $patientId"
        }
        cursor = rawQuery(rawQuerySP, null)
        // With -1, the drafted-patient filter is tried first. If it yields no rows, the query is
        // rerun for every row of the user with no draft filter, so a sync of all patients still
        // sees these outcomes when no patient passes the filter.
        if (patientId == -1 && cursor != null && cursor.count == 0) {
            val allQuery = "SELECT * FROM LocalPatientAdminOutcomeChangeService WHERE UserId = ${user.userId}"
            cursor.close()
            cursor = rawQuery(allQuery, null)
        }
        return readChangeServices(cursor)
    }

    /**
     * Maps change-service rows into post bodies, holding back rows that still depend on local
     * work. The cursor is closed before returning.
     */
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
                // A row is held back while its linked local consultation, local schedule or
                // cancelled schedule still exists for the patient, checked in that order. The same
                // LocalPatientScheduleId value is looked up in both schedule tables. Held-back
                // rows are not deleted here.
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

                // The body is constructed with patient, slot and local row id, so the row can be
                // deleted or flagged after the call.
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
                // The provenance stamp is attached only when JobCategoryName is non-null. Service
                // id and name are then copied without the id and name checks used for medications.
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
     * Removes one change-service row by its local id.
     */
    override fun deleteOutcomeChangeById(key: Int): Int? {
        return deleteRows(
            "LocalPatientAdminOutcomeChangeService",
            "LocalPatientAdminOutcomeChangeServiceId = $key",
            null
        )
    }
    /**
     * Writes only the error message onto the change-service row selected by the entity's id.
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
    /**
     * Lists distinct patient ids across the user's appointment sessions, ordered by slot order and
     * then by session. The outer joins keep sessions that have no slot.
     */
    override fun getSessionPatientIds(): ArrayList<Int> {
        val patientIds = ArrayList<Int>()
        val user = UserSessionCache.getUser() ?: return patientIds

        // UserId is compared with a quoted value.
        val query =
            "SELECT distinct s2.PatientId FROM AppointmentSession s1 left outer JOIN Slot s2 ON s1.AppointmentSessionId=s2.AppointmentSessionId left outer JOIN Patient p on p.PatientId = s2.PatientId where s1.UserId='${user.userId}' order by s2.SlotOrder, s2.AppointmentSessionId"
        val cursor = rawQuery(query, null)
        return readPatientIds(cursor)
    }

    /**
     * Collects the PatientId of each row and closes the cursor.
     */
    private fun readPatientIds(cursor: Cursor?): ArrayList<Int> {
        val patientIds = ArrayList<Int>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // A row whose PatientId reads as 0 is skipped.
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
     * Upserts the admin outcome response JSON keyed by PatientId and UserId. A 0 from
     * findIdByColumns leads to an insert; any other value updates the matching rows with the same
     * three values. Returns null when no user is cached.
     */
    override fun savePatientAdminOutcomeAction(patientId: Int, patientAdminOutcomesResponse: String): Int? {
        var result : Int? = null
        val user = UserSessionCache.getUser()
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
            // The id found is used only to choose insert or update; the update condition matches
            // on patient and user instead.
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
     * Writes the status string into IsSyncFailed of one discharge or reject referral row.
     */
    override fun updateReferralOutcomeSyncStatus(key: Int, syncStatus: String): Int? {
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
     * Writes the status string into IsSyncFailed of one change-service row.
     */
    override fun updateOutcomeChangeSyncStatus(key: Int, syncStatus: String): Int? {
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
     * Removes one discharge or reject referral row by its local id.
     */
    override fun deleteReferralOutcomeById(key: Int): Int? {
        return deleteRows(
            "LocalDischargeOrRejectReferral",
            "LocalDischargeOrRejectReferralId = $key",
            null
        )
    }
    /**
     * Writes only the error message onto the discharge or reject row selected by the entity's
     * local id.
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
    /**
     * Uses the same fallback as getChangeServiceBodies: with -1, an empty drafted-filtered result
     * is replaced by every LocalDischargeOrRejectReferral row of the user. readDischargeOutcomes
     * then holds back rows that are still linked to local work.
     */
    override fun getDischargeOutcomeBodies(entityId: Int): List<DischargeOrRejectReferralOutcomePostBody> {
        val user = UserSessionCache.getUser() ?: return ArrayList()

        var cursor: Cursor? = null
        val query =
            "SELECT ldr.* FROM LocalDischargeOrRejectReferral ldr WHERE ldr.UserId = ${user.userId}"
        val rawQuerySP = if (entityId == -1) {
            // Only patients without any drafted local items
            "$query AND ldr. PatientId IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId) PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
        } else {
            "$query AND ldr.PatientId = $entityId"
        }
        cursor = rawQuery(rawQuerySP, null)
        // The filtered cursor is closed before the unfiltered query replaces it.
        if (entityId == -1 && cursor != null && cursor.count == 0) {
            val allQuery = "SELECT * FROM LocalDischargeOrRejectReferral WHERE UserId = ${user.userId}"
            cursor.close()
            cursor = rawQuery(allQuery, null)
        }
        return readDischargeOutcomes(cursor)
    }

    /**
     * entityId is a slot id here, not a patient id, and -1 returns all of the user's slot status
     * changes. The inner join to Slot supplies LastUpdated, so a status whose slot is not stored
     * is not returned.
     */
    override fun getSlotStatusBodies(entityId: Int): ArrayList<SlotStatusPostBody> {
        val user = UserSessionCache.getUser() ?: return ArrayList()

        var query =
            "SELECT ls.*, slot.LastUpdated FROM LocalSlotStatus ls  inner join Slot slot on ls.SlotId= slot. SlotId WHERE ls. UserId=${user.userId}"
        // Any value other than -1, including 0, filters by slot.
        if (entityId != -1) query += " AND ls.SlotId=$entityId"

        val cursor = rawQuery(query, null)
        val slotAcknowledgements = readSlotStatuses(cursor)
        cursor?.close()
        return slotAcknowledgements
    }
    /**
     * Deletes every pending status row of the slot.
     */
    override fun deleteSlotStatuses(key: Int): Int? {
        return deleteRows(
            "LocalSlotStatus",
            "SlotId = $key",
            null
        )
    }
    /**
     * Records the error code, message and failure flag on every status row of the slot.
     */
    override fun updateSlotStatusError(slotId: Int, errorCode: Int, errorMessage: String, isSyncFailed: String): Int? {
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
     * Reads non-electronic inbound referrals (IsEReferral = 0) of one mode type, bound as a query
     * argument, joined to Patient for the patient's GUID. operation is passed to
     * readReferralPostBodies as its slotId, and patientId is copied into every body as given, so
     * with -1 each body carries -1.
     */
    override fun getReferralPostBodies(patientId: Int, operation: Int, modeType: String): ArrayList<ReferralPostBody> {
        val user = UserSessionCache.getUser() ?: return ArrayList()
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

        // -1 appends the drafted-patient subquery; any other value restricts the result to that
        // patient.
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
     * Removes one inbound referral row by its local id.
     */
    override fun deleteInboundReferralById(key: Int): Int? {
        return deleteRows(
            "LocalInboundReferral",
            "LocalInboundReferralId = $key",
            null
        )
    }

    /**
     * Deletes the stored referral details of the given patient for the current user role.
     * The referral details for the given patient are then replaced with the given JSON list.
     */
    override fun replaceReferralDetails(patientId: Int, jsonContent: String) {
        // The value named userId holds the user's userInRoleId, so referral details are scoped by
        // role rather than by user. A patientId of 0 skips the delete, so details are only added;
        // otherwise existing rows for the patient and role are deleted before the list is
        // inserted.
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val userId: Int = user.userInRoleId
            // Details are inserted even when patientId is 0; only the delete depends on it.
            if (patientId != 0) {
                val referralAutoId: Int = findIdByColumns(
                    "ReferralDetail",
                    "ReferralAutoId",
                    arrayOf<String>(
                        "PatientId",
                        "UserRoleId"
                    ),
                    arrayOf<String>(patientId.toString(), userId.toString())
                )

                // The delete runs only when findIdByColumns returns a positive id, and it is
                // issued before beginTransaction, outside the insert transaction.
                if (referralAutoId > 0) {
                    deleteRows(
                        "ReferralDetail",
                        ("PatientId" + " = " + patientId
                                + " AND " + "UserRoleId" + " = "
                                + userId),
                        null
                    )
                }
            }
            // jsonContent must parse to a list of ReferralDetailItem; the cast assumes the parse
            // result is a non-null list.
            val list: List<ReferralDetailItem> =
                JsonUtils.fromJson<Any?>(
                    jsonContent,
                    object :
                        TypeToken<MutableList<ReferralDetailItem?>?>() {}.getType()
                ) as List<ReferralDetailItem>
            val insertRowStatement: CompiledStatement =
                CompiledStatement(
                    currentDatabase,
                    "INSERT INTO ReferralDetail"
                            + "(ReferralObservationId"
                            + ",ReferralJsonData"
                            + ",PatientId"
                            + ",Cdb"
                            + ",UserRoleId) VALUES (?,?,?,?,?);"
                );
            val observation: List<ReferralDetailItem> = list
            val size = observation.size

            beginTransaction()
            try {
            for (i in 0..<size) {
                val referralListing: ReferralDetailItem = observation.get(i)
                // Each item is serialised again in compact form (pretty flag false) and stored
                // whole in ReferralJsonData, with its observation id in its own column.
                val json: String = JsonUtils.toJsonOrPretty(
                    referralListing,
                    false
                )
                insertRowStatement.clearBindings()
                // The observation id is stored as text.
                insertRowStatement.bindString(1, referralListing.referralObservationId.toString())
                insertRowStatement.bindString(2, json)
                insertRowStatement.bindLong(3, patientId.toLong())
                insertRowStatement.bindLong(4, user.cdb.toLong())
                insertRowStatement.bindLong(5, user.userInRoleId.toLong())
                insertRowStatement.execute()
            }
            setTransactionSuccessful()
            } finally {
            insertRowStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Returns the not yet uploaded consultation photos of the current user role.
     * A patient id of -1 selects the photos of all patients without drafted entries.
     */
    override fun getConsultationPhotos(
        forPatient: Int,
        syncFailedOnly: Boolean
    ): MutableList<LocalConsultationPhoto> {
        // Scoped by userInRoleId, not by userId. IsUploaded must equal ResourceConstants.rowCount,
        // and syncFailedOnly adds the same value test on SyncFailed. The CDB column is aliased to
        // Cdb so that readConsultationPhotos finds it.
        val patientId = forPatient

        val user: User? = UserSessionCache.getUser()
        val consultationPhotos: ArrayList<LocalConsultationPhoto> =
            ArrayList<LocalConsultationPhoto>()

        if (user != null) {
            val userId: Int = user.userInRoleId
            var query = ("SELECT" +
                    " cp.PhotoAutoId" +
                    ",cp.ConsultationGuid" +
                    ",cp.DocumentGuid" +
                    ",cp.PhotoFilePath" +
                    ",cp.SizeInBytes" +
                    ",cp.FileName" +
                    ",cp.PreSignedURL" +
                    ",cp.PreSignedDateTime" +
                    ",cp.PhotoCapturedTime" +
                    ",cp.SyncFailed" +
                    ",cp.ErrorMessage" +
                    ",cp.IsUploaded" +
                    ",cp.IsDrafted" +
                    ",cp.PatientId" +
                    ",cp.EpcPatientId" +
                    ",cp.UserRoleId" +
                    ",cp.CDB AS Cdb" +
                    " FROM ConsultationPhoto cp" +
                    " WHERE cp.UserRoleId=" + userId +
                    " AND cp.IsUploaded=" + ResourceConstants.rowCount
                    )

            // The sync-failed test is added before the patient filter, so both tests apply
            // together.
            if (syncFailedOnly) {
                query = query + " AND cp.SyncFailed=" + ResourceConstants.rowCount
            }

            // The drafted-patient subquery is built here from an array joined with UNION. The
            // resulting text matches the inline copies elsewhere apart from spacing.
            val fullQuery =
                if (patientId == -1) {
                    val subQueries = arrayOf<String>(
                        "SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId",

                        "SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId",

                        "SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId",

                        "SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId",

                        "SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId"
                    )
                    val patientsDraftedStatuses = (" SELECT PatientId FROM ( " + subQueries.joinToString(
                        separator = " UNION "
                    ) + ") PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0")
                    // The subquery is wrapped in IN (...) after cp.PatientId.
                    query + " AND cp.PatientId IN (" + patientsDraftedStatuses + ")"
                } else {
                    query + " AND cp. PatientId=" + patientId
                }

            val queryBuilder = StringBuilder().append(fullQuery)
            val cursor: Cursor? = rawQuery(queryBuilder.toString(), null)

            consultationPhotos.addAll(readConsultationPhotos(cursor))
            if (cursor != null) {
                cursor.close()
            }
        }

        return consultationPhotos
    }

    /**
     * Records the given error message on the consultation photos of the given pre-signed responses.
     */
    override fun markPreSignedPostsSent(
        preSignedResponses: ArrayList<PreSignedPostBody>,
        errorMessage: String
    ) {
        for (preSignedResponse in preSignedResponses) {
            // component1 of each PreSignedPostBody is used as the document GUID. Each matching
            // photo gets the message and SyncFailed "1", while IsUploaded is left unchanged.
            val documentGuid = preSignedResponse.component1()
            markPhotoSyncFailed(documentGuid, errorMessage, false)
        }
    }

    /**
     * Mark consultation photo entry as sync failed.
     */
    override fun markPhotoUploadFailed(documentGuid: String, errorMessage: String) {
        // Unlike markPreSignedPostsSent, this also sets IsUploaded to ResourceConstants.rowCount,
        // the value getConsultationPhotos selects on, so the photo is read again on the next photo
        // sync.
        markPhotoSyncFailed(documentGuid, errorMessage, true)
    }

    /**
     * Updates the upload state of the consultation photo with the given document GUID.
     */
    override fun updatePhotoUploadState(documentGuid: String) {
        // Sets IsUploaded to ResourceConstants.defaultOption for the photo of this document and
        // role. The photo then drops out of getConsultationPhotos whenever defaultOption differs
        // from rowCount.
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val docGuidRemovalValues = ContentValues()
            docGuidRemovalValues.put(
                "IsUploaded",
                ResourceConstants.defaultOption
            )
            updateRows(
                "ConsultationPhoto",
                docGuidRemovalValues,
                ("DocumentGuid" + "=?"
                        + " AND " + "UserRoleId" + "=" + user.userInRoleId),
                arrayOf(documentGuid)
            )
        }
    }

    /**
     * Stores the pre-signed URL and its date time on each consultation photo and clears its sync failure.
     */
    override fun markDocumentsUploaded(documentPresignedUrls: ArrayList<DocumentPresignedURL>) {
        // component1 to component3 of each DocumentPresignedURL give the document GUID, the
        // pre-signed URL and its date time. Each matching photo gets both values stored and
        // SyncFailed reset to "0". readPhotoDocumentEvents later reformats this date time into the
        // document's effective date.
        val user: User? = UserSessionCache.getUser()

        if (user != null) {
            for (documentPresignedUrl in documentPresignedUrls) {
                val documentGuid = documentPresignedUrl.component1()
                val presignedUrl =
                    documentPresignedUrl.component2()
                val presignedUtcDateTime =
                    documentPresignedUrl.component3()

                val consultationPhotoUpdate = ContentValues()
                consultationPhotoUpdate.put("PreSignedURL", presignedUrl)
                consultationPhotoUpdate.put(
                    "PreSignedDateTime",
                    presignedUtcDateTime
                )
                consultationPhotoUpdate.put("SyncFailed", "0")

                updateRows(
                    "ConsultationPhoto",
                    consultationPhotoUpdate,
                    ("DocumentGuid" + " =?"
                            + " AND " + "UserRoleId" + "=" + user.userInRoleId),
                    arrayOf(documentGuid)
                )
            }
        }
    }

    /**
     * Converts the Cursor to a List of DischargeOrRejectReferralOutcomePostBody.
     */
    private fun readDischargeOutcomes(cursor: Cursor?): ArrayList<DischargeOrRejectReferralOutcomePostBody> {
        // Outcomes with a linked local consultation, schedule or cancelled schedule are held back.
        // The cursor is closed before returning.
        val outcomes: ArrayList<DischargeOrRejectReferralOutcomePostBody> =
            ArrayList<DischargeOrRejectReferralOutcomePostBody>()
        // A do-while is used after moveToFirst, so the first row is processed before the end test.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val localConsultationId = cursor.getString(
                    cursor.getColumnIndex("LocalConsultationId")
                )

                val localPatientScheduleId = cursor.getString(
                    cursor.getColumnIndex("LocalPatientScheduleId")
                )
                val patientId = cursor.getInt(
                    cursor.getColumnIndex("PatientId")
                )

                // The checks are chained so that a later query runs only when the earlier ones
                // found nothing.
                val isLocalConsultation = hasLocalConsultation(patientId, localConsultationId)
                // The schedule check is skipped once a local consultation is found.
                val isLocalSchedule = !isLocalConsultation && hasLocalSchedule(
                    patientId,
                    localPatientScheduleId
                )
                // The cancelled schedule check reuses LocalPatientScheduleId.
                val isCancelledSchedule = !isLocalConsultation && !isLocalSchedule && hasCancelledSchedule(
                    patientId,
                    localPatientScheduleId
                )

                if (!isLocalConsultation && !isLocalSchedule && !isCancelledSchedule) {
                    // Outcomes whose consultation, schedule or cancelled schedule is still stored locally are skipped.
                    val dischargeOutcome = DischargeOrRejectReferralOutcomePostBody()
                    val dischargeOutcomeItem =
                        DischargeOrRejectReferralOutcomePostBody.DischargeOrRejectReferralOutcome()
                    dischargeOutcome.localDischargeOrRejectReferralOutcomeId =
                        cursor.getInt(
                            cursor.getColumnIndex("LocalDischargeOrRejectReferralId")
                    )
                    dischargeOutcome.slotId =
                        cursor.getInt(
                            cursor.getColumnIndex("SlotId")
                    )
                    dischargeOutcomeItem.careEpisodeGuid =
                        cursor.getString(
                            cursor.getColumnIndex("CareEpisodeGuid")
                    )
                    dischargeOutcomeItem.targetStateGuid =
                        cursor.getString(
                            cursor.getColumnIndex("TargetStateGuid")
                    )
                    val reason = DischargeOrRejectReferralOutcomePostBody.DischargeOrRejectReferralOutcome.Reason()
                    reason.code =
                        cursor.getString(
                            cursor.getColumnIndex("ReasonCode")
                    )
                    reason.text =
                        cursor.getString(
                            cursor.getColumnIndex("ReasonText")
                    )
                    reason.id =
                        cursor.getInt(
                            cursor.getColumnIndex("ReasonId")
                    )
                    dischargeOutcomeItem.reason = reason
                    dischargeOutcomeItem.date =
                        cursor.getString(
                            cursor.getColumnIndex("Date")
                    )
                    dischargeOutcomeItem.patientId = patientId
                    dischargeOutcomeItem.acknowledgementType =
                        cursor.getString(
                            cursor.getColumnIndex(
                                "AcknowledgementType"
                        )
                    )
                    dischargeOutcomeItem.stateActionId =
                        cursor.getString(
                            cursor.getColumnIndex("StateActionId")
                    )
                    dischargeOutcomeItem.rttPeriodStatusCodeId =
                        cursor.getInt(
                            cursor.getColumnIndex(
                                "RttPeriodStatusCodeId"
                        )
                    )
                    dischargeOutcome.dischargeOrRejectReferralOutcome = dischargeOutcomeItem
                    // The stamp object is always created but is attached only when JobCategoryName
                    // is non-null.
                    val userDataStamp = UserDataStamp()
                    if (cursor.getString(
                            cursor.getColumnIndex("JobCategoryName")
                        ) != null
                    ) {
                        userDataStamp.jobCategoryId =
                            cursor.getInt(
                                cursor.getColumnIndex("JobCategoryId")
                            )
                        userDataStamp.jobCategoryName =
                            cursor.getString(cursor.getColumnIndex("JobCategoryName"))
                        userDataStamp.serviceId =
                            cursor.getInt(
                                cursor.getColumnIndex("ServiceId")
                            )
                        userDataStamp.serviceName =
                            cursor.getString(
                                cursor.getColumnIndex("ServiceName")
                            )
                        dischargeOutcome.userDataStamp = userDataStamp
                    }
                    outcomes.add(dischargeOutcome)
                }
                cursor.moveToNext()
            } while (!cursor.isAfterLast)
        }
        if (cursor != null) {
            cursor.close()
        }
        return outcomes
    }

    /**
     * Checks if a local consultation with the given id exists for the patient and current user.
     */
    private fun hasLocalConsultation(patientId: Int, localConsultationId: String): Boolean {
        // An empty id is replaced by "0" before binding, so a row without a linked consultation
        // looks for Id "0". Returns true when any row matches for this patient and user, and false
        // when no user is cached.
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val cursor = rawQuery(
                ("SELECT PatientId" +
                        " FROM LocalConsultation" +
                        " WHERE PatientId=" + patientId +
                        " AND Id=?" +
                        " AND UserId" +
                        " = " + user.userId),
                arrayOf(if ((TextUtils.isEmpty(localConsultationId))) "0" else localConsultationId)
            )

            // Only the row count is used; the selected PatientId values are not read.
            val count: Int = if (cursor == null) 0 else cursor.getCount()
            if (cursor != null) {
                cursor.close()
            }

            if (count > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Checks if a local schedule with the given id exists for the patient and current user.
     */
    private fun hasLocalSchedule(patientId: Int, localScheduleId: String): Boolean {
        // Same test against LocalPatientSchedule, with an empty id bound as "0".
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val cursor = rawQuery(
                ("SELECT PatientId" +
                        " FROM LocalPatientSchedule" +
                        " WHERE PatientId=" + patientId +
                        " AND Id=?" +
                        " AND UserId" +
                        " = " + user.userId),
                arrayOf(if (TextUtils.isEmpty(localScheduleId)) "0" else localScheduleId)
            )

            val count: Int = if (cursor == null) 0 else cursor.getCount()
            if (cursor != null) {
                cursor.close()
            }

            if (count > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Checks if a cancelled schedule with the given id exists for the patient and current user.
     */
    private fun hasCancelledSchedule(patientId: Int, localCancelledScheduleId: String): Boolean {
        // Same test against CancelledPatientSchedule, with an empty id bound as "0".
        val user: User? = UserSessionCache.getUser()

        if (user != null) {
            val cursor = rawQuery(
                ("SELECT PatientId" +
                        " FROM CancelledPatientSchedule" +
                        " WHERE PatientId=" + patientId +
                        " AND Id=?" +
                        " AND UserId" +
                        " = " + user.userId),
                arrayOf(if ((TextUtils.isEmpty(localCancelledScheduleId))) "0" else localCancelledScheduleId)
            )

            val count: Int = if (cursor == null) 0 else cursor.getCount()
            if (cursor != null) {
                cursor.close()
            }

            if (count > 0) {
                return true
            }
        }

        return false
    }

    /**
     * Converts the Cursor to a List of SlotStatus's.
     */
    private fun readSlotStatuses(cursor: Cursor?): ArrayList<SlotStatusPostBody> {
        // Each row becomes one SlotStatusPostBody wrapping an UpdateSlot with patient, slot, the
        // slot's LastUpdated from the join, and the new and current statuses.
        val slotStatuses: ArrayList<SlotStatusPostBody> =
            ArrayList<SlotStatusPostBody>()

        if (cursor != null && cursor.moveToFirst()) {
            do {
                val patientId = cursor.getInt(
                    cursor.getColumnIndex("PatientId")
                )
                val slotId = cursor.getInt(
                    cursor.getColumnIndex("SlotId")
                )
                val lastUpdated = cursor.getString(
                    cursor.getColumnIndex("LastUpdated")
                )
                val newStatus = cursor.getString(
                    cursor.getColumnIndex("NewStatus")
                )
                val currentStatus = cursor.getString(
                    cursor.getColumnIndex("CurrentStatus")
                )

                val updateSlot = SlotStatusPostBody.UpdateSlot(
                    patientId, slotId, lastUpdated, newStatus, currentStatus
                )
                val slot = SlotStatusPostBody(
                    updateSlot
                )
                slotStatuses.add(slot)

                cursor.moveToNext()
            } while (!cursor.isAfterLast)
        }

        if (cursor != null) {
            cursor.close()
        }

        return slotStatuses
    }

    /**
     * Decodes the JSON columns of each inbound referral into ReferralPostBody fields. The
     * patientId and slotId arguments are written into every body unchanged. The cursor is closed
     * before returning.
     */
    private fun readReferralPostBodies(cursor: Cursor?, patientId: Int, slotId: Int): ArrayList<ReferralPostBody> {
        val referralPostBodies = ArrayList<ReferralPostBody>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                val modeType = ResourceConstants.inboundLabel
                // modeType is fixed to ResourceConstants.inboundLabel for every body, while action
                // is the row's own ModeType.
                val id = cursor.getInt(cursor.getColumnIndex("LocalInboundReferralId"))
                val localUniqueId = cursor.getString(cursor.getColumnIndex("LocalInboundReferralGuid"))
                val action = cursor.getString(cursor.getColumnIndex("ModeType"))
                val referralTarget = cursor.getString(cursor.getColumnIndex(KEY_REFERRAL_TARGET))
                val guid = cursor.getString(cursor.getColumnIndex("Id"))

                var referredToService: ReferralTargetService? = null
                // The ReferralTarget JSON becomes the referred-to service. An empty organisation
                // id is sent as 0: for example, "" gives 0 and "42" gives 42.
                var service = JsonUtils.fromJson<Service>(referralTarget, Service::class.java)

                if (service != null) {
                    var orgId = 0
                    if(!TextUtils.isEmpty(service.organisationId)){
                        orgId = service.organisationId.toInt()
                    }
                    // A null service leaves referredToService null.
                    referredToService = ReferralTargetService(service.cidsEnabled, service.rttEnabled, service.id, orgId, service.name)
                }

                var assignedServiceGson = cursor.getString(cursor.getColumnIndex(KEY_ASSIGNED_SERVICE))
                // Assigned-service JSON is decoded to pick the service that the referral is
                // recorded against.
                var inboundAssignedService = JsonUtils.fromJson<InboundReferralAssignedToServiceUIModel>(assignedServiceGson, InboundReferralAssignedToServiceUIModel::class.java)

                var referedFromService: AssignedService? = null
                if (inboundAssignedService != null) {
                    var id: Int? = null
                    var name: String? = null

                    // When the assigned service allows any service, its id comes from the chosen
                    // service's organisation id; otherwise the user's own service id and name are
                    // used.
                    if (inboundAssignedService.canAssignToAnyService) {
                        if (inboundAssignedService.service != null) {
                            id = inboundAssignedService.service!!.organisationId?.toInt()
                        }
                        name = inboundAssignedService.service?.name
                    } else {
                        id = inboundAssignedService.userServices?.id
                        name = inboundAssignedService.userServices?.name
                    }
                    referedFromService = AssignedService(id, name)
                }
                //serviceType--------------------
                val serviceTypeGson = cursor.getString(cursor.getColumnIndex(KEY_SERVICE_TYPE))
                val serviceType = JsonUtils.fromJson<ServiceType>(serviceTypeGson, ServiceType::class.java)
                // The speciality id is the service type's code id, or null when there is no
                // service type JSON.
                val specialityId = serviceType?.codeId
                val referralReceivedDate = cursor.getString(cursor.getColumnIndex("ReferralReceivedDate"))
                val referralDate = cursor.getString(cursor.getColumnIndex("ReferralMadeDate"))
                val urgencyText = cursor.getString(cursor.getColumnIndex("Urgency"))
                // Urgency and referral mode are stored as display text and mapped to their enum
                // values for the body; the urgency text is also sent.
                val urgency = UrgencyEnum.fromDisplayText(urgencyText).value

                val clinicalTermGson = cursor.getString(cursor.getColumnIndex(KEY_CLINICAL_TERM))
                val clinicalTerm = JsonUtils.fromJson<ClinicalTerm>(clinicalTermGson, ClinicalTerm::class.java)
                // The clinical term's code id becomes the SNOMED CT concept id, and its term
                // becomes the referral reason further down.
                val snomedCTConceptId = (clinicalTerm?.codeId)?.toLong()

                val referralModeText = cursor.getString(cursor.getColumnIndex("ReferralMode"))
                val referralModeId = ReferralModeEnum.fromDisplayText(referralModeText).value
                var referalReasonList: MutableList<ReferralReasons>? = null

                val referralReasonsGson = cursor.getString(cursor.getColumnIndex(KEY_REFERRAL_REASONS))
                if (!TextUtils.isEmpty(referralReasonsGson)) {
                    referalReasonList = JsonUtils.fromJson<MutableList<ReferralReasons>>(referralReasonsGson, object : TypeToken<MutableList<ReferralReasons>>() {}.type)
                }

                val comment = cursor.getString(cursor.getColumnIndex("Comment"))
                val ubrnNumber = cursor.getString(cursor.getColumnIndex("Ubrn"))
                val nhsPrivate = cursor.getString(cursor.getColumnIndex(KEY_NHS_PRIVATE))
                var nhsPrivateBool = false
                // NHSPrivate is true only for the exact text "1".
                if (!TextUtils.isEmpty(nhsPrivate)) {
                    if (nhsPrivate == "1") {
                        nhsPrivateBool = true
                    }
                }
                val transportMode = cursor.getString(cursor.getColumnIndex("Transport"))
                val transportId = cursor.getInt(cursor.getColumnIndex("TransportId"))

                val linkedProblemGson = cursor.getString(cursor.getColumnIndex(KEY_LINKED_PROBLEMS))
                // Linked problems are decoded by parseLinkedProblems, which drops entries without
                // a problem GUID.
                val linkedProblemList = parseLinkedProblems(linkedProblemGson)

                // The RTT measurement type is read as a long.
                val rttMeasurementType = cursor.getLong(cursor.getColumnIndex("RttMeasurementType"))
                val rttMeasurementCurrentStatusGson = cursor.getString(cursor.getColumnIndex("InitialRTTPeriodCode"))
                var rttMeasurementStatus: Long? = null

                // The initial RTT period column holds SystemRttStatus JSON and only its code id is
                // sent. An empty column leaves the status null.
                if (!TextUtils.isEmpty(rttMeasurementCurrentStatusGson)) {
                    var statusObject = JsonUtils.fromJson<SystemRttStatus>(rttMeasurementCurrentStatusGson, SystemRttStatus::class.java)
                    rttMeasurementStatus  = statusObject.codeId?.toLong()
                }

                //Cid values.

                var episodeTitle: String? = null
                var episodeTitleId: Int? = null
                var carePathwayId: Int? = null
                var carePathWayName: String? = null
                var earliestClinicallyAppropriateDateString: String? = null

                // Episode title, care pathway and the earliest clinically appropriate date are
                // read only when AppUtils.hasActiveSession is true; otherwise all three stay null.
                if (AppUtils.hasActiveSession()) {
                    val episodeTitleGson = cursor.getString(cursor.getColumnIndex("EpisodeTitle"))
                    val episodeTitleObject = JsonUtils.fromJson<OrganisationEpisodeTitle>(episodeTitleGson, OrganisationEpisodeTitle::class.java)
                    episodeTitleId = episodeTitleObject.titleId
                    episodeTitle = episodeTitleObject.title

                    val carePathWayGson = cursor.getString(cursor.getColumnIndex("CarePathway"))
                    val carePathWayObject = JsonUtils.fromJson<OrganisationCarePathway>(carePathWayGson, OrganisationCarePathway::class.java)
                    carePathwayId = carePathWayObject.pathwayId
                    carePathWayName = carePathWayObject.pathwayName

                    //Earliest Clinically Appropriate Date.
                    earliestClinicallyAppropriateDateString = cursor.getString(cursor.getColumnIndex("EarliestClinicalAppropriateDate"))
                    //<end> Earliest Clinically Appropriate Date.
                }

                //Location Unique Id.
                var locationUniqueId: Long? = cursor.getLong(cursor.getColumnIndex("LocationUniqueId"))
                // A LocationUniqueId of 0 or less is sent as null.
                if (locationUniqueId != null) {
                    if (locationUniqueId <= 0)
                        locationUniqueId = null
                }

                var preferredTimeGson = cursor.getString(cursor.getColumnIndex("TimeOfDay"))
                val preferredTimeBO = JsonUtils.fromJson<TimeOfDay>(preferredTimeGson, TimeOfDay::class.java)

                // The days JSON is decoded into a list of day numbers and wrapped in
                // DaysToExclude.
                var daysToInclueGson = cursor.getString(cursor.getColumnIndex("DayToInclude"))
                daysToInclueGson.let {
                    val daysToIncludeIntegerList = JsonUtils.fromJson<MutableList<Int>>(daysToInclueGson, object : TypeToken<MutableList<Int>>() {}.type)
                    val daysToInclude = daysToIncludeIntegerList?.let { it1 -> DaysToExclude(it1) }
                    var appointmentPreference: AppointmentPreferences? = null

                    var preference: String? = null
                    if (AppUtils.hasActiveSession()) {
                        preference = cursor.getString(cursor.getColumnIndex("Preference"))
                    }

                    // Appointment preferences are attached only when the row's ModeType equals
                    // ResourceConstants.addLabel; other actions send none.
                    if (action == ResourceConstants.addLabel) {
                        appointmentPreference = AppointmentPreferences(daysToInclude, locationUniqueId, preference, preferredTimeBO)
                    }
                    var referralReason: String? = null
                    if (clinicalTerm != null){
                        referralReason = clinicalTerm.term
                    }
                    // The constructor receives about thirty values in a fixed order; a change to
                    // ReferralPostBody's parameters must be mirrored here.
                    val referralPostBody = ReferralPostBody(id, localUniqueId, appointmentPreference, earliestClinicallyAppropriateDateString, referalReasonList, referedFromService, carePathwayId, carePathWayName, referralReason, snomedCTConceptId, comment, episodeTitle, episodeTitleId, linkedProblemList, action, nhsPrivateBool, modeType, referralDate, referralModeId, referralReceivedDate, referredToService!!, rttMeasurementType, rttMeasurementStatus, specialityId, transportMode, transportId.toLong(), ubrnNumber, urgencyText, urgency, patientId, slotId, guid)
                    referralPostBodies.add(referralPostBody)

                }
                cursor.moveToNext()
            }
        }

        if (cursor != null)
            cursor.close()

        return referralPostBodies
    }

    /**
     * Reads pending referral status changes for the user.
     */
    override fun getReferralStatusBodies(patientId: Int): ArrayList<ReferralStatusPostBody> {
        val user = UserSessionCache.getUser()
        var referralStatuses = ArrayList<ReferralStatusPostBody>()

        if (user != null) {
            var whereClause = "SELECT * FROM LocalReferralStatus WHERE UserId = ${user.userId}"

            // Any patientId of 0 or less, including -1, returns every referral status row of the
            // user, with no drafted-patient filter.
            if (patientId > 0) {
                var patientQuery =  " AND ( PatientId = $patientId)"
                whereClause += patientQuery
            }
            val cursor = rawQuery(whereClause, null)
            referralStatuses = readReferralStatuses(cursor)

            if (cursor != null) {
                cursor.close()
            }
        }
        return referralStatuses
    }

    private fun readReferralStatuses(cursor: Cursor?): ArrayList<ReferralStatusPostBody> {
        val referralStatuses = ArrayList<ReferralStatusPostBody>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                // The identifiers of each status change are read, and the current and previous
                // statuses are sent as stored.
                val referralObservationGuid = cursor.getString(cursor.getColumnIndex("ReferralObservationGuid"))
                val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                val referralId = cursor.getInt(cursor.getColumnIndex("ReferralId"))
                val slotId = cursor.getInt(cursor.getColumnIndex(KEY_SLOT_ID))
                val patientGuid = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                val previousStatus = cursor.getString(cursor.getColumnIndex("PreviousStatus"))
                val currentStatus = cursor.getString(cursor.getColumnIndex("CurrentStatus"))

                // Each body carries a discharge entity whose fields are null, apart from a reason
                // with empty text.
                val episodeReason = ReasonEntity(null, null, "")
                val statusEntity = EpisodeDischargeEntity(episodeReason, null, null, null, null, null)

                val statusPostBody = ReferralStatusPostBody(patientId, referralObservationGuid, patientGuid, referralId, slotId, null, currentStatus, statusEntity, previousStatus)
                referralStatuses.add(statusPostBody)

                cursor.moveToNext()
            }
        }

        if (cursor != null) {
            cursor.close()
        }
        return referralStatuses
    }

    /**
     * Removes the pending status rows of one referral for one patient; no user filter is applied.
     */
    override fun deleteReferralStatus(referralId: Int, patientId: Int): Int? {
        return deleteRows("LocalReferralStatus", "ReferralId = ${referralId} AND PatientId = ${patientId}", null)
    }

    /**
     * Stores the error and failure flag on the status rows of one referral for one patient.
     */
    override fun updateReferralStatusError(referralId: Int, patientId: Int, errorMessage: String, isSyncFailed: String): Int? {
        val values = ContentValues()
        values.put("ErrorMessage", errorMessage)
        values.put("IsSyncFailed", isSyncFailed)

        return updateRows("LocalReferralStatus", values, "ReferralId = ${referralId} AND PatientId = ${patientId}", null)
    }

    /**
     * Entries that are null or have no problemGuid are dropped, and an empty or null string gives
     * an empty list.
     */
    private fun parseLinkedProblems(problemsGson: String?): List<LinkedProblem> {
        val list = ArrayList<LinkedProblem>()
        if (!TextUtils.isEmpty(problemsGson)) {
            // The parse result is cast to a list of nullable entries, so a JSON null element is
            // skipped rather than read.
            val problems : List<ProblemsEntry?> = (JsonUtils.fromJson<Any>(problemsGson, object : TypeToken<List<ProblemsEntry?>?>() {}.type) as List<ProblemsEntry?>)
            for (problemsEntry in problems) {
                if (problemsEntry != null) {
                    val problemGuid = problemsEntry.problemGuid
                    val linkedProblem = if (problemGuid == null) null else LinkedProblem(problemsEntry.problemId,problemGuid)
                    if (linkedProblem != null) {
                        list.add(linkedProblem)
                    }
                }
            }
        }
        return list
    }

    /**
     * Returns care plan resources whose definition is missing or out of date. Example:
     * LatestVersionNumber 3 with CurrentVersionNumber 2 is returned and 3 with 3 is not. A
     * resource with no definition row is returned because the outer join leaves
     * CurrentVersionNumber NULL.
     */
    override fun getCarePlanResources(): List<CarePlanResources> {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val query =
                "SELECT cr.* FROM CarePlanResources cr LEFT OUTER JOIN CarePlanResourceDefinition cd  ON cr.ResourceGuid = cd.CarePlanResourceGuid AND cr.Cdb = cd.Cdb WHERE cr.Cdb = ${user.cdb}";

            var b20query = ""

            // With feature 20, a definition whose CarePlanMasterDefinitionJson is NULL is also
            // returned, even at the current version.
            if (UserFeatureFlags.isFeature20Enabled()) {
                b20query =
                   "$query AND (cd.CurrentVersionNumber IS NULL OR cd.CarePlanMasterDefinitionJson IS NULL OR cr.LatestVersionNumber > cd.CurrentVersionNumber)"
            } else {
                b20query = "$query AND (cd.CurrentVersionNumber IS NULL OR cr.LatestVersionNumber > cd.CurrentVersionNumber)"
            }

            val cursor = rawQuery(b20query, null)
            val list = ArrayList<CarePlanResources>()
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val  carePlanResources = CarePlanResources(
                        cursor.getInt(cursor.getColumnIndex("LatestVersionNumber")),
                        cursor.getString(cursor.getColumnIndex("Name")),
                        cursor.getString(cursor.getColumnIndex("ResourceGuid")),
                        cursor.getInt(cursor.getColumnIndex("ResourceId"))
                    )
                    list.add(carePlanResources)
                    cursor.moveToNext()
                }
            }
            if (cursor != null) {
                cursor.close()
            }
            return list

        }
        return ArrayList<CarePlanResources>()
    }

    /**
     * Reads locally edited care plans. Each row's LocalEditCarePlanJson is parsed, and the patient
     * id, GUID and slot columns then overwrite whatever the JSON held.
     */
    override fun getCarePlans(patientId: Int): ArrayList<CarePlanBase> {
        val user = UserSessionCache.getUser()
        if (user != null) {
            var whereClause = "SELECT * FROM LocalCarePlan WHERE UserId = ${user.userId}"
            // -1 selects every patient that has no drafted items left in any local table
            if (patientId == -1) {
                whereClause += " AND PatientId" + " IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId) PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
            } else {
                whereClause += " AND ( PatientId = $patientId)";
            }

            val cursor = rawQuery(whereClause, null)
            return readCarePlans(cursor)
        }

        return ArrayList()

    }

    /**
     * Maps each LocalCarePlan row to a CarePlanBase and closes the cursor.
     */
    private fun readCarePlans(cursor: Cursor?): ArrayList<CarePlanBase> {
        val carePlans = ArrayList<CarePlanBase>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {

                val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                val slotId = cursor.getInt(cursor.getColumnIndex(KEY_SLOT_ID))
                val patientGuid = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                val carePlanGson = cursor.getString(cursor.getColumnIndex("LocalEditCarePlanJson"))
                // The JSON column must hold a CarePlanBase.
                val carePlanBase = JsonUtils.fromJson<CarePlanBase>(carePlanGson, CarePlanBase::class.java)

                // Column values replace those from the JSON, so the stored row decides which
                // patient and slot the plan is sent for.
                carePlanBase.patientId = patientId.toLong()
                carePlanBase.patientGuid = patientGuid
                carePlanBase.slotId = slotId
                carePlans.add(carePlanBase)
                cursor.moveToNext()
            }
        }

        if (cursor != null) {
            cursor.close()
        }
        return carePlans
    }

    /**
     * Returns the locally ended care plans of the given patient, or of all patients without
     * drafted entries when patientId is -1.
     */
    override fun getCarePlansForUser(patientId: Int): ArrayList<CarePlanBase> {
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

    /**
     * Applies the same column-over-JSON overwrite as readCarePlans, reading LocalEndCarePlanJson.
     */
    private fun readEndCarePlans(cursor: Cursor?): ArrayList<CarePlanBase> {
        val scheduleList = ArrayList<CarePlanBase>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                    val patientGuid = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                    val slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
                    val carePlanJson = cursor.getString(cursor.getColumnIndex("LocalEndCarePlanJson"))
                    // A type token is used for the same CarePlanBase type, and the result is
                    // asserted non-null before the fields are set.
                    val carePlanBase = JsonUtils.fromJson<CarePlanBase>(carePlanJson, object : TypeToken<CarePlanBase>() {}.type)
                    carePlanBase!!.patientId = patientId.toLong()
                    carePlanBase.patientGuid = patientGuid
                    carePlanBase.slotId = slotId
                    scheduleList.add(carePlanBase)
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()
        return scheduleList
    }

    /**
     * Reads pending care plan deletions for the user; -1 uses the shared drafted-patient constant.
     */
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

    /**
     * Maps each LocalDeleteCarePlan row to a DeleteCarePlanPostBody and closes the cursor.
     */
    private fun readDeleteCarePlans(cursor: Cursor?): ArrayList<DeleteCarePlanPostBody> {
        val scheduleList = ArrayList<DeleteCarePlanPostBody>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // Every body is tagged with ResourceConstants.deleteLabel.
                    val reqType: String = ResourceConstants.deleteLabel
                    val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                    val patientGuid = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                    val carePlanGuid = cursor.getString(cursor.getColumnIndex("CarePlanId"))
                    val careSlotId: Int = cursor.getInt(cursor.getColumnIndex("SlotId"))
                    val reason = cursor.getString(cursor.getColumnIndex("DeleteReason"))
                    val lastModified = cursor.getString(cursor.getColumnIndex("LastModified"))
                    val carePlanName = if (UserFeatureFlags.isFeature18Enabled())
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
    override fun deleteLocalDeleteCarePlan(carePlanId: String, patientId: Int): Int? {
        // CarePlanId is bound as an argument, while PatientId is written into the condition text.
        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return deleteRows("LocalDeleteCarePlan", whereClause, arrayOf(carePlanId))
    }

    /** Deletes the patient's row for the care plan from LocalEndCarePlan. */
    override fun deleteLocalEndCarePlan(carePlanId: String, patientId: Long): Int? {
        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return deleteRows("LocalEndCarePlan", whereClause, arrayOf(carePlanId))
    }

    /** Deletes the patient's row for the care plan from LocalCarePlan. */
    override fun deleteLocalCarePlan(carePlanId: String, patientId: Long): Int? {
        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return deleteRows("LocalCarePlan", whereClause, arrayOf(carePlanId))
    }

    /** Stores the sync error and failure flag on the patient's LocalDeleteCarePlan row. */
    override fun updateDeleteCarePlanError(carePlanId: String, patientId: Int, errorMessage: String, isSyncFailed: String): Int? {
        val v = ContentValues()
        v.put("ErrorMessage", errorMessage)
        v.put("IsSyncFailed", isSyncFailed)

        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return updateRows("LocalDeleteCarePlan", v, whereClause, arrayOf(carePlanId))
    }

    /** Stores the sync error and failure flag on the patient's LocalEndCarePlan row. */
    override fun updateEndCarePlanError(carePlanId: String, patientId: Long, errorMessage: String, isSyncFailed: String): Int? {
        val v = ContentValues()
        v.put("ErrorMessage", errorMessage)
        v.put("IsSyncFailed", isSyncFailed)

        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return updateRows("LocalEndCarePlan", v, whereClause, arrayOf(carePlanId))
    }

    /** Stores the sync error and failure flag on the patient's LocalCarePlan row. */
    override fun updateCarePlanError(carePlanId: String, patientId: Long, errorMessage: String, isSyncFailed: String): Int? {
        val v = ContentValues()
        v.put("ErrorMessage", errorMessage)
        v.put("IsSyncFailed", isSyncFailed)
        val whereClause = "CarePlanId = ? AND PatientId = $patientId"
        return updateRows("LocalCarePlan", v, whereClause, arrayOf(carePlanId))
    }

    /** Deletes the user's care plan resource definitions that no care plan resource refers to. */
    override fun deleteUnusedCarePlanResourceDefinitions(): Int? {
        // Returns null when no user is cached; otherwise it returns the delete result.
        val user = UserSessionCache.getUser()
        return if (user != null) {
            // Example: definitions for GUIDs A and B, with only A present in CarePlanResources for
            // this cdb, keeps A and deletes B. Definitions of other cdb values are untouched.
            val whereClause = ("CarePlanResourceGuid NOT IN (SELECT ResourceGuid FROM CarePlanResources WHERE Cdb = " + user.cdb + ")"
                    + " AND Cdb = " + user.cdb)
            deleteRows("CarePlanResourceDefinition", whereClause, null)
        } else {
            null
        }
    }

    /**
     * Reads local consultations of one kind, edited or new, with inner joins to ConsultationType,
     * OrganisationPerson and Patient. A consultation that has any photo still at IsUploaded =
     * rowCount is left out, so its body is built only once its photos leave that state.
     */
    override fun getNewConsultationPostBodies(patientId: Int, isEditConsultation: Boolean): List<NewConsultationPostBody> {
        val user = UserSessionCache.getUser()
        return if (user != null) {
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
            // -1 appends the shared drafted-patient constant; any other value restricts the result
            // to one patient.
            query += if (patientId == -1) " AND lc.PatientId" + DATABASE_EXCLUDE_ALL_PATIENT_WITH_DRAFTED_ENTRY else " AND ( lc.PatientId = $patientId)"
            // IsEditConsultation must be exactly 1 for edits and 0 for new consultations.
            query += if (isEditConsultation) " AND lc.IsEditConsultation = 1" else " AND lc.IsEditConsultation = 0"

            readConsultationPostBodies(rawQuery(query, null))
        } else {
            ArrayList()
        }
    }

    /**
     * Reads only the Id column. With several rows the last one wins, and with none an empty
     * PatientDetails is returned rather than null.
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

    /**
     * Builds one NewConsultationPostBody per row: accompanying details, care contact, core fields,
     * the patient GUID from a separate query, then the pages from populatePostBody and finally the
     * provenance stamp.
     */
    private fun readConsultationPostBodies(cursor: Cursor?): ArrayList<NewConsultationPostBody> {
        val postBodies = ArrayList<NewConsultationPostBody>()
        if (cursor?.moveToFirst() == true) {
            while (cursor.isAfterLast == false) {
                val postBody = NewConsultationPostBody()
                applyAccompanyingDetails(cursor, postBody)
                val subject = cursor.getString(cursor.getColumnIndex("CareEpisodeId"))
                // A care contact is sent only when the consultation is linked to a care episode.
                if (subject != null) {
                    val careContact = NewConsultationPostBody.CareContact()
                    careContact.careEpisodeGuid = subject
                    careContact.contact = cursor.getString(cursor.getColumnIndex("CareEpisodeContact"))
                    val validNextValue = cursor.getLong(cursor.getColumnIndex("ValidNextRttStatusCode"))
                    // A ValidNextRttStatusCode of 0 is sent as a null RTT status.
                    careContact.rttStatusId =if(validNextValue == 0L) null else validNextValue
                    careContact.subject = cursor.getString(cursor.getColumnIndex("CareEpisodeSubject"))
                    postBody.careContact = careContact
                }

                postBody.consultorGuid = cursor.getString(cursor.getColumnIndex("OrganisationPersonUUID"))
                // Duration must hold an integer string; Integer.valueOf throws
                // NumberFormatException otherwise.
                postBody.durationMinutes = Integer.valueOf(cursor.getString(cursor.getColumnIndex("Duration")))
                postBody.effectiveDateTime = cursor
                    .getString(cursor.getColumnIndex("EffectiveTime"))
                postBody.localConsultationId = cursor.getInt(cursor.getColumnIndex("LocalConsultationId"))
                postBody.appointmentSlotGuid = cursor.getString(cursor.getColumnIndex("SlotGuid"))
                postBody.slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))
                postBody.patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                // The consultation type code is sent as text.
                postBody.sourceCodeId = cursor.getLong(cursor.getColumnIndex("CodeId")).toString()
                val patientId = cursor.getInt(cursor.getColumnIndex("PatientId"))
                val user = UserSessionCache.getUser()
                var patientDetails: PatientDetails? = null

                if (user != null) {
                    // One extra query per consultation fetches the patient's GUID.
                    val patientCursor = rawQuery("SELECT Id FROM Patient" +
                            " WHERE PatientId=" + patientId + " AND UserId=" + user.userId, null)
                    patientDetails = readPatientDetails(patientCursor)
                    patientCursor?.close()
                }

                // A missing patient gives an empty GUID rather than null.
                postBody.patientGuid = AppUtils.nullToEmpty(patientDetails?.id)
                val consultation_id = cursor.getString(cursor.getColumnIndex("Id"))
                postBody.consultationGuid = consultation_id
                populatePostBody(cursor, postBody)

                // Follows the same provenance rules as readMedicationPostBodies, with the job
                // category id widened to a long.
                if (AppUtils.isSessionIdAtLeast(8)) {
                    val orgConfig = UserSessionCache.getUser()?.orgConfig
                    if (orgConfig?.dataProvenanceEnabled == true) {
                        val userDataStamp = NewConsultationPostBody.UserDataStamp()
                        userDataStamp.jobCategoryId = (cursor.getInt(cursor.getColumnIndex("JobCategoryId"))).toLong()
                        userDataStamp.jobCategoryName = (cursor.getString(cursor.getColumnIndex("JobCategoryName")))
                        val serviceId = cursor.getInt(cursor.getColumnIndex("ServiceId"))
                        val serviceName = cursor.getString(cursor.getColumnIndex("ServiceName"))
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
     * Runs only when the session id is at least two; with a lower session id the body keeps its
     * defaults for all of these fields.
     */
    private fun applyAccompanyingDetails(cursor: Cursor, postBody: NewConsultationPostBody) {
        if (UserFeatureFlags.isSessionIdAtLeastTwo()) {
            val json = cursor.getString(cursor.getColumnIndex("AccompanyingHcp"))
            val accompanyingHcpList: ArrayList<AccompanyingHCP>? = JsonUtils.fromJson(json, object : TypeToken<ArrayList<AccompanyingHCP>>() {}.type)
            val hcpIds = ArrayList<String>()
            // Entries without an hcpId are skipped, and an empty result is sent as null.
            accompanyingHcpList?.forEach { accompanyingHcp ->
                accompanyingHcp.hcpId?.let { hcpId ->
                    hcpIds.add(hcpId)
                }
            }
            postBody.accompanyingHcps = if (hcpIds.isEmpty()) null else hcpIds
            val locationId = cursor.getString(cursor.getColumnIndex("LocationId"))
            // An empty location is sent as null. Mileage and travel time of 0 or less are also
            // null: for example, TravelMileage 0.0 gives null and 2.5 gives "2.5".
            postBody.locationGuid = (if (TextUtils.isEmpty(locationId)) null else locationId)
            val mileageValue = cursor.getDouble(cursor.getColumnIndex("TravelMileage"))
            postBody.travelMileage = if (mileageValue > 0) mileageValue.toString() else null
            val travelTime = cursor.getInt(cursor.getColumnIndex("TravelTime"))
            postBody.travelTimeMinutes = if (travelTime > 0) travelTime.toString() else null
        }
    }

    /**
     * Returns the first section whose sectionType equals type exactly, or null. Callers strip
     * whitespace from terms before matching.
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
     * Blood pressure events are never marked abnormal here.
     */
    private fun getEncounterEventFlag(encounterEvent: EncounterEvent): Boolean? {
        var isAbnormal: Boolean? = null
        // A coded entry with a numeric value passes its abnormal flag through; any other event
        // gives null.
        if (encounterEvent.bloodPressure != null) {
            isAbnormal = false
        } else if (encounterEvent.codedEntry?.numericValue != null) {
            isAbnormal = encounterEvent.codedEntry?.abnormalValue
        }
        return isAbnormal
    }


    // Populates the NewConsultationPostBody from a consultation cursor: its filled templates,
    // pages, sections, events and resources.
    private fun populatePostBody(cursor: Cursor, postBody: NewConsultationPostBody) {

        // Assembles the pages and resources of one consultation body from its row and from the
        // FilledTemplate and ConsultationPages tables.
        val localConsultationId = cursor.getInt(cursor.getColumnIndex("LocalConsultationId"))

        val localTemplateCursor = rawQuery(
            "Select * from FilledTemplate WHERE LocalConsultationId = $localConsultationId",
            null
        )
        val filledTemplates: List<FilledTemplate>? =
            ArrayList<FilledTemplate>().apply {
                if (localTemplateCursor != null && localTemplateCursor.moveToFirst()) {
                    while (!localTemplateCursor.isAfterLast) {
                        this.add(
                            FilledTemplate().apply {
                                sequenceNumber =
                                    localTemplateCursor.getInt(localTemplateCursor.getColumnIndex("FilledTemplateId"))
                                templateType =
                                    localTemplateCursor.getInt(localTemplateCursor.getColumnIndex("LocalConsultationId"))
                                title =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateId"))
                                body =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateName"))
                                author =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateToUpload"))
                                summary =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateVersion"))
                                createdDate =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("TemplateResourceType"))
                                // FilledTemplate fields are reused for other columns:
                                // sequenceNumber holds FilledTemplateId, title TemplateId, body
                                // TemplateName, author the TemplateToUpload JSON, summary
                                // TemplateVersion, createdDate TemplateResourceType, isArchived
                                // whether IsEditedConsultation is "1", and organisationId
                                // EditTemplateVersion. The code below reads these names, so both
                                // sides must change together.
                                val flag = localTemplateCursor.getString(
                                    localTemplateCursor.getColumnIndex("IsEditedConsultation")
                                )
                                this.isArchived = !TextUtils.isEmpty(flag) && flag == "1"
                                organisationId =
                                    localTemplateCursor.getString(localTemplateCursor.getColumnIndex("EditTemplateVersion"))
                            }
                        )
                        localTemplateCursor.moveToNext()
                    }
                }
            }
        localTemplateCursor?.close()

        // Three lists are filled: resources for templates, sections for problem events and
        // defaultSections for everything else. buildProblemSections then arranges sections and
        // defaultSections into pages.
        val templates = filledTemplates
        val resources = ArrayList<Resources>()
        val pages = ArrayList<Pages>()
        val sections = ArrayList<Sections>()
        val defaultSections = ArrayList<Sections>()

        val effectiveTime = cursor.getString(cursor.getColumnIndex("EffectiveTime"))

        // Only a stored 1 marks an edited consultation.
        val isEdit = cursor.getInt(cursor.getColumnIndex("IsEditConsultation"))
        val editConsultation = isEdit == 1

        // A style id is sent only for edited consultations, and only when it is stored and
        // non-zero.
        if (editConsultation) {
            if (!cursor.isNull(cursor.getColumnIndex("StyleId"))) {
                val styleId = cursor.getInt(cursor.getColumnIndex("StyleId"))
                if (styleId != 0) {
                    postBody.styleId = styleId
                }
            }
        }

        // The photo consent value drives the consent observation built below.
        val photoConsentValue = cursor.getString(cursor.getColumnIndex("PhotoConsentValue"))
        // hasConsultationPhotos runs a count query here. A null patient id gives null, which the
        // checks below treat as no pending photos.
        val pendingRecord = postBody.patientId?.let { hasConsultationPhotos(it) }

        val notes = cursor.getString(cursor.getColumnIndex("Notes"))
        // The parsed linked documents are not used here.
        GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create().fromJson<ArrayList<Document>>(
            cursor.getString(cursor.getColumnIndex("LinkedDocuments")),
            object : TypeToken<ArrayList<Document>?>() {}.type
        )

        when {

            // For edited consultations any non-null note, even an empty one, produces the
            // quick-note observation, so an emptied note can be sent as a delete. New
            // consultations need at least one non-space character. Example: a new note of "   "
            // skips this branch, while an edited note of "" enters it with the delete action.
            notes != null && isNonBlank(notes, editConsultation) -> {

                val events: ArrayList<Sections.SectionEvent> = ArrayList()
                // The quick-note observation carries the note as associated text and uses the
                // consultation's effective time.
                val observation: Observation? = SectionEvent.Observation().apply {
                    this.associatedText = ArrayList(listOf(notes))
                    this.codeId = 87901000000115L
                    this.effectiveDateTime = effectiveTime

                    // Send cleared quick notes as an explicit deletion.
                    if (editConsultation) {
                        // The stored QuickNotesEventGuid identifies the earlier quick note that
                        // the edit replaces or deletes.
                        eventGuid =
                            cursor.getString(cursor.getColumnIndex("QuickNotesEventGuid"))
                        if (notes.isEmpty()) {
                            action =
                                AppUtils.getStringResource(SyncResources.SyncMessages.deleteAction)
                        }
                    }
                }
                val sectionEvent: SectionEvent? = SectionEvent().apply {
                    this.observation = observation
                }
                events.add(sectionEvent!!)

                // The photo consent event joins the comment section only with phase two on and
                // either pending photos for the patient or, for an edit, a stored consent value.
                if (
                    UserFeatureFlags.isPhaseTwoEnabled() &&
                    (pendingRecord == true ||
                            (editConsultation && photoConsentValue?.isNotEmpty() == true))
                ) {

                    // For edits, the consent value must also be non-empty; new consultations pass
                    // this test even with no value.
                    if (isNotEmptyIfRequired(editConsultation, photoConsentValue)) {

                        buildObservationEvent(
                            photoConsentValue,
                            effectiveTime,
                            cursor,
                            editConsultation
                        )?.let { event -> events.add(event) }
                    }

                }

                // The comment section holds the quick note and, when built, the consent event.
                val defaultSection = Sections().apply {
                    this.events = ArrayList(events)
                    this.sectionType = "Comment"
                }
                defaultSections.add(defaultSection)
            }

            else -> if (UserFeatureFlags.isPhaseTwoEnabled() &&
                (pendingRecord == true ||
                        (editConsultation && photoConsentValue?.isNotEmpty() == true))) {

                // Without a note, the consent event gets a comment section of its own when it is
                // built. buildObservationEvent returns null for a null consent value, so a new
                // consultation with no value adds nothing.
                if (isNotEmptyIfRequired(editConsultation, photoConsentValue)) {

                    val events: ArrayList<Sections.SectionEvent> = ArrayList()

                    buildObservationEvent(
                        photoConsentValue,
                        effectiveTime,
                        cursor,
                        editConsultation
                    )?.let { event ->
                        events.add(event)

                        Sections().apply {
                            this.events = ArrayList(events)
                            this.sectionType = "Comment"
                        }.let { sectionEvent ->
                            defaultSections.add(sectionEvent)
                        }
                    }
                }
            }
        }

        // Edited consultations first let applyEventTemplateJson fill in a template's event text
        // when no section holds events yet.
        if (templates?.isNotEmpty() == true) {

            if (editConsultation) {
                applyEventTemplateJson(templates, defaultSections, cursor)
            }

            // Both keep their value from one encounter event to the next.
            var codedEntryChild: ChildObservation? = null
            var sectionEvent: SectionEvent? = null

            for (template in templates) {

                // Each template becomes a ClinicalTemplate resource. Edited consultations take the
                // version from EditTemplateVersion when present and from TemplateVersion
                // otherwise; new ones always use TemplateVersion. Example: an edit with
                // EditTemplateVersion "4" and TemplateVersion "3" sends 4.
                val resource: Resources? = Resources().apply {
                    this.resourceGuid = template.title
                    this.resourceType = "ClinicalTemplate"
                    if (editConsultation) {
                        val organisationId = template.organisationId
                        if (organisationId?.isNotEmpty() == true) {
                            version = organisationId.toInt()
                        } else {
                            version = template.summary?.toInt()
                        }
                    } else {
                        version = template.summary?.toInt()
                    }
                }
                // Resources are collected for every template but are sent only when the patient
                // version allows, as checked at the end.
                resources.add(resource!!)

                val eventKeyArrayList: ArrayList<EncounterEvent?>? = ArrayList()

                // author holds a JSON list of maps from key to ComponentEvent. Each map's values
                // are visited in key order, because TreeMap sorts its keys, and all their
                // encounter events are flattened into one list.
                JsonUtils.fromJson<List<TreeMap<String, ComponentEvent>?>>(
                    template.author,
                    object : TypeToken<ArrayList<TreeMap<String, ComponentEvent>?>?>() {}.type
                )?.forEach {
                    it?.values?.forEach {
                        it?.encounterEvents?.let { encounterEvents ->
                            eventKeyArrayList?.addAll(encounterEvents)
                        }
                    }
                }

                // Edited consultations reorder events by text3, and sortedBy places events whose
                // text3 is null first. New consultations keep the flattened order.
                val sortedEventKeyArrayList = if (editConsultation)
                    eventKeyArrayList?.sortedBy { it?.text3 } else eventKeyArrayList

                for (eventKey in sortedEventKeyArrayList!!) {

                    // Events without a consultation section term cannot be placed and are skipped.
                    if (eventKey == null || eventKey.consultationSection?.term == null) {
                        continue
                    }

                    val tempSection: ArrayList<SectionEvent> = ArrayList()

                    val term = eventKey.consultationSection?.term

                    // A missing associated text is sent as a one-element list holding an empty
                    // string.
                    val eventKeyAssociatedText = ArrayList(listOf(eventKey.associatedText ?: ""))
                    // The event's code is chosen in this order: a blood pressure reading gets a
                    // fixed code, then the coded entry's code, then the diary entry's code, else
                    // null.
                    val codeId = when {
                        eventKey.bloodPressure != null -> "254063019".toLong()
                        eventKey.codedEntry?.code != null -> eventKey.codedEntry?.code?.toLong()
                        eventKey.diaryEntry?.code != null -> eventKey.diaryEntry?.code?.toLong()
                        else -> null
                    }

                    val childObservations: ArrayList<ChildObservation> = ArrayList()
                    val bloodPressure = eventKey.bloodPressure
                    // A blood pressure reading becomes two child observations, systolic then
                    // diastolic, both in mmHg. Example: a systolic value of "120" gives
                    // numericValue 120 and textValue "120"; an empty string gives a null
                    // numericValue but keeps the empty text.
                    if (bloodPressure != null) {

                        val codedEntry = ChildObservation()
                        codedEntry.codeId = bloodPressure.systolicCode
                        codedEntry.numericUnits = "mmHg"
                        if (bloodPressure.systolicValue != null) {
                            codedEntry.numericValue =
                                if (bloodPressure.systolicValue?.isNotEmpty() == true)
                                    bloodPressure.systolicValue?.toInt() else null
                            codedEntry.textValue = bloodPressure.systolicValue
                        }

                        val systolicObservation = Observation().apply {
                            this.codeId = bloodPressure.systolicCode
                            this.abnormalValue = getEncounterEventFlag(eventKey)
                            this.textValue = bloodPressure.systolicValue
                            this.numericValue =
                                if (bloodPressure.systolicValue?.isNotEmpty() == true)
                                    bloodPressure.systolicValue?.let { BigDecimal(it) } else null
                            this.numericUnits = "mmHg"
                            if (eventKey.associatedText != null) {
                                this.associatedText = mutableListOf(eventKey.associatedText ?: "")
                            }
                            // secondaryText carries the systolic observation's event GUID and
                            // tertiaryText the diastolic one's.
                            this.eventGuid = bloodPressure.secondaryText

                            this.effectiveDateTime =
                                eventKey.effectiveTime ?: effectiveTime
                        }
                        codedEntry.observation = systolicObservation

                        childObservations.add(codedEntry)

                        // codedEntryChild is reassigned here for the diastolic child.
                        codedEntryChild = ChildObservation()
                        codedEntryChild.codeId = bloodPressure.diastolicCode
                        codedEntryChild.numericUnits = "mmHg"

                        if (bloodPressure.diastolicValue != null) {
                            codedEntryChild.numericValue =
                                if (bloodPressure.diastolicValue?.isNotEmpty() == true)
                                    bloodPressure.diastolicValue?.toInt() else null
                            // The diastolic child copies its event GUID from secondaryText, while
                            // its nested observation uses tertiaryText.
                            codedEntryChild.textValue = bloodPressure.diastolicValue
                            codedEntryChild.eventGuid = bloodPressure.secondaryText
                        }

                        val diastolicObservation = Observation().apply {
                            this.codeId = bloodPressure.diastolicCode
                            this.abnormalValue = getEncounterEventFlag(eventKey)
                            this.textValue = bloodPressure.diastolicValue
                            this.numericValue =
                                if (bloodPressure.diastolicValue?.isNotEmpty() == true)
                                    bloodPressure.diastolicValue?.let { BigDecimal(it) } else null
                            this.numericUnits = "mmHg"
                            this.associatedText = mutableListOf(eventKey.associatedText ?: "")
                            this.eventGuid = bloodPressure.tertiaryText
                            this.effectiveDateTime =
                                eventKey.effectiveTime ?: effectiveTime
                        }
                        codedEntryChild.observation = diastolicObservation
                        childObservations.add(codedEntryChild)
                    }

                    // The section term picks the shape of the event: an observation for the listed
                    // sections, a problem, or a follow-up. Other terms build no new event.
                    when (ConsultationSectionTypeEnum.fromValue(term)) {
                        ConsultationSectionTypeEnum.ALLERGY,
                        ConsultationSectionTypeEnum.COMMENT,
                        ConsultationSectionTypeEnum.HISTORY,
                        ConsultationSectionTypeEnum.EXAMINATION,
                        ConsultationSectionTypeEnum.SOCIAL,
                        ConsultationSectionTypeEnum.FAMILYHISTORY,
                        ConsultationSectionTypeEnum.ADDITIONAL,
                        ConsultationSectionTypeEnum.PROCEDURE,
                        ConsultationSectionTypeEnum.TESTREQUEST,
                        ConsultationSectionTypeEnum.RESULT,
                        ConsultationSectionTypeEnum.ASSESSMENT -> {
                            sectionEvent = SectionEvent()
                            // Events with an annotation component send an annotated image, with
                            // each annotation's shape collection JSON cleared before upload.
                            if (eventKey.annotationComponent != null) {

                                val annotation = SectionEvent.Annotation().apply {
                                    annotatedImage = AnnotatedImage().apply {
                                        annotations = eventKey.annotationComponent?.annotations
                                        imageGuid = eventKey.annotationComponent?.name
                                        annotations?.forEach {
                                            it.shapeCollectionJson = null
                                        }
                                    }
                                    // The annotation keeps the template component GUID, the
                                    // event's own effective time, its code, and text9 and text10
                                    // as event GUID and action.
                                    componentIdentifier = eventKey.templateComponentGuid
                                    effectiveDateTime = eventKey.effectiveTime
                                    this.codeId = eventKey.annotationComponent?.code?.toLong()
                                    if (eventKey.associatedText != null) {
                                        associatedText = ArrayList(listOf(eventKey.associatedText ?: ""))
                                    }
                                    eventGuid = eventKey.text9
                                    action = eventKey.text10
                                }

                                // With feature 23 on and an event both ready and complete, the
                                // annotation becomes a child of an observation. That observation
                                // is merged into an existing section event with the same
                                // identifier when defaultSections holds one.
                                if (UserFeatureFlags.isFeature23Enabled() &&
                                    isEventReady(eventKey) && isEventComplete(eventKey)
                                ) {

                                    val observation = Observation()

                                    //if the event exists, add an observation to it
                                    val matchingEvent = findMatchingSectionEvent(defaultSections, eventKey)
                                    // Reusing the matching event lets several template rows add
                                    // children to one section event.
                                    if (matchingEvent != null) {
                                        sectionEvent = matchingEvent
                                    }

                                    observation.effectiveDateTime = effectiveTime

                                    codedEntryChild = ChildObservation()

                                    // A text5 that is empty or "0" means no coded option was
                                    // chosen, so text6 is sent as associated text; otherwise text5
                                    // is parsed as the code. Example: text5 "0" and text6 "Left
                                    // arm" send Left arm as associated text and no code.
                                    if (eventKey.text5.isNullOrEmpty() || eventKey.text5 == "0") {
                                        observation.associatedText = mutableListOf(eventKey.text6 ?: "")
                                    } else {
                                        //this string value contains the code of the selected option
                                        observation.codeId = eventKey.text5!!.toLong()
                                    }

                                    // flag2 forces a normal observation with empty text and empty
                                    // units.
                                    if (eventKey.flag2) {
                                        observation.abnormalValue = false
                                        observation.textValue = ""
                                        observation.numericUnits = ""
                                    }

                                    codedEntryChild.textValue =
                                        eventKey.codedEntry?.numericValue?.value
                                    codedEntryChild.numericValue =
                                        eventKey.codedEntry?.numericValue?.value?.toInt()
                                    codedEntryChild.numericUnits =
                                        eventKey.codedEntry?.numericValue?.units
                                    codedEntryChild.annotation = annotation
                                    childObservations.add(codedEntryChild)
                                    // The first event for a section creates its observation with
                                    // the child list; later events for the same section append
                                    // their children instead.
                                    if (sectionEvent.observation?.childObservations == null) {
                                        observation.childObservations = childObservations
                                        sectionEvent.observation = observation
                                    } else {
                                        sectionEvent.observation?.childObservations?.addAll(
                                            childObservations
                                        )
                                    }

                                    // text1 and text11 are stored on the section event so that
                                    // findMatchingSectionEvent can find it for later rows.
                                    sectionEvent.sectionIdentifier = eventKey.text1
                                    sectionEvent.sectionEventGuid = eventKey.text11

                                    //only add sectionEvent to list if it doesn't exist
                                    if (findMatchingSectionEvent(defaultSections, eventKey) == null) {
                                        tempSection.add(sectionEvent)
                                    }

                                    // The parent observation takes text11 as its event GUID only
                                    // when it has none yet.
                                    if (
                                        eventKey.text11?.isNotEmpty() == true &&
                                        sectionEvent.observation?.eventGuid.isNullOrEmpty()
                                    ) {
                                        sectionEvent.observation?.eventGuid =
                                            eventKey.text11
                                    }

                                    // A child counts as remaining when its observation, or failing
                                    // that its annotation, is present with an action other than
                                    // delete. Example: of two children with one deleted, the
                                    // parent keeps a null action.
                                    val children = sectionEvent.observation?.let { observeData ->
                                        observeData.childObservations?.filter {
                                            it.observation != null && it.observation?.action != AppUtils.getStringResource(
                                                SyncResources.SyncMessages.deleteAction
                                            )
                                                    || it.annotation != null && it.annotation?.action != AppUtils.getStringResource(
                                                SyncResources.SyncMessages.deleteAction
                                            )
                                        }
                                    }
                                    if (children?.isEmpty() == true) {
                                        sectionEvent.observation?.action =
                                            AppUtils.getStringResource(SyncResources.SyncMessages.deleteAction)
                                    } else {
                                        sectionEvent.observation?.action = null
                                    }
                                } else {
                                    // Otherwise the annotation is sent as its own section event,
                                    // with no parent observation.
                                    sectionEvent.annotation = annotation
                                    sectionEvent.sectionIdentifier = eventKey.text1
                                    sectionEvent.sectionEventGuid = eventKey.text11

                                    tempSection.add(sectionEvent)
                                }
                            } else {
                                // For events without an annotation, feature 23 with a ready and
                                // complete event makes a child observation merged into a matching
                                // section event; otherwise each event becomes a standalone
                                // observation.
                                val observation = Observation()

                                if (UserFeatureFlags.isFeature23Enabled() &&
                                    isEventReady(eventKey) && isEventComplete(eventKey)
                                ) {

                                    //if the event exists, add an observation to it
                                    val matchingEvent = findMatchingSectionEvent(defaultSections, eventKey)
                                    if (matchingEvent != null) {
                                        sectionEvent = matchingEvent
                                    }

                                    observation.effectiveDateTime = effectiveTime

                                    // A new child is created for this event.
                                    codedEntryChild = ChildObservation()
                                    val codedEntryAsso = Observation()

                                    if (eventKey.text5.isNullOrEmpty() || eventKey.text5 == "0") {
                                        observation.associatedText = mutableListOf(eventKey.text6 ?: "")
                                    } else {
                                        observation.codeId = eventKey.text5!!.toLong()
                                    }

                                    if (eventKey.flag2) {
                                        observation.abnormalValue = false
                                        observation.textValue = ""
                                        observation.numericUnits = ""
                                    }

                                    codedEntryAsso.codeId = codeId
                                    codedEntryAsso.abnormalValue = getEncounterEventFlag(eventKey)
                                    codedEntryAsso.textValue =
                                        eventKey.codedEntry?.numericValue?.value
                                    // numericValue is set only for a non-empty text value, and
                                    // BigDecimal needs that text to be numeric.
                                    if (codedEntryAsso.textValue?.isNotEmpty() == true) {
                                        codedEntryAsso.numericValue =
                                            BigDecimal(codedEntryAsso.textValue)
                                    }

                                    codedEntryAsso.numericUnits =
                                        eventKey.codedEntry?.numericValue?.units ?: ""

                                    codedEntryAsso.associatedText = mutableListOf(eventKey.associatedText ?: "")

                                    // Uncoded entries, with a code that is null or 0, send the
                                    // uncoded term instead.
                                    if (codeId == null || codeId.toInt() == 0)
                                        codedEntryAsso.term = eventKey.uncodedTerm

                                    codedEntryAsso.componentIdentifier = eventKey.templateComponentGuid
                                    codedEntryAsso.effectiveDateTime =
                                        eventKey.effectiveTime ?: effectiveTime
                                    codedEntryAsso.abnormalValue = getEncounterEventFlag(eventKey)

                                    codedEntryChild.observation = codedEntryAsso

                                    childObservations.add(codedEntryChild)

                                    // Qualifiers come from the coded entry when there is one.
                                    eventKey.codedEntry?.let {
                                        codedEntryAsso.Qualifiers = it.qualifierIdentifierValues
                                    }

                                    if (sectionEvent.observation?.childObservations == null) {
                                        observation.childObservations = childObservations
                                        sectionEvent.observation = observation
                                    } else {
                                        sectionEvent.observation?.childObservations?.addAll(
                                            childObservations
                                        )
                                    }

                                    sectionEvent.sectionIdentifier = eventKey.text1
                                    sectionEvent.sectionEventGuid = eventKey.text11

                                    //only add sectionEvent to list if it doesn't exist
                                    if (findMatchingSectionEvent(defaultSections, eventKey) == null) {
                                        tempSection.add(sectionEvent)
                                    }
                                    // The child's event GUID and action come from text9 and text10
                                    // of this row.
                                    codedEntryAsso.eventGuid = eventKey.text9
                                    codedEntryAsso.action = eventKey.text10

                                    if (
                                        eventKey.text11?.isNotEmpty() == true &&
                                        sectionEvent.observation?.eventGuid.isNullOrEmpty()
                                    ) {
                                        sectionEvent.observation?.eventGuid =
                                            eventKey.text11
                                    }

                                    // The parent event is marked deleted when none of its children remain.
                                    val children = sectionEvent.observation?.let { observeData ->
                                        observeData.childObservations?.filter {
                                            it.observation != null && it.observation?.action != AppUtils.getStringResource(
                                                SyncResources.SyncMessages.deleteAction
                                            )
                                                    || it.annotation != null && it.annotation?.action != AppUtils.getStringResource(
                                                SyncResources.SyncMessages.deleteAction
                                            )
                                        }
                                    }
                                    if (children?.isEmpty() == true) {
                                        sectionEvent.observation?.action =
                                            AppUtils.getStringResource(SyncResources.SyncMessages.deleteAction)
                                    } else {
                                        sectionEvent.observation?.action = null
                                    }
                                } else {

                                    // Standalone observation: code, associated text, numeric value
                                    // and units come straight from the event. Units default to an
                                    // empty string when a value exists without them.
                                    observation.codeId = codeId
                                    observation.associatedText = eventKeyAssociatedText
                                    if (eventKey.codedEntry?.numericValue?.value != null) {
                                        observation.textValue =
                                            eventKey.codedEntry?.numericValue?.value
                                        if (eventKey.codedEntry?.numericValue?.value?.isNotEmpty() == true) {
                                            observation.numericValue =
                                                eventKey.codedEntry?.numericValue?.value?.let { BigDecimal(it) }
                                        }
                                        observation.numericUnits =
                                            eventKey.codedEntry?.numericValue?.units ?: ""
                                    }

                                    if (codeId == null || codeId.toInt() == 0)
                                        observation.term = eventKey.uncodedTerm

                                    observation.componentIdentifier = eventKey.templateComponentGuid
                                    observation.effectiveDateTime = eventKey.effectiveTime ?: effectiveTime

                                    observation.abnormalValue = getEncounterEventFlag(eventKey)

                                    eventKey.codedEntry?.let {
                                        observation.Qualifiers = it.qualifierIdentifierValues
                                    }

                                    if (codedEntryChild != null) {
                                        observation.childObservations = childObservations
                                    }
                                    sectionEvent.observation = observation
                                    sectionEvent.sectionIdentifier = eventKey.text1
                                    sectionEvent.sectionEventGuid = eventKey.text11

                                    tempSection.add(sectionEvent)

                                    // eventGuid and action are set after the event has been added;
                                    // the list holds the same object, so both still reach the
                                    // body.
                                    observation.eventGuid = eventKey.text9
                                    observation.action = eventKey.text10
                                }
                            }
                        }

                        ConsultationSectionTypeEnum.PROBLEM -> {

                            val problem = Problem()
                            with(problem) {

                                // With feature 23 and a coded entry whose flag1 is false, the
                                // problem's details come from problemInfo; if problemInfo is null,
                                // the problem is left empty.
                                if (UserFeatureFlags.isFeature23Enabled() &&
                                    eventKey.codedEntry?.flag1 == false
                                ) {
                                    eventKey.codedEntry?.problemInfo?.let { problemInfo ->
                                        this.episodeStatus = problemInfo.episodeStatus
                                        this.associatedText = eventKeyAssociatedText
                                        this.componentIdentifier = eventKey.templateComponentGuid
                                        this.effectiveDateTime = eventKey.effectiveTime ?: effectiveTime
                                        this.codeId = codeId
                                        this.problemStatus = problemInfo.problemStatus
                                        this.significance = problemInfo.significance
                                        this.durationDays = problemInfo.durationDays
                                        this.onsetEndDateTime = problemInfo.onsetEndDateTime
                                        this.problemGuid = problemInfo.problemGuid
                                        this.onsetStartDateTime = problemInfo.onsetStartDateTime
                                    }
                                } else {
                                    // Otherwise the problem is sent as a new episode, active and
                                    // minor.
                                    this.episodeStatus = EpisodeStatus.NEWEPISODE.status
                                    this.associatedText = eventKeyAssociatedText
                                    this.componentIdentifier = eventKey.templateComponentGuid
                                    this.effectiveDateTime = eventKey.effectiveTime ?: effectiveTime
                                    this.codeId = codeId
                                    this.problemStatus = ProblemStatus.ACTIVE.status
                                    this.significance = ProblemSignificance.MINORPROBLEM.significance

                                    eventKey.codedEntry?.let {
                                        this.qualifiers = it.qualifierIdentifierValues
                                    }
                                }

                                // Qualifiers are assigned again after either branch, so the coded
                                // entry's qualifiers are always the ones sent.
                                eventKey.codedEntry?.let {
                                    this.qualifiers = it.qualifierIdentifierValues
                                }

                                this.eventGuid = eventKey.text9
                                this.action = eventKey.text10

                            }

                            // sectionEvent is replaced here, so the section placement after the
                            // switch sees this problem event.
                            sectionEvent = SectionEvent()
                            sectionEvent.problem = problem

                            val problemEventsOfEachRow = ArrayList<SectionEvent>()
                            problemEventsOfEachRow.add(sectionEvent)
                            // Each problem gets its own section, typed by its term without spaces.
                            // These go to sections, not defaultSections, for buildProblemSections
                            // to place.
                            val problemSection = Sections().apply {
                                this.events = problemEventsOfEachRow
                                // Removing all whitespace lets a term with spaces match the
                                // section type values.
                                this.sectionType =
                                    term?.replace("\\s".toRegex(), "")
                            }

                            sections.add(problemSection)
                        }

                        // Follow-up events become diary entries in tempSection.
                        ConsultationSectionTypeEnum.FOLLOWUP -> {
                            val diary = Diary()
                            with(diary) {

                                this.associatedText = ArrayList(eventKeyAssociatedText)
                                this.codeId = codeId
                                this.componentIdentifier = eventKey.templateComponentGuid
                                this.effectiveDateTime = eventKey.effectiveTime ?: effectiveTime

                                eventKey.codedEntry?.let {
                                    this.qualifiers = it.qualifierIdentifierValues
                                }

                                this.eventGuid = eventKey.text9
                                this.action = eventKey.text10

                            }

                            sectionEvent = SectionEvent()
                            sectionEvent.followUp = diary
                            tempSection.add(sectionEvent)
                        }

                        else -> {
                        }
                    }
                    // After building, the event joins an existing section of the same type if
                    // there is one. Without such a section, tempSection becomes a new section,
                    // unless its type is the problem type.
                    val section = term?.let {
                        findSectionByType(defaultSections, it.replace("\\s".toRegex(), ""))
                    }

                    if (section != null) {
                        // Flagged events are added only when no matching event is already in
                        // defaultSections; unflagged ones are always added.
                        if (eventKey.flag) {
                            //don't add to the list if it already exists
                            if (findMatchingSectionEvent(defaultSections, eventKey) == null &&
                                sectionEvent != null
                            ) {
                                section.events?.add(sectionEvent)
                            }
                        } else {
                            sectionEvent?.let {
                                section.events?.add(it)
                            }
                        }
                    } else {
                        // A new section copies tempSection, so later changes to tempSection do not
                        // affect it.
                        val sectionObject = Sections().apply {
                            this.events = ArrayList(tempSection)
                            this.sectionType =
                                term?.replace("\\s".toRegex(), "")
                        }
                        // Problem sections never go into defaultSections, because they were
                        // already added to sections above.
                        if (sectionObject.sectionType != ConsultationSectionTypeEnum.PROBLEM.value)
                            defaultSections.add(sectionObject)
                    }
                }
            }
        }

        // Every path through buildProblemSections adds at least one page; the pages[0] accesses
        // below rely on that.
        buildProblemSections(pages,
            sections,
            defaultSections, localConsultationId, postBody.patientId
        )

        // The photo document section is added only with phase two on, at least one page, a
        // non-null consent value and pending records. hasConsultationPhotos is queried again here.
        if (UserFeatureFlags.isPhaseTwoEnabled() &&
            pages.isNotEmpty() && (photoConsentValue != null)) {
            if (postBody.patientId?.let { hasConsultationPhotos(it) } == true) {
                pages[0].sections?.add(Sections().apply {
                    val user = UserSessionCache.getUser()
                    if (user != null) {
                        this.sectionType = ConsultationSectionTypeEnum.DOCUMENT.value
                        // Photos are matched by consultation GUID, bound as an argument, together
                        // with patient id and user role, and each becomes a document event.
                        val cursor = rawQuery(
                            "SELECT FileName, DocumentGuid, PreSignedDateTime, SizeInBytes FROM ConsultationPhoto WHERE ConsultationGuid=? AND PatientId=${postBody.patientId} AND UserRoleId=${user.userInRoleId}",
                            arrayOf(postBody.consultationGuid.toString())
                        )

                        this.events = readPhotoDocumentEvents(cursor)
                        cursor?.close()
                    }
                })
            }
        }

        // Edited consultations also send the original consultation GUID when stored, the edited
        // linked documents on the first page, and the latest patient audit entry id.
        if (editConsultation) {
            val value = cursor.getString(cursor.getColumnIndex("ConsultationGuid"))
            if (value != null) postBody.editConsultationGuid = value

            // Linked documents always go on the first page.
            pages[0].sections?.let {
                addDocumentEvents(it, cursor)
            }

            // A missing audit entry id is read as a long from the cursor.
            postBody.latestPatientAuditEntryId =
                cursor.getLong(cursor.getColumnIndex("LatestPatientAuditEntryId"))
        }

        postBody.pages = pages
        // Resources are sent only when AppUtils.getPatientVersion is 2 or more; otherwise the
        // field is set to null.
        if (AppUtils.getPatientVersion() >= 2) {
            postBody.resources = resources
        } else {
            postBody.resources = null
        }
    }

    /**
     * Supplies a template event only for edited consultations that have nothing else to send.
     */
    private fun applyEventTemplateJson(templates: List<FilledTemplate>,
                                       sections: ArrayList<NewConsultationPostBody.Pages.Sections>,
                                       cursor: Cursor) {
        // SingleEventTemplateJson is copied onto the first template's event only when no default
        // section exists and no template has an event; the text must be non-empty.
        if (sections.isEmpty() && templates.none { it.event != null }) {
            val text = cursor.getString(cursor.getColumnIndex("SingleEventTemplateJson"))
            if (!text.isNullOrEmpty()) {
                templates.firstOrNull()?.event = text
            }
        }
    }

    /**
     * Arranges consultation sections into pages. The problemSections parameter receives the
     * non-problem sections, which always share the first page. With no problem sections, one page
     * holds them all; otherwise the page layout stored for the consultation decides where each
     * problem section goes.
     */
    private fun buildProblemSections(pageList : MutableList<NewConsultationPostBody.Pages>, sectionList : ArrayList<NewConsultationPostBody.Pages.Sections>,
        problemSections : ArrayList<NewConsultationPostBody.Pages.Sections>, consultationId : Int, patientId: Int?) {

        if (sectionList.isNotEmpty()) {

            // Only the last ConsultationPages row for the consultation is kept.
            var existingPage : ConsultationPagesDBEntity? = null

            var query: String =
                    "Select * from ConsultationPages WHERE LocalConsultationId = ${consultationId}"
            var cursor = rawQuery(query, null)

            // Each row replaces the previous value of existingPage.
            if (cursor?.moveToFirst() == true) {
                while (!cursor.isAfterLast) {
                    // Read data from current row
                    existingPage = ConsultationPagesDBEntity()

                    existingPage.consultationPagesId =
                        cursor.getInt(cursor.getColumnIndex("ConsultationPagesId"))
                    existingPage.localConsultationId =
                        cursor.getInt(cursor.getColumnIndex("LocalConsultationId"))
                    existingPage.consultationPagesJson =
                        cursor.getString(cursor.getColumnIndex("ConsultationPagesJson"))

                    // Move to the next row
                    cursor.moveToNext()
                }
            }
            cursor?.close()

            var existingPages : List<ConsultationPages>? = null

            // Stored page JSON is parsed only when present; without it, the layout falls back to
            // one problem section per page.
            if (existingPage != null && existingPage.consultationPagesJson != null) {
                existingPages = JsonUtils.fromJson<ArrayList<ConsultationPages>>(
                    existingPage.consultationPagesJson!!,
                    object : TypeToken<ArrayList<ConsultationPages>>() {}.type
                )
            }

            // For every stored page, its first problem section, or null, is collected, so the list
            // has one entry per stored page.
            var problemSectionAllPages : MutableList<com.beltalia.emismobile.entities.consultation.Sections?> = mutableListOf()
            if (existingPages != null) {
                for (page in existingPages) {
                    problemSectionAllPages.add(page?.sections?.firstOrNull { it.sectionType == ConsultationSectionTypeEnum.PROBLEM.value })
                }
            }

            if (problemSectionAllPages.isNotEmpty()) {
                // The patient's stored problems, newest first, are passed through
                // AppUtils.removeListenersWithOrganisation and loaded once for resolving problem
                // GUIDs below.
                val problems = if (patientId == null) null else {
                    val user = UserSessionCache.getUser()
                    AppUtils.removeListenersWithOrganisation(
                        if (user != null) readProblems(
                            rawQuery(
                                "Select pr.*,sr.DisplayName as SharedDisplayName from Problem pr left outer join SharedOrganisation sr on pr.OrganisationId=sr.Id and pr.PatientId=sr.PatientId and pr.UserId=sr.UserId where pr.PatientId=" + patientId + " and pr.UserId=" + user.userId + " order by datetime(pr.OrderDate) DESC,pr.Type DESC",
                                null
                            )
                        ) else ArrayList<ProblemsEntry>()
                    )
                }

                var problemSectionIndex = 0
                problemSectionAllPages.forEachIndexed { index, problemSection ->
                    val page = NewConsultationPostBody.Pages()

                    // A new problem section matches a stored page when the event GUIDs of their
                    // first problem events are equal. Example: stored pages [P1, P2] and new
                    // sections [P2] put P2 at index 1 and rebuild page 0 from the stored P1 event.
                    val sectionInPage =
                        sectionList.firstOrNull {
                            // Both sides read events[0], so every problem section is expected to
                            // hold at least one event.
                            it.events?.get(0)?.problem?.eventGuid == problemSection?.events?.get(
                                0
                            )?.problem?.eventGuid
                        }

                    if (sectionInPage != null) {
                        if (problemSectionIndex == 0) addSectionToPage(
                            problemSections,
                            pageList,
                            page,
                            sectionInPage,
                            problemSectionIndex
                        )
                        else addSectionToPage(
                            arrayListOf(),
                            pageList,
                            page,
                            sectionInPage,
                            problemSectionIndex
                        )
                        // Matched sections are marked so that the pass at the end does not add
                        // them again.
                        sectionInPage.sectionAdded = true
                    } else {
                        val problem =
                            NewConsultationPostBody.Pages.Sections.SectionEvent.Problem()
                        val event =
                            problemSection?.events?.get(0)?.problem

                        event?.let {
                            // The episode status is converted from the stored label to the post
                            // label, except for past ended problems, which send none.
                            if (event.problemStatus != ProblemStatusEnum.PAST_ENDED_PROBLEM.apiLabel)
                                problem.episodeStatus =
                                    ProblemEpisodeEnum.getPostLabelByGetLabel(event.episodeStatus)
                            problem.associatedText = event.associatedText
                            problem.componentIdentifier = event.componentIdentifier
                            problem.effectiveDateTime = event.effectiveDateTime
                            problem.codeId = event.codeId
                            problem.problemStatus = event.problemStatus
                            problem.significance = event.significance
                            problem.durationDays = event.durationDays
                            problem.qualifiers =
                                toQualifierValues(event.qualifiers)
                            problem.eventGuid = event.eventGuid

                            val qualifiers = problem.qualifiers
                            val codeId = event.codeId.toString()
                            // The Code table supplies the SNOMED concept id used to match stored
                            // problems; an unknown code gives an empty Code.
                            val code = UserSessionCache.getUser()?.let { user ->
                                readCode(
                                    rawQuery(
                                        "Select DISTINCT CodeId,Term,Unit,Numeric,SnomedConceptId from Code WHERE Cdb = " + user.cdb + " AND CodeId = '" + codeId + "'",
                                        null
                                    )
                                )
                            }

                            // matchingProblems are the stored problems with the same code,
                            // qualifiers or concept id; the three finders below all search within
                            // them.
                            val matchingProblems = ProblemFilters.selectProblems(
                                event.codeId?.toString(),
                                qualifiers as ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>?,
                                problems,
                                code?.snomedConceptId
                            )
                            // activeProblem and activeEpisode are looked up against the event's
                            // effective date.
                            val activeProblem = ProblemFilters.findActive(
                                matchingProblems,
                                event.effectiveDateTime,
                                event.eventGuid
                            )
                            // activeEpisode is found separately from activeProblem.
                            val activeEpisode =
                                ProblemFilters.findActiveAt(matchingProblems, event.effectiveDateTime)

                            // For NEW_EPISODE, the problem links to the active episode's problem
                            // when an active problem exists and that episode is not this event.
                            // For REVIEW or FLARE_UP with no active problem, it links to the past
                            // problem only if the event is after that problem's onset. Example: an
                            // event at 2021-06-01 10:00:00 with onset 01-May-2021 links; onset
                            // 01-Jul-2021 does not.
                            var problemGuid =
                                if (event.episodeStatus == ProblemEpisodeEnum.NEW_EPISODE.apiGetLabel) {
                                    if (activeProblem != null && activeEpisode?.problemGuid != event.eventGuid)
                                        activeEpisode?.problemGuid
                                    else null
                                } else if ((event.episodeStatus == ProblemEpisodeEnum.REVIEW.apiGetLabel
                                            || event.episodeStatus == ProblemEpisodeEnum.FLARE_UP.apiGetLabel)
                                    && activeProblem == null
                                ) {
                                    ProblemFilters.findPast(
                                        matchingProblems,
                                        event.effectiveDateTime,
                                        event.eventGuid
                                    )?.takeIf {
                                        DateTimeUtils.parseToCalendar(
                                            event.effectiveDateTime,
                                            "yyyy-MM-dd HH:mm:ss"
                                        )?.time?.let { time ->
                                            time.compareTo(
                                                DateTimeUtils.parseDateLondon(
                                                    it.onsetDate,
                                                    "dd-MMM-yyyy"
                                                )
                                            ) > 0
                                        } == true
                                    }?.problemGuid
                                } else null

                            // For events already uploaded (eventGuid set), a past ended problem
                            // sends no problem GUID, and review or flare-up events prefer the
                            // problem findExcluding returns, when it returns one.
                            if (event.eventGuid != null) {
                                if (event.problemStatus == ProblemStatusEnum.PAST_ENDED_PROBLEM.apiLabel)
                                    problemGuid = null
                                else if (event.episodeStatus == ProblemEpisodeEnum.REVIEW.apiGetLabel
                                    || event.episodeStatus == ProblemEpisodeEnum.FLARE_UP.apiGetLabel
                                ) {
                                    val excludedProblem = ProblemFilters.findExcluding(
                                        matchingProblems,
                                        event.effectiveDateTime,
                                        event.eventGuid
                                    )
                                    if (excludedProblem != null) {
                                        problemGuid = excludedProblem.problemGuid
                                    }
                                }
                            }

                            // The problem GUID is null when none of the rules above picked one.
                            problem.problemGuid = problemGuid
                        }

                        val sectionEvent =
                            NewConsultationPostBody.Pages.Sections.SectionEvent()
                        sectionEvent.problem = problem
                        val sectionEventList =
                            ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent>()
                        sectionEventList.add(sectionEvent)
                        val postSection = NewConsultationPostBody.Pages.Sections()
                        postSection.events = sectionEventList
                        // The rebuilt section keeps the stored section type, so the page keeps the
                        // type it had before.
                        postSection.sectionType = problemSection?.sectionType

                        if (problemSectionIndex == 0) addSectionToPage(
                            problemSections,
                            pageList,
                            page,
                            postSection,
                            problemSectionIndex
                        )
                        else addSectionToPage(
                            arrayListOf(),
                            pageList,
                            page,
                            postSection,
                            problemSectionIndex
                        )
                    }

                    problemSectionIndex += 1
                }

                // Problem sections that matched no stored page are added at the end, each on its
                // own page.
                sectionList.filter { !it.sectionAdded }.forEach {
                    val page = NewConsultationPostBody.Pages()
                    // When the first page has null sections, a page carrying the other sections is
                    // first inserted at index 0.
                    if (pageList.isNotEmpty() && pageList[0].sections == null) {
                        page.sections = problemSections
                        pageList.add(0, page)
                    }

                    addSectionToPage(arrayListOf(), pageList, page, it, null)
                }
            } else {
                //No problem section
                sectionList.forEachIndexed { index, section ->
                    val page = NewConsultationPostBody.Pages()
                    //For root page
                    if (index == 0) addSectionToPage(
                        problemSections,
                        pageList,
                        page,
                        section,
                        index
                    )
                    else addSectionToPage(arrayListOf(), pageList, page, section, index)
                    // Without stored pages, each problem section gets a page in order, and the
                    // first page also carries the other sections.
                    section.sectionAdded = true
                }
            }
        } else {
            //No sections, single page with the problem sections
            val page = NewConsultationPostBody.Pages()
            // With no problem sections, the other sections form the only page.
            page.sections = problemSections
            pageList.add(page)
        }
    }

    /**
     * Appends section to the list passed as page and makes that list the page's sections, then
     * inserts the page at index, or at the end when index is null. Passing problemSections puts
     * the non-problem sections on the same page; passing a fresh list gives a page with one
     * section.
     */
    private fun addSectionToPage(
        page: ArrayList<NewConsultationPostBody.Pages.Sections>,
        pageList: MutableList<NewConsultationPostBody.Pages>,
        pagedItem: NewConsultationPostBody.Pages,
        section: NewConsultationPostBody.Pages.Sections,
        index: Int?
    ) {
        // The caller's list is changed in place, so problemSections itself gains the section.
        page.add(section)
        pagedItem.sections = page
        if (index != null) {
            pageList.add(index, pagedItem)
        } else {
            pageList.add(pagedItem)
        }
    }

    /**
     * Copies the identifier and value of each qualifier. Null or empty input returns null, not an
     * empty list.
     */
    private fun toQualifierValues(qualifiers: ArrayList<Qualifier>?)
            : ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>? {
        var result: ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>? = null

        qualifiers?.forEach {
            val qualifier = NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue()
            qualifier.identifier = it.identifier
            qualifier.value = it.value
            // The result list is created only when a first qualifier exists.
            if (result == null)
                result = ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>()
            result?.add(qualifier)
        }

        return result
    }
    /**
     * True when text9 is empty; otherwise both text9 and text11 must be set. Example: text9 "g"
     * with text11 null gives false.
     */
    private fun isEventComplete(event: EncounterEvent): Boolean {
        return if (event.text9.isNullOrEmpty()) {
            true
        } else {
            // With text9 set, this and isEventReady apply the same test.
            !event.text9.isNullOrEmpty() && !event.text11.isNullOrEmpty()
        }
    }

    /**
     * With text9 empty, readiness is the event's flag; for example, text9 null and flag true gives
     * true.
     */
    private fun isEventReady(event: EncounterEvent): Boolean {
        return if (event.text9.isNullOrEmpty()) {
            event.flag
        } else {
            !event.text9.isNullOrEmpty() && !event.text11.isNullOrEmpty()
        }
    }

    /**
     * Returns the first match across all sections, or null.
     */
    private fun findMatchingSectionEvent(sections: ArrayList<NewConsultationPostBody.Pages.Sections>,
                                         event: EncounterEvent): NewConsultationPostBody.Pages.Sections.SectionEvent? {
        // With no text11, events are matched by text1 against sectionIdentifier; with text11, by
        // sectionEventGuid.
        if (event.text11.isNullOrEmpty()) {
            sections.forEach { section ->
                section.events?.forEach { sectionEvent ->
                    if (event.text1 == sectionEvent.sectionIdentifier) {
                        return sectionEvent
                    }
                }
            }
        } else if (!event.text11.isNullOrEmpty()) {
            sections.forEach { section ->
                section.events?.forEach { sectionEvent ->
                    if (event.text11 == sectionEvent.sectionEventGuid) {
                        return sectionEvent
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns deleted consultation records of the current user.
     *
     * @param patientId patient ID used as the query filter; `-1` returns those of all patients without drafted records
     */
    override fun getDeleteConsultationBodies(patientId: Int): ArrayList<DeleteConsultationPostBody> {
        // Reads pending consultation deletions for the user.
        val sqlQuery: String
        val user = UserSessionCache.getUser()

        if (user != null) {
            // -1 applies the drafted-patient subquery; any other value restricts the result to one
            // patient.
            sqlQuery = "SELECT * FROM LocalDeleteConsultation" + " WHERE" + " UserId = " +
                    user.userId + if (patientId != -1)
                " AND ( PatientId = $patientId)" else " AND PatientId" + " IN ( SELECT PatientId" +
                    " FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted" +
                    " FROM LocalConsultation" + " GROUP BY PatientId" + " UNION SELECT PatientId" +
                    " ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted" + " from LocalTask" +
                    " GROUP BY PatientId" + " UNION SELECT PatientId" +
                    " , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted" + " from LocalPatientSchedule" +
                    " GROUP BY PatientId" + " UNION SELECT PatientId" +
                    " , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted" + " from LocalMedication" +
                    " GROUP BY PatientId" + " UNION SELECT PatientId" +
                    " , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted" + " from CancelledPatientSchedule" +
                    " GROUP BY PatientId" + " UNION SELECT PatientId" +
                    " , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted" + " from LocalInboundReferral" +
                    " GROUP BY PatientId" + " UNION SELECT PatientId" +
                    " , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted" + " from LocalCarePlan" +
                    " GROUP BY PatientId" + " UNION SELECT PatientId" +
                    " , 0 AS aggIsDrafted" + " from LocalEndCarePlan" + " GROUP BY PatientId" +
                    " UNION SELECT PatientId" + " , 0 AS aggIsDrafted" + " from LocalDeleteCarePlan" +
                    " GROUP BY PatientId)" + " PatientDraftStatus" + " GROUP BY PatientId" +
                    " HAVING SUM(aggIsDrafted)=0)"
            // readDeleteConsultations closes the cursor, and the close below also runs.
            val cursor = rawQuery(sqlQuery, null)
            val deletedConsultations = readDeleteConsultations(cursor)
            cursor?.close()
            return deletedConsultations
        }
        return arrayListOf()
    }

    /**
     * Deletes LocalDeleteConsultation row(s) of the given id and patient.
     *
     * @param deleteConsultationId : input parameter of type Int
     * @param patientId : input parameter of type Long
     * @return : Returns number of rows deleted, 0 if nothing deleted
     */
    override fun deleteLocalDeleteConsultation(deleteConsultationId: Int, patientId: Long): Int? {
        // Both values are written into the condition text, with the id in quotes.
        val constraint = "LocalDeleteConsultationId = '$deleteConsultationId' AND " +
                "PatientId = $patientId"

        return deleteRows("LocalDeleteConsultation", constraint, null)
    }

    /**
     * Stores the sync error of a deleted consultation.
     *
     * @param localDeleteConsultationId local table auto id
     * @param patientId patient ID
     * @param errorMessage error message to store
     * @param isSyncFailed sync failed flag to store
     * @return number of rows affected
     */
    override fun updateDeleteConsultationSyncStatus(
        localDeleteConsultationId: Int,
        patientId: Int,
        errorMessage: String,
        isSyncFailed: String
    ): Int? {
        // Stores the error message and failure flag on the deletion row for this id and patient.
        val values = ContentValues()
        values.put("ErrorMessage", errorMessage)
        values.put("IsSyncFailed", isSyncFailed)
        return updateRows("LocalDeleteConsultation", values,
            "LocalDeleteConsultationId = $localDeleteConsultationId AND PatientId = $patientId", null)
    }

    /**
     * Checks whether the current user role has captured photos for the given patient.
     *
     * @param patientId patient ID
     */
    override fun hasConsultationPhotos(patientId: Int): Boolean {
        // Counts the patient's photos for the role regardless of IsUploaded or consultation, so
        // any captured photo counts.
        val user = UserSessionCache.getUser()

        if (user != null) {
            val constraint =
                "SELECT count(DocumentGuid) " +
                    "as Count FROM ConsultationPhoto " +
                    "WHERE PatientId " +
                    "= $patientId AND UserRoleId = " +
                    user.userInRoleId

            // Returns false when no user is cached.
            return countRows(constraint) > 0
        }
        return false
    }

    /**
     * Deletes the captured photos of a consultation
     *
     * @param consultationGuid consultationGuid
     * @param userRoleId parameter integer
     */
    override fun deleteConsultationPhotos(consultationGuid: String, userRoleId: Int): Int? {
        // The role comes from the argument, not from the cached user.
        val constraint =
            "UserRoleId = $userRoleId " +
                "AND ConsultationGuid = ?"

        // The consultation GUID is bound as an argument.
        return deleteRows("ConsultationPhoto", constraint, arrayOf(consultationGuid))
    }

    /**
     * Removes the consultation pages of a local consultation
     *
     * @param localConsultationId local table auto id
     * @return number of rows affected: 0 if none
     */
    override fun deleteConsultationPages(localConsultationId: Int): Int? {
        // Removes the stored page layout of one local consultation.
        val constraint = "LocalConsultationId = $localConsultationId"
        return deleteRows("ConsultationPages", constraint, null)
    }

    //region Null Interface Implementations
    override fun saveInboundReferral(localInboundReferral: LocalInboundReferral): Int {
        // Returns 0 without touching the database.
        return 0
    }

    override fun countRecordsByKey(id: String, syncStatus: String): Int {
        // Returns 0 without touching the database.
        return 0
    }
    //endregion

    private fun buildPatientValues(patientDetails: PatientDetails, userId: Int): ContentValues {
        // Builds the column values shared by patient insert and update. Organisation columns are
        // put only when a local organisation exists, ClinicalVersionNumber only with feature 9,
        // PatientStatus only from session id 9, and the main language columns only with a main
        // language; any column left out is not changed by an update.
        val values = ContentValues()
        values.put("Id", patientDetails.id)

        // Get local organisation and set values if not null
        val localOrganisation: LocalOrganisation? = patientDetails.localOrganisation
        if (localOrganisation != null) {
            // The organisation id and name are read back by toPatientDetails from the same
            // columns.
            values.put("LocalOrganisationId", localOrganisation.organisationId)
            if (UserFeatureFlags.isFeature9Enabled()) {
                values.put("ClinicalVersionNumber", localOrganisation.clinicalVersionNumber)
            }
            values.put("LocalOrganisationName", localOrganisation.displayName)
        }

        values.put("PrimaryIdentifier", patientDetails.primaryIdentifier)
        values.put("PrimaryIdentifierType", patientDetails.primaryIdentifierType)
        values.put("Name", patientDetails.name)

        values.put("Gender", patientDetails.gender)
        values.put("Age", patientDetails.age)
        values.put("BirthDateTime", patientDetails.birthDate)
        values.put("DeathDateTime", patientDetails.deathDate)
        values.put("Address", patientDetails.address)
        values.put("PostCode", patientDetails.postcode)

        values.put("MobilePhone", patientDetails.mobilePhone)
        values.put("WorkPhone", patientDetails.workPhone)
        values.put("Email", patientDetails.primaryEmailAddress)
        values.put("HomePhone", patientDetails.homePhone)

        // Every save resets IsSharedDataAvailable to false, so savePatient must run before the
        // record sections are saved, or the marks they set are lost.
        values.put("IsSharedDataAvailable", false)
        values.put("UsualGp", patientDetails.usualGP)
        values.put("Version", patientDetails.version)
        values.put("AccessInstructions", patientDetails.accessInstructions)

        // Get patient associates and save if not empty
        val patientAssociates: JsonArray? = patientDetails.patientAssociates
        var patientAssociatesString: String? = null
        // An empty associates array is stored as NULL; toPatientDetails reads empty values back as
        // null.
        if (patientAssociates != null && patientAssociates.size() > 0) {
            patientAssociatesString = patientAssociates.toString()
        }
        values.put("PatientAssociatesJsonValue", patientAssociatesString)

        // Every row written here belongs to the user passed in.
        values.put("UserId", userId)
        values.put(
            "InactivePatientConsentRequired",
            patientDetails.inactivePatientAccessConsentRequired
        )

        // Get contacts and save to string
        val patientProfessionalContacts = patientDetails.patientProfessionalContacts
        if (patientProfessionalContacts != null) {
            // Contacts are serialised by Gson and parsed again as a JSONArray. A JSONException is
            // printed and the column is left out.
            val patientProfessionalContactsJson = Gson().toJson(patientProfessionalContacts)
            try {
                values.put(
                    "PatientProfessionalContactsJsonValue",
                    JSONArray(patientProfessionalContactsJson).toString()
                )
            } catch (e1: JSONException) {
                e1.printStackTrace()
            }
        }

        // PatientStatus is written only when the session id is at least 9.
        if (AppUtils.isSessionIdAtLeast(9)) {
            values.put("PatientStatus", patientDetails.patientStatus)
        }

        values.put("CaseloadPatientStatusDate", patientDetails.caseloadPatientStatusDate)

        // displayName is stored in ErrorMessage, the same column toPatientDetails reads it from.
        values.put("ErrorMessage", patientDetails.displayName)
        values.put("OrganisationName", patientDetails.patientRegisteredOrganisation)
        values.put(
            "OrganisationTelephoneNumber",
            patientDetails.patientRegisteredOrgTelephoneNumber
        )

        // Get main language object
        val mainLanguage: MainLanguage? = patientDetails.mainLanguage
        // Interpreter and language columns are written only together with a main language.
        if (mainLanguage != null) {
            values.put("MainLanguageTerm", mainLanguage.term)
            values.put("InterpreterRequired", patientDetails.interpreterRequired)
            values.put("MainLanguageCode", mainLanguage.codeId)
        }

        return values
    }

    /**
     * Maps every row to PatientDetails and loads its shared organisations, one query per patient,
     * then closes the cursor.
     */
    private fun readPatients(cursor: Cursor?): List<PatientDetails> {
        val patientDetails: MutableList<PatientDetails> = ArrayList<PatientDetails>()

        // Check if we retrieved data and move to first patient detail
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Read patient details and add to list of patients
                val patientDetail: PatientDetails = toPatientDetails(cursor)
                // Read shared organisations and assign to patient
                patientDetail.sharingOrganisations = loadSharedOrganisations(patientDetail.internalId)
                // Patients are added in cursor order.
                patientDetails.add(patientDetail)
                cursor.moveToNext()
            }
        }

        cursor?.close()
        return patientDetails
    }

    /**
     * Reads the Count column of the last row. The count queries here return one row, so that is
     * the count, and no row gives 0.
     */
    private fun countRows(sqlQuery: String): Int {
        val cursor: Cursor? = rawQuery(sqlQuery, null)
        var count = 0

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // The query must alias its count as Count.
                count = cursor.getInt(cursor.getColumnIndex("Count"))
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return count
    }

    /**
     * Build SectionEvent observation object with the given values.
     *
     * @param codeId photo consent value; no event is built when it is null
     * @param effectiveDateTime observation event date
     * @return SectionEvent object
     */
    private fun buildObservationEvent(
        codeId: String?,
        effectiveDateTime: String?,
        cursor: Cursor,
        isConsentEvent: Boolean
    ): NewConsultationPostBody.Pages.Sections.SectionEvent? {
        // A null consent value yields no event.
        return if (codeId != null) {
            val observation = NewConsultationPostBody.Pages.Sections.SectionEvent.Observation()
            // Every consent event uses the same fixed code.
            observation.codeId = "637961000000116".toLong()
            observation.effectiveDateTime = effectiveDateTime

            if (isConsentEvent) {
                observation.eventGuid = cursor.getString(cursor.getColumnIndex("PhotoConsentEventGuid"))
                // For consent edits, the stored PhotoConsentEventGuid is reused, and a dissent
                // value sets the deactivate action; other values send no action.
                if (codeId == PhotoConsentEnum.PHOTO_HAS_EXPRESSED_DISSENT.value) {
                    observation.action = AppUtils.getStringResource(SyncResources.SyncMessages.deactivateAction)
                }
            }

            val sectionEvent = NewConsultationPostBody.Pages.Sections.SectionEvent()
            sectionEvent.observation = observation
            sectionEvent
        } else {
            null
        }
    }

    /**
     * Returns false only when a value is required and it is null or empty.
     */
    private fun isNotEmptyIfRequired(isValueRequired: Boolean, value: String?): Boolean {
        // Example: (true, "") gives false, (false, null) gives true.
        return if (isValueRequired) value != null && value.isNotEmpty() else true
    }

    /**
     * Returns true when isValueRequired is set, otherwise whether the string contains a non whitespace character.
     */
    private fun isNonBlank(value: String, isValueRequired: Boolean): Boolean {
        // Example: ("  ", false) gives false, ("", true) gives true.
        return if (isValueRequired) {
            true
        } else value.trim { it <= ' ' }.isNotEmpty()
    }

    private fun addDocumentEvents(
        sections: ArrayList<NewConsultationPostBody.Pages.Sections>,
        cursor: Cursor
    ) {
        // Only documents with isEdited set are sent. Without an existing document section, one is
        // added when at least one edited document exists; otherwise the events are appended to the
        // existing section.
        val isDocumentSectionExist =
            findSectionByType(sections, ConsultationSectionTypeEnum.DOCUMENT.value)
        val linkedDocumentList = cursor.getString(
            cursor.getColumnIndex("LinkedDocuments")
        )

        val interfaceGson = GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create()
        val listType = object : TypeToken<ArrayList<Document>>() {}.type
        val document: ArrayList<Document>? = interfaceGson.fromJson(linkedDocumentList, listType)

        val documentsSectionEventList = ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent>()
        // A null or empty document list adds nothing.
        if (document != null && document.isNotEmpty()) {
            if (isDocumentSectionExist == null) {
                val documentsSection = NewConsultationPostBody.Pages.Sections()
                documentsSection.sectionType = ConsultationSectionTypeEnum.DOCUMENT.value

                for (doc in document) {
                    if (doc.isEdited) {
                        val event = NewConsultationPostBody.Pages.Sections.SectionEvent()
                        val docObject = NewConsultationPostBody.Pages.Sections.SectionEvent.Document()

                        val associatedText = doc.associatedText?.get(0)
                        val associatedTextList = if (associatedText != null) listOf(associatedText) else ArrayList<String>()
                        val associatedTextValue = associatedText ?: ""
                        // The uploaded file name is the first associated text plus the original
                        // extension. Example: fileName "scan.PDF " with associated text "Letter"
                        // gives "Letter.PDF"; a name with no dot, "scan", gives "Letter.scan",
                        // because substringAfterLast returns the whole string.
                        val fileExtension = doc.fileName?.trim()?.substringAfterLast(".")?.trim()
                        if (fileExtension != null) {
                            docObject.fileName =
                                associatedTextValue + "." + fileExtension
                        }

                        docObject.associatedText = associatedTextList
                        docObject.DocumentGuid = doc.documentGuid
                        docObject.codeId = doc.codeId
                        docObject.effectiveDateTime = doc.effectiveDateTime
                        docObject.DocumentSizeInBytes = doc.documentSizeInBytes?.toInt()
                        docObject.eventGuid = doc.eventGuid
                        doc.action?.let { docObject.action = it }

                        event.document = docObject
                        documentsSectionEventList.add(event)
                    }
                }

                if (documentsSectionEventList.isNotEmpty()) {
                    documentsSection.events = documentsSectionEventList
                    sections.add(documentsSection)
                }
            } else {
                // Same mapping as the branch above, but the events go into the section that
                // already exists.
                for (doc in document) {
                    if (doc.isEdited) {
                        val event = NewConsultationPostBody.Pages.Sections.SectionEvent()
                        val docObject = NewConsultationPostBody.Pages.Sections.SectionEvent.Document()

                        val associatedText = doc.associatedText?.get(0)
                        val associatedTextList = if (associatedText != null) listOf(associatedText) else ArrayList<String>()
                        val associatedTextValue = associatedText ?: ""
                        val fileExtension = doc.fileName?.trim()?.substringAfterLast(".")?.trim()
                        if (fileExtension != null) {
                            docObject.fileName =
                                associatedTextValue + "." + fileExtension
                        }

                        docObject.associatedText = associatedTextList
                        docObject.DocumentGuid = doc.documentGuid
                        docObject.codeId = doc.codeId
                        docObject.effectiveDateTime = doc.effectiveDateTime
                        docObject.DocumentSizeInBytes = doc.documentSizeInBytes?.toInt()
                        docObject.eventGuid = doc.eventGuid
                        doc.action?.let { docObject.action = it }

                        event.document = docObject
                        documentsSectionEventList.add(event)
                    }
                }
                // The existing section's events list is extended in place.
                isDocumentSectionExist.events?.addAll(documentsSectionEventList)
            }
        }
    }

    /**
     * Builds one document event per captured photo and closes the cursor.
     */
    private fun readPhotoDocumentEvents(
        cursor: Cursor?
    ): ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent> {

        val sectionEvents = ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent>()

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // FileName serves both as the associated text and as the base of the .jpeg name.
                val currentId = cursor.getString(cursor.getColumnIndex("FileName"))
                val associatedText = mutableListOf(currentId)

                // Populating all the values
                val sectionEvent = NewConsultationPostBody.Pages.Sections.SectionEvent()
                val document = NewConsultationPostBody.Pages.Sections.SectionEvent.Document()

                // Example: FileName "img01" gives "img01.jpeg".
                document.fileName = "${currentId}.jpeg"
                document.associatedText = associatedText
                document.DocumentGuid = cursor.getString(cursor.getColumnIndex("DocumentGuid"))
                document.codeId = "63521000000111".toLong()
                // PreSignedDateTime is converted from yyyy-MM-dd'T'HH:mm:ss'Z' to yyyy-MM-dd
                // HH:mm:ss. For example, 2021-06-01T10:00:00Z becomes 2021-06-01 10:00:00.
                document.effectiveDateTime = DateTimeUtils.reformatDate(cursor.getString(
                    cursor.getColumnIndex("PreSignedDateTime")),
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss")
                document.DocumentSizeInBytes = cursor.getInt(cursor.getColumnIndex("SizeInBytes"))

                // Adding SectionEvent back to list
                sectionEvent.document = document
                sectionEvents.add(sectionEvent)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return sectionEvents
    }

    /**
     * Read consultation photo records from the given cursor's data.
     *
     * @param cursor database cursor
     */
    private fun readConsultationPhotos(cursor: Cursor?): ArrayList<LocalConsultationPhoto> {
        // SyncFailed, IsUploaded and IsDrafted become booleans by comparison with
        // ResourceConstants.defaultOption.
        val photos = ArrayList<LocalConsultationPhoto>()
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val photo = LocalConsultationPhoto(
                    cursor.getString(cursor.getColumnIndex("PhotoAutoId")),
                    cursor.getString(cursor.getColumnIndex("ConsultationGuid")),
                    cursor.getString(cursor.getColumnIndex("DocumentGuid")),
                    cursor.getString(cursor.getColumnIndex("PhotoFilePath")),
                    cursor.getInt(cursor.getColumnIndex("SizeInBytes")),
                    cursor.getString(cursor.getColumnIndex("FileName")),
                    cursor.getString(cursor.getColumnIndex("PreSignedURL")),
                    cursor.getString(cursor.getColumnIndex("PreSignedDateTime")),
                    cursor.getString(cursor.getColumnIndex("PhotoCapturedTime")),
                    cursor.getInt(cursor.getColumnIndex("SyncFailed"))
                        == ResourceConstants.defaultOption,
                    cursor.getInt(cursor.getColumnIndex("IsUploaded"))
                        == ResourceConstants.defaultOption,
                    cursor.getString(cursor.getColumnIndex("ErrorMessage")),
                    cursor.getInt(cursor.getColumnIndex("IsDrafted"))
                        == ResourceConstants.defaultOption,
                    cursor.getInt(cursor.getColumnIndex("PatientId")),
                    cursor.getInt(cursor.getColumnIndex("EpcPatientId")),
                    cursor.getInt(cursor.getColumnIndex("UserRoleId")),
                    cursor.getInt(cursor.getColumnIndex("Cdb")))
                photos.add(photo)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return photos
    }

    /**
     * Marks the photo as failed to sync and stores the error message.
     *
     * @param documentGuid ID of the document for which the sync has failed
     * @param errorMessage error message to store
     * @param isUploadSucessful when true, the upload status is updated as well
     */
    private fun markPhotoSyncFailed(documentGuid: String, errorMessage: String, isUploadSucessful: Boolean) {
        // Does nothing when no user is cached.
        val user = UserSessionCache.getUser()

        if (user != null) {
            val values = ContentValues()

            values.put("ErrorMessage", errorMessage)
            // SyncFailed is always set to "1", whichever caller is used.
            values.put("SyncFailed", "1")

            if (isUploadSucessful) {
                // Only the markPhotoUploadFailed path also resets IsUploaded.
                values.put("IsUploaded", ResourceConstants.rowCount)
            }

            val constraint =
                "DocumentGuid =? " +
                    "AND UserRoleId=" +
                    "${user.userInRoleId}"
            // Matches by document GUID, bound as an argument, together with the user's role.
            updateRows("ConsultationPhoto", values, constraint, arrayOf(documentGuid))
        }
    }

    /**
     * Reads Deleted Consultation resultset
     * data and returns the object.
     *
     * @param cursor Resultset cursor object
     * @return deletedConsultationsList model objects
     */
    private fun readDeleteConsultations(cursor: Cursor?): ArrayList<DeleteConsultationPostBody> {
        // Maps each deletion row to a DeleteConsultationPostBody and closes the cursor.
        val deletedConsultationsList = ArrayList<DeleteConsultationPostBody>()

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val patientGuId = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                val deletedReason = cursor.getString(cursor.getColumnIndex("DeleteReason"))
                // LocalDeleteConsultationId is passed where the body expects the local
                // consultation id.
                val patientId = cursor.getLong(cursor.getColumnIndex("PatientId"))
                val consultationGuid = cursor.getString(cursor.getColumnIndex("ConsultationGuid"))
                val localConsultationId = cursor.getInt(cursor.getColumnIndex("LocalDeleteConsultationId"))
                val slotId = cursor.getInt(cursor.getColumnIndex("SlotId"))

                deletedConsultationsList.add(DeleteConsultationPostBody(consultationGuid,
                        patientGuId, deletedReason, patientId, localConsultationId, slotId))

                cursor.moveToNext()
            }
        }
        cursor?.close()

        return deletedConsultationsList
    }

    /**
     * Reads problem resultset data and returns the object.
     *
     * @param cursor result set cursor object
     * @return problems model objects
     */
    private fun readProblems(cursor: Cursor?): ArrayList<ProblemsEntry> {
        //List of problems
        val problems = ArrayList<ProblemsEntry>()

        // Column-to-field mapping differs from the names: ProblemId fills priority, PatientId
        // fills revision, ObservationId fills problemId and CDB fills summary.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val organisationId = cursor.getString(cursor.getColumnIndex("OrganisationId"))
                //Populating problem data
                val problemModel = ProblemsEntry()
                problemModel.priority = cursor.getInt(cursor.getColumnIndex("ProblemId"))
                problemModel.category = cursor.getString(cursor.getColumnIndex("ProblemType"))
                problemModel.revision = cursor.getInt(cursor.getColumnIndex("PatientId"))
                problemModel.onsetDate = cursor.getString(cursor.getColumnIndex("OnsetDate"))
                problemModel.endDate = cursor.getString(cursor.getColumnIndex("EndDate"))
                problemModel.associatedText = cursor.getString(cursor.getColumnIndex("AssociatedText"))
                problemModel.organisationId = organisationId
                // The shared organisation's display name goes into notes only for problems that
                // have an organisation id.
                if (organisationId != null && organisationId.isNotEmpty()) {
                    problemModel.notes = cursor.getString(cursor.getColumnIndex("SharedDisplayName"))
                }
                problemModel.term = cursor.getString(cursor.getColumnIndex("Term"))
                problemModel.type = cursor.getString(cursor.getColumnIndex("Type"))
                problemModel.codeId = cursor.getString(cursor.getColumnIndex("Code"))
                problemModel.lastReviewDate = cursor.getString(cursor.getColumnIndex("LastReviewDate"))
                problemModel.summary = cursor.getString(cursor.getColumnIndex("CDB"))
                problemModel.problemId = cursor.getLong(cursor.getColumnIndex("ObservationId"))
                problemModel.problemGuid = cursor.getString(cursor.getColumnIndex("ProblemGuid"))
                val qualifierqualifierJson: String? = cursor.getString(cursor.getColumnIndex("QualifiersJsonContent"))
                // Qualifiers are parsed back from the JSON that saveProblems wrote.
                problemModel.qualifiers = JsonUtils.fromJson(qualifierqualifierJson,
                        QualifierIdentifierValueListTypeToken().type)
                problemModel.snomedConceptId = cursor.getString(cursor.getColumnIndex("SnomedConceptId"))
                problems.add(problemModel)

                cursor.moveToNext()
            }
        }
        cursor?.close()

        return problems
    }

    /**
     * Reads code resultset data and returns the code object.
     *
     * @param cursor result set cursor object
     * @return code model object
     */
    private fun readCode(cursor: Cursor?): Code {
        // The last row wins, and no row returns a blank Code.
        var code = Code()

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                code = Code()
                // Each row replaces code with a fresh object.
                code.code = cursor.getString(cursor.getColumnIndex("CodeId"))
                code.term = cursor.getString(cursor.getColumnIndex("Term"))
                code.units = cursor.getString(cursor.getColumnIndex("Unit"))
                code.numeric = cursor.getInt(cursor.getColumnIndex("Numeric")) ==
                        ResourceConstants.defaultOption
                code.snomedConceptId = cursor.getString(cursor.getColumnIndex("SnomedConceptId"))

                cursor.moveToNext()
            }
        }
        cursor?.close()
        return code
    }

    companion object {
        /**
         * Column names read by the referral, referral status and care plan readers.
         */
        private const val KEY_SLOT_ID = "SlotId"
        private const val KEY_REFERRAL_TARGET = "ReferralTarget"
        private const val KEY_ASSIGNED_SERVICE = "AssignedService"
        private const val KEY_SERVICE_TYPE = "ServiceType"
        private const val KEY_CLINICAL_TERM = "ClinicalTerm"
        private const val KEY_REFERRAL_REASONS = "ReferralReasons"
        private const val KEY_NHS_PRIVATE = "NHSPrivate"
        private const val KEY_LINKED_PROBLEMS = "LinkedProblems"
        // Subquery that keeps only patients with no drafted rows in any local table.
        private const val DATABASE_EXCLUDE_ALL_PATIENT_WITH_DRAFTED_ENTRY =
            " IN ( SELECT PatientId FROM ( SELECT PatientId,SUM(CAST(IsDrafted AS int )) AS aggIsDrafted FROM LocalConsultation GROUP BY PatientId UNION SELECT PatientId ,SUM (CAST(IsDrafted AS int)) AS aggIsDrafted from LocalTask GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalMedication GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from CancelledPatientSchedule GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalInboundReferral GROUP BY PatientId UNION SELECT PatientId , SUM(CAST(IsDrafted AS int)) AS aggIsDrafted from LocalCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalEndCarePlan GROUP BY PatientId UNION SELECT PatientId , 0 AS aggIsDrafted from LocalDeleteCarePlan GROUP BY PatientId) PatientDraftStatus GROUP BY PatientId HAVING SUM(aggIsDrafted)=0)"
    }
}
