/*
 * Syncs appointment data for one SyncTask definition, either from a bundled patient_list.json
 * asset when ResourceConstants.defaultTitle is set or from an EmisWeb request. isFinished drives
 * the run: it calls start, sets appointmentLimit from the command settings, then either passes the
 * asset text straight to onSuccess or sends this object as both request and callback and polls
 * until a callback sets finished. onSuccess hands the body to AppointmentListSync, while
 * onRetryError records the failure on commandState; either one ends the wait. setCommandSettings
 * must be called before isFinished for the limit to apply.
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
import com.beltalia.emismobile.framework.util.SyncStatus
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.batch.AppointmentListSync
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

/**
 * Appointments sync for the given handler definition.
 * Responsible for sending request to server and handling the response
 */
class AppointmentSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(),
    RequestCallback, ServiceRequest<Any>, SyncHandler {

    /**
     * Supplied through setCommandSettings; only its retryCount is read, and only to set
     * appointmentLimit.
     */
    private var commandResult: CommandSettings? = null
    /**
     * Starts true and is cleared only on failure, so a run that reaches onSuccess reports success
     * without setting it.
     */
    private var succeeded = true
    /**
     * Written by the request callbacks and read by the polling loop in isFinished, so it is
     * volatile to keep writes made on another thread visible to the loop.
     */
    @Volatile
    private var finished = false
    private var appointmentLimit = 0


    override fun isFinished(): Boolean {
        start(handlerDefinition)
        commandState?.description = HandlerType.AppointmentSyncHandler.handlerMessage
        // A null commandResult also passes this test, but then let does nothing; a retryCount of 5
        // gives appointmentLimit 5, while 0 leaves the current value.
        if (commandResult?.retryCount != 0)
            commandResult?.retryCount?.let { appointmentLimit = it }

        if (ResourceConstants.defaultTitle != null) {
            //Response is read from a local json file
            val patientListResponse = AssetFileReader.readAssetFile(ResourceConstants.defaultTitle, "patient_list.json")
            // An empty asset takes the same error path as a network failure, so commandState is
            // filled the same way.
            if (patientListResponse.isNotEmpty()) {
                onSuccess(patientListResponse)
                succeeded = true
            } else {
                succeeded = false
                onRetryError(VolleyError("Empty response"))
            }
        } else {
            try {
                val requestService = ServiceClient.getInstance(ServiceContext.EmisWeb)
                requestService?.send(this, this)

                commandState?.status = SyncStatus.INPROGRESS

                // Blocks the calling thread, waking every 100 ms to notify the listener, until
                // onSuccess or onRetryError sets finished.
                while (!finished) {
                    notifyListener()
                    Thread.sleep(100)
                }

            } catch (e: Exception) {
                // An exception while sending or sleeping marks the sync failed and records the
                // failure endpoint and error details without a VolleyError.
                AnalyticsHelper.logException(e)
                succeeded = false
                finished = true
                commandState?.endpoint = handlerDefinition.syncFailureMessage
                commandState?.error = commandState?.ErrorDetails(null)
            }
        }
        // Reached on every path, including the asset and exception cases, so finish always gets
        // the final succeeded value.
        finish(succeeded, handlerDefinition)
        return succeeded
    }

    override fun setCommandSettings(commandResult: CommandSettings?) {
        this.commandResult = commandResult
    }

    override fun <T> onSuccess(response: T) {
        // Passes the raw response text, the definition's syncType and the limit taken from the
        // command settings.
        AppointmentListSync.updateAppointments(response.toString(), handlerDefinition.syncType, appointmentLimit)
        finished = true
    }

    override fun onRetryError(volleyError: VolleyError?) {
        volleyError?.let {
            reportError("Sync", "AppointmentSync", "${EMISMobileApplication.getInstance()?.getString(
                SyncResources.SyncMessages.appointmentSyncFailed)}${it.stackTrace}", it)
        }
        // The endpoint, error details and message are set even when volleyError is null; only the
        // report is skipped.
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        succeeded = false
        finished = true
        commandState?.error = commandState?.ErrorDetails(volleyError)
        commandState?.message = volleyError?.localizedMessage
    }

    override fun onRetryAttempt(retryAttempt: Int) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "AppointmentSync",
            "${EMISMobileApplication.getInstance()?.getString(
                SyncResources.SyncMessages.appointmentSyncRetry)} $retryAttempt")
    }

    override val body: Any?
        get() {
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

    override val timeout: Int
        get() {
        // Falls back to SyncTimeouts only when the application instance or its resources are null.
        val timeoutInMillis = EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.syncTimeout)
        return timeoutInMillis ?: SyncTimeouts.getSyncTimeout()
    }

    override val isCacheable: Boolean
        get() {
        return false
    }

    override val retryLimit: Int
        get() {
        // Comes from the task definition, unlike appointmentLimit, which comes from the command
        // settings.
        return handlerDefinition.retryCount
    }

    override fun setListener(mainListener: CommandListener?) {
        this.commandListener = mainListener
    }
}
