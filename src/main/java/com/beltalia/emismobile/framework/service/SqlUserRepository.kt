/*
 * Stores and loads a user's login record in an SQLCipher database through the insertRow,
 * updateRows and rawQuery helpers inherited from DatabaseAccessor. On the write side,
 * saveAuthenticationToken inserts and saveAuthentication updates a User row, and both take their
 * ContentValues from buildUserValues: an online login writes the full column set, while any other
 * login writes only four login columns. On the read side, getUser runs three queries in a fixed
 * order. It first reads the User row by normalised name and Cdb, then reads UserSession and
 * OrgConfiguration keyed by the UserId that the first query produced. Each cursor is closed once
 * it has been read, and readOrgConfig closes the one it is handed.
 */
package com.beltalia.emismobile.framework.service

import android.content.ContentValues
import com.beltalia.emismobile.entities.AuthenticationResponse
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.OrgConfig
import com.beltalia.emismobile.entities.ReferralRejectedReasonItems
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.google.gson.Gson
import com.google.gson.JsonParser
import net.sqlcipher.Cursor
import java.util.Locale

/**
 * Keeps no fields of its own, so every call works only on the database and on the cursors it opens
 * itself.
 */
class SqlUserRepository : DatabaseAccessor(), UserService {
    override fun saveAuthenticationToken(
        response: AuthenticationResponse?,
        refreshToken: String?,
        refreshTokenExpiresIn: Int?
    ): Int? {
        // A null response makes buildUserValues return an empty ContentValues, so insertRow then
        // receives no column values at all. The returned Int? is passed through unchanged from
        // insertRow.
        return insertRow("User", null, buildUserValues(response, refreshToken, refreshTokenExpiresIn))
    }

    // Returns the stored UserId for the user name and cdb, or 0 when no row matches.
    override fun getLoginAttempts(username: String?, cdb: Int): Int {
        var userId = 0
        if (username != null) {
            // Lowercases and trims before the lookup, as buildUserValues does when it stores
            // UserName. The trim drops spaces and control characters from both ends, so "  AbC "
            // is looked up as "abc". Cdb is passed as text because rawQuery takes only string
            // arguments.
            val args = arrayOf(username.lowercase(Locale.getDefault()).trim { it <= ' ' }, cdb.toString())
            val cursor = rawQuery(
                "Select UserId FROM User WHERE UserName = ? AND Cdb = ?", args
            )
            if (cursor != null && cursor.moveToFirst()) {
                // Walks every matching row rather than only the first, so if duplicate rows exist,
                // the UserId of the last row read is the one returned.
                while (!cursor.isAfterLast) {
                    val userIdColumn: Int = cursor.getColumnIndex("UserId")
                    // A NULL UserId leaves userId at 0 or at the value from an earlier row.
                    if (!cursor.isNull(userIdColumn)) {
                        userId = cursor.getInt(userIdColumn)
                    }
                    cursor.moveToNext()
                }
            }
            if (cursor != null) {
                cursor.close()
            }
        }
        return userId
    }

    override fun getUser(userName: String?, cdb: Int): User {
        // Applies the same lowercase-and-trim rule as getLoginAttempts. Unlike that method, a null
        // userName is not skipped here: it goes into the argument array as null.
        val args = arrayOf(userName?.lowercase(Locale.getDefault())?.trim { it <= ' ' }, cdb.toString())
        val cursor = rawQuery(
            "Select UserId,UserName,OrganisationGuid,UserInRoleId,UserInRoleProfileId,AccessToken,Cdb,CurrentLogin,LastLoginMode,LastLogin,LastSync,LastOnlineLogin,AccessTokenExpiryTime,RefreshToken,RefreshTokenExpiryTime FROM User WHERE UserName = ? AND Cdb = ?;",
            args
        )

        // When no User row matches, this default User is returned. Its default userId is also the
        // key for the UserSession and OrgConfiguration queries below.
        var currentUser = User()
        // Only the first matching row is read, and each property is set only when its column is
        // not NULL, so NULL columns leave the User defaults in place.
        if (cursor != null && cursor.moveToFirst()) {
            val user = User()

            val userIdColumn: Int = cursor.getColumnIndex("UserId")
            if (!cursor.isNull(userIdColumn))
                user.userId = cursor.getInt(userIdColumn)

            val usernameColumn: Int = cursor.getColumnIndex("UserName")
            if (!cursor.isNull(usernameColumn))
                user.userName = cursor.getString(usernameColumn)

            val userInRoleIdColumn: Int = cursor.getColumnIndex("UserInRoleId")
            if (!cursor.isNull(userInRoleIdColumn))
                user.userInRoleId = cursor.getInt(userInRoleIdColumn)

            val userInRoleProfileIdColumn: Int = cursor.getColumnIndex("UserInRoleProfileId")
            if (!cursor.isNull(userInRoleProfileIdColumn))
                user.userInRoleProfileId = cursor.getInt(userInRoleProfileIdColumn)

            // Several columns are read into properties with different names. These pairs line up
            // with what buildUserValues writes: for example, AccessToken is written from
            // response.refreshToken and read here into deviceId, and CurrentLogin is written from
            // response.audience and read into displayName.
            val deviceIdColumn: Int = cursor.getColumnIndex("AccessToken")
            if (!cursor.isNull(deviceIdColumn))
                user.deviceId = cursor.getString(deviceIdColumn)

            val cdb: Int = cursor.getColumnIndex("Cdb")
            if (!cursor.isNull(cdb))
                user.cdb = cursor.getInt(cdb)

            val organisationGuidColumnIndex: Int =
                cursor.getColumnIndex("OrganisationGuid")
            if (!cursor.isNull(organisationGuidColumnIndex))
                user.organisationGuid = cursor.getString(organisationGuidColumnIndex)

            val currentLoginColumnIndex: Int =
                cursor.getColumnIndex("CurrentLogin")
            if (!cursor.isNull(currentLoginColumnIndex))
                // CurrentLogin goes into displayName, LastLoginMode into address and LastLogin
                // into email, following the same column-to-property pairing.
                user.displayName = cursor.getString(currentLoginColumnIndex)

            val lastLoginmode: Int = cursor.getColumnIndex("LastLoginMode")
            if (!cursor.isNull(lastLoginmode))
                user.address = cursor.getString(lastLoginmode)

            val lastLogin: Int = cursor.getColumnIndex("LastLogin")
            if (!cursor.isNull(lastLogin))
                user.email = cursor.getString(lastLogin)

            val lastOnlineLogin: Int =
                cursor.getColumnIndex("LastOnlineLogin")
            if (!cursor.isNull(lastOnlineLogin))
                // LastOnlineLogin goes into locale, LastSync into title and AccessTokenExpiryTime
                // into login.
                user.locale = cursor.getString(lastOnlineLogin)

            val lastSync: Int = cursor.getColumnIndex("LastSync")
            if (!cursor.isNull(lastSync))
                user.title = cursor.getString(lastSync)

            val accessTokenExpiry: Int =
                cursor.getColumnIndex("AccessTokenExpiryTime")
            if (!cursor.isNull(accessTokenExpiry))
                user.login = cursor.getString(accessTokenExpiry)

            val refreshToken: Int = cursor.getColumnIndex("RefreshToken")
            if (!cursor.isNull(refreshToken))
                user.refreshToken = cursor.getString(refreshToken)

            val refreshTokenExpiry: Int =
                cursor.getColumnIndex("RefreshTokenExpiryTime")
            if (!cursor.isNull(refreshTokenExpiry))
                // Read as an Int because buildUserValues stores refreshTokenExpiresIn as an Int.
                user.refreshTokenExpiresIn = cursor.getInt(refreshTokenExpiry)

            currentUser = user
        }
        // Closed before the next query, because the cursor has no further use once currentUser has
        // been filled.
        cursor?.close()

        // The key is the userId set from the first query, or the default User's userId when no row
        // matched. It is joined into the SQL text instead of being bound as an argument.
        val userSessionResponse =
            rawQuery("SELECT * FROM UserSession WHERE UserId = " + currentUser.userId, null)

        // Stays null when no UserSession row exists, and in that case currentUser.session is set
        // to null below.
        var session: UserSession? = null
        if (userSessionResponse != null && userSessionResponse.moveToFirst()) {
            session = UserSession()

            val sessionIdColumn: Int = userSessionResponse.getColumnIndex("SessionId")
            session.sessionId = when (!userSessionResponse.isNull(sessionIdColumn)) {
                true -> userSessionResponse.getString(sessionIdColumn)
                else -> null
            }

            // Flag columns are read as integers. NULL counts as 0, and only the exact value 1
            // becomes true, so 0, 2 or NULL all give false.
            val isEpisodeManagementEnabled = if (userSessionResponse.isNull(userSessionResponse.getColumnIndex("IsEpisodeManagementEnabled"))) {
                0
            } else {
                userSessionResponse.getInt(userSessionResponse.getColumnIndex("IsEpisodeManagementEnabled"))
            }

            session.episodeManagementEnabled = isEpisodeManagementEnabled == 1

            val userInRoleIdSessionColumn: Int = userSessionResponse.getColumnIndex("UserInRoleId")
            // The session's UserInRoleId is read as a String, although the User row's UserInRoleId
            // above is read as an Int.
            session.userInRoleId = when (!userSessionResponse.isNull(userInRoleIdSessionColumn)) {
                true -> userSessionResponse.getString(userInRoleIdSessionColumn)
                else -> null
            }

            // When DefaultReviewPeriodInDays is NULL, defaultReviewPeriodInDays keeps the default
            // it has in a new Prescriber.
            val prescriber: UserSession.Prescriber = UserSession.Prescriber()

            val areAuthorisedIssuesRequired = if (userSessionResponse.isNull(userSessionResponse.getColumnIndex("AreAuthorisedIssuesRequiredForRepeats"))) {
                0
            } else {
                userSessionResponse.getInt(userSessionResponse.getColumnIndex("AreAuthorisedIssuesRequiredForRepeats"))
            }

            prescriber.areAuthorisedIssuesRequiredForRepeats = areAuthorisedIssuesRequired == 1

            val areReviewsEnabled = if (userSessionResponse.isNull(userSessionResponse.getColumnIndex("AreReviewsEnabled"))) {
                0
            } else {
                userSessionResponse.getInt(userSessionResponse.getColumnIndex("AreReviewsEnabled"))
            }

            prescriber.areReviewsEnabled = areReviewsEnabled == 1

            val reviewPeriodColumnIndex: Int = userSessionResponse.getColumnIndex("DefaultReviewPeriodInDays")
            if (!userSessionResponse.isNull(reviewPeriodColumnIndex)) {
                prescriber.defaultReviewPeriodInDays = userSessionResponse.getInt(reviewPeriodColumnIndex)
            }

            session.prescriber = prescriber
            val schedules: UserSession.Schedules = UserSession.Schedules()

            // This nullable-then-compare form gives the same result as the 0-default form above:
            // NULL and anything other than 1 both end as false.
            val isPredictedTravelTimeMandatory = if (userSessionResponse.isNull(userSessionResponse.getColumnIndex("IsPredictedTravelTimeMandatory"))) {
                null
            } else userSessionResponse.getInt(userSessionResponse.getColumnIndex("IsPredictedTravelTimeMandatory"))

            schedules.isPredictedTravelTimeMandatory = isPredictedTravelTimeMandatory != null && isPredictedTravelTimeMandatory == 1

            val isPredictedVisitMandatory = if (userSessionResponse.isNull(userSessionResponse.getColumnIndex("IsPredictedVisitDurationMandatory"))) {
                null
            } else userSessionResponse.getInt(userSessionResponse.getColumnIndex("IsPredictedVisitDurationMandatory"))

            schedules.isPredictedVisitDurationMandatory = isPredictedVisitMandatory != null && isPredictedVisitMandatory == 1

            // Stored as the raw string, or null when the column is NULL.
            session.emisMobileNativeReferenceNumber = when (userSessionResponse.isNull(userSessionResponse.getColumnIndex("NativeReferenceNumber"))) {
                true -> null
                else -> userSessionResponse.getString(userSessionResponse.getColumnIndex("NativeReferenceNumber"))
            }

            session.schedules = schedules

            // The template name, id and version are three separate nullable strings, and each is
            // read on its own.
            session.userDefaultConsultationStyleTemplate =
                when (userSessionResponse.isNull(userSessionResponse.getColumnIndex("userDefaultConsultationStyleTemplate"))) {
                    true -> null
                    else -> userSessionResponse.getString(userSessionResponse.getColumnIndex("userDefaultConsultationStyleTemplate"))
                }

            session.userDefaultConsultationStyleTemplateId =
                when (userSessionResponse.isNull(userSessionResponse.getColumnIndex("userDefaultConsultationStyleTemplateId"))) {
                    true -> null
                    else -> userSessionResponse.getString(userSessionResponse.getColumnIndex("userDefaultConsultationStyleTemplateId"))
                }

            session.userDefaultConsultationStyleTemplateVersion =
                when (userSessionResponse.isNull(userSessionResponse.getColumnIndex("userDefaultConsultationStyleTemplateVersion"))) {
                    true -> null
                    else -> userSessionResponse.getString(userSessionResponse.getColumnIndex("userDefaultConsultationStyleTemplateVersion"))
                }

            session.organisationRegion =
                when (userSessionResponse.isNull(userSessionResponse.getColumnIndex("organisationRegion"))) {
                    true -> null
                    else -> userSessionResponse.getString(userSessionResponse.getColumnIndex("organisationRegion"))
                }

            // Job category columns are read only when AppUtils.isSessionIdAtLeast(8) returns true.
            // Otherwise session.jobCategory keeps the default a new UserSession gives it.
            if (AppUtils.isSessionIdAtLeast(8)) {
                val jobCategory: UserSession.JobCategory = UserSession.JobCategory()

                val jobCategoryIdColumn: Int = userSessionResponse.getColumnIndex("JobCategoryId")
                // A NULL JobCategoryId leaves jobCategory.id at the default of a new JobCategory,
                // while name and code become null.
                if (!userSessionResponse.isNull(jobCategoryIdColumn)) {
                    jobCategory.id = userSessionResponse.getInt(jobCategoryIdColumn)
                }

                val jobCategoryNameColumn: Int = userSessionResponse.getColumnIndex("JobCategoryName")
                jobCategory.name = when (userSessionResponse.isNull(jobCategoryNameColumn)) {
                    true -> null
                    else -> userSessionResponse.getString(jobCategoryNameColumn)
                }

                val jobCategoryCodeColumn: Int = userSessionResponse.getColumnIndex("JobCategoryCode")
                jobCategory.code = when (userSessionResponse.isNull(jobCategoryCodeColumn)) {
                    true -> null
                    else -> userSessionResponse.getString(jobCategoryCodeColumn)
                }

                session.jobCategory = jobCategory
            }

            // Read only while this feature flag is on. With the flag off,
            // onVisitedConsultationMode is not touched even if the column holds a value.
            if (UserFeatureFlags.isFeature5Enabled()) {
                session.onVisitedConsultationMode = when (userSessionResponse.isNull(userSessionResponse.getColumnIndex("onVisitedConsultationMode"))) {
                    true -> null
                    else -> userSessionResponse.getString(userSessionResponse.getColumnIndex("onVisitedConsultationMode"))
                }
            }

            val terminologyColumnIndex: Int = userSessionResponse.getColumnIndex("Terminology")
            session.terminology = when (userSessionResponse.isNull(terminologyColumnIndex)) {
                true -> null
                else -> userSessionResponse.getString(terminologyColumnIndex)
            }

            val showGoalsTabColumnIndex: Int = userSessionResponse.getColumnIndex("ShowGoalsTabAsDefault")
            // Same rule as the other flags: the value becomes true only when the column holds
            // exactly 1.
            val showGoalsTabAsDefault: Int? = when (userSessionResponse.isNull(showGoalsTabColumnIndex)) {
                true -> null
                else -> userSessionResponse.getInt(showGoalsTabColumnIndex)
            }

            session.showGoalsTabAsDefault = (showGoalsTabAsDefault != null && showGoalsTabAsDefault == 1)

            val passwordExpiryInDaysColumnIndex: Int = userSessionResponse.getColumnIndex("PasswordExpiryInDays")
            // Kept nullable, so a NULL column stays null here rather than becoming 0.
            session.passwordExpiryInDays = when (userSessionResponse.isNull(passwordExpiryInDaysColumnIndex)) {
                true -> null
                else -> userSessionResponse.getInt(passwordExpiryInDaysColumnIndex)
            }
        }
        // Closed after the whole row has been copied, because every field above reads from this
        // cursor.
        userSessionResponse?.close()

        currentUser.session = session

        // This cursor is not closed here, because readOrgConfig closes it after reading.
        val orgConfigCursor =
            rawQuery("SELECT UserId,OrganisationType,IsPatientAdminEnabled,IsPatientServiceRestrictionEnabled,IsDataProvenanceEnabled,IsDataProvenanceViewEnabled,InactivePatientConsentReasonJson,IsPatientAdminOutcomesPromptEnabled,ReferralRejectedReasonJson,InactivePatientRecordAccessGracePeriod,IsCarePlanEnabled,MKBVersion,EmisWebReleaseVersion,IsDynamicTemplateEnabled,PhoneNumber,IsProfessionalContactsEnabled,IsS3DocumentStorageEnabled,S3maximumDocumentSizeInMB,CanAssignToAnyService,DocumentStorePhase FROM OrgConfiguration WHERE UserId = " + currentUser.userId, null)

        currentUser.orgConfig = readOrgConfig(orgConfigCursor)

        return currentUser
    }

    /**
     * Updates the row whose UserId equals id, using the same values an insert would use. For a
     * login that is not online, only the four login columns change, and the other stored columns
     * keep their values.
     */
    override fun saveAuthentication(
        id: Int,
        response: AuthenticationResponse?,
        refreshToken: String?,
        refreshTokenExpiresIn: Int?
    ): Int? {
        return updateRows(
            "User",
            buildUserValues(response, refreshToken, refreshTokenExpiresIn),
            "UserId = ?",
            arrayOf(id.toString())
        )
    }

    companion object {
        /**
         * Maps AuthenticationResponse fields onto User columns. Which branch runs depends only on
         * idToken. For example, when idToken equals "ONLINE", 16 columns are always put, plus
         * RefreshToken and RefreshTokenExpiryTime when they are given. Any other idToken puts only
         * LastLogin, LastLoginMode, CurrentLogin and LastSync.
         */
        private fun buildUserValues(
            response: AuthenticationResponse?,
            refreshToken: String?,
            refreshTokenExpiresIn: Int?
        ): ContentValues {
            val values = ContentValues()
            if (response != null) {
                // Compares the idToken string with the name of the ONLINE enum constant, so the
                // match is exact and case-sensitive.
                if (response.idToken == LoginMode.ONLINE.name) {
                    values.put("AccessToken", response.refreshToken)
                    values.put("Cdb", response.expiresIn)
                    // DeviceId, PersistentId and RequiresSync are written as the fixed value 1 on
                    // every online login.
                    values.put("DeviceId", 1)
                    values.put("LastLogin", response.issuer)
                    values.put(
                        "LastLoginMode",
                        response.idToken
                    )
                    values.put(
                        "CurrentLogin",
                        response.audience
                    )
                    values.put("LastOnlineLogin", response.deviceId)
                    values.put("LastSync", response.subject)
                    values.put("OrganisationGuid", response.scope)
                    values.put("Password", response.tokenType)
                    values.put("PersistentId", 1)
                    values.put("UserInRoleId", response.userId)
                    values.put(
                        "UserInRoleProfileId",
                        response.sessionId
                    )
                    // Lowercased and trimmed, as getUser and getLoginAttempts do before comparing
                    // UserName, so a later lookup of "  AbC " can find a name stored from "abc ".
                    values.put(
                        "UserName",
                        response.accessToken?.lowercase()?.trim { it <= ' ' })
                    values.put("AccessTokenExpiryTime", response.tenantId)
                    values.put("RequiresSync", 1)
                    // The refresh values are put only when they are non-null. On an update, a null
                    // argument therefore leaves the stored RefreshToken or RefreshTokenExpiryTime
                    // unchanged instead of clearing it.
                    if (refreshToken != null) {
                        values.put("RefreshToken", refreshToken)
                    }
                    if (refreshTokenExpiresIn != null) {
                        values.put("RefreshTokenExpiryTime", refreshTokenExpiresIn)
                    }
                } else {
                    // For a login that is not online, only these four columns are written.
                    // Credentials, UserName and Cdb are not included.
                    values.put(
                        "LastLogin",
                        response.issuer
                    )
                    values.put(
                        "LastLoginMode",
                        response.idToken
                    )
                    values.put(
                        "CurrentLogin",
                        response.audience
                    )
                    values.put(
                        "LastSync",
                        response.subject
                    )
                }
            }

            return values
        }

        /**
         * Builds an OrgConfig from the first row of the given cursor. It returns null when the
         * cursor is null or empty, and it closes the cursor once reading is done.
         */
        private fun readOrgConfig(c: Cursor?): OrgConfig? {
            var orgConfig: OrgConfig? = null
            if (c != null && c.moveToFirst()) {
                val config = OrgConfig()

                val userIdColumn: Int = c.getColumnIndex("UserId")
                if (!c.isNull(userIdColumn)) {
                    // The row's UserId is stored in selectedIndex.
                    config.selectedIndex = c.getInt(userIdColumn)
                }

                val organisationTypeColumn: Int = c.getColumnIndex("OrganisationType")
                config.organisationType = when (c.isNull(organisationTypeColumn)) {
                    true -> null
                    else -> c.getString(organisationTypeColumn)
                }

                val patientAdminColumn: Int =
                    c.getColumnIndex("IsPatientAdminEnabled")
                // Flag columns are read as integers, with NULL treated as 0, and only the value 1
                // sets the flag to true.
                config.patientAdminEnabled = when (c.isNull(patientAdminColumn)) {
                    true -> 0
                    else -> c.getInt(patientAdminColumn)
                } == 1

                val patientServiceRestrictionColumn: Int =
                    c.getColumnIndex("IsPatientServiceRestrictionEnabled")
                config.patientServiceRestrictionEnabled = when (c.isNull(patientServiceRestrictionColumn)) {
                    true -> 0
                    else -> c.getInt(patientServiceRestrictionColumn)
                } == 1

                val dataProvenanceColumn: Int =
                    c.getColumnIndex("IsDataProvenanceEnabled")
                config.dataProvenanceEnabled = when (c.isNull(dataProvenanceColumn)) {
                    true -> 0
                    else -> c.getInt(dataProvenanceColumn)
                } == 1

                val dataProvenanceViewColumn: Int =
                    c.getColumnIndex("IsDataProvenanceViewEnabled")
                config.dataProvenanceViewEnabled = when (c.isNull(dataProvenanceViewColumn)) {
                    true -> 0
                    else -> c.getInt(dataProvenanceViewColumn)
                } == 1

                val inactivePatientRecordAccessGracePeriodColumn: Int =
                    c.getColumnIndex("InactivePatientRecordAccessGracePeriod")
                // The grace period is kept as the raw string, or null when the column is NULL.
                val gracePeriod: String? = when (c.isNull(inactivePatientRecordAccessGracePeriodColumn)) {
                    true -> null
                    else -> c.getString(inactivePatientRecordAccessGracePeriodColumn)
                }
                config.inactivePatientRecordAccessGracePeriod = gracePeriod

                val patientAdminOutcomesPromptEnabledColumn: Int =
                    c.getColumnIndex("IsPatientAdminOutcomesPromptEnabled")
                config.patientAdminOutcomesPromptEnabled =
                    when (c.isNull(patientAdminOutcomesPromptEnabledColumn)) {
                        true -> 0
                        else -> c.getInt(patientAdminOutcomesPromptEnabledColumn)
                    } == 1

                val carePlanEnabledColumn = c.getColumnIndex("IsCarePlanEnabled")
                config.carePlanEnabled = when (c.isNull(carePlanEnabledColumn)) {
                    true -> 0
                    else -> c.getInt(carePlanEnabledColumn)
                } == 1

                val gson = Gson()
                val referralRejectedReasonJsonColumn: Int =
                    c.getColumnIndex("ReferralRejectedReasonJson")
                // A NULL column passes null to Gson, which returns null, so
                // referralRejectedReasons becomes null rather than an empty array.
                config.referralRejectedReasons = gson.fromJson(
                    when (c.isNull(referralRejectedReasonJsonColumn)) {
                        true -> null
                        else -> c.getString(referralRejectedReasonJsonColumn)
                    }, Array<ReferralRejectedReasonItems>::class.java
                )

                val mkbVersionColumn: Int = c.getColumnIndex("MKBVersion")
                // MKBVersion is a nullable Int, so NULL stays null and is not turned into 0.
                config.mkbVersion = when (c.isNull(mkbVersionColumn)) {
                    true -> null
                    else -> c.getInt(mkbVersionColumn)
                }

                val emisWebReleaseVersionColumn: Int =
                    c.getColumnIndex("EmisWebReleaseVersion")
                config.emisWebReleaseVersion = when (c.isNull(emisWebReleaseVersionColumn)) {
                    true -> null
                    else -> c.getString(emisWebReleaseVersionColumn)
                }

                val isDynamicTemplateEnabledColumn: Int =
                    c.getColumnIndex("IsDynamicTemplateEnabled")
                // Kept nullable and then compared with 1, so both NULL and 0 give false.
                val isDynamicTemplateEnabled: Int? = when (c.isNull(isDynamicTemplateEnabledColumn)) {
                    true -> null
                    else -> c.getInt(isDynamicTemplateEnabledColumn)
                }
                config.dynamicTemplateEnabled = isDynamicTemplateEnabled != null && isDynamicTemplateEnabled == 1

                val phoneNumberColumn: Int = c.getColumnIndex("PhoneNumber")
                config.phoneNumber = when (c.isNull(phoneNumberColumn)) {
                    true -> null
                    else -> c.getString(phoneNumberColumn)
                }

                val isProfessionalContactsEnabledColumn: Int =
                    c.getColumnIndex("IsProfessionalContactsEnabled")
                config.professionalContactsEnabled =
                    when (c.isNull(isProfessionalContactsEnabledColumn)) {
                        true -> 0
                        else -> c.getInt(isProfessionalContactsEnabledColumn)
                    } == 1

                val isS3DocumentStorageEnabledColumn: Int =
                    c.getColumnIndex("IsS3DocumentStorageEnabled")
                config.s3DocumentStorageEnabled = when (c.isNull(isS3DocumentStorageEnabledColumn)) {
                    true -> 0
                    else -> c.getInt(isS3DocumentStorageEnabledColumn)
                } == 1

                val canAssignToAnyServiceEnabledColumn: Int =
                    c.getColumnIndex("CanAssignToAnyService")
                config.canAssignToAnyService =
                    when (c.isNull(canAssignToAnyServiceEnabledColumn)) {
                        true -> 0
                        else -> c.getInt(canAssignToAnyServiceEnabledColumn)
                    } == 1

                val maximumDocumentSizeInMbColumn: Int =
                    c.getColumnIndex("S3maximumDocumentSizeInMB")
                // The maximum document size in MB stays null when the column is NULL.
                config.s3MaximumDocumentSizeInMb = when (c.isNull(maximumDocumentSizeInMbColumn)) {
                    true -> null
                    else -> c.getInt(maximumDocumentSizeInMbColumn)
                }

                // DocumentStorePhase is read only while this flag is on. Otherwise
                // documentStorePhase keeps the default of a new OrgConfig.
                if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                    val documentStoreDownloadPhaseColumn: Int =
                        c.getColumnIndex("DocumentStorePhase")
                    config.documentStorePhase = when (c.isNull(documentStoreDownloadPhaseColumn)) {
                        true -> null
                        else -> c.getString(documentStoreDownloadPhaseColumn)
                    }
                }

                // Only the consent-reasons parse is inside the try. A failure there does not drop
                // the row, because every field above has already been set on config and config is
                // still returned.
                try {

                    val inactivePatientConsentReasonJsonColumn: Int =
                        c.getColumnIndex("InactivePatientConsentReasonJson")
                    val consentReasonsJson: String? = when (!c.isNull(inactivePatientConsentReasonJsonColumn)) {
                        true -> c.getString(inactivePatientConsentReasonJsonColumn)
                        else -> null
                    }

                    // A NULL column passes null into the parser, and JSON that is not an object
                    // fails at asJsonArray. Both land in the catch, and consentReasons keeps its
                    // default.
                    config.consentReasons = JsonParser.parseString(consentReasonsJson).asJsonArray
                } catch (e: Exception) {
                    // The exception is passed to AnalyticsHelper and not thrown again, so the
                    // caller never sees it.
                    AnalyticsHelper.logException(e)
                }

                orgConfig = config
            }

            // Closes the cursor opened in getUser once the row has been copied.
            c?.close()

            // Returns null when no OrgConfiguration row matched the UserId, so getUser then sets
            // currentUser.orgConfig to null.
            return orgConfig
        }
    }
}
