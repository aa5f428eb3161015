/*
 * Runs the routine sync step as a blocking handler driven by a SyncTask definition. isFinished
 * marks the step started, then gets the response in one of two ways. When
 * ResourceConstants.defaultTitle is set, it reads the bundled routine_sync.json asset. Otherwise
 * it sends a network request whose url, method and response type come from the definition, polling
 * every 100 ms until a callback sets finished. onSuccess passes the response text to RoutineSync;
 * onRetryError records failure details in commandState and handles an upgrade-required 400
 * separately. isFinished then calls finish with the succeeded flag and returns that flag.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.batch.RoutineSync
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

internal class RoutineSyncHandler(
        private val handlerDefinition: SyncTask) :
            BaseSyncHandler(), RequestCallback, ServiceRequest<Any>, SyncHandler {

    override val timeout: Int
        get() {
        // Uses the resource integer when the application and its resources exist; otherwise the
        // shared sync default applies.
        return EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.timeoutSeconds)
                ?: SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        // The client takes its retry count straight from the task definition.
        return handlerDefinition.retryCount
    }

    override fun setListener(listener: CommandListener?) {
        commandListener = listener
    }

    /**
     * Settings are accepted and ignored.
     */
    override fun setCommandSettings(settings: CommandSettings?) {
    }

    override val body: Any?
        get() {
        return null
    }

    override val url: String
        get() {
        // A null url in the definition becomes an empty string.
        return handlerDefinition.url ?: ""
    }

    override val method: HttpMethod
        get() {
        return handlerDefinition.httpMethod ?: HttpMethod.GET
    }

    override val isCacheable: Boolean
        get() {
        return false
    }

    override val responseType: ResponseType
        get() {
        return handlerDefinition.responseType ?: ResponseType.JsonObject
    }

    /**
     * Volatile so the polling loop sees the write made by a callback on another thread.
     */
    @Volatile private var finished = false
    /**
     * Every path through isFinished sets this explicitly before finish reads it.
     */
    @Volatile private var succeeded = true

    override fun isFinished(): Boolean {

        start(handlerDefinition)
        commandState?.description = HandlerType.RoutineSyncHandler.handlerMessage

        // With defaultTitle set, the asset replaces the network call, and an empty file counts as
        // a failed request.
        if(ResourceConstants.defaultTitle != null) {
            var response:String = AssetFileReader.readAssetFile(ResourceConstants.defaultTitle, "routine_sync.json")

            if(response.isEmpty()){
                succeeded = false
                // Called synchronously, so finished is already true and no polling happens on this
                // path.
                onRetryError(VolleyError("Empty response"))
            }else{
                succeeded = true
                onSuccess(response)
            }

        } else {
            try {
                // A missing client throws, so the catch records a failure rather than polling when
                // no request was sent.
                val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)
                        ?: throw IllegalStateException("Service client unavailable")
                serviceClient?.send(this, this)

                // Block until one of the request callbacks marks the request as finished
                while (!finished) {
                    Thread.sleep(100)
                }
            } catch (ex: Exception) {
                // Mirrors onRetryError, but builds ErrorDetails from null because no Volley error
                // exists.
                succeeded = false
                AnalyticsHelper.logException(ex)

                finished = true
                commandState?.endpoint = handlerDefinition.syncFailureMessage
                val error = commandState?.ErrorDetails(null)
                commandState?.error = error
            }
        }
        // Reached by both the asset path and the network path, with the final succeeded value.
        finish(succeeded, handlerDefinition)
        return succeeded
    }

    override fun <T> onSuccess(result: T) {
        // finished is set only after syncRoutine returns, so the waiting isFinished resumes once
        // the data has been handled.
        RoutineSync().syncRoutine(result.toString())
        finished = true
    }

    override fun onRetryError(error: VolleyError?) {
        reportError("Sync", "RoutineSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.routineSyncFailed) + error?.message,
                error)

        commandState?.endpoint = handlerDefinition.syncFailureMessage
        val commandError = commandState?.ErrorDetails(error)
        var statusCode = error?.networkResponse?.statusCode;
        // For example, a 400 whose message contains "Please upgrade app to latest version" in any
        // letter case is stored as source with no error object. Any other status, a null error or
        // a missing network response stores ErrorDetails.
        if(statusCode == 400) {
            var errorMessage = extractErrorMessage(error)
            if(errorMessage.contains("Please upgrade app to latest version", true)) {

                commandState?.source = errorMessage
                commandState?.error = null
            } else {
                commandState?.error = commandError
            }
        } else {
            commandState?.error = commandError
        }
        // Written last, so the waiting thread sees the commandState fields and the failure before
        // the volatile finished ends its loop.
        succeeded = false
        finished = true

    }

    override fun onRetryAttempt(attempt: Int) {
        // Only logs the attempt number for analytics.
        AnalyticsHelper.trackSyncContentSelected("Sync", "RoutineSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.retryAttempt) + " " + attempt)
    }

}
