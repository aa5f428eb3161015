package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import com.beltalia.emismobile.entities.Alert
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.CareEpisodeRttStatus
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.LocalOrganisation
import com.beltalia.emismobile.entities.MainLanguage
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.SharedOrganisation
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import net.sqlcipher.Cursor
import org.json.JSONArray
import org.json.JSONException

/**
 * Writes synced patient record sections into the local database, one batch per section. Most rows
 * are scoped by the signed-in user's UserId.
 */
class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {

    // Insert the problems of a patient in one transaction
    override fun saveProblems(patientId: Int, problemsEntries: List<ProblemsEntry>) {
        // Without a signed-in user nothing is written and no transaction is opened. The other save
        // methods that read the session behave the same way.
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            val compiledStatement = CompiledStatement(
                getDatabase(),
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

            // All rows of the batch share one transaction, which is marked successful only after
            // the loop.
            beginTransaction()

            // Insert each problem entry
            for (entry in problemsEntries) {
                val organisationId = entry.organisationIdVal

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)

                // The statement is reused for every row, so its bindings are cleared first. A
                // parameter that a row then leaves unbound is stored as NULL instead of the
                // previous row's value. The optional observation id and history columns rely on
                // this.
                compiledStatement.clearBindings()
                compiledStatement.bindString(1, entry.category)
                compiledStatement.bindLong(2, entry.problemId.toLong())
                compiledStatement.bindString(3, entry.problemGuid)
                compiledStatement.bindLong(4, patientId.toLong())
                compiledStatement.bindString(5, organisationId)
                compiledStatement.bindString(6, entry.onsetDate)
                compiledStatement.bindString(7, entry.endDate)
                // OrderDate holds the timestamp form of the onset date, while OnsetDate keeps the
                // string as received. Both come from entry.onsetDate.
                compiledStatement.bindString(8, DateTimeUtils.toTimestampString(entry.onsetDate))
                compiledStatement.bindString(9, entry.associatedText)
                compiledStatement.bindString(10, entry.term)
                compiledStatement.bindString(11, entry.type)
                compiledStatement.bindString(12, entry.codeId)
                compiledStatement.bindString(13, entry.lastReviewDate)
                compiledStatement.bindString(14, user.cdb.toString())
                compiledStatement.bindLong(15, user.userId.toLong())
                compiledStatement.bindString(16, JsonUtils.toJsonList(entry.qualifiers))
                compiledStatement.bindString(17, entry.snomedConceptId)

                compiledStatement.execute()
            }

            compiledStatement.close()
            // setTransactionSuccessful must come before endTransaction for the inserted rows to be
            // kept.
            setTransactionSuccessful()
            endTransaction()
        }
    }

    override fun saveDocuments(documentDetails: List<DocumentDetail>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                getDatabase(),
                "INSERT INTO Document(Id,FileType,Size,AssociatedText,PatientId,IsAvailable,Date,Term,OrganisationId,IsDownloaded,UserId,ObservationId) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?);"
            )

            beginTransaction()

            for (documentDetail in documentDetails) {
                val organisationId = documentDetail.organisationIdVal
                // The patient id for a document row is read from sortOrder. The same value feeds
                // both the shared-data mark and the PatientId column.
                val patientId = documentDetail.sortOrder

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)

                compiledStatement.clearBindings()
                compiledStatement.bindLong(1, documentDetail.id.toLong())
                compiledStatement.bindString(2, documentDetail.fileType)
                compiledStatement.bindLong(3, documentDetail.size.toLong())
                compiledStatement.bindString(4, documentDetail.associatedText)
                compiledStatement.bindLong(5, patientId.toLong())
                compiledStatement.bindLong(6, (if (documentDetail.isAvailable) 1 else 0).toLong())

                // Document dates arrive as day, abbreviated month name and four-digit year, and
                // are stored converted to a timestamp string. Documents have no separate raw date
                // column.
                compiledStatement.bindString(
                    7,
                    DateTimeUtils.parseToTimestamp(
                        documentDetail.date,
                        "dd-MMM-yyyy"
                    )
                )

                compiledStatement.bindString(8, documentDetail.term)
                compiledStatement.bindString(9, organisationId)
                // IsDownloaded is filled from isShared as 1 or 0.
                compiledStatement.bindLong(10, if (documentDetail.isShared) 1L else 0L)
                compiledStatement.bindLong(11, user.userId.toLong())

                // Observation id is left unbound when there is none
                val observationId = documentDetail.observationId
                // With no observation id, parameter 12 stays cleared, so ObservationId is stored
                // as NULL for this document.
                if (observationId != null) {
                    compiledStatement.bindLong(12, observationId)
                }

                compiledStatement.execute()
            }

            compiledStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    override fun saveAllergies(allergies: List<Allergy>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                getDatabase(),
                "INSERT INTO Allergy(PatientId,OrganisationId,Date,OrderDate,Term,AssociatedText,UserId) " +
                        "VALUES (?,?,?,?,?,?,?);"
            )

            beginTransaction()

            for (allergy in allergies) {
                val organisationId = allergy.organisationIdVal
                // For allergies the patient id is read from codeId.
                val patientId = allergy.codeId

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)

                compiledStatement.clearBindings()
                compiledStatement.bindLong(1, patientId.toLong())
                compiledStatement.bindString(2, organisationId)
                compiledStatement.bindString(3, allergy.date)
                // OrderDate is the timestamp form of the same date that Date stores as received.
                compiledStatement.bindString(4, DateTimeUtils.toTimestampString(allergy.date))
                compiledStatement.bindString(5, allergy.term)
                compiledStatement.bindString(6, allergy.associatedText)
                compiledStatement.bindLong(7, user.userId.toLong())
                compiledStatement.execute()
            }

            compiledStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    override fun saveHealthStatuses(healthStatuses: List<HealthStatus>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                getDatabase(),
                "INSERT INTO HealthStatus(PatientId,Date,OrderDate,Term,Value,HistoryJsonContent,OrganisationId,UserId,IsAbnormal) " +
                        "VALUES (?,?,?,?,?,?,?,?,?);"
            )

            beginTransaction()

            for (healthStatus in healthStatuses) {
                val organisationId = healthStatus.organisationIdVal
                // For health statuses the patient id is read from version.
                val patientId = healthStatus.version

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)
                compiledStatement.clearBindings()

                compiledStatement.bindLong(1, patientId.toLong())
                compiledStatement.bindString(2, healthStatus.date)
                // OrderDate is the timestamp form of the same date that Date stores as received.
                compiledStatement.bindString(3, DateTimeUtils.toTimestampString(healthStatus.date))
                compiledStatement.bindString(4, AppUtils.getValidString(healthStatus.term))
                compiledStatement.bindString(5, healthStatus.value)

                // Leave history unbound if there is none
                val historyJsonArray: JsonArray? = healthStatus.history
                // History is written twice. Each parsed entry is saved through saveHistoryEntries
                // under the same patient id, and the raw JSON array goes into HistoryJsonContent.
                // Without history, both are skipped.
                if (historyJsonArray != null) {
                    val jsonHistoryString = historyJsonArray.toString()

                    // Read history entries from JSON string
                    val historyEntries: List<HealthStatus> = JsonUtils.fromJson(jsonHistoryString, HealthStatusListTypeToken().type)
                    saveHistoryEntries(historyEntries, patientId)

                    // Save JSON string to history column
                    compiledStatement.bindString(6, jsonHistoryString)
                }

                compiledStatement.bindString(7, organisationId)
                compiledStatement.bindLong(8, user.userId.toLong())
                compiledStatement.bindLong(9, if (healthStatus.isAbnormal) 1L else 0L)
                compiledStatement.execute()
            }

            compiledStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    override fun saveValueEntries(values: List<ValueEntry>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                getDatabase(),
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

            for (valueEntry in values) {
                val organisationId = valueEntry.organisationIdVal
                // For value entries the patient id is read from priority.
                val patientId = valueEntry.priority

                // Update patient has shared data
                markSharedDataIfNotEmpty(organisationId, patientId)

                compiledStatement.clearBindings()
                compiledStatement.bindString(1, valueEntry.code)
                compiledStatement.bindLong(2, patientId.toLong())
                compiledStatement.bindString(3, valueEntry.associatedText)
                compiledStatement.bindString(4, valueEntry.date)
                // OrderDate is the timestamp form of the same date that Date stores as received.
                compiledStatement.bindString(5, DateTimeUtils.toTimestampString(valueEntry.date))
                compiledStatement.bindLong(6, if (valueEntry.isAbnormal) 1L else 0L)
                compiledStatement.bindString(7, valueEntry.term)
                compiledStatement.bindString(8, valueEntry.units)
                compiledStatement.bindString(9, valueEntry.value)
                compiledStatement.bindString(10, valueEntry.range)

                // Leave history unbound if there is none
                val historyJsonArray: JsonArray? = valueEntry.history
                // As for health statuses, parsed history entries are saved under this patient id,
                // and the raw JSON is kept in HistoryJsonContent.
                if (historyJsonArray != null) {
                    val jsonHistoryString = historyJsonArray.toString()

                    // Read history entries from JSON string
                    val historyEntries: List<ValueEntry> = JsonUtils.fromJson(jsonHistoryString, ValueEntryListTypeToken().type)
                    saveHistoryEntries(historyEntries, patientId)

                    // Save JSON string to history column
                    compiledStatement.bindString(11, jsonHistoryString)
                }

                compiledStatement.bindString(12, organisationId)
                // When feature 11 is off, SnomedConceptId is stored as an empty string rather than
                // left NULL.
                compiledStatement.bindString(
                    13,
                    if (UserFeatureFlags.isFeature11Enabled()) AppUtils.getValidString(valueEntry.snomedConceptId) else ""
                )
                compiledStatement.bindLong(14, user.userId.toLong())
                compiledStatement.execute()
            }

            compiledStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    override fun saveAlerts(alerts: List<Alert>) {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Create values for inserting
            val compiledStatement = CompiledStatement(
                getDatabase(),
                "INSERT INTO Alert(Priority,PatientId,SummaryMessage,DetailedMessage,OrganisationId,UserId) " +
                        "VALUES (?,?,?,?,?,?);"
            )

            beginTransaction()

            for (alert in alerts) {
                val organisationId = alert.organisationIdVal
                // For alerts the patient id is read from severity.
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

            compiledStatement.close()
            setTransactionSuccessful()
            endTransaction()
        }
    }

    override fun saveCareEpisodeRttStatuses(careEpisodeRttStatuses: List<CareEpisodeRttStatus>) {
        // Unlike the other batch saves, this one does not read the session user, and its rows
        // carry no UserId.
        val compiledStatement = CompiledStatement(
            getDatabase(),
            "INSERT INTO ValidNextRttStatus(Code,Term,RttClockState,CareEpisodeId) " +
                    "VALUES (?,?,?,?);"
        )

        beginTransaction()

        for (careEpisodeRttStatus in careEpisodeRttStatuses) {
            compiledStatement.clearBindings()
            compiledStatement.bindString(1, careEpisodeRttStatus.code)
            compiledStatement.bindString(2, careEpisodeRttStatus.term)
            compiledStatement.bindString(3, careEpisodeRttStatus.rttClockState)
            // CareEpisodeId is bound from rank.
            compiledStatement.bindLong(4, careEpisodeRttStatus.rank.toLong())
            compiledStatement.execute()
        }

        compiledStatement.close()
        setTransactionSuccessful()
        endTransaction()
    }

    override fun saveWarning(warning: Warning): Int? {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Update patient has shared data. WarningLevel is patientId in table
            markSharedDataIfNotEmpty(warning.organisationIdVal, warning.level)
            val userId: Int = user.userId

            // Create values
            val contentValues = ContentValues()
            contentValues.put("PatientId", warning.level)
            contentValues.put("Term", warning.term)
            contentValues.put("OrganisationId", warning.organisationIdVal)
            contentValues.put("UserId", userId)

            // Run query to insert values
            return insertRow("PatientWarning", null, contentValues)
        }

        // Without a signed-in user no warning row is inserted and null is returned.
        return null
    }

    /**
     * Trigger rows are stored without a user check. Each one links a trigger string to a warning
     * id.
     */
    override fun saveWarningTrigger(warningId: Int, trigger: String): Int? {
        val values = ContentValues()
        values.put("WarningId", warningId)
        values.put("Trigger", trigger)

        // Run query to insert values
        return insertRow("PatientWarningTriggerMap", null, values)
    }

    override fun saveSharedOrganisation(sharedOrganisation: SharedOrganisation): Int? {
        val user: User? = UserSessionCache.getUser()
        if (user != null) {
            // Update patients table to prompt to capture sharing consent
            if (sharedOrganisation.isSharingConsentRequired) {
                // The patient id for a shared organisation is read from sortOrder. It scopes the
                // consent update here and fills the PatientId column below.
                val patientId: Int = sharedOrganisation.sortOrder
                val userId: Int = user.userId

                // Create values
                val updateValues = ContentValues()
                // The consent flag is set on this user's copy of the patient before the
                // organisation row is inserted.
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

            // PatientGuid and ClinicalVersionNumber are only put when feature 9 is on. Otherwise
            // they are left out of the insert.
            if (UserFeatureFlags.isFeature9Enabled()) {
                contentValues.put("PatientGuid", sharedOrganisation.patientId.toString())
                contentValues.put("ClinicalVersionNumber", sharedOrganisation.clinicalVersionNumber)
            }

            // Run query to insert values
            return insertRow("SharedOrganisation", null, contentValues)
        }

        return null
    }

    override fun getPatients(userId: Int, isFailed: Boolean): List<PatientDetails> {
        // With isFailed, only this user's patients flagged IsSyncFailed are returned, whatever
        // their PatientId. Otherwise every patient of the user with a positive PatientId is
        // returned.
        val cursor: Cursor? = if (isFailed) {
            rawQuery("SELECT * FROM Patient WHERE IsSyncFailed = 1 AND UserId = $userId", null)
        } else {
            rawQuery("SELECT * FROM Patient WHERE UserId = $userId AND ( PatientId != 0 AND PatientId >0 )", null)
        }

        // Read the matching patients
        val patientDetails: List<PatientDetails> = readPatients(cursor)
        cursor?.close()
        return patientDetails
    }

    companion object {
        /**
         * Builds the Patient row for one user's copy of a patient. Optional sections (local
         * organisation, contacts, main language, patient status) add their columns only when
         * present. Absent values are therefore left out of the row rather than set to NULL.
         */
        private fun buildPatientValues(patientDetails: PatientDetails, userId: Int): ContentValues {
            val values = ContentValues()
            values.put("Id", patientDetails.id)

            // Get local organisation and set values if not null
            val localOrganisation: LocalOrganisation? = patientDetails.localOrganisation
            if (localOrganisation != null) {
                values.put("LocalOrganisationId", localOrganisation.organisationId)
                // ClinicalVersionNumber is only put when feature 9 is on, and only when a local
                // organisation is present.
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

            values.put("IsSharedDataAvailable", false)
            values.put("UsualGp", patientDetails.usualGP)
            values.put("Version", patientDetails.version)
            values.put("AccessInstructions", patientDetails.accessInstructions)

            // Get patient associates and save if not empty
            val patientAssociates: JsonArray? = patientDetails.patientAssociates
            var patientAssociatesString: String? = null
            // An empty associates array is treated like a missing one, and the column is put as
            // NULL.
            if (patientAssociates != null && patientAssociates.size() > 0) {
                patientAssociatesString = patientAssociates.toString()
            }
            values.put("PatientAssociatesJsonValue", patientAssociatesString)

            values.put("UserId", userId)
            values.put(
                "InactivePatientConsentRequired",
                patientDetails.inactivePatientAccessConsentRequired
            )

            // Get contacts and save to string
            val patientProfessionalContacts = patientDetails.patientProfessionalContacts
            if (patientProfessionalContacts != null) {
                // Contacts are serialised with Gson and then re-parsed as a JSON array. If the
                // result is not an array, the JSONException is caught and the column is left out,
                // so the patient row is still built.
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

            // PatientStatus is only written when the session id is at least 9.
            if (AppUtils.isSessionIdAtLeast(9)) {
                values.put("PatientStatus", patientDetails.patientStatus)
            }

            values.put("CaseloadPatientStatusDate", patientDetails.caseloadPatientStatusDate)

            // The ErrorMessage column is filled from displayName.
            values.put("ErrorMessage", patientDetails.displayName)
            values.put("OrganisationName", patientDetails.patientRegisteredOrganisation)
            values.put(
                "OrganisationTelephoneNumber",
                patientDetails.patientRegisteredOrgTelephoneNumber
            )

            // Get main language object
            val mainLanguage: MainLanguage? = patientDetails.mainLanguage
            if (mainLanguage != null) {
                values.put("MainLanguageTerm", mainLanguage.term)
                // InterpreterRequired is only stored alongside a main language. Without one, none
                // of these three columns is written.
                values.put("InterpreterRequired", patientDetails.interpreterRequired)
                values.put("MainLanguageCode", mainLanguage.codeId)
            }

            return values
        }

        private fun readPatients(cursor: Cursor?): List<PatientDetails> {
            val patientDetails: MutableList<PatientDetails> = ArrayList<PatientDetails>()

            // Check if we retrieved data and move to first patient detail
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // Read patient details and add to list of patients
                    val patientDetail: PatientDetails = toPatientDetails(cursor)
                    // Read shared organisations and assign to patient
                    patientDetail.sharingOrganisations = loadSharedOrganisations(patientDetail.internalId)
                    patientDetails.add(patientDetail)
                    cursor.moveToNext()
                }
            }

            // The cursor is closed here, so it must not be read after this call.
            cursor?.close()
            return patientDetails
        }
    }

    /**
     * The subclass lets Gson see the element type at runtime. A plain class literal would lose
     * HealthStatus to erasure, and the history entries would not be read as HealthStatus objects.
     */
    private class HealthStatusListTypeToken : TypeToken<ArrayList<HealthStatus>>() {

    }

    /**
     * The subclass keeps ValueEntry as the list element type for Gson at runtime, which erasure
     * would otherwise lose.
     */
    private class ValueEntryListTypeToken : TypeToken<ArrayList<ValueEntry>>() {

    }
}
