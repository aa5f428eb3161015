/*
 * Sends screen views, content-selection events and user and device properties to Firebase
 * Analytics, crash context and exceptions to Crashlytics, and tagged error and info logs to
 * Datadog. Each public tracking call first goes through trackMessage, which refreshes user
 * properties from UserSessionCache before the event is logged, so every event carries the current
 * user, patient and device. Exception logging takes a parallel path, logMessageWithGuid to
 * reportDiagnosticNumber to reportUserContext, which sets Crashlytics keys before the exception is
 * recorded. analytics must be assigned before any Firebase call, and Datadog calls do nothing
 * while datadogLogger is null.
 */
package com.beltalia.emismobile.framework.util

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.datadog.android.log.Logger
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.google.android.gms.analytics.StandardExceptionParser
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * An Analytics wrapper to track different screens and sync status's
 */
class AnalyticsHelper {

    companion object {
        /**
         * Nothing is sent to Datadog while this is null, since every use goes through a safe call.
         */
        var datadogLogger: Logger? = null
        /**
         * Must be assigned before trackScreen, the track methods, trackMessage, logException or
         * reportUserContext run, or Kotlin throws UninitializedPropertyAccessException.
         */
        lateinit var analytics: FirebaseAnalytics
        val crashlytics = FirebaseCrashlytics.getInstance();
        /**
         * Read once when the companion is first initialised, so a later change to
         * UserSessionCache.deviceUniqueId does not reach the Datadog logs.
         */
        val deviceIdentifier = UserSessionCache.deviceUniqueId

        /**
         * Track screen name against the app.
         */
        fun trackScreen(activity: Activity, screenName: String) {
            // An empty guid is non-null but empty, so this call only refreshes the user and device
            // properties and sets no retry property or diagnostic number.
            trackMessage("", false, "")
            analytics.setCurrentScreen(activity, screenName, null)
        }

        fun logException(exception: Exception) {
            val parser = StandardExceptionParser(EMISMobileApplication.instance?.appContext, null)
            val description = parser.getDescription(Thread.currentThread().name, exception)
            // An empty guid means no diagnostic_number key is set, but this call still refreshes
            // the Crashlytics user context before the exception is recorded on the next line.
            logMessageWithGuid(description, "")
            crashlytics.recordException(exception);
        }

        fun trackContentSelected(category: String, action: String, label: String) {
            // This is not a retry, so the label is not stored and the call only refreshes user
            // properties before the event is logged.
            trackMessage(label, false, "")
            analytics.logEvent("select_content", buildContentBundle(category, action, label))
        }

        fun logDatadogError(key: String, attrReasonKey: String,  attrReason: String, monitorCategoryVal: String) {
            // With no signed-in user, the CDB attribute falls back to fixed text. Otherwise the
            // user's cdb is forced non-null, so a null cdb throws.
            if (UserSessionCache.user == null) {
                datadogLogger?.e(key, null,
                    mapOf(
                        attrReasonKey to attrReason,
                        "EMobile-CDB" to "unknown cdb",
                        "EMobile-MonitorCategory" to monitorCategoryVal,
                        "EMobile-UserDeviceIdentifier" to deviceIdentifier
                    )
                );
            } else {
                datadogLogger?.e(key, null,
                    mapOf(
                        attrReasonKey to attrReason,
                        "EMobile-CDB" to UserSessionCache.user?.cdb!!,
                        "EMobile-MonitorCategory" to monitorCategoryVal,
                        "EMobile-UserDeviceIdentifier" to deviceIdentifier
                    )
                );
            }
        }

        fun logDatadogEvent(key: String, attrReasonKey: String,  attrReason: String, monitorCategoryVal: String = "") {
            // Unlike logDatadogError, a null user gets different placeholder text, and a null cdb
            // on a present user is sent as null instead of throwing.
            val cdbValue= if (UserSessionCache.user == null) "Unknown CDB" else UserSessionCache.user?.cdb;
            val userInRoleId = if (UserSessionCache.user == null) "N/A" else UserSessionCache.user?.userInRoleId;

            // Logged at info level, with the same attributes logDatadogError sends plus the user's
            // role id.
            datadogLogger?.i(key, null,
                mapOf(
                    attrReasonKey to attrReason,
                    "EMobile-UserInRoleID" to userInRoleId,
                    "EMobile-CDB" to cdbValue,
                    "EMobile-MonitorCategory" to monitorCategoryVal,
                    "EMobile-UserDeviceIdentifier" to deviceIdentifier
                )
            );
        }

        fun trackSyncContentSelected(category: String, action: String, label: String) {
            // Marked as a retry, so sync_retry is set to the label plus an empty guid suffix. For
            // example, "Timeout" becomes "Timeout (MessageGuid - )".
            trackMessage(label, true, "")
            analytics.logEvent("select_content", buildContentBundle(category, action, label))
        }

        fun buildContentBundle(category: String?, action: String?, label: String?) : Bundle {
            val paramBundle = Bundle()
            // Both values start with the same timestamp, and any null argument appears as the text
            // "null" through string concatenation.
            paramBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, truncate(AppUtils.instance.dateTimeStamp + " " + category + " " + action))
            paramBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, truncate(AppUtils.instance.dateTimeStamp + " " + label))

            return paramBundle
        }

        private fun truncate(value: String) : String {
            var currentValue = value
            // Cuts at 100 characters: a 130-character value keeps its first 100, and any value of
            // 100 or fewer is returned unchanged.
            if (currentValue.length > 100) {
                currentValue = currentValue.substring(0, 100)
            }

            return currentValue
        }

        fun trackMessage(message: String?, isRetry: Boolean, messageGuid: String?) {
            var analyticMessage = message
            // A null message with guid g becomes "null (MessageGuid - g)", because concatenating
            // onto a String? writes null as text.
            if (messageGuid != null) {
                analyticMessage += " (MessageGuid - $messageGuid)"
            }

            // Only retries write the composed message, to the sync_retry property.
            if (isRetry) {
                analytics.setUserProperty("sync_retry", analyticMessage)
            }

            // The guid, not the message, is passed on as the diagnostic number.
            sendUserProperties(messageGuid)
        }

        private fun sendUserProperties(diagnosticNumber: String?) {
            // Send properties along to Firebase.

            if (!TextUtils.isEmpty(diagnosticNumber)) {
                // Skipped for a null or empty value, so an empty diagnostic_number is never
                // written.
                analytics.setUserProperty("diagnostic_number", diagnosticNumber)
            }
            val user = UserSessionCache.user
            // With a user but no patient, cdb, role id and open API version are set; with a
            // patient as well, patient_guid is added. With no user, only the device properties are
            // sent.
            if (user != null && UserSessionCache.patient == null) {
                analytics.setUserProperty("cdb", user.cdb.toString())
                analytics.setUserProperty("user_role_id", user.userInRoleId.toString())
                analytics.setUserProperty("open_api_version", getOpenApiVersion(user))
            }
            else if (user != null && UserSessionCache.patient != null) {
                analytics.setUserProperty("cdb", UserSessionCache.user?.cdb.toString())
                analytics.setUserProperty("patient_guid", UserSessionCache.patient?.id)
                analytics.setUserProperty("user_role_id", UserSessionCache.user?.userInRoleId.toString())
                analytics.setUserProperty("open_api_version", getOpenApiVersion(user))
            }
            // OS version and device model are sent on every call, with or without a user.
            if (Build.VERSION.RELEASE != null) {
                analytics.setUserProperty("android_os_version", Build.VERSION.RELEASE)
            }

            if (Build.MODEL != null) {
                analytics.setUserProperty("android_device_model", Build.MODEL)
            }
        }

        private fun getOpenApiVersion(user: User) = AppUtils.instance.nullToEmpty(user.session?.getNativeReferenceNumberText())

        private fun logMessageWithGuid(message: String, messageGuid: String?) {
            val loggedMessage = "$message (MessageGuid - $messageGuid)"
            reportDiagnosticNumber(messageGuid)
        }

        private fun reportDiagnosticNumber(diagnosticNumber: String?) {
            // Send properties along to Firebase.
            if (!TextUtils.isEmpty(diagnosticNumber) && diagnosticNumber != null) {
                // The null check beside isEmpty lets the compiler smart-cast diagnosticNumber to a
                // non-null String for setCustomKey.
                crashlytics.setCustomKey("diagnostic_number", diagnosticNumber)
            }
            // User context is refreshed whether or not a diagnostic number was set.
            reportUserContext()
        }

        fun reportUserContext() {
            // Send properties along to Firebase.
            val user = UserSessionCache.user
            // The Crashlytics user id is the role id, and patient_guid is set only when the
            // patient has an id. With no user, no Crashlytics keys change.
            if (user != null && UserSessionCache.patient == null) {
                crashlytics.setCustomKey("cdb", user.cdb.toString())
                crashlytics.setUserId(user.userInRoleId.toString())
                crashlytics.setCustomKey("open_api_version", getOpenApiVersion(user))
            }
            else if (user != null && UserSessionCache.patient != null) {
                crashlytics.setCustomKey("cdb", UserSessionCache.user?.cdb.toString())
                UserSessionCache.patient?.id?.let { crashlytics.setCustomKey("patient_guid", it) }
                crashlytics.setUserId(UserSessionCache.user?.userInRoleId.toString())
                crashlytics.setCustomKey("open_api_version", getOpenApiVersion(user))
            }
            // Device details go to Analytics user properties, not Crashlytics, so this crash path
            // also needs analytics to be initialised.
            if (Build.VERSION.RELEASE != null) {
                analytics.setUserProperty("android_os_version", Build.VERSION.RELEASE)
            }

            if (Build.MODEL != null) {
                analytics.setUserProperty("android_device_model", Build.MODEL)
            }
        }
    }
}
