/*
 * Persists the session details of the cached user and the services that come with them.
 * saveUserSession upserts the UserSession row keyed by UserId and refreshes the cached user. It
 * then clears patient data through the patient data store and resets the user's selected service.
 * For session ids of at least 8, it also parses and stores the user's services. saveUserServices
 * writes those services in one transaction, and buildUserSessionValues maps the session onto
 * columns. userSessionCount reports how many distinct Cdb values the User table holds.
 */
package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.framework.database.CompiledStatement
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.UserSessionUtils

class UserSessionWriter : DatabaseAccessor(), UserSessionStore {

    override val userSessionCount: Int
        get() {
            // COUNT(DISTINCT Cdb) counts each Cdb once and skips NULLs; User rows with Cdb 5, 5
            // and 7 give 2.
            val query = "SELECT COUNT(DISTINCT " + "Cdb" + " ) FROM " + "User"

            val cursor = rawQuery(query, null)
            // The query returns a single row holding the count
            val numberOfRows = if (cursor != null && cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor?.close()

            return numberOfRows
        }

    override fun saveUserSession(userSession: UserSession?): Int? {
        var insertId = 0

        val user = UserSessionCache.getUser()

        if (user != null) {
            // A positive id selects the update path, and the same id is returned when updateRows
            // gives null.
            insertId = findIdByColumns("UserSession", "UserSessionId", arrayOf("UserId"), arrayOf(user.userId.toString()))

            if (insertId > 0) {
                updateRows("UserSession", buildUserSessionValues(userSession, user.userId), "UserId = " + user.userId, null)?.let { insertId = it }
            } else {
                insertRow("UserSession", null, buildUserSessionValues(userSession, user.userId))?.let { insertId = it }
            }

            // The cached user receives the new session only on a positive result.
            if (insertId > 0) {
                user.session = userSession
                UserSessionCache.setUser(user)
            }
            // Patient data is cleared after every save that has a cached user, whether or not the
            // session row was written.
            SyncDataAccessProvider.createPatientDataStore().deleteUserData()


            // The user is read from the cache again, so the reset below uses whatever setUser just
            // stored.
            val currentUser = UserSessionCache.getUser()

            if (currentUser != null) {
                val userValues = ContentValues()
                userValues.put("SelectedUserService", "")

                // Any service previously selected by this user is replaced by the value put above.
                updateRows("User", userValues, "UserId = " + currentUser.userId, null)
            }



            // Services are handled only when UserSessionUtils.isSessionIdAtLeast(8) holds and
            // servicesJson has at least one element; otherwise the stored services are left as
            // they were.
            if (UserSessionUtils.isSessionIdAtLeast(8) && userSession?.servicesJson != null) {
                val services = userSession.servicesJson!!
                if (services.size() > 0) {
                    val servicesType = UserServicesListType().type
                    // servicesJson is turned back into a string and parsed with
                    // UserServicesListType, so the elements come out as UserServices.
                    val userServices = JsonUtils.fromJson(services.toString(), servicesType) as List<UserServices>?

                    saveUserServices(userServices)

                    // The parsed list is also set on the session of the user read at the start of
                    // this method.
                    user.session?.userServices = userServices

                }
            }
        }

        return insertId
    }

    private fun saveUserServices(userServices: List<UserServices>?) {
        val user = UserSessionCache.getUser()
        if (user != null) {
            // INSERT OR IGNORE skips any row that hits a constraint conflict, so a service already
            // stored keeps its existing values.
            val statement = CompiledStatement(currentDatabase,
                    "INSERT OR IGNORE INTO UserServices(Id,Guid,Name,UserId,IsInboundReferral,DisplayName)VALUES (?,?,?,?,?,?);")

            // setTransactionSuccessful is reached only when every row executes without throwing;
            // the finally block closes the statement and ends the transaction either way.
            beginTransaction()
            try {

            userServices?.filterNotNull()?.forEach { serviceType ->
                statement.clearBindings()
                statement.bindLong(1, serviceType.id.toLong())
                statement.bindString(2, serviceType.guid)
                statement.bindString(3, serviceType.name)
                statement.bindLong(4, user.userId.toLong())
                // The Boolean is bound as 1 or 0 because it goes through bindLong.
                statement.bindLong(5, if (serviceType.isInboundReferral) 1 else 0)
                statement.bindString(6, serviceType.displayName)

                statement.execute()
            }


            setTransactionSuccessful()
            } finally {
            statement.close()
            endTransaction()
            }
        }
    }

    /**
     * Returns empty values for a null session. Prescriber, schedules and job category columns are
     * put only when those parts exist, so an update without them keeps the stored values.
     */
    private fun buildUserSessionValues(userSession: UserSession?, userId: Int): ContentValues {
        val sessionValues = ContentValues()

        if (userSession != null) {

            sessionValues.put("SessionId", userSession.sessionId)
            sessionValues.put("UserId", userId)
            sessionValues.put("UserInRoleId", userSession.userInRoleId)
            sessionValues.put("IsEpisodeManagementEnabled", userSession.episodeManagementEnabled)

            val prescriber = userSession.prescriber
            if (prescriber != null) {
                sessionValues.put("AreAuthorisedIssuesRequiredForRepeats", prescriber.areAuthorisedIssuesRequiredForRepeats)
                sessionValues.put("AreReviewsEnabled", prescriber.areReviewsEnabled)
                sessionValues.put("DefaultReviewPeriodInDays", prescriber.defaultReviewPeriodInDays)
            }

            val schedules = userSession.schedules
            if (schedules != null) {
                sessionValues.put("IsPredictedTravelTimeMandatory", schedules.isPredictedTravelTimeMandatory)
                sessionValues.put("IsPredictedVisitDurationMandatory", schedules.isPredictedVisitDurationMandatory)
            }

            sessionValues.put("NativeReferenceNumber", userSession.nativeReferenceNumber)

            sessionValues.put("organisationRegion", userSession.organisationRegion)
            sessionValues.put("onVisitedConsultationMode", userSession.onVisitedConsultationMode)
            sessionValues.put("userDefaultConsultationStyle", userSession.userDefaultConsultationStyle)
            sessionValues.put("userDefaultConsultationStyleTemplate", userSession.userDefaultConsultationStyleTemplate)
            sessionValues.put("userDefaultConsultationStyleTemplateId", userSession.userDefaultConsultationStyleTemplateId)
            sessionValues.put("userDefaultConsultationStyleTemplateVersion", userSession.userDefaultConsultationStyleTemplateVersion)

            sessionValues.put("organisationRegion", userSession.organisationRegion)

            val jobCategory = userSession.jobCategory
            if (jobCategory != null) {
                sessionValues.put("JobCategoryId", jobCategory.id)
                sessionValues.put("JobCategoryName", jobCategory.name)
                sessionValues.put("JobCategoryCode", jobCategory.code)
            }

            sessionValues.put("Terminology", userSession.terminology)
            sessionValues.put("ShowGoalsTabAsDefault", userSession.showGoalsTabAsDefault)
            sessionValues.put("PasswordExpiryInDays", userSession.passwordExpiryInDays)
        }

        return sessionValues
    }
}
