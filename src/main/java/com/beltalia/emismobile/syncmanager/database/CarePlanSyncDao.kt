package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import com.beltalia.emismobile.entities.AppointmentInformation
import com.beltalia.emismobile.entities.CareEpisode
import com.beltalia.emismobile.entities.CarePathway
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.SMSDetails
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken

// Save routines that write patient, consultation, care pathway, care episode, appointment,
// diary, immunisation, medication and referral rows to the local database.
class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {

    //region Save Queries
    override fun savePatient(patientDetails: PatientDetails): Int? {
        var id: Int? = null
        val user = UserSessionCache.user
        if (user != null) {
            // findIdByColumns is treated as returning 0 when no Patient row matches both this
            // PatientId and the current UserId, so the same patient can hold a separate row for
            // each user.
            val existingId = findIdByColumns("Patient", "PatientId", arrayOf("PatientId", "UserId"), arrayOf(patientDetails.internalId.toString(), user.userId.toString()))
            val contentValues = buildPatientValues(patientDetails, user.userId)
            // A new row needs PatientId set explicitly. An existing row keeps its PatientId and
            // only has the built values overwritten, matched on both PatientId and UserId.
            if (existingId == 0) {
                contentValues.put("PatientId", patientDetails.internalId)
                id = insertRow("Patient", null, contentValues)
            } else {
                id = updateRows("Patient", contentValues, "PatientId = " + existingId + " AND UserId = " + user.userId, null)
            }
        }
        // This is null when no user is in the session. Otherwise it is whatever insertRow or
        // updateRows returned, so callers get an insert result on the first save and an update
        // result afterwards.
        return id
    }


    /**
     * Unlike savePatient, this never looks for an existing row, so each call adds another
     * PatientSmsDetails row.
     */
    override fun saveSmsDetails(smsDetails: SMSDetails): Int? {
        var id: Int? = null
        val user = UserSessionCache.user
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
     * Element i of consultationsJsonArray is stored as the JsonContent of consultations[i]. Both
     * must be in the same order, and a shorter array throws when its end is passed.
     */
    override fun updateConsultations(patientId: Int, consultationsJsonArray: JsonArray, consultations: List<Consultation>) {
        val user = UserSessionCache.user
        if (user != null) {
            // The 22 placeholders map by position to the column list, with Id last. Adding or
            // moving a column means renumbering every bind below.
            val compileStatement = CompiledStatement(getDatabase(), "INSERT INTO Consultation(PatientId,OrganisationId,ConsultationDate,Source,Author,JsonContent,UserId,EnteredByUserName,EnteredByJobCategoryId,EnteredByJobCategoryGuid,EnteredByJobCategoryName,EnteredByServiceId,EnteredByServiceGuid,EnteredByServiceName,AuthorisingUserName,AuthorisingUserJobCategoryId,AuthorisingUserJobCategoryGuid,AuthorisingUserJobCategoryName,AuthorisingUserServiceId,AuthorisingUserServiceGuid,AuthorisingUserServiceName,Id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
            // All rows of one call commit together, and only once setTransactionSuccessful runs
            // before endTransaction. An empty list still opens and commits an empty transaction.
            beginTransaction()
            for (i in consultations.indices) {
                val consultation = consultations[i]
                val organisationId = consultation.organisationIdVal
                markSharedDataIfNotEmpty(organisationId, patientId)
                val sQLiteStatement = compileStatement
                // The statement is reused for every row, so bindings are cleared first. Any index
                // not bound for this row then goes in as NULL rather than the previous row's
                // value.
                sQLiteStatement.clearBindings()
                compileStatement.bindLong(1, patientId.toLong())
                compileStatement.bindString(2, organisationId)
                compileStatement.bindString(3, DateTimeUtils.timestampFormat(consultation.date, AppUtils.getDateFormat()))
                compileStatement.bindString(4, consultation.source)
                compileStatement.bindString(5, consultation.author)
                // The raw JSON element is stored alongside the mapped fields, so the row keeps the
                // full server payload.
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
                compileStatement.bindLong(22, consultation.id.toLong())
                sQLiteStatement.execute()
            }
            compileStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    /**
     * This takes the same column layout and bind order as updateConsultations. The only difference
     * is how the ConsultationDate value is chosen.
     */
    override fun updateNewConsultations(patientId: Int, consultationsJsonArray: JsonArray, consultations: List<NewEditConsultation>) {
        val user = UserSessionCache.user
        if (user != null) {
            val compileStatement = CompiledStatement(getDatabase(), "INSERT INTO Consultation(PatientId,OrganisationId,ConsultationDate,Source,Author,JsonContent,UserId,EnteredByUserName,EnteredByJobCategoryId,EnteredByJobCategoryGuid,EnteredByJobCategoryName,EnteredByServiceId,EnteredByServiceGuid,EnteredByServiceName,AuthorisingUserName,AuthorisingUserJobCategoryId,AuthorisingUserJobCategoryGuid,AuthorisingUserJobCategoryName,AuthorisingUserServiceId,AuthorisingUserServiceGuid,AuthorisingUserServiceName,Id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
            beginTransaction()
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
                // An empty or invalid dateTime is treated like a missing one. For example,
                // dateTime "" with consultationDate "2020-01-05" stores the formatted
                // consultationDate.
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
                compileStatement.bindLong(22, consultation.id.toLong())
                sQLiteStatement.execute()
            }
            compileStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    /**
     * The value named position is what goes into the PatientId column here.
     */
    override fun saveCarePathway(carePathway: CarePathway): Int? {
        var id: Int? = null
        val user = UserSessionCache.user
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
     * There is no session-user check and no UserId column, so this inserts even when no user is
     * cached.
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
        // The RTT status columns are set only when a status object is present. Otherwise they are
        // left out of the insert and take the table's defaults.
        if (careEpisode.rttStatus != null) {
            // The code is widened to Long because ContentValues stores integers through its typed
            // put overloads.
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
     * A missing user makes this a no-op, and nothing is written.
     */
    override fun saveAppointments(appointmentInformations: List<AppointmentInformation>) {
        val user = UserSessionCache.user
        if (user != null) {
            val compileStatement = CompiledStatement(getDatabase(), "INSERT INTO PatientAppointment(Status,Type,PatientId,Category,StartDateTime,EndDateTime,SessionName,SessionOwners,UserId) VALUES (?,?,?,?,?,?,?,?,?);")
            beginTransaction()
            for (appointmentInformation in appointmentInformations) {
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                compileStatement.bindLong(1, appointmentInformation.status.toLong())
                compileStatement.bindString(2, appointmentInformation.locationName)
                compileStatement.bindLong(3, appointmentInformation.sessionId.toLong())
                compileStatement.bindString(4, appointmentInformation.category)
                // A null start time is stored as an empty string, not NULL. The end time is stored
                // as received, without reformatting.
                compileStatement.bindString(5, if (appointmentInformation.startDateTime != null) DateTimeUtils.timestampFormat(appointmentInformation.startDateTime, "yyyy-MM-dd'T'HH:mm:ss") else "")
                compileStatement.bindString(6, appointmentInformation.endDateTime)
                compileStatement.bindString(7, appointmentInformation.sessionName)
                compileStatement.bindString(8, appointmentInformation.sessionOwners)
                compileStatement.bindLong(9, user.userId.toLong())
                sQLiteStatement.execute()
            }
            compileStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    override fun saveDiaryEntries(diaryEntries: List<DiaryEntry>) {
        val user = UserSessionCache.user
        if (user != null) {
            val compileStatement = CompiledStatement(getDatabase(), "INSERT INTO DiaryEntry(DiaryEntryId,AssociatedText,OrganisationId,Date,OrderDate,PatientId,Term,UserId) VALUES (?,?,?,?,?,?,?,?);")
            beginTransaction()
            for (diaryEntry in diaryEntries) {
                val organisationId = diaryEntry.organisationIdVal
                // Each entry's organisation id is checked against the value passed as the patient
                // key before the row is bound. Entries with different organisations are handled
                // one by one.
                markSharedDataIfNotEmpty(organisationId,  diaryEntry.type)
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                // The raw statement is used so index 1 can be bound as NULL. If statement is null
                // the bind is skipped, and clearBindings has already left it NULL.
                val statement = compileStatement.statement
                statement?.bindNull(1)
                compileStatement.bindString(2, diaryEntry.associatedText)
                compileStatement.bindString(3, organisationId)
                compileStatement.bindString(4, diaryEntry.date)
                // OrderDate is derived from the same date string as Date, so the two columns must
                // be written from the same value.
                compileStatement.bindString(5, DateTimeUtils.toOrderDate(diaryEntry.date))
                compileStatement.bindLong(6, diaryEntry.type.toLong())
                compileStatement.bindString(7, diaryEntry.term)
                compileStatement.bindLong(8, user.userId.toLong())
                sQLiteStatement.execute()
            }
            compileStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }


    override fun saveImmunisations(immunisations: List<Immunisation>) {
        val user = UserSessionCache.user
        if (user != null) {
            val compileStatement = CompiledStatement(getDatabase(), "INSERT INTO Immunisation(PatientId,AssociatedText,Date,OrderDate,Term,OrganisationId,HistoryJsonContent,UserId) VALUES (?,?,?,?,?,?,?,?);")
            beginTransaction()
            for (immunisation in immunisations) {
                val organisationId = immunisation.organisationIdVal
                val patientId = immunisation.version
                markSharedDataIfNotEmpty(organisationId, patientId)
                val sQLiteStatement = compileStatement
                // Clearing matters here because HistoryJsonContent is bound only when history
                // exists. Without it, an entry with no history would inherit the previous entry's
                // JSON.
                sQLiteStatement.clearBindings()
                compileStatement.bindLong(1, patientId.toLong())
                compileStatement.bindString(2, immunisation.associatedText)
                compileStatement.bindString(3, immunisation.date)
                compileStatement.bindString(4, DateTimeUtils.toOrderDate(immunisation.date))
                compileStatement.bindString(5, immunisation.term)
                compileStatement.bindString(6, organisationId)
                if (immunisation.history != null) {
                    // The cast throws ClassCastException if history holds anything other than a
                    // JsonArray, which aborts the loop before this row executes.
                    val historyJson = (immunisation.history as JsonArray).toString()
                    // The history JSON is parsed into a DiarySharedData list and marked against
                    // the same patient key before it is stored.
                    markPatientSharedData(JsonUtils.fromJson(historyJson, object : TypeToken<List<CacheUtils.DiarySharedData>>() {}.type), patientId)
                    compileStatement.bindString(7, historyJson)
                }
                compileStatement.bindLong(8, user.userId.toLong())
                sQLiteStatement.execute()
            }
            compileStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    override fun saveMedicationEntries(medicationEntries: List<MedicationEntry>) {
        val user = UserSessionCache.user
        if (user != null) {
            val compileStatement = CompiledStatement(getDatabase(), "INSERT INTO Medication(PatientId,Dosage,Quantity,IssueDate,LastIssueDate,Term,Type,Compliance,IssueNumber,Author,ReviewDate,IsPrivate,OrganisationId,UserId,EnteredByUserName,EnteredByJobCategoryId,EnteredByJobCategoryGuid,EnteredByJobCategoryName,EnteredByServiceId,EnteredByServiceGuid,EnteredByServiceName) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")
            beginTransaction()
            for (medicationEntry in medicationEntries) {
                val organisationId = medicationEntry.organisationIdVal
                // The value in issueCount serves as both the shared-data key and the PatientId
                // column.
                markSharedDataIfNotEmpty(organisationId, medicationEntry.issueCount)
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                compileStatement.bindLong(1, medicationEntry.issueCount.toLong())
                compileStatement.bindString(2, medicationEntry.dosageInstructions)
                compileStatement.bindString(3, medicationEntry.quantity)
                compileStatement.bindString(4, medicationEntry.issueDate)
                compileStatement.bindString(5, medicationEntry.lastIssueDate)
                compileStatement.bindString(6, medicationEntry.term)
                compileStatement.bindString(7, medicationEntry.medicationId)
                compileStatement.bindString(8, medicationEntry.compliance)
                compileStatement.bindString(9, medicationEntry.issueNumber)
                compileStatement.bindString(10, medicationEntry.author)
                compileStatement.bindString(11, medicationEntry.reviewDate)
                // The flag is stored as 1 or 0 because SQLite has no boolean column type.
                compileStatement.bindLong(12, if (medicationEntry.isPrivate) 1L else 0L)
                compileStatement.bindString(13, organisationId)
                compileStatement.bindLong(14, user.userId.toLong())

                compileStatement.bindString(15, medicationEntry.enteredByUserName)
                // Unlike consultations, the job category and service ids are bound here as
                // strings, matching the text types of these medication fields.
                compileStatement.bindString(16, medicationEntry.enteredByJobCategoryId)
                compileStatement.bindString(17, medicationEntry.enteredByJobCategoryGuid)
                compileStatement.bindString(18, medicationEntry.enteredByJobCategoryName)
                compileStatement.bindString(19, medicationEntry.enteredByServiceId)
                compileStatement.bindString(20, medicationEntry.enteredByServiceGuid)
                compileStatement.bindString(21, medicationEntry.enteredByServiceName)

                sQLiteStatement.execute()
            }
            compileStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    override fun saveReferralEntries(referrals: List<ReferralEntry>) {
        val user = UserSessionCache.user
        if (user != null) {
            val compileStatement = CompiledStatement(getDatabase(), "INSERT INTO Referral(PatientId,Urgency,ReferralType,ReferralDate,ReferralFrom,ReferralTo,Term,OrganisationId,UserId,Status,ReferralComment,ReferralObservationId,PatientGuid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);")
            beginTransaction()
            for (referralEntry in referrals) {
                var status = referralEntry.status
                val organisationId = referralEntry.organisationIdVal
                val patientId = referralEntry.patientId
                markSharedDataIfNotEmpty(organisationId, patientId)
                val sQLiteStatement = compileStatement
                sQLiteStatement.clearBindings()
                compileStatement.bindLong(1, patientId.toLong())
                compileStatement.bindString(2, referralEntry.urgency)
                compileStatement.bindString(3, referralEntry.type)
                // A null referral date becomes an empty string. Otherwise it is written in the
                // dd-MMM-yyyy pattern, such as 05-Jan-2020, rather than a sortable timestamp.
                compileStatement.bindString(4, if (referralEntry.date != null) DateTimeUtils.timestampFormat(referralEntry.date, "dd-MMM-yyyy") else "")
                compileStatement.bindString(5, referralEntry.from)
                compileStatement.bindString(6, referralEntry.to)
                compileStatement.bindString(7, referralEntry.term)
                compileStatement.bindString(8, organisationId)
                compileStatement.bindLong(9, user.userId.toLong())
                // Status is never stored as NULL from this path; a missing status becomes an empty
                // string.
                if (status == null) {
                    status = ""
                }
                compileStatement.bindString(10, status)
                compileStatement.bindString(11, AppUtils.getValidString2(referralEntry.referralComment))
                compileStatement.bindString(12, referralEntry.referralObservationId)
                compileStatement.bindString(13, referralEntry.patientGuid)
                sQLiteStatement.execute()
            }
            compileStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    companion object {
    }
}
