/*
 * Reads and writes the user, session, organisation-configuration, service and CDB-cache tables
 * through the query and row helpers inherited from DatabaseAccessor. getUserByName builds a User
 * by chaining three queries: the User row, then the UserSession and OrgConfiguration rows keyed on
 * the user id the first query produced. The service lists and usage writes take the user id from
 * UserSessionCache instead of a parameter, so their results depend on which user is cached at the
 * time. Usage counters for services and CDB values share one pattern: read the stored count, add
 * one, then insert a new row or update the existing one. Two companion readers turn cursors into
 * entities and close those cursors.
 */
package com.beltalia.emismobile.authenticationmanager.data

import android.content.ContentValues
import com.beltalia.emismobile.entities.CDBCache
import com.beltalia.emismobile.entities.FrequentlyUsedDataEntity
import com.beltalia.emismobile.entities.LoginAudit
import com.beltalia.emismobile.entities.OrgConfig
import com.beltalia.emismobile.entities.ReferralRejectedReasonItems
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import net.sqlcipher.Cursor
import java.util.Locale

/**
 * Every query and write goes through rawQuery, insertRow, updateRows and findIdByColumns; this
 * class only builds the SQL and maps columns to entity fields.
 */
class AuthenticationDataAccess : DatabaseAccessor(), AuthenticationDao {

    /**
     * Returns the UserId of the User row matching the normalised user name, the trimmed password
     * and the cdb, or 0 when no row matches or the cursor is null.
     */
    override fun getUserIdByCredentials(userName: String?, password: String?, cdb: Int): Int {
        var user = 0
        // A null name or password is sent as an empty string. Trimming drops every leading and
        // trailing character at or below a space, so " Alice " is looked up as "alice". The name
        // is lower-cased with the device's default locale.
        val selectCursor = rawQuery("Select UserId " +
                "FROM User " + "WHERE UserName = ? " + "AND Password = ? " +
                "AND Cdb = ?;",
                arrayOf(userName?.lowercase(Locale.getDefault())?.trim { it <= ' ' } ?: "", password?.trim { it <= ' ' } ?: "", cdb.toString())
        )

        if (selectCursor != null) {
            if (selectCursor.moveToFirst()) {
                // If several rows match, each pass overwrites user, so the id from the last row
                // returned wins.
                while (!selectCursor.isAfterLast) {
                    user = selectCursor.getInt(selectCursor.getColumnIndex("UserId"))
                    selectCursor.moveToNext()
                }
            }
            selectCursor.close()
        }
        return user
    }

    /**
     * Writes one LoginAudit row from the audit object's fields and returns whatever insertRow
     * reports. loginMode is stored through its name property, or as null when loginMode is absent.
     */
    override fun insertLoginAudit(loginAudit: LoginAudit): Int? {
        val auditData = ContentValues()
        auditData.put("UserId", loginAudit.attemptCount)
        auditData.put("Username", loginAudit.userName)
        auditData.put("DateTime", loginAudit.ipAddress)
        auditData.put("LoginStatus", loginAudit.success)
        auditData.put("Mode", loginAudit.loginMode?.name)
        auditData.put("Message", loginAudit.message)
        return insertRow("LoginAudit", null, auditData)
    }

    /**
     * Builds the User in three steps, each reading only the first row of its query: the User row
     * for the name and cdb, then the UserSession and OrgConfiguration rows for that user's id. It
     * never returns null. When no User row matches, a default User comes back, and the later
     * lookups use that default's userId.
     */
    override fun getUserByName(userName: String?, cdb: Int): User {
        var user = User()
        // The name is normalised the same way as in getUserIdByCredentials, so both lookups
        // resolve the same row.
        val userCursor = rawQuery(
                "Select UserId,UserName,OrganisationGuid,UserInRoleId,UserInRoleProfileId," +
                        "AccessToken,Cdb,CurrentLogin,LastLoginMode,LastLogin,LastSync," +
                        "LastOnlineLogin,AccessTokenExpiryTime " +
                        "FROM User " + "WHERE UserName = ? " + "AND Cdb = ?;",
                arrayOf(userName?.lowercase(Locale.getDefault())?.trim { it <= ' ' } ?: "", cdb.toString())
        )

        if (userCursor != null) {
            if (userCursor.moveToFirst()) {
                user = User()
                user.userId = userCursor.getInt(userCursor.getColumnIndex("UserId"))
                user.userName = userCursor.getString(userCursor.getColumnIndex("UserName"))
                user.userInRoleId = userCursor.getInt(userCursor.getColumnIndex("UserInRoleId"))
                user.userInRoleProfileId =
                        userCursor.getInt(userCursor.getColumnIndex("UserInRoleProfileId"))
                user.accessToken = userCursor.getString(userCursor.getColumnIndex("AccessToken"))
                user.cdb = userCursor.getInt(userCursor.getColumnIndex("Cdb"))
                user.organisationGuid =
                        userCursor.getString(userCursor.getColumnIndex("OrganisationGuid"))
                user.currentLogin =
                        userCursor.getString(userCursor.getColumnIndex("CurrentLogin"))
                user.lastLoginMode =
                        userCursor.getString(userCursor.getColumnIndex("LastLoginMode"))
                user.lastLogin = userCursor.getString(userCursor.getColumnIndex("LastLogin"))
                user.lastOnlineLogin =
                        userCursor.getString(userCursor.getColumnIndex("LastOnlineLogin"))
                user.lastSync = userCursor.getString(userCursor.getColumnIndex("LastSync"))

                user.accessTokenExpiryTime =
                        userCursor.getString(userCursor.getColumnIndex("AccessTokenExpiryTime"))
            }
        }

        // The cursor is closed only after every column has been copied into user.
        if (userCursor != null) {
            userCursor.close()
        }

        // The user id is concatenated into the SQL rather than bound. It is whatever userId holds
        // after the first query, including the default when no user was found.
        val sessionCursor = rawQuery(
                "SELECT * FROM UserSession WHERE UserId = " + user.userId, null)

        // session stays null when no UserSession row exists, and user.session is then set to null.
        var session: UserSession? = null
        if (sessionCursor != null) {
            if (sessionCursor.moveToFirst()) {
                session = UserSession()
                session.sessionId = sessionCursor.getString(sessionCursor.getColumnIndex("SessionId"))
                // Integer flags become true only for exactly 1; any other stored value reads as
                // false.
                session.episodeManagementEnabled = sessionCursor.getInt(sessionCursor.getColumnIndex("IsEpisodeManagementEnabled")) == 1
                session.userInRoleId = sessionCursor.getString(sessionCursor.getColumnIndex("UserInRoleId"))
                val prescriber = UserSession.Prescriber()
                prescriber.areAuthorisedIssuesRequiredForRepeats = sessionCursor.getInt(sessionCursor.getColumnIndex("AreAuthorisedIssuesRequiredForRepeats")) == 1
                prescriber.areReviewsEnabled = sessionCursor.getInt(sessionCursor.getColumnIndex("AreReviewsEnabled")) == 1
                prescriber.defaultReviewPeriodInDays = sessionCursor.getInt(sessionCursor.getColumnIndex("DefaultReviewPeriodInDays"))
                session.prescriber = (prescriber)
                val schedule = UserSession.Schedules()
                schedule.isPredictedTravelTimeMandatory = sessionCursor.getInt(sessionCursor.getColumnIndex("IsPredictedTravelTimeMandatory")) == 1
                schedule.isPredictedVisitDurationMandatory = sessionCursor.getInt(sessionCursor.getColumnIndex("IsPredictedVisitDurationMandatory")) == 1
                session.emisMobileNativeReferenceNumber = sessionCursor.getString(sessionCursor.getColumnIndex("NativeReferenceNumber"))
                session.schedules = schedule
                session.userDefaultConsultationStyleTemplate = sessionCursor.getString(sessionCursor.getColumnIndex("userDefaultConsultationStyleTemplate"))
                session.userDefaultConsultationStyleTemplateId = sessionCursor.getString(sessionCursor.getColumnIndex("userDefaultConsultationStyleTemplateId"))
                session.userDefaultConsultationStyleTemplateVersion = sessionCursor.getString(sessionCursor.getColumnIndex("userDefaultConsultationStyleTemplateVersion"))
                session.organisationRegion = sessionCursor.getString(sessionCursor.getColumnIndex("organisationRegion"))


                // Job category columns are read only when AppUtils.isSessionIdAtLeast(8) holds.
                // Otherwise session.jobCategory keeps whatever UserSession starts with.
                if (AppUtils.isSessionIdAtLeast(8)) {
                    val jobCategory = UserSession.JobCategory()
                    jobCategory.id = sessionCursor.getInt(sessionCursor.getColumnIndex("JobCategoryId"))
                    jobCategory.name = sessionCursor.getString(sessionCursor.getColumnIndex("JobCategoryName"))
                    jobCategory.code = sessionCursor.getString(sessionCursor.getColumnIndex("JobCategoryCode"))

                    session.jobCategory = jobCategory
                }

                // onVisitedConsultationMode is copied only while the matching user feature flag is
                // on.
                if (UserFeatureFlags.isOnVisitedConsultationModeEnabled()) {
                    session.onVisitedConsultationMode = sessionCursor.getString(sessionCursor.getColumnIndex("onVisitedConsultationMode"))
                }

                session.terminology = sessionCursor.getString(sessionCursor.getColumnIndex("Terminology"))

                session.showGoalsTabAsDefault = (sessionCursor.getInt(sessionCursor.getColumnIndex("ShowGoalsTabAsDefault")) == 1)
                session.passwordExpiryInDays = (sessionCursor.getInt(sessionCursor.getColumnIndex("PasswordExpiryInDays")))
            }
        }

        if (sessionCursor != null) {
            sessionCursor.close()
        }

        user.session = (session)


        // Uses the same concatenated user id as the session query. readOrgConfig takes this cursor
        // over and closes it.
        val orgConfigCursor = rawQuery(
                "SELECT UserId,OrganisationType,IsPatientAdminEnabled,IsPatientServiceRestrictionEnabled," +
                        "IsDataProvenanceEnabled,IsDataProvenanceViewEnabled," +
                        "InactivePatientConsentReasonJson,IsPatientAdminOutcomesPromptEnabled," +
                        "ReferralRejectedReasonJson," +
                        "InactivePatientRecordAccessGracePeriod," +
                        "IsCarePlanEnabled,MKBVersion," +
                        "EmisWebReleaseVersion," +
                        "IsDynamicTemplateEnabled," +
                        "PhoneNumber," +
                        "IsProfessionalContactsEnabled," +
                        "IsS3DocumentStorageEnabled," +
                        "S3maximumDocumentSizeInMB," +
                        "CanAssignToAnyService," +
                        "DocumentStorePhase " +
                        "FROM OrgConfiguration " +
                        "WHERE UserId = " + user.userId, null)

        val orgConfig = readOrgConfig(orgConfigCursor)
        user.orgConfig = (orgConfig)

        return user
    }

    /**
     * True only when the Certificate table has at least one row. A null cursor counts as none, and
     * the cursor is closed either way.
     */
    override fun hasCertificate(): Boolean {
        val cursor = rawQuery("SELECT * FROM Certificate", null)
        val exists = cursor != null && cursor.moveToFirst()
        cursor?.close()
        return exists
    }

    /**
     * Lists all services of the cached user, sorted by name. The id is read from UserSessionCache
     * on every access. With no cached user the clause becomes UserId = null, which matches no row,
     * so the list is empty.
     */
    override val userServices: ArrayList<UserServices>
        get() {
            val userServicesCursor = rawQuery(
                    "SELECT Guid,Id,Name,UserId,IsInboundReferral FROM UserServices WHERE UserId = " + UserSessionCache.getUser()?.userId + " Order by Name", null)

            return readUserServices(userServicesCursor)
        }

    /**
     * Returns at most 4 of the cached user's services, joined with their usage rows on both Id and
     * UserId. Rows are ordered by Count, highest first; equal counts put the most recent
     * CurrentDateTime first, then go by name. So with counts 5, 3, 3 and 1, the two 3s appear
     * newest first.
     */
    override val frequentUserServices: ArrayList<UserServices>
        get() {
            val userServicesCursor = rawQuery(
                    "Select us.Id ,us.Guid ,us.Name ,us.IsInboundReferral " +
                    "from UserServices us inner join FrequentlyUsedUserServices fus on us.Id = fus.Id and us.UserId = fus.UserId " +
                    "where fus.UserId=" + UserSessionCache.getUser()?.userId +
                    " order by fus.Count desc, datetime (fus.CurrentDateTime) desc, us.Name asc limit 4",
                    null
            )
            return readUserServices(userServicesCursor)
        }

    /**
     * Stores the chosen service string on the cached user's User row and returns the result of
     * updateRows. The user id is concatenated into the clause, as in the service queries.
     */
    override fun updateSelectedUserService(selectedUserService: String): Int? {
        val updatedValues = ContentValues()
        updatedValues.put(
                "SelectedUserService",
                selectedUserService)
        return updateRows(
                "User",
                updatedValues,
                "UserId = " + UserSessionCache.getUser()?.userId, null)
    }

    /**
     * Counts one more use of a service for the cached user. The Count stored for this Id and
     * UserId is read through findIdByColumns and incremented. When the lookup gives 0, the sum is
     * 1 and a new row is inserted. Any other sum overwrites the existing row, so a stored 3
     * becomes 4 together with a fresh timestamp.
     */
    override fun recordFrequentUserService(userServices: UserServices): Int? {

        val selectedUserService = findIdByColumns(
                "FrequentlyUsedUserServices",
                "Count",
                arrayOf("Id",
                "UserId"),
                arrayOf(userServices.id.toString(),
                UserSessionCache.getUser()?.userId.toString())
        ) + 1
        // The entity only carries column values: id goes to Id, sortOrder to Count, usageCount to
        // UserId and name to CurrentDateTime.
        val userServicesEntity = FrequentlyUsedDataEntity()
        val currentUser = UserSessionCache.getUser()
        if (currentUser != null) {
            userServicesEntity.usageCount = currentUser.userId
        }
        userServicesEntity.id = userServices.id
        userServicesEntity.name = DateTimeUtils.currentTimestamp()
        userServicesEntity.sortOrder = selectedUserService

        val updatedData = ContentValues()
        updatedData.put(("Id"),
                userServicesEntity.id
        )
        updatedData.put(("Count"),
                userServicesEntity.sortOrder
        )
        updatedData.put(("UserId"),
                userServicesEntity.usageCount
        )
        updatedData.put(("CurrentDateTime"),
                userServicesEntity.name
        )

        if (selectedUserService == 1) {
            return insertRow(
                    "FrequentlyUsedUserServices",
                    null,
                    updatedData)
        } else {
            // The update targets the row by the same Id and UserId pair the lookup used, with both
            // numbers concatenated into the clause.
            return updateRows(
                    "FrequentlyUsedUserServices",
                    updatedData,
                    "Id" +
                    " = " + userServicesEntity.id +
                    " and " + "UserId" +
                    " = " + userServicesEntity.usageCount, null)

        }
    }

    /**
     * Applies the same increment-then-insert-or-update pattern to the CDBCache row for this cdb.
     * It also writes the new count and the current timestamp back into the passed cdbCache, so the
     * caller's object changes. displayText is stored in the PersonGUID column.
     */
    override fun saveCdbCache(cdbCache: CDBCache): Int? {

        val cdbCacheCount = findIdByColumns(
                "CDBCache",
                "Count",
                arrayOf("CDB"),
                arrayOf(cdbCache.cdb)
        ) + 1
        cdbCache.updatedDateTime = DateTimeUtils.currentTimestamp()
        cdbCache.count = cdbCacheCount

        val updatedData = ContentValues()
        updatedData.put("CDB", cdbCache.cdb)
        updatedData.put("PersonGUID", cdbCache.displayText)
        updatedData.put("Count", cdbCache.count)
        updatedData.put("CurrentDateTime", cdbCache.updatedDateTime)

        // When the lookup gives 0, the count is 1 and the first use inserts a row. A stored 2
        // becomes 3 and updates the row matched by the bound CDB value.
        if (cdbCacheCount == 1) {
            return insertRow("CDBCache", null, updatedData)
        } else {
            return updateRows(
                    "CDBCache",
                    updatedData,
                    "CDB = ?", arrayOf(cdbCache.cdb))
        }
    }

    /**
     * Returns every cached CDB, most used first, with the most recently used first among equal
     * counts. Only the CDB column is copied into each entity. The other constructor arguments are
     * fixed as empty strings and 0, so neither Count nor PersonGUID is carried back even though
     * both are selected.
     */
    override val cdbCaches: ArrayList<CDBCache>
        get() {
            val cdbCaches: ArrayList<CDBCache> = ArrayList()
            val cursor = rawQuery("SELECT " +
                    "CDB" + "," + "Count" + "," + "PersonGUID" +
                    " FROM " + "CDBCache" +
                    " order by " + "Count" + " desc, " +
                    "datetime (" + "CurrentDateTime" +") desc",
                    null
            )
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val cdbCacheEntity = CDBCache(
                            cursor.getString(cursor.getColumnIndex("CDB")),
                            "",
                            0,
                            ""
                    )
                    cdbCaches.add(cdbCacheEntity)
                    cursor.moveToNext()
                }
            }
            cursor?.close()
            return cdbCaches
        }

    companion object {
        /**
         * Maps the first OrgConfiguration row to an OrgConfig, or returns null when the cursor is
         * null or has no rows. The cursor is closed here whenever it is not null, so callers must
         * not reuse it.
         */
        private fun readOrgConfig(orgConfigCursor: Cursor?): OrgConfig? {
            var orgConfig: OrgConfig? = null
            if (orgConfigCursor != null) {
                if (orgConfigCursor.moveToFirst()) {
                    orgConfig = OrgConfig()
                    orgConfig.selectedIndex =
                            orgConfigCursor.getInt(orgConfigCursor.getColumnIndex("UserId"))
                    orgConfig.organisationType =
                            orgConfigCursor.getString(orgConfigCursor.getColumnIndex("OrganisationType"))
                    orgConfig.patientAdminEnabled =
                            orgConfigCursor.getInt(orgConfigCursor.getColumnIndex("IsPatientAdminEnabled")) == 1
                    orgConfig.patientServiceRestrictionEnabled = orgConfigCursor.getInt(
                            orgConfigCursor.getColumnIndex("IsPatientServiceRestrictionEnabled")) == 1
                    orgConfig.dataProvenanceEnabled = orgConfigCursor.getInt(
                            orgConfigCursor.getColumnIndex("IsDataProvenanceEnabled")) == 1
                    orgConfig.dataProvenanceViewEnabled = orgConfigCursor.getInt(
                            orgConfigCursor.getColumnIndex("IsDataProvenanceViewEnabled")) == 1
                    orgConfig.inactivePatientRecordAccessGracePeriod = orgConfigCursor.getString(
                            orgConfigCursor.getColumnIndex("InactivePatientRecordAccessGracePeriod"))
                    orgConfig.patientAdminOutcomesPromptEnabled = orgConfigCursor
                            .getInt(orgConfigCursor.getColumnIndex("IsPatientAdminOutcomesPromptEnabled")) == 1
                    orgConfig.carePlanEnabled = orgConfigCursor
                            .getInt(orgConfigCursor.getColumnIndex("IsCarePlanEnabled")) == 1
                    // Referral reasons are parsed by Gson outside the try block below. Malformed
                    // JSON in this column therefore throws out of this method, unlike the consent
                    // reasons. A null column yields null.
                    orgConfig.referralRejectedReasons = Gson()
                            .fromJson(orgConfigCursor.getString(
                                    orgConfigCursor.getColumnIndex("ReferralRejectedReasonJson"
                            )),
                                    Array<ReferralRejectedReasonItems>::class.java)
                    orgConfig.mkbVersion =
                            orgConfigCursor.getInt(orgConfigCursor.getColumnIndex("MKBVersion"))
                    orgConfig.emisWebReleaseVersion =
                            orgConfigCursor.getString(orgConfigCursor.getColumnIndex("EmisWebReleaseVersion"))
                    orgConfig.dynamicTemplateEnabled = orgConfigCursor.getInt(
                            orgConfigCursor.getColumnIndex("IsDynamicTemplateEnabled")) == 1
                    orgConfig.phoneNumber = orgConfigCursor.getString(
                            orgConfigCursor.getColumnIndex("PhoneNumber"))
                    orgConfig.professionalContactsEnabled = orgConfigCursor.getInt(
                            orgConfigCursor.getColumnIndex("IsProfessionalContactsEnabled")) == 1
                    orgConfig.s3DocumentStorageEnabled = orgConfigCursor.getInt(
                            orgConfigCursor.getColumnIndex("IsS3DocumentStorageEnabled")) == 1
                    orgConfig.canAssignToAnyService = orgConfigCursor
                            .getInt(orgConfigCursor.getColumnIndex("CanAssignToAnyService")) == 1
                    orgConfig.s3MaximumDocumentSizeInMb =
                            orgConfigCursor.getInt(orgConfigCursor.getColumnIndex("S3maximumDocumentSizeInMB"))

                    // DocumentStorePhase is always selected but is copied only when the annotation
                    // image download flag is on.
                    if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                        orgConfig.documentStorePhase = orgConfigCursor.getString(orgConfigCursor.getColumnIndex("DocumentStorePhase"))
                    }

                    // Consent reasons must be a JSON array. A parse error, a null column or a
                    // non-array value (the cast throws) is logged through AnalyticsHelper, and
                    // consentReasons keeps its prior value. The rest of the config is still
                    // returned.
                    try {
                        JsonParser()
                        val jsonArray = JsonParser.parseString(
                                orgConfigCursor.getString(orgConfigCursor.getColumnIndex("InactivePatientConsentReasonJson"))
                        ) as JsonArray
                        orgConfig.consentReasons = jsonArray
                    } catch (ex: Exception) {
                        AnalyticsHelper.logException(ex)

                    }
                }
                orgConfigCursor.close()
            }
            return orgConfig
        }

        /**
         * Turns each row of a services cursor into a UserServices with id, guid, name and
         * inbound-referral flag, in cursor order. A null or empty cursor yields an empty list, and
         * any non-null cursor is closed before returning.
         */
        private fun readUserServices(userServicesCursor: Cursor?): ArrayList<UserServices> {
            val userServicesList: ArrayList<UserServices> = ArrayList<UserServices>()
            if (userServicesCursor != null) {
                if (userServicesCursor.moveToFirst()) {
                    while (!userServicesCursor.isAfterLast) {

                        val service = UserServices()
                        service.id = (
                                userServicesCursor.getInt(
                                        userServicesCursor.getColumnIndex("Id")
                                ))
                        service.guid = (
                                userServicesCursor.getString(
                                        userServicesCursor.getColumnIndex("Guid")
                                ))
                        service.name = (
                                userServicesCursor.getString(
                                        userServicesCursor.getColumnIndex("Name")
                                ))

                        service.isInboundReferral = (
                                userServicesCursor.getInt(
                                        userServicesCursor.getColumnIndex("IsInboundReferral")
                                )) == 1

                        userServicesList.add(service)

                        userServicesCursor.moveToNext()
                    }
                }
            }
            userServicesCursor?.close()
            return userServicesList
        }
    }
}
