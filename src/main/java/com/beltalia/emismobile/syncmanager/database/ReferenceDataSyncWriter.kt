/*
 * Stores reference data fetched during sync into the local SQLCipher database and removes
 * favourites that no longer match it. List data is written through one precompiled INSERT per
 * call, executed once per element inside a single transaction. JSON-array data is kept as one text
 * row per user, which is updated in place when it exists and inserted otherwise. Saves only
 * append, so replacing a table's contents relies on deleteSchedulingRows having cleared it first.
 * The deleteStaleFrequent methods compare favourites against whatever the tables hold when they
 * run. getTemplateIdsToSync reads saved headers back to choose template Ids, and
 * saveAnnotationResources merges incoming resources with the rows already stored for the Cdb.
 */
package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import com.beltalia.emismobile.entities.AppointmentBookingReason
import com.beltalia.emismobile.entities.CarePlanResources
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.ScheduleTemplate
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.SessionCategory
import com.beltalia.emismobile.entities.SessionHolder
import com.beltalia.emismobile.entities.SessionHolderFilter
import com.beltalia.emismobile.entities.SessionType
import com.beltalia.emismobile.entities.SlotType
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.TaskType
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.TemplateHeader
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.TypeNameLists
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import net.sqlcipher.Cursor

/**
 * Writes synced reference data into local tables, scoped to the user held in UserSessionCache.
 * Every method does nothing, or returns null, empty or 0, when no user is cached. Most tables are
 * keyed by UserId, but TemplateHeader, Organisations and CarePlanResources are keyed by Cdb. The
 * delete in deleteSchedulingRows must use the same column the writer uses.
 */
class ReferenceDataSyncWriter : DatabaseAccessor(), SchedulingDataStore {

    /**
     * Table names are concatenated into the SQL below. TEMPLATE_HEADER_TABLE,
     * CAREPLAN_RESOURCES_TABLE and ORGANISATIONS_TABLE are also compared by string equality
     * against entries of TypeNameLists.schedulingTypes, so they must match those entries exactly
     * or the table is deleted by UserId instead of Cdb.
     */
    companion object {

        private const val SERVICE_TABLE = "Service"
        private const val SCHEDULE_TEMPLATE_TABLE = "ScheduleTemplate"
        private const val CONSULTATION_TYPE_TABLE = "ConsultationType"
        private const val SESSION_CATEGORY_TABLE = "SessionCategory"
        private const val SESSION_HOLDER_FILTER_TABLE = "SessionHolderFilter"
        private const val SESSION_TYPE_TABLE = "SessionType"
        private const val SESSION_HOLDER_TABLE = "SessionHolder"
        private const val TASK_TYPE_TABLE = "TaskType"
        private const val SYSTEM_RTT_STATUS_TABLE = "SystemRttStatus"
        private const val ORGANISATION_PERSON_TABLE = "OrganisationPerson"
        private const val APPOINTMENT_BOOKING_REASON_TABLE = "AppointmentBookingReason"
        private const val LOCATION_TABLE = "Location"
        private const val TEMPLATE_HEADER_TABLE = "TemplateHeader"
        private const val SLOT_TYPE_TABLE = "SlotType"
        private const val TEAMS_TABLE = "Teams"
        /**
         * This name, CAREPLAN_OUTCOMES_TABLE, the two CAREPLAN_ORGANISATOR names and
         * WARNINGCATEGORYIDS_TABLE refer to tables holding one JSON-text row per user.
         * CAREPLAN_RESOURCES_TABLE and ORGANISATIONS_TABLE instead take one row per item, keyed by
         * Cdb.
         */
        private const val CAREPLAN_REASONS_TABLE = "CarePlanReasons"
        private const val CAREPLAN_OUTCOMES_TABLE = "CarePlanOutcomes"
        private const val CAREPLAN_RESOURCES_TABLE = "CarePlanResources"
        private const val CAREPLAN_ORGANISATOR_CARE_PATH_WAYS = "OrganisationCarePathways"
        private const val CAREPLAN_ORGANISATOR_SERVICE_TYPES = "OrganisationServiceTypes"
        private const val WARNINGCATEGORYIDS_TABLE = "WarningCategoryIds"
        private const val ORGANISATIONS_TABLE = "Organisations"
    }

    /**
     * This returns TemplateHeader Ids for the cached user's
     * Cdb. Depending on session state the list holds every header or only the headers whose
     * Template row is missing or older. The list is empty when no user is cached.
     */
    override fun getTemplateIdsToSync(): List<String> {
        val templateIds = ArrayList<String>()
        // preferences is null when the application instance or its context is null.
        // templateHeaderFlag then becomes null, and the `== true` test below treats that as false,
        // so the unfiltered query returns every header Id.
        val preferences = EMISMobileApplication.getInstance()?.appContext?.getSharedPreferences("templateHeaderSyncPreference", Context.MODE_PRIVATE)
        val templateHeaderFlag: Boolean? = preferences?.getBoolean("templateHeaderFlag", false)
        val user = UserSessionCache.getUser()

        if (user != null) {
            // The LEFT OUTER JOIN keeps every header of the Cdb even when there is no Template row
            // with the same Id and Cdb, in which case the t columns read as NULL. The Cdb is
            // concatenated as a bare number.
            var query = "SELECT th.Id FROM TemplateHeader th LEFT OUTER JOIN Template t " +
                    " ON th.Id = t.Id AND th.Cdb = t.Cdb WHERE th.Cdb = " + user.cdb
            // A version filter is only considered when the session id is positive and the stored
            // flag is true. In every other case the query stays unfiltered and all header Ids for
            // the Cdb are returned.
            if (AppUtils.getSessionId() > 0 && (templateHeaderFlag == true)) {
                // When an org code is present and the app preference flag is not false, no filter
                // is added and the full list is returned. Because the flag is set to false at the
                // end of this method, a later call with the same org code falls into the else
                // branch.
                if (!TextUtils.isEmpty(AppUtils.getSessionOrgCode()) && AppUtils.getAppPreferenceFlag() != false) {
                    // skip
                } else {
                    // For session ids of 13 or more, the first call for a Cdb returns the full
                    // list and records that Cdb in the download map. Later calls for that Cdb get
                    // the version filter. For example, with session id 15, the first call for Cdb
                    // 7 returns every header and sets the entry for 7 to true; the next call
                    // returns only headers that are missing or outdated.
                    if (AppUtils.getSessionId() >= 13) {
                        var codeGuidDownload = false
                        val currentUser = UserSessionCache.getUser()
                        if (currentUser != null) {
                            // The map is keyed by Cdb. A null map, a missing key or a null value
                            // all leave codeGuidDownload false, which means the full list is
                            // returned.
                            val codeGuidDownloadedMap = UserSessionCache.getTemplateComponentGuidDownloaded()
                            val userCdb = currentUser.cdb
                            if (codeGuidDownloadedMap != null && codeGuidDownloadedMap.containsKey(userCdb)) {
                                codeGuidDownload = codeGuidDownloadedMap[userCdb] ?: false
                            }
                        }
                        if (!codeGuidDownload) {
                            // The entry is set before the query runs, so the next call for this
                            // Cdb takes the filtered branch.
                            UserSessionCache.setTemplateComponentGuidDownloaded(user.cdb, true)
                        } else {
                            // The filter keeps a header when it has no Template row (t.Version IS
                            // NULL) or when its version is strictly greater. A header at Version 4
                            // against a template at 3 is kept; 3 against 3 is dropped.
                            query += " AND (t.Version IS NULL OR th.Version > t.Version)"
                        }
                    } else {
                        // Session ids from 1 to 12 always get the version filter in this branch.
                        query += " AND (t.Version IS NULL OR th.Version > t.Version)"
                    }
                }
            }

            val cursor = rawQuery(query, null)

            // On an empty result moveToFirst returns false and the list stays empty. The do-while
            // reads the current row before advancing, so the first row is not skipped.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    templateIds.add(cursor.getString(cursor.getColumnIndex("Id")))
                } while (cursor.moveToNext())
            }
            cursor?.close()

            // The flag is cleared after each query made with a cached user. This ends the org-code
            // skip described above until the flag becomes true again.
            if (AppUtils.getAppPreferenceFlag() == true)
                AppUtils.setAppPreferenceFlag(false)
        }
        return templateIds
    }

    /**
     * This deletes the user's rows from every table listed by
     * TypeNameLists.schedulingTypes and returns the total number removed. It returns 0 with
     * no user or a null list.
     */
    override fun deleteSchedulingRows(): Int {
        val user = UserSessionCache.getUser()
        var results: Int = 0
        if (user != null) {
            // A null list means the forEach is skipped and the method returns 0.
            val schedulingTypesList = TypeNameLists.schedulingTypes
            schedulingTypesList?.forEach { s ->
                val rowsAffected: Int?
                // Template headers, organisations and, with the feature off, care plan resources are scoped by Cdb
                if ((s == TEMPLATE_HEADER_TABLE) ||
                    (!UserFeatureFlags.isFeature20Enabled() && s == CAREPLAN_RESOURCES_TABLE) ||
                    ( s == ORGANISATIONS_TABLE)) {
                    rowsAffected = deleteRows(s, "Cdb = " + user.cdb, null)
                }else if ( s == CAREPLAN_RESOURCES_TABLE) {
                    // With feature 20 enabled, CarePlanResources reaches this branch.
                    // return@forEach skips only this element, like continue, so its rows are kept
                    // and add nothing to the total. For example, the list [Service,
                    // CarePlanResources] with the feature on deletes only Service rows.
                    return@forEach
                }
                else {
                    // Every other table named in the list is cleared by the cached user's UserId.
                    rowsAffected = deleteRows(s, "UserId = " + user.userId, null)
                }
                // A null count from deleteRows is left out of the sum. For example, 5 Service rows
                // plus 3 TemplateHeader rows returns 8.
                if (rowsAffected != null)
                    results += rowsAffected
            }
        }
        return results
    }

    /**
     * This is the pattern shared by the save methods. The insert is compiled once, every row goes
     * in one transaction, null elements are skipped, and a null list still marks an empty
     * transaction successful. Nothing is deleted here, because clearing is left to
     * deleteSchedulingRows.
     */
    override fun saveConsultationTypes(consultationTypes: List<ConsultationType>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            // CodeId receives the code as text, while UserId is bound as a number.
            val insertQuery = "INSERT INTO " + CONSULTATION_TYPE_TABLE +
                    "(CodeId,ConsultationDescription,UserId) " +
                    "VALUES (?,?,?);"

            // The statement is compiled before beginTransaction and reused for every row. If
            // compiling throws, no transaction has been started.
            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()

            try {
                if (consultationTypes != null) {
                    // loop through and insert each consultation type
                    val itemCount = consultationTypes.size - 1
                    // The range is 0 to size-1. An empty list gives 0..-1, which never iterates. A
                    // list of 3 visits indices 0, 1 and 2.
                    for (i in 0..itemCount) {
                        val consultationType = consultationTypes[i] ?: continue

                        // Bindings are cleared before each row, so values from the previous
                        // element are not reused for this one.
                        insertStatement.clearBindings()
                        insertStatement.bindString(1, consultationType.codeId.toString())
                        insertStatement.bindString(2, consultationType.description)
                        insertStatement.bindLong(3, user.userId.toLong())
                        insertStatement.execute()
                    }
                }

                // This line is reached only if every execute returned normally. If one throws, the
                // finally block ends the transaction without it having been marked successful.
                setTransactionSuccessful()
            } finally {
                // Closing the statement and ending the transaction in finally keeps each
                // beginTransaction paired with an endTransaction on both the success and the
                // exception path.
                insertStatement.close()
                endTransaction()
            }
        }
    }

    /**
     * Uses the same compiled-insert, single-transaction pattern as saveConsultationTypes, with
     * four columns and the cached UserId last.
     */
    override fun saveSessionCategories(sessionCategories: List<SessionCategory>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + SESSION_CATEGORY_TABLE +
                    "(Id,CategoryType,DisplayName,UserId) " +
                    "VALUES (?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (sessionCategories != null) {

                // loop through and insert each session category
                val itemCount = sessionCategories.size - 1
                for (i in 0..itemCount) {
                    val sessionType = sessionCategories[i] ?: continue

                    insertStatement.clearBindings()
                    insertStatement.bindString(1, sessionType.id)
                    insertStatement.bindString(2, sessionType.categoryType)
                    insertStatement.bindString(3, sessionType.displayName)
                    insertStatement.bindLong(4, user.userId.toLong())
                    insertStatement.execute()
                }
            }

            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveServices(services: List<Service>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + SERVICE_TABLE +
                    "(Id,Name,IsRttEnabled," +
                    "IsServicePerson,AllowsScheduledAppointments,OrganisationId," +
                    "UserId,ReferralTarget,ReferralTargetDescription,DisplayName," +
                    "CIDSEnabled) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (services != null) {
                // loop through and insert each service
                val itemCount = services.size - 1
                for (i in 0..itemCount) {
                    val service = services[i] ?: continue

                    insertStatement.clearBindings()
                    insertStatement.bindString(1, service.id)
                    insertStatement.bindString(2, service.name)
                    // Each boolean flag is stored as 1 or 0; columns 3, 4, 5 and 11 hold these. A
                    // service with rttEnabled true and cidsEnabled false gets 1 in IsRttEnabled
                    // and 0 in CIDSEnabled.
                    insertStatement.bindLong(3, if (service.rttEnabled) 1L else 0L)
                    insertStatement.bindLong(4, if (service.isServicePerson) 1L else 0L)
                    insertStatement.bindLong(5, if(service.allowsScheduledAppointments) 1L else 0L)
                    insertStatement.bindString(6, service.organisationId)
                    insertStatement.bindLong(7, user.userId.toLong())
                    // ReferralTarget stores the text form of referralTarget.
                    insertStatement.bindString(8, service.referralTarget.toString())
                    insertStatement.bindString(9, service.referralTargetDescription)
                    insertStatement.bindString(10, service.displayName)
                    insertStatement.bindLong(11, if(service.cidsEnabled) 1L else 0L)
                    insertStatement.execute()
                }
            }

            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveScheduleTemplates(scheduleTemplates: List<ScheduleTemplate>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + SCHEDULE_TEMPLATE_TABLE +
                    "(UserId,Id,Name,Description,StartDate,RecurrencePattern) " +
                    "VALUES (?,?,?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (scheduleTemplates != null) {
                // loop through and insert each schedule template
                for (scheduleTemplate in scheduleTemplates) {
                    // startDate is reset for each template, so a pattern without StartDate does
                    // not reuse the previous template's date.
                    var startDate: String? = null
                    insertStatement.clearBindings()
                    insertStatement.bindLong(1, user.userId.toLong())
                    insertStatement.bindString(2, scheduleTemplate?.id)
                    insertStatement.bindString(3, scheduleTemplate?.name)
                    if (scheduleTemplate?.recurrencePattern != null) {
                        val recurrencePatternData = scheduleTemplate.recurrencePattern
                        if (recurrencePatternData != null) {
                            // A pattern without a Description key binds null to column 4.
                            val descriptionData: JsonElement? = if (recurrencePatternData.has("Description"))
                                recurrencePatternData.get("Description")
                            else null
                            insertStatement.bindString(4, descriptionData?.asString)
                        }
                        if (recurrencePatternData != null) {
                            // A pattern without a StartDate key binds null to column 5.
                            if (recurrencePatternData.has("StartDate")) {
                                val startDateData: JsonElement? = recurrencePatternData.get("StartDate")
                                if (startDateData != null) startDate = startDateData.asString
                            }
                            insertStatement.bindString(5, startDate)
                        }

                        // The full pattern is also stored as JSON text. For the pattern
                        // {"Description":"Weekly"}, Description is "Weekly", StartDate is null and
                        // RecurrencePattern holds the whole object as text.
                        insertStatement.bindString(6, recurrencePatternData.toString())
                    }
                    insertStatement.execute()
                }
            }

            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Uses the same pattern as saveConsultationTypes: Id and Description come from each filter,
     * and UserId comes from the cached user.
     */
    override fun saveSessionHolderFilters(sessionHolderFilters: List<SessionHolderFilter>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + SESSION_HOLDER_FILTER_TABLE +
                    "(Id,Description," +
                    "UserId) " +
                    "VALUES (?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (sessionHolderFilters != null) {

                // loop through and insert each session holder filter
                val itemCount = sessionHolderFilters.size - 1
                for (i in 0..itemCount) {
                    val sessionHolderFilter = sessionHolderFilters[i] ?: continue
                    insertStatement.clearBindings()
                    insertStatement.bindString(1, sessionHolderFilter.id)
                    insertStatement.bindString(2, sessionHolderFilter.description)
                    insertStatement.bindLong(3, user.userId.toLong())
                    insertStatement.execute()
                }
            }

            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveSessionHolders(sessionHolders: List<SessionHolder>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery: String = "INSERT INTO " + SESSION_HOLDER_TABLE +
                    "(SessionHolderFilterId,Id,SessionHolderType," +
                    "UserId) " +
                    "VALUES (?,?,?,?);"


            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (sessionHolders != null) {
                // Null holders are skipped by an explicit check rather than an elvis continue. The
                // effect is the same.
                for (sessionHolder in sessionHolders) {
                    if (sessionHolder == null) continue
                    insertStatement.clearBindings()
                    // The SessionHolderFilterId column is filled from the holder's name property,
                    // and Id and SessionHolderType come from the matching properties.
                    insertStatement.bindString(1, sessionHolder.name)
                    insertStatement.bindString(2, sessionHolder.id)
                    insertStatement.bindString(3, sessionHolder.sessionHolderType)
                    insertStatement.bindLong(4, user.userId.toLong())
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Rows are keyed by Cdb rather than UserId, matching the Cdb delete in deleteSchedulingRows and
     * the Cdb filter in getTemplateIdsToSync.
     */
    override fun saveTemplateHeaders(templateHeaders: List<TemplateHeader>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + TEMPLATE_HEADER_TABLE +
                    "(Id,Title,Description,Version,Cdb) " +
                    "VALUES (?,?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (templateHeaders != null) {
                // Null headers are skipped. The Title column is filled from displayText.
                for (templateHeader in templateHeaders) {
                    if (templateHeader == null) continue
                    insertStatement.clearBindings()
                    insertStatement.bindString(1, templateHeader.getHeaderId())
                    insertStatement.bindString(2, templateHeader.displayText)
                    insertStatement.bindString(3, templateHeader.description)
                    // The stored Version is what getTemplateIdsToSync compares against
                    // Template.Version to decide whether a header still needs its template
                    // fetched.
                    insertStatement.bindLong(4, templateHeader.getVersion().toLong())
                    insertStatement.bindLong(5, user.cdb.toLong())
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }


    override fun saveTaskTypes(taskTypes: List<TaskType>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + TASK_TYPE_TABLE +
                    "(Id,TaskDescription,UserId,IsPatientTask) " +
                    "VALUES (?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (taskTypes != null) {

                // loop through and insert each task type
                val itemCount = taskTypes.size - 1
                for (i in 0..itemCount) {
                    val taskType = taskTypes[i] ?: continue

                    insertStatement.clearBindings()
                    // The Id column receives taskId as text. deleteStaleFrequentTaskTypes compares
                    // FrequentlyUsedTaskType.TaskTypeId against these values.
                    insertStatement.bindString(1, taskType.taskId.toString())
                    insertStatement.bindString(2, taskType.displayText)
                    insertStatement.bindLong(3, user.userId.toLong())
                    // IsPatientTask is stored as 1 for true and 0 for false.
                    insertStatement.bindLong(4, if (taskType.isPatientTask) 1L else 0L)
                    insertStatement.execute()
                }
            }

            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveSessionTypes(sessionTypes: List<SessionType>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + SESSION_TYPE_TABLE +
                    "(Id,DisplayName,UserId) " +
                    "VALUES (?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (sessionTypes != null) {

                // loop through and insert each session type
                val itemCount = sessionTypes.size - 1
                for (i in 0..itemCount) {
                    val sessiontype = sessionTypes[i] ?: continue
                    insertStatement.clearBindings()
                    // Id receives sessionTypeId, and the cached UserId scopes the row.
                    insertStatement.bindString(1, sessiontype.sessionTypeId)
                    insertStatement.bindString(2, sessiontype.displayName)
                    insertStatement.bindLong(3, user.userId.toLong())
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveRttStatuses(rttStatuses: List<SystemRttStatus>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + SYSTEM_RTT_STATUS_TABLE +
                    "(CodeId,Description,UserId,"+
                    "IsInitial,DisplayText) " +
                    "VALUES (?,?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (rttStatuses != null) {

                // loop through and insert each RTT status
                val itemCount = rttStatuses.size - 1
                for (i in 0..itemCount) {
                    val rttStatus = rttStatuses[i] ?: continue
                    insertStatement.clearBindings()
                    insertStatement.bindString(1, rttStatus.codeId)
                    insertStatement.bindString(2, rttStatus.description)
                    insertStatement.bindLong(3, user.userId.toLong())
                    // IsInitial is stored as 1 or 0, and DisplayText is kept alongside
                    // Description.
                    insertStatement.bindLong(4, if (rttStatus.isInitial) 1L else 0L)
                    insertStatement.bindString(5, rttStatus.displayText)
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveOrganisationPeople(organisationPeople: List<OrganisationPerson>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + ORGANISATION_PERSON_TABLE +
                    "(Id,DisplayName,UserId," +
                    "UserInRoleProfileId,UserInRoleId," +
                    "IsClinician) " +
                    "VALUES (?,?,?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (organisationPeople != null) {
                for (organisationPerson in organisationPeople) {
                    if (organisationPerson == null) continue
                    insertStatement.clearBindings()
                    insertStatement.bindString(1, organisationPerson.personId)
                    insertStatement.bindString(2, organisationPerson.getDisplayName())
                    // Column 3 is the cached user's id, which the delete methods use for scoping.
                    // Column 4 (UserInRoleProfileId) receives the listed person's own userId as
                    // text, so the two values should not be confused.
                    insertStatement.bindLong(3, user.userId.toLong())
                    insertStatement.bindString(4, organisationPerson.userId.toString())
                    insertStatement.bindString(5, organisationPerson.userInRoleId.toString())
                    insertStatement.bindLong(6, if (organisationPerson.isClinician) 1L else 0L)
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveBookingReasons(appointmentBookingReasons: List<AppointmentBookingReason>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + APPOINTMENT_BOOKING_REASON_TABLE +
                    "(Text,UserId) " +
                    "VALUES (?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (appointmentBookingReasons != null) {
                // loop through and insert each booking reason
                val itemCount = appointmentBookingReasons.size - 1
                for (i in 0..itemCount) {
                    val appointmentBookingReason = appointmentBookingReasons[i] ?: continue
                    insertStatement.clearBindings()
                    // Only the text and the UserId are stored, so two reasons with identical text
                    // produce two rows.
                    insertStatement.bindString(1, appointmentBookingReason.text)
                    insertStatement.bindLong(2, user.userId.toLong())
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveLocations(locations: List<Location>?) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val insertQuery = "INSERT INTO " + LOCATION_TABLE +
                    "(Id,DisplayName,UserId,LocationUniqueId) " +
                    "VALUES (?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (locations != null) {
                for (location in locations) {
                    if (location == null) continue
                    insertStatement.clearBindings()
                    // The Id column receives externalId.
                    insertStatement.bindString(1, location.externalId)
                    insertStatement.bindString(2, location.displayName)
                    insertStatement.bindLong(3, user.userId.toLong())
                    // LocationUniqueId is bound only when locationId is non-null. Otherwise it is
                    // left as reset by clearBindings above, instead of carrying the previous
                    // location's value.
                    if (location.locationId != null) {
                        insertStatement.bindLong(4, location.locationId!!.toLong())
                    }
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveSlotTypes(slotTypes: List<SlotType>?) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val insertQuery = "INSERT INTO " + SLOT_TYPE_TABLE +
                    "(Id,DisplayName,UserId) " +
                    "VALUES (?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (slotTypes != null) {

                // loop through and insert each slot type
                val itemCount = slotTypes.size - 1
                for (i in 0..itemCount) {
                    val slotType = slotTypes[i] ?: continue
                    insertStatement.clearBindings()
                    // Id and DisplayName come from each slot type, and the cached UserId scopes
                    // the row.
                    insertStatement.bindString(1, slotType.id)
                    insertStatement.bindString(2, slotType.displayName)
                    insertStatement.bindLong(3, user.userId.toLong())
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    override fun saveTeams(teams: List<Teams>?) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val insertQuery = "INSERT INTO " + TEAMS_TABLE +
                    "(Id,Name,OrganisationId,Guid,Description,Virtual,Active,Deleted,UserId) " +
                    "VALUES (?,?,?,?,?,?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (teams != null) {
                for (team in teams) {
                    if (team == null) continue
                    insertStatement.clearBindings()
                    // A null teamId is stored as 0.
                    insertStatement.bindLong(1, team.teamId?.toLong() ?: 0L)
                    insertStatement.bindString(2, team.teamName)
                    insertStatement.bindString(3, team.organisationId)
                    insertStatement.bindString(4, team.guid)
                    insertStatement.bindString(5, team.description)
                    // The nullable flags map only true to 1; false and null both become 0.
                    insertStatement.bindLong(6, if (team.isVirtual == true) 1L else 0L)
                    insertStatement.bindLong(7, if (team.isActive == true) 1L else 0L)
                    insertStatement.bindLong(8, if (team.isDeleted == true) 1L else 0L)
                    insertStatement.bindLong(9, user.userId.toLong())
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }
    /**
     * This deletes this user's FrequentlyUsedTaskType rows that the NOT IN check
     * finds missing from the user's TaskType rows. It returns the number deleted, or null with no
     * user. The check reads whatever TaskType holds at call time, so run it after the fresh task
     * types are saved.
     */
    override fun deleteStaleFrequentTaskTypes(): Int? {
        val user = UserSessionCache.getUser()
        if (user != null) {
            // The NOT IN subquery lists the TaskType Ids of the same user. If the user's TaskType
            // holds Ids 1 and 2, a favourite with TaskTypeId 3 is deleted. Under standard SQL, if
            // the subquery returns any NULL Id, NOT IN yields NULL for every row and nothing is
            // deleted.
            return deleteRows(
                "FrequentlyUsedTaskType",
                "TaskTypeId NOT IN " +
                        "(SELECT Id FROM " + TASK_TYPE_TABLE + " WHERE " +
                        "UserId = " + user.userId + ") AND " +
                        "UserId = " + user.userId, null)
        }
        return null
    }

    /**
     * This deletes this user's FrequentlyUsedConsultationType rows whose code is
     * not among the user's ConsultationType CodeIds, and returns the count. The check reads the
     * current table, so run it after saveConsultationTypes.
     */
    override fun deleteStaleFrequentConsultationTypes(): Int? {
        val user = UserSessionCache.getUser()
        if (user != null) {
            // A favourite whose ConsultationTypeCodeId is absent from the user's ConsultationType
            // CodeIds is removed, and the count comes from deleteRows. As with any NOT IN, a NULL
            // CodeId in the subquery results in no deletions.
            return deleteRows(
                "FrequentlyUsedConsultationType", "ConsultationTypeCodeId " +
                        "NOT IN (SELECT CodeId FROM " + CONSULTATION_TYPE_TABLE + " WHERE " +
                        "UserId = " + user.userId + ") AND " +
                        "UserId = " + user.userId, null
            )
        }
        return null
    }

    /**
     * This deletes favourites whose TemplateId is not a header for the user's
     * Cdb. Header ids are checked per Cdb, while the favourites removed are limited to this
     * UserId. It returns the count, or null with no user.
     */
    override fun deleteStaleFrequentTemplates(): Int? {
        val user = UserSessionCache.getUser()
        if (user != null) {
            // If headers H1 and H2 exist for the Cdb, this user's favourite for H3 is deleted,
            // while the favourites of other users with the same Cdb are left untouched.
            return deleteRows(
                "FrequentlyUsedTemplateHeader",
                "TemplateId NOT IN " +
                        "(SELECT Id" +
                        " FROM " + TEMPLATE_HEADER_TABLE +
                        " WHERE Cdb = " + user.cdb + ") AND " +
                        "UserId = " + user.userId, null
            )
        }
        return null
    }

    /**
     * Deletes this user's FrequentlyUsedOrganisationPerson rows whose OrganisationPersonId is not
     * among the OrganisationPersonId values of the user's OrganisationPerson rows. It returns the
     * count, or null when no user is cached.
     */
    override fun deleteStaleFrequentOrganisationPeople(): Int? {
        val user = UserSessionCache.getUser()
        if (user != null) {
            return deleteRows(
                "FrequentlyUsedOrganisationPerson",
                "OrganisationPersonId NOT IN " +
                        "(SELECT OrganisationPersonId FROM " + ORGANISATION_PERSON_TABLE + " WHERE " +
                        "UserId = " + user.userId + ") AND " +
                        "UserId = " + user.userId, null
            )
        }
        return null
    }
    /**
     * Keeps a single JSON-text row per user. When findIdByColumns reports an Id for the user, that
     * row is updated; otherwise a new row is inserted. Unlike the list writers, nothing here runs
     * inside an explicit transaction.
     */
    override fun saveCarePlanReasons(carePlanReasons: JsonArray?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            // Looks up the Id column of the CarePlanReasons row whose UserId equals the cached
            // user's id. A positive result selects the update path below.
            val existingRowCount = this.findIdByColumns(
                CAREPLAN_REASONS_TABLE,
                "Id", arrayOf("UserId"), arrayOf((user.userId).toString()))

            val contentValues = ContentValues()
            contentValues.put("UserId", user.userId)
            // The array is stored as its JSON text, and a null array is stored as the text "null".
            contentValues.put("CarePlanReasonsJsonContent", carePlanReasons.toString())
            // The update matches on UserId, not on the Id found above, so it rewrites every row of
            // this user in the table.
            if (existingRowCount > 0) updateRows(
                CAREPLAN_REASONS_TABLE,
                contentValues,
                "UserId = " + user.userId,
                null
            )
            else insertRow(
                CAREPLAN_REASONS_TABLE,
                null,
                contentValues
            )
        }
    }

    /**
     * Same single-row-per-user pattern as saveCarePlanReasons, writing to CarePlanOutcomes. A
     * null array is stored as "null".
     */
    override fun saveCarePlanOutcomes(carePlanOutcomes: JsonArray?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val existingRowCount = this.findIdByColumns(
                CAREPLAN_OUTCOMES_TABLE,
                "Id", arrayOf("UserId"), arrayOf((user.userId).toString()))

            val contentValues = ContentValues()
            contentValues.put("UserId", user.userId)
            contentValues.put("CarePlanOutcomesJsonContent", carePlanOutcomes.toString())
            if (existingRowCount > 0) updateRows(
                CAREPLAN_OUTCOMES_TABLE,
                contentValues,
                "UserId = " + user.userId,
                null
            )
            else insertRow(
                CAREPLAN_OUTCOMES_TABLE,
                null,
                contentValues
            )
        }
    }

    /**
     * Uses the same update-or-insert single-row pattern as saveCarePlanReasons, with the JSON text
     * in WarningCategoryIdsJsonContent.
     */
    override fun saveWarningCategoryIds(warningCategoryIds: JsonArray?) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val existingRowCount = this.findIdByColumns(
                WARNINGCATEGORYIDS_TABLE,
                "Id", arrayOf("UserId"), arrayOf((user.userId).toString())
            )

            val contentValues = ContentValues()
            contentValues.put("UserId", user.userId)
            contentValues.put("WarningCategoryIdsJsonContent", warningCategoryIds.toString())
            if (existingRowCount > 0) updateRows(
                WARNINGCATEGORYIDS_TABLE,
                contentValues,
                "UserId = " + user.userId,
                null
            )
            else insertRow(
                WARNINGCATEGORYIDS_TABLE,
                null,
                contentValues
            )
        }
    }

    /**
     * Parses the array into CarePlanResources and appends one row per resource, keyed by Cdb.
     * Existing rows are not removed here. deleteSchedulingRows removes them only when feature 20 is
     * off.
     */
    override fun saveCarePlanResources(carePlanResources: JsonArray?) {

        val user = UserSessionCache.getUser()
        if (user != null) {
            // The array is turned back into JSON text and parsed with a TypeToken, so Gson
            // receives the full generic type List<CarePlanResources>.
            val resourceList: List<CarePlanResources> = JsonUtils.fromJson<List<CarePlanResources>>(
                carePlanResources.toString(),
                CarePlanResourcesTypeToken().type
            )

            val insertQuery = "INSERT INTO " + CAREPLAN_RESOURCES_TABLE +
                    "(ResourceId,Name,ResourceGuid,LatestVersionNumber,Cdb) " +
                    "VALUES (?,?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            // Every parsed resource is inserted. No null check is made per element here.
            for (resource in resourceList) {
                val versionNumber = resource.latestVersionNumber
                val name = resource.name
                val resourcesGuid = resource.resourceGuid
                val resourceId = resource.resourceId
                insertStatement.clearBindings()
                insertStatement.bindLong(1, resourceId.toLong())
                insertStatement.bindString(2, name)
                insertStatement.bindString(3, resourcesGuid)
                insertStatement.bindLong(4, versionNumber.toLong())
                // Rows are keyed by the cached user's Cdb, matching the Cdb delete that
                // deleteSchedulingRows applies when feature 20 is off.
                insertStatement.bindLong(5, user.cdb.toLong())
                insertStatement.execute()
            }

            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }
    }

    /**
     * Uses the same update-or-insert single-row pattern as saveCarePlanReasons, writing
     * OrganisationCarePathwaysJsonContent.
     */
    override fun saveOrganisationCarePathways(organisationCarePathways: JsonArray?) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val existingRowCount = this.findIdByColumns(
                CAREPLAN_ORGANISATOR_CARE_PATH_WAYS,
                "Id", arrayOf("UserId"), arrayOf((user.userId).toString())
            )

            val contentValues = ContentValues()
            contentValues.put("UserId", user.userId)
            contentValues.put("OrganisationCarePathwaysJsonContent", organisationCarePathways.toString())
            if (existingRowCount > 0) updateRows(
                CAREPLAN_ORGANISATOR_CARE_PATH_WAYS,
                contentValues,
                "UserId = " + user.userId,
                null
            )
            else insertRow(
                CAREPLAN_ORGANISATOR_CARE_PATH_WAYS,
                null,
                contentValues
            )
        }
    }

    /**
     * Uses the same update-or-insert single-row pattern as saveCarePlanReasons, writing
     * OrganisationServiceTypesJsonContent.
     */
    override fun saveOrganisationServiceTypes(organisationServiceTypes: JsonArray?) {
        val user = UserSessionCache.getUser()
        if (user!= null) {
            val existingRowCount = this.findIdByColumns(CAREPLAN_ORGANISATOR_SERVICE_TYPES, "Id", arrayOf("UserId"), arrayOf((user.userId).toString()))
            val contentValues = ContentValues()
            contentValues.put("UserId", user.userId)
            contentValues.put("OrganisationServiceTypesJsonContent", organisationServiceTypes.toString())
            if (existingRowCount > 0)
                updateRows(CAREPLAN_ORGANISATOR_SERVICE_TYPES, contentValues, "UserId = " + user.userId, null)
            else
                insertRow(CAREPLAN_ORGANISATOR_SERVICE_TYPES, null, contentValues)
        }
    }

    override fun saveOrganisations(organisations: List<Organisations>?) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val insertQuery = "INSERT INTO " + ORGANISATIONS_TABLE +
                    "(Guid,DisplayName,OrganisationId,ParentOrganisationId,Cdb) " +
                    "VALUES (?,?,?,?,?);"

            val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)

            beginTransaction()
            try {

            if (organisations != null) {

                // loop through and insert each organisation
                val itemCount = organisations.size - 1
                for (i in 0..itemCount) {
                    // Null organisations are skipped. Guid and DisplayName are bound first,
                    // followed by the two optional ids.
                    val organisationData = organisations[i] ?: continue
                    insertStatement.clearBindings()
                    insertStatement.bindString(1, organisationData.guid)
                    insertStatement.bindString(2, organisationData.displayName)
                    val organisationId = organisationData.organisationId
                    // OrganisationId and ParentOrganisationId are bound only when present.
                    // Otherwise they stay as reset by clearBindings for this row.
                    if (organisationId != null) {
                        insertStatement.bindLong(3, organisationId)
                    }
                    val parentOrganisationId = organisationData.parentOrganisationId
                    if (parentOrganisationId != null) {
                        insertStatement.bindLong(4, parentOrganisationId)
                    }
                    // Rows are keyed by Cdb, matching the Cdb delete in deleteSchedulingRows.
                    insertStatement.bindLong(5, user.cdb.toLong())
                    insertStatement.execute()
                }
            }
            setTransactionSuccessful()
            } finally {
            insertStatement.close()
            endTransaction()
            }
        }

    }
    /**
     * Merges incoming annotation resources with the rows stored for the cached user's Cdb. When
     * nothing is stored, the whole list is bulk-inserted. Otherwise each incoming item is either
     * inserted or has its Title and IsActive updated. Stored rows that are missing from the
     * incoming list are never removed, and a null or empty array writes nothing.
     */
    override fun saveAnnotationResources(annotationResources: JsonArray?) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            val userCdb = user.cdb
            var annotationResourceList: ArrayList<AnnotationResourceDetail>? = null
            if (annotationResources != null) {
                annotationResourceList=
                    JsonUtils.fromJson<ArrayList<AnnotationResourceDetail>>(
                        annotationResources.toString(),
                        AnnotationResourceDetailListTypeToken().type
                    )
            }
            val storedResources: ArrayList<AnnotationResourceDetail>?
            val sessionUser = UserSessionCache.getUser()
            if (sessionUser != null) {
                // Reads every stored row for the Cdb into memory so that each incoming item can be
                // matched without running another query.
                val query = "SELECT * FROM AnnotationResourceDetail WHERE CDB = " + sessionUser.cdb
                val entries: ArrayList<AnnotationResourceDetail> =
                    arrayListOf<AnnotationResourceDetail>()
                val cursor: Cursor? = rawQuery(query, null)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Walks the rows until isAfterLast. Each row is mapped by
                        // readAnnotationResourceDetail, which returns a partly filled object
                        // instead of throwing when a column is missing.
                        while (!cursor.isAfterLast()) {
                            val storedResource: AnnotationResourceDetail =
                                readAnnotationResourceDetail(cursor)
                            entries.add(storedResource)
                            cursor.moveToNext()
                        }
                    }
                    cursor.close()
                }
                storedResources = entries
            } else storedResources = null

            if (annotationResourceList != null && annotationResourceList.isNotEmpty()) {
                // With no stored rows, the whole list goes through insertAnnotationResourceDetails
                // in one transaction, and every row is written with IsDownloaded set to 0.
                if (storedResources == null || storedResources.isEmpty()) {
                    insertAnnotationResourceDetails(annotationResourceList, userCdb)
                } else {
                    for (annotationResourceDetail: AnnotationResourceDetail? in annotationResourceList) {
                        if (annotationResourceDetail != null) {
                            // A stored entry matches on id and on position, which holds the stored
                            // CDB column. Because the rows were read by CDB, a matching id
                            // normally suffices. For example, stored ids A and B with incoming A
                            // and C results in A being updated and C being inserted.
                            val existing = storedResources.firstOrNull { item -> item.id == annotationResourceDetail.id && item.position == userCdb }

                            // A new item is inserted by itself, outside any transaction, and its
                            // IsDownloaded value comes from its selected flag rather than being
                            // fixed at 0.
                            if (existing == null) {
                                val insertValues = ContentValues()
                                insertValues.put("Id", annotationResourceDetail.id)
                                insertValues.put("Title", annotationResourceDetail.title)
                                insertValues.put("IsActive", annotationResourceDetail.isActive)
                                insertValues.put("IsDownloaded", annotationResourceDetail.selected)
                                insertValues.put("CDB", userCdb)
                                insertRow("AnnotationResourceDetail", null, insertValues)
                            } else {
                                // Only Title and IsActive are updated, so the stored IsDownloaded
                                // value of an existing row is left as it was.
                                val updateValues = ContentValues()
                                updateValues.put("Title", annotationResourceDetail.title)
                                updateValues.put("IsActive", annotationResourceDetail.isActive)
                                // The id is passed as a bound argument for the placeholder, while
                                // the Cdb is concatenated into the clause as a number.
                                updateRows("AnnotationResourceDetail", updateValues, "Id = ? AND " + "CDB"+ " = " + userCdb, arrayOf(annotationResourceDetail.id ?: ""))
                            }

                        }
                    }

                }

            }
        }
    }

    /**
     * Bulk insert used when no rows exist yet for the Cdb. It uses the same compiled-statement and
     * single-transaction pattern as the save methods, skips null entries, and ends the transaction
     * in finally.
     */
    private fun insertAnnotationResourceDetails(annotationResourceDetails : ArrayList<AnnotationResourceDetail>?, cdb : Int) {
        val insertQuery = "INSERT INTO AnnotationResourceDetail(Id,Title,IsActive,IsDownloaded,CDB) " +
                "VALUES (?,?,?,?,?);"

        val insertStatement = CompiledStatement(DatabaseAccessor.currentDatabase, insertQuery)
        beginTransaction()
        try {

        if (annotationResourceDetails != null) {
            // loop through and insert each annotation resource, marked as not downloaded
            var annotationResourceDetail: AnnotationResourceDetail?
            for (i in annotationResourceDetails.indices) {
                annotationResourceDetail = annotationResourceDetails[i]
                if (annotationResourceDetail == null) continue
                insertStatement.clearBindings()
                insertStatement.bindString(1, annotationResourceDetail.id)
                insertStatement.bindString(2, annotationResourceDetail.title)
                insertStatement.bindLong(3, if (annotationResourceDetail.isActive) 1L else 0L)
                // IsDownloaded is always written as 0 on this path.
                insertStatement.bindLong(4, 0L)
                insertStatement.bindLong(5, cdb.toLong())
                insertStatement.execute()
            }
        }
        setTransactionSuccessful()
        } finally {
        insertStatement.close()
        endTransaction()
        }
    }

    /**
     * Maps the current cursor row to an AnnotationResourceDetail. AnnotationLocalId goes into
     * sortOrder and the CDB column into position, which the matching in saveAnnotationResources
     * compares with the Cdb.
     */
    private fun readAnnotationResourceDetail(cursor: Cursor): AnnotationResourceDetail {
        val annotationResourceDetail: AnnotationResourceDetail = AnnotationResourceDetail()
        try {
            // getColumnIndexOrThrow throws when a column is missing. The catch block logs the
            // exception and returns the object with only the fields read before the failure.
            annotationResourceDetail.sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("AnnotationLocalId"))
            annotationResourceDetail.id = cursor.getString(cursor.getColumnIndexOrThrow("Id"))
            annotationResourceDetail.title = cursor.getString(cursor.getColumnIndexOrThrow("Title"))
            // Integer flags become true only when the value is 1; any other value reads as false.
            annotationResourceDetail.isActive = cursor.getInt(cursor.getColumnIndexOrThrow("IsActive")) == 1
            annotationResourceDetail.selected = cursor.getInt(cursor.getColumnIndexOrThrow("IsDownloaded")) == 1
            annotationResourceDetail.position = cursor.getInt(cursor.getColumnIndexOrThrow("CDB"))
        } catch (e: java.lang.Exception) {
            AnalyticsHelper.logException(e)
        }

        return annotationResourceDetail
    }
    /**
     * These subclasses of Gson's TypeToken capture the full generic list type at runtime.
     * JsonUtils.fromJson needs it to build typed lists despite type erasure.
     */
    private class CarePlanResourcesTypeToken : TypeToken<List<CarePlanResources>>()
    private class AnnotationResourceDetailListTypeToken : TypeToken<ArrayList<AnnotationResourceDetail>>()
}
