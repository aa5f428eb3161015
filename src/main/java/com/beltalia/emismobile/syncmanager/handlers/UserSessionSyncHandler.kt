package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.SyncStatus
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection

/**
 * Logged in user's session sync, fetches the user session and caches it
 */
class UserSessionSyncHandler : BaseSyncHandler(), RequestCallback, ServiceRequest<Any>,
    SyncHandler {

    /**
     * Relative path, resolved by the ServiceClient for ServiceContext.EmisWeb.
     */
    private val endpoint = "mobile/session"
    override val method: HttpMethod = HttpMethod.GET
    override val responseType: ResponseType = ResponseType.JsonObject
    @Volatile
    private var responseReceived = false //Used it to wait till the response received before proceeding
    /**
     * Starts true; only the empty-asset, error-callback and exception paths set it to false.
     */
    @Volatile
    private var succeeded = true
    /**
     * Never changed, so getRetryLimit always returns 0.
     */
    private var retryCount = 0

    override val url: String
        get() {
        return endpoint
    }



    override val body: Any?
        get() {
        return null
    }

    override val timeout: Int
        get() {
        // Resource value in milliseconds; SyncTimeouts is used when there is no application
        // instance or resources.
        val timeoutInMillis =
            EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.syncTimeout)
        return timeoutInMillis
            ?: SyncTimeouts.getSyncTimeout()
    }

    override val isCacheable: Boolean
        get() {
        return false
    }

    override val retryLimit: Int
        get() {
        return retryCount
    }

    /**
     * Loads the user session details from json file or make a request to the server.
     * Once got the response cache the user session and latest user details
     * @return The session is succeeded or not
     */
    override fun isFinished(): Boolean {
        startWithTag(HandlerType.UserSessionHandler.name)

        // When defaultTitle is set, the session comes from a bundled asset and no request is sent.
        if (ResourceConstants.defaultTitle != null) {
            //Response is read from a local json file
            val userSession = AssetFileReader.readAssetFile(ResourceConstants.defaultTitle, "user_session.json")
            // An empty asset goes through onRetryError like a server failure, so the same error
            // details are recorded.
            if (userSession.isNotEmpty()) {
                succeeded = true
                onSuccess(userSession)
            } else {
                succeeded = false
                onRetryError(VolleyError("Empty response"))
            }
        } else {
            try {
                val requestService = ServiceClient.getInstance(ServiceContext.EmisWeb)
                requestService?.send(this, this)

                // Status is set after send has been called.
                commandState?.status = SyncStatus.INPROGRESS
                // Blocks the calling thread, polling every 100 ms. The loop exits only when
                // onSuccess or onRetryError sets responseReceived. notifyListener runs on each
                // tick to report progress.
                while (!responseReceived) {
                    notifyListener()
                    Thread.sleep(100)
                }

            } catch (e: Exception) {
                // An exception from send or sleep ends the wait and marks the sync as failed.
                AnalyticsHelper.logException(e)
                succeeded = false
            }
        }

        // Reached on every path; null because this handler has no SyncTask definition.
        finish(succeeded, null)
        return succeeded
    }

    /**
     * Once we got a successful response, store the user session and cache the latest user details
     */
    override fun <T> onSuccess(response: T) {
        // The response is parsed from its toString() form, whether it is a JSON object or the
        // asset string.
        val sessionResponse = try {
            JsonUtils.fromJson(response.toString(), UserSessionTypeToken().type) as UserSession
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
            succeeded = false
            responseReceived = true
            return
        }

        SyncDataAccessProvider.createUserSessionStore().saveUserSession(sessionResponse)
        // Set after the save, so the waiting thread resumes only once the session is stored.
        responseReceived = true
        // The writer put the saved session on the cached user; storing it again persists it.
        UserSessionCache.setUser(UserSessionCache.getUser())
    }

    override fun onRetryError(volleyError: VolleyError?) {
        AnalyticsHelper.logDatadogError("User session sync", "EMobile-Reason", extractSessionErrorMessage(volleyError), "SyncError")
        reportError("Sync", "UserSessionSync", "${EMISMobileApplication.getInstance()?.getString(
            SyncResources.SyncMessages.userSessionSyncFailed)}${volleyError?.message}", volleyError)

        // Null when there is no network response, such as the local "Empty response" error, so it
        // falls to the else branch.
        when (volleyError?.networkResponse?.statusCode) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {

                val errorMsg = extractErrorMessage(volleyError)
                // A 400 carrying the upgrade text is stored in source instead of error, so it is
                // kept apart from ordinary failures.
                if (!errorMsg.isNullOrEmpty() &&
                    errorMsg.contains("Please upgrade app to latest version", ignoreCase = true)
                ) {
                    commandState?.source = errorMsg
                } else {
                    commandState?.error = commandState?.ErrorDetails(volleyError)
                }
            }
            else -> {
                commandState?.error = commandState?.ErrorDetails(volleyError)
            }
        }

        succeeded = false
        // Set last, after the commandState fields are written.
        responseReceived = true //Sync failed so break the wait
    }

    override fun onRetryAttempt(i: Int) {
    }

    override fun setCommandSettings(settings: CommandSettings?) {
    }

    /**
     * Need this class to parse the response from server
     */
    private class UserSessionTypeToken : TypeToken<UserSession>() {}
}
