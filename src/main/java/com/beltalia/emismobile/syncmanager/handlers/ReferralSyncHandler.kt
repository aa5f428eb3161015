/*
 * Runs the referral sync step as a blocking handler gated by a feature flag. When referral sync is
 * not allowed, isFinished returns the current succeeded flag without doing anything else.
 * Otherwise it marks the step started and then takes the response either from a bundled asset file
 * (when ResourceConstants.defaultTitle is set) or from a network request built from the SyncTask
 * definition, polling until a callback sets finished. onSuccess hands the response text to
 * ReferralSync and clears two preference flags; onRetryError records the failure in commandState.
 * Both branches then reach finish with the outcome.
 */
package com.beltalia.emismobile.syncmanager.handlers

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
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.batch.ReferralSync
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

/**
 * handlerDefinition supplies the url, method, response type, retry count and failure message;
 * missing values fall back to an empty url, GET and a JSON object response.
 */
internal class ReferralSyncHandler(
        private val handlerDefinition : SyncTask) :
            BaseSyncHandler(), RequestCallback , ServiceRequest<Any> , SyncHandler {

    override val timeout: Int
        get() {
        return SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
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
        // No request body is sent, whatever the method.
        return null
    }

    override val url: String
        get() {
        return handlerDefinition.url ?: ""
    }

    override val method: HttpMethod
        get() {
        return handlerDefinition.httpMethod ?: HttpMethod.GET
    }

    override val responseType: ResponseType
        get() {
        return handlerDefinition.responseType ?: ResponseType.JsonObject
    }

    override val isCacheable: Boolean
        get() {
        return false
    }

    @Volatile
    private var finished = false
    /**
     * Starts true, so a fresh instance reports success when the feature flag skips the step.
     */
    @Volatile
    private var succeeded = true

    override fun isFinished() : Boolean {

        if(!UserFeatureFlags.isReferralSyncAllowed()) {
            // Returns before start and finish, so no command state is set for this step.
            return succeeded
        }

        start(handlerDefinition)
        commandState?.description = HandlerType.ReferralSyncHandler.handlerMessage

        // With defaultTitle set, the response comes from the referral_sync.json asset instead of
        // the network, and an empty file counts as a failed request.
        if(ResourceConstants.defaultTitle != null) {
            var response:String = AssetFileReader.readAssetFile(ResourceConstants.defaultTitle, "referral_sync.json")

            if(response.isEmpty()){
                succeeded = false
                // Called directly, so finished becomes true and no polling happens on this path.
                onRetryError(VolleyError("Empty response"))
            }else{
                succeeded = true
                onSuccess(response)
            }
        } else {
            try {
                // A missing client throws, so the catch below records a failure instead of polling
                // when no request was sent.
                val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)
                        ?: throw IllegalStateException("Service client unavailable")
                serviceClient?.send(this, this)

                // Block until one of the request callbacks marks the request as finished
                while (!finished) {
                    Thread.sleep(100)
                }
            }
            catch(ex:Exception){
                // Mirrors onRetryError, but builds ErrorDetails from null because there is no
                // Volley error to attach.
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

        // finished is set only after syncReferral returns, so the waiting isFinished resumes after
        // the data has been handled.
        ReferralSync().syncReferral(result.toString())
        // Both preference flags are cleared only on a successful response.
        AppUtils.setUserPreferenceFlag(false)
        AppUtils.setSecondaryPreferenceFlag(false)
        finished = true
    }

    override fun onRetryError(error: VolleyError?) {
        reportError("Sync", "RoutineSync", AppUtils.getStringResource(SyncResources.SyncMessages.referralSyncFailed) + error?.message,
                error)

        commandState?.endpoint = handlerDefinition.syncFailureMessage
        val commandError = commandState?.ErrorDetails(error)
        var statusCode = error?.networkResponse?.statusCode;
        // A 400 whose body contains "please upgrade app to latest version" (matched
        // case-insensitively) is stored as source text with no error object. Any other status, a
        // null error or a missing network response stores the ErrorDetails instead.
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
        AnalyticsHelper.trackSyncContentSelected("Sync", "RoutineSync", AppUtils.getStringResource(SyncResources.SyncMessages.retryAttempt) + " " + attempt)
    }

}
