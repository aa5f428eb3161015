package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.consultation.DeleteConsultationPostBody
import com.beltalia.emismobile.entities.consultation.Document
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.enums.ConsultationSectionTypeEnum
import com.beltalia.emismobile.entities.enums.PhotoConsentEnum
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Modifier
import net.sqlcipher.Cursor

class CarePlanSyncDao : DatabaseAccessor(), PostBodyProvider {

    /**
     * Returns deleted consultation records of the current user.
     *
     * @param patientId patient ID used as the query filter; `-1` returns those of all patients without drafted records
     */
    override fun getDeleteConsultations(patientId: Int): ArrayList<DeleteConsultationPostBody> {
        val sqlQuery: String
        val user = UserSessionCache.user

        if (user != null) {
            // When patientId is -1, a deleted consultation is returned only if its patient appears
            // in at least one of the listed tables and has no drafted row in any of them.
            // LocalEndCarePlan and LocalDeleteCarePlan add 0, so a patient found only there still
            // qualifies. For example, a patient with drafted sums of 0 in LocalConsultation and 2
            // in LocalTask totals 2 and is left out. UNION drops identical (PatientId, sum) rows,
            // but the total is zero only when every table's sum is zero, so the outcome does not
            // change.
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
            val cursor = rawQuery(sqlQuery, null)
            val deletedConsultations = readDeleteConsultations(cursor)
            cursor?.close()
            return deletedConsultations
        }
        // Without a session user no query runs and the list is empty.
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
        val values = ContentValues()
        values.put("ErrorMessage", errorMessage)
        values.put("IsSyncFailed", isSyncFailed)
        // Only the row matching both the local id and the patient is updated.
        return updateRows("LocalDeleteConsultation", values,
            "LocalDeleteConsultationId = $localDeleteConsultationId AND PatientId = $patientId", null)
    }

    /**
     * Checks whether the current user role has captured photos for the given patient.
     *
     * @param patientId patient ID
     */
    override fun hasConsultationPhotos(patientId: Int): Boolean {
        val user = UserSessionCache.user

        if (user != null) {
            // Only photos captured under the current user role are counted.
            val constraint =
                "SELECT count(DocumentGuid) " +
                    "as Count FROM ConsultationPhoto " +
                    "WHERE PatientId " +
                    "= $patientId AND UserRoleId = " +
                    user.userInRoleId

            return countRows(constraint) > 0
        }
        // Without a session user this reports no photos.
        return false
    }

    /**
     * Deletes the captured photos of a consultation
     *
     * @param consultationGuid consultationGuid
     * @param userRoleId parameter integer
     */
    override fun deleteConsultationPhotos(consultationGuid: String, userRoleId: Int): Int? {
        val constraint =
            "UserRoleId = $userRoleId " +
                "AND ConsultationGuid = ?"

        // The role comes from the caller rather than the session, and the guid is bound as a
        // parameter.
        return deleteRows("ConsultationPhoto", constraint, arrayOf(consultationGuid))
    }

    /**
     * Removes the consultation pages of a local consultation
     *
     * @param localConsultationId local table auto id
     * @return number of rows affected: 0 if none
     */
    override fun deleteConsultationPages(localConsultationId: Int): Int? {
        val constraint = "LocalConsultationId = $localConsultationId"
        return deleteRows("ConsultationPages", constraint, null)
    }

    //region Null Interface Implementations
    override fun insertLocalInboundReferral(localInboundReferral: LocalInboundReferral): Int {
        // Returns 0 and never touches the database.
        return 0
    }

    override fun updateInboundReferralSyncStatus(id: String, syncStatus: String): Int {
        // Returns 0 and never touches the database.
        return 0
    }
    //endregion

    companion object {

        /**
         * The query must alias its result as "Count". If several rows come back, the last row's
         * value is returned, and a null or empty cursor gives 0. The cursor is always closed.
         */
        private fun countRows(sqlQuery: String): Int {
            val cursor: Cursor? = rawQuery(sqlQuery, null)
            var count = 0

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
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
            // The observation always carries the fixed code below. The codeId argument only
            // decides whether an event is built and, for consent events, whether the deactivate
            // action is set.
            return if (codeId != null) {
                val observation = NewConsultationPostBody.Pages.Sections.SectionEvent.Observation()
                observation.codeId = "637961000000116".toLong()
                observation.effectiveDateTime = effectiveDateTime

                if (isConsentEvent) {
                    // For consent events the cursor must contain a PhotoConsentEventGuid column on
                    // its current row.
                    observation.eventGuid = cursor.getString(cursor.getColumnIndex("PhotoConsentEventGuid"))
                    // The deactivate action is set only for consent events whose value is an
                    // expressed dissent; otherwise action keeps its default.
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
            // Whitespace counts as a value here, so "  " passes when required.
            return if (isValueRequired) value != null && value.isNotEmpty() else true
        }

        /**
         * Returns true when isValueRequired is set, otherwise whether the string contains a non whitespace character.
         */
        private fun isNonBlank(value: String, isValueRequired: Boolean): Boolean {
            // trim drops every character up to ' ', including tabs and newlines, so "\t\n" is
            // blank and returns false.
            return if (isValueRequired) {
                true
            } else value.trim { it <= ' ' }.isNotEmpty()
        }

        private fun addDocumentEvents(
            sections: ArrayList<NewConsultationPostBody.Pages.Sections>,
            cursor: Cursor
        ) {
            val isDocumentSectionExist =
                findSectionByType(sections, ConsultationSectionTypeEnum.DOCUMENT.value)
            val linkedDocumentList = cursor.getString(
                cursor.getColumnIndex("LinkedDocuments")
            )

            // Passing only STATIC replaces Gson's default exclusion of transient and static
            // fields, so transient fields of Document are read from the JSON too.
            val interfaceGson = GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create()
            val listType = object : TypeToken<ArrayList<Document>>() {}.type
            // Gson returns null for a null or empty LinkedDocuments string, so a document-less
            // consultation adds no events.
            val document: ArrayList<Document>? = interfaceGson.fromJson(linkedDocumentList, listType)

            val documentsSectionEventList = ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent>()
            if (document != null && document.isNotEmpty()) {
                // A new document section is created only when at least one document is edited;
                // otherwise the sections list is left unchanged.
                if (isDocumentSectionExist == null) {
                    val documentsSection = NewConsultationPostBody.Pages.Sections()
                    documentsSection.sectionType = ConsultationSectionTypeEnum.DOCUMENT.value

                    for (doc in document) {
                        if (doc.isEdited) {
                            val event = NewConsultationPostBody.Pages.Sections.SectionEvent()
                            val docObject = NewConsultationPostBody.Pages.Sections.SectionEvent.Document()

                            // Only the first associated text is sent. A non-null but empty list
                            // throws here, so LinkedDocuments must hold at least one entry
                            // wherever associatedText is present.
                            val associatedText = doc.associatedText?.get(0)
                            val associatedTextList = if (associatedText != null) listOf(associatedText) else ArrayList<String>()
                            val associatedTextValue = associatedText ?: ""
                            // The file name is rebuilt from the associated text plus the original
                            // extension. For example, "scan.final.pdf " with text "Letter" gives
                            // "Letter.pdf". A name without a dot keeps the whole name, so "scan"
                            // gives "Letter.scan". A null associated text gives ".pdf".
                            val fileExtension = doc.fileName?.trim()?.substringAfterLast(".")?.trim()
                            if (fileExtension != null) {
                                docObject.fileName =
                                    associatedTextValue + "." + fileExtension
                            }

                            docObject.associatedText = associatedTextList
                            docObject.documentGuid = doc.documentGuid
                            docObject.codeId = doc.codeId
                            docObject.effectiveDateTime = doc.effectiveDateTime
                            docObject.documentSizeInBytes = doc.documentSizeInBytes?.toInt()
                            docObject.eventGuid = doc.eventGuid
                            // A null action leaves the default on the outgoing document.
                            doc.action?.let { docObject.action = it }

                            event.document = docObject
                            documentsSectionEventList.add(event)
                        }
                    }

                    // A section is added only when it has events.
                    if (documentsSectionEventList.isNotEmpty()) {
                        documentsSection.events = documentsSectionEventList
                        sections.add(documentsSection)
                    }
                } else {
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
                            docObject.documentGuid = doc.documentGuid
                            docObject.codeId = doc.codeId
                            docObject.effectiveDateTime = doc.effectiveDateTime
                            docObject.documentSizeInBytes = doc.documentSizeInBytes?.toInt()
                            docObject.eventGuid = doc.eventGuid
                            doc.action?.let { docObject.action = it }

                            event.document = docObject
                            documentsSectionEventList.add(event)
                        }
                    }
                    // Appends only when the existing section already has an events list.
                    isDocumentSectionExist.events?.addAll(documentsSectionEventList)
                }
            }
        }

        private fun readPhotoDocumentEvents(
            cursor: Cursor?
        ): ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent> {

            val sectionEvents = ArrayList<NewConsultationPostBody.Pages.Sections.SectionEvent>()

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // FileName serves both as the associated text and, with ".jpeg" appended, as
                    // the sent file name.
                    val currentId = cursor.getString(cursor.getColumnIndex("FileName"))
                    val associatedText = mutableListOf(currentId)

                    // Populating all the values
                    val sectionEvent = NewConsultationPostBody.Pages.Sections.SectionEvent()
                    val document = NewConsultationPostBody.Pages.Sections.SectionEvent.Document()

                    document.fileName = "${currentId}.jpeg"
                    document.associatedText = associatedText
                    document.documentGuid = cursor.getString(cursor.getColumnIndex("DocumentGuid"))
                    document.codeId = "63521000000111".toLong()
                    document.effectiveDateTime = DateTimeUtils.reformatDate(cursor.getString(
                        cursor.getColumnIndex("PreSignedDateTime")),
                        "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss")
                    document.documentSizeInBytes = cursor.getInt(cursor.getColumnIndex("SizeInBytes"))

                    // Adding SectionEvent back to list
                    sectionEvent.document = document
                    sectionEvents.add(sectionEvent)
                    cursor.moveToNext()
                }
            }
            // Like the other readers here, this closes the cursor it receives, so callers must not
            // read from it afterwards.
            cursor?.close()
            return sectionEvents
        }

        /**
         * Read consultation photo records from the given cursor's data.
         *
         * @param cursor database cursor
         */
        private fun readConsultationPhotos(cursor: Cursor?): ArrayList<LocalConsultationPhoto> {
            val photos = ArrayList<LocalConsultationPhoto>()
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // The flags are true only when the column equals
                    // ResourceConstants.defaultOption. Arguments are positional and must follow
                    // LocalConsultationPhoto's parameter order.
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
            val user = UserSessionCache.user

            if (user != null) {
                val values = ContentValues()

                values.put("ErrorMessage", errorMessage)
                values.put("SyncFailed", "1")

                if (isUploadSucessful) {
                    // IsUploaded is written only when isUploadSucessful is true; otherwise the
                    // stored value is kept.
                    values.put("IsUploaded", ResourceConstants.rowCount)
                }

                val constraint =
                    "DocumentGuid =? " +
                        "AND UserRoleId=" +
                        "${user.userInRoleId}"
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
            val deletedConsultationsList = ArrayList<DeleteConsultationPostBody>()

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val patientGuId = cursor.getString(cursor.getColumnIndex("PatientGuid"))
                    val deletedReason = cursor.getString(cursor.getColumnIndex("DeleteReason"))
                    val patientId = cursor.getLong(cursor.getColumnIndex("PatientId"))
                    val consultationGuid = cursor.getString(cursor.getColumnIndex("ConsultationGuid"))
                    // This id is the key later passed to deleteLocalDeleteConsultation and
                    // updateDeleteConsultationSyncStatus.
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

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val organisationId = cursor.getString(cursor.getColumnIndex("OrganisationId"))
                    //Populating problem data
                    val problemModel = ProblemsEntry()
                    // Columns are mapped to fields by position in this model, not by name:
                    // ProblemId goes to priority, PatientId to revision and CDB to summary. Keep
                    // these pairings when the query or ProblemsEntry changes.
                    problemModel.priority = cursor.getInt(cursor.getColumnIndex("ProblemId"))
                    problemModel.category = cursor.getString(cursor.getColumnIndex("ProblemType"))
                    problemModel.revision = cursor.getInt(cursor.getColumnIndex("PatientId"))
                    problemModel.onsetDate = cursor.getString(cursor.getColumnIndex("OnsetDate"))
                    problemModel.endDate = cursor.getString(cursor.getColumnIndex("EndDate"))
                    problemModel.associatedText = cursor.getString(cursor.getColumnIndex("AssociatedText"))
                    problemModel.organisationId = organisationId
                    // Notes are filled only for problems with a non-empty OrganisationId;
                    // otherwise they keep their default.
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
            // When several rows match, the last one wins. An empty or null cursor returns an empty
            // Code. A new Code per row keeps fields from leaking between rows.
            var code = Code()

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    code = Code()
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
    }
}
