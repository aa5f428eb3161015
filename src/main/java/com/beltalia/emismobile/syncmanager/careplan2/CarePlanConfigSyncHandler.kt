/*
 * Fetches care plan resources from the service and stores them locally through CarePlanSaver, as
 * one blocking sync step. When both feature flags allow it, isFinished sends this object through
 * ServiceClient, acting as both the request description and its callback, then polls until
 * onSuccess or onRetryError sets responseReceived. Those callbacks record any failure in succeeded
 * and on commandState, and isFinished returns succeeded after finish. URL, HTTP method, response
 * type and retry count come from the SyncTask, with defaults when fields are null.
 */
package com.beltalia.emismobile.syncmanager.careplan2

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.batch.careplan.CarePlanSaver
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.BaseSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandler

/**
 * Handler for fetching care plan resources from the service and saving them locally.
 *
 */
class CarePlanConfigSyncHandler(private val definition: SyncTask) : BaseSyncHandler(), RequestCallback, ServiceRequest<Any>, SyncHandler {

    private var result: CommandSettings? = null
    private var succeeded: Boolean = true
    /**
     * Written by the callback thread and read by the polling loop in isFinished, so the flag is
     * volatile to make the write visible across threads.
     */
    @Volatile
    private var responseReceived = false


    override fun isFinished(): Boolean {

        // If either flag is off, no request is sent, start and finish are not called, and the
        // current value of succeeded is returned.
        if (UserFeatureFlags.isCarePlanSyncAllowed() && UserFeatureFlags.isFeature20Enabled()) {


            start(definition)

            commandState?.description = HandlerType.CarePlanConfigSyncHandler.handlerMessage

            try {
                // Cleared before sending so a flag left set by an earlier run does not end the
                // wait at once.
                responseReceived = false

                val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)

                // This object is passed twice: once as the ServiceRequest that supplies url,
                // method and body, and once as the RequestCallback that receives the result.
                serviceClient?.send(this, this)

                //Wait for response to be received
                while (!responseReceived) {
                    // Polls every 100 ms with no upper limit, so the loop ends only when a
                    // callback sets the flag or sleep throws, for example on interrupt.
                    Thread.sleep(100)
                }

            } catch (e: Exception) {
                succeeded = false
                AnalyticsHelper.logException(e)
                responseReceived = true

                commandState?.endpoint = definition.syncFailureMessage
                commandState?.error = commandState?.ErrorDetails(null)
            }

            // Runs on both the success and exception paths, so start is always matched by a finish
            // carrying the final outcome.
            finish(succeeded, definition)
        }

        return succeeded
    }


    override fun setCommandSettings(settings: CommandSettings?) {
        this.result = settings
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    /**
     * The type parameter lets any response through; the saver gets its toString() text, and a save
     * failure is logged and marks the sync as failed.
     */
    override fun <JSONObject> onSuccess(response: JSONObject) {
        val carePlanSaver = CarePlanSaver()
        // The flag is set only after saving is attempted, so the waiting thread resumes once the
        // care plan is stored or saving has failed.
        try {
            carePlanSaver.save(response.toString())
        } catch (e: Exception) {
            succeeded = false
            AnalyticsHelper.logException(e)
        }
        responseReceived = true
    }

    override fun onRetryError(error: VolleyError?) {
        // The reported text is the resource string followed directly by the error message, so a
        // null error gives the text "null".
        reportError("Sync", "Care plan sync", "${AppUtils.getStringResource(SyncResources.SyncMessages.carePlanSyncError)}${error?.message}", error)

        commandState?.endpoint = definition.syncFailureMessage

        val errorDetails = commandState?.ErrorDetails(error)

        // For a 400 whose extracted message contains the upgrade text, ignoring case, the message
        // becomes the command source and no error is set. Any other failure stores the error
        // details.
        if (error?.networkResponse?.statusCode == 400) {
            val errorDetail = extractErrorMessage(error)

            //A bad request asking for an app upgrade is shown as a message instead of an error
            val specialMessage = "Please upgrade app to latest version"

            if (errorDetail.contains(specialMessage, true)) {
                commandState?.source = errorDetail
                commandState?.error = null
            } else {
                commandState?.error = errorDetails
            }
        } else {
            commandState?.error = errorDetails
        }

        // succeeded is set before responseReceived so the waiting thread sees the failure when it
        // resumes.
        succeeded = false
        responseReceived = true
    }

    override val url: String
        get() = urlOrNull() ?: ""

    /**
     * Never returns null, so url is definition.url or an empty string.
     */
    private fun urlOrNull(): String? {
        return definition.url ?: ""
    }

    override val method: HttpMethod
        get() {
        // With no method in the definition, the request is a GET, which fits the null body below.
        return definition.httpMethod ?: HttpMethod.GET
    }

    override val responseType: ResponseType
        get() {
        return definition.responseType ?: ResponseType.JsonObject
    }

    override val timeout: Int
        get() {
        // The timeout is the shared sync timeout, not a per-task value.
        return SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        return definition.retryCount
    }

    override fun onRetryAttempt(attemptNumber: Int) {
    }

    override val body: Any?
        get() {
        return null
    }

    override val isCacheable: Boolean
        get() = false

}
