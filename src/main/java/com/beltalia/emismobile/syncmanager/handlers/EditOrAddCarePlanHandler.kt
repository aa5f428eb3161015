/*
 * Uploads locally stored care plan changes to the EmisWeb service and records each outcome in the
 * local store. isFinished loads the pending plans, hands each one to the shared ServiceClient with
 * this handler as both send arguments, then polls every 100 ms until the callbacks have counted
 * one completion per plan. The request getters read requestParam, the plan assigned just before
 * each send, while the callbacks read responseParam. A true success deletes the local plan; an
 * error writes a message onto the plan, marks its slot failed and fails the run.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

class EditOrAddCarePlanHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(), ResponseRequest<CarePlanBase>, SyncHandler {

    private var commandSettings: CommandSettings? = null
    /**
     * Result of the current run: reset to true at the start of isFinished, set false by any error
     * callback or caught exception, and returned when the run ends.
     */
    private var succeeded: Boolean = true

    // Number of requests that have completed, used to wait for all of them
    @Volatile
    private var completedCount: Int = 0

    // Hold reference to requests
    private lateinit var requestParam: CarePlanBase
    /**
     * Set by onResponse and read by onSuccess and onRetryError to know which plan a callback
     * concerns.
     */
    private lateinit var responseParam: CarePlanBase

    private lateinit var editCarePlanPostBodies: ArrayList<CarePlanBase>

    /**
     * Created in isFinished; both callbacks use it, so they rely on isFinished having run first.
     */
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore

    override val body: CarePlanBase?
        get() {
        return requestParam
    }

    override fun setListener(commandListener: CommandListener?) {
        this.commandListener = commandListener
    }

    override fun onResponse(response: Any?) {
        responseParam = response as CarePlanBase
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        commandSettings = settings
    }

    override fun isFinished(): Boolean {
        // Both feature flags must be on; otherwise nothing is sent, start and finish are skipped
        // and the previous value of succeeded is returned.
        if (UserFeatureFlags.isCarePlanSyncAllowed() && UserFeatureFlags.isSyncVersionSupported()) {
            completedCount = 0
            succeeded = true

            // A null or zero timeoutSeconds both yield -1, while a value such as 30 is passed to
            // getCarePlans as 30.
            val retryCount = if (commandSettings?.timeoutSeconds != 0) commandSettings?.timeoutSeconds ?: -1 else -1

            start(handlerDefinition)

            commandState?.description = HandlerType.EditOrAddCarePlanHandler.handlerMessage

            careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
            editCarePlanPostBodies = careRecordSyncDataAccess.getCarePlans(retryCount)

            val postBodiesCount = editCarePlanPostBodies.size
            if (postBodiesCount > 0) {
                val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
                if (client != null) {
                    try {
                        for (carePlan in editCarePlanPostBodies) {
                            requestParam = carePlan
                            // Each send overwrites requestParam, which body, url and method all
                            // read.
                            client.send(this, this)
                        }

                        // Wait for all executions to finish
                        while (completedCount != postBodiesCount) {
                            // Only the two callbacks increment completedCount, once per call, so
                            // the loop exits when every sent plan has reported back.
                            Thread.sleep(100)
                        }
                    } catch (e: Exception) {
                        // Any exception from a send or from the wait fails the run and records the
                        // handler's failure message with empty error details.
                        succeeded = false
                        AnalyticsHelper.logException(e)
                        commandState?.endpoint = handlerDefinition.syncFailureMessage
                        commandState?.error = commandState?.ErrorDetails(null)
                    }
                }
            }

            // Also runs when no plans are pending or no client exists, in which case succeeded
            // stays true.
            finish(succeeded, handlerDefinition)
        }

        return succeeded
    }

    override fun onRetryAttempt(count: Int) {
        AnalyticsHelper.trackSyncContentSelected(
                "Sync",
                "EditOrAddCarePlanHandler",
                AppUtils.getStringResource(SyncResources.SyncMessages.retryAttempt) + " " + count)
    }

    override fun onRetryError(detail: VolleyError?) {
        val response = responseParam
        reportError("Sync", "EditOrAddCarePlanHandler", AppUtils.getStringResource(SyncResources.SyncMessages.syncError) + detail?.message, detail)
        val message = handlerDefinition.syncFailureMessage
        commandState?.endpoint = message
        val errorDetails = commandState?.ErrorDetails(detail)
        commandState?.error = errorDetails
        response.slotId?.let { commandState?.httpStatus = it }
        var errorMessage: String
        // Only a 400 response with the sync version flag on gets its server message mapped; other
        // errors store the message built from the error details.
        if (UserFeatureFlags.isSyncVersionSupported() && detail?.networkResponse != null && detail.networkResponse.statusCode == 400) {
            errorMessage = extractErrorMessage(detail) ?: ""
            if (!TextUtils.isEmpty(errorMessage)) {
                // Known server errors are replaced by the app's own messages
                if (errorMessage.toLowerCase().contains(AppUtils.normalizeText(AppUtils.getStringResource(SyncResources.SyncMessages.genericErrorMatch)))) {
                    errorMessage = AppUtils.normalizeText(AppUtils.getStringResource(SyncResources.SyncMessages.genericErrorText))
                } else if (errorMessage.toLowerCase().contains(AppUtils.normalizeText(AppUtils.getStringResource(SyncResources.SyncMessages.genericErrorMatchSecondary)))) {
                    errorMessage = AppUtils.normalizeText(AppUtils.getStringResource(SyncResources.SyncMessages.genericErrorText))
                } else if (errorMessage.contains(AppUtils.normalizeText(AppUtils.getStringResource(SyncResources.SyncMessages.genericErrorMatchExact)))) {
                    errorMessage = AppUtils.normalizeText(AppUtils.getStringResource(SyncResources.SyncMessages.genericErrorText))
                } else if (!TextUtils.isEmpty(errorMessage) && errorMessage.toLowerCase().contains(AppUtils.normalizeText(AppUtils.getStringResource(SyncResources.SyncMessages.specificErrorMatch)))) {
                    errorMessage = AppUtils.normalizeText(AppUtils.getStringResource(SyncResources.SyncMessages.specificErrorText))
                }
            }

            // Only commandState.source gets this fallback; errorMessage keeps the extracted or
            // mapped text for the store update below.
            commandState?.source = if (!TextUtils.isEmpty(errorMessage)) errorMessage else buildErrorMessage(errorDetails)
        } else {
            errorMessage = buildErrorMessage(errorDetails)
        }
        // The plan's error is recorded only when both its guid and patientId are present.
        response.guid?.let { guid ->
            response.patientId?.let { patientGuid ->
                careRecordSyncDataAccess.updateCarePlanError(guid, patientGuid, errorMessage, "1")
            }
        }
        response.slotId?.let { SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(it) }
        // Counted under the lock so concurrent callbacks do not lose increments; the wait loop in
        // isFinished depends on this count.
        synchronized(this) { completedCount++ }
        succeeded = false
    }

    override fun <T> onSuccess(receivedSuccess: T) {
        // A true result removes the uploaded plan from the local store; a false one leaves it in
        // place, yet both count as completed and neither fails the run.
        if (receivedSuccess as Boolean) {
            responseParam.guid?.let { guid ->
                responseParam.patientId?.let { patientId ->
                    careRecordSyncDataAccess.deleteLocalCarePlan(guid, patientId)
                }
            }
        }
        synchronized(this) { completedCount++ }
    }

    /**
     * Joins message and description, so "Bad Request" and "Invalid date" give "Bad Request.
     * Invalid date"; if either is empty the result is an empty string.
     */
    private fun buildErrorMessage(errorDetails: CommandResponse.ErrorDetails?): String {
        var stringBuilder = StringBuilder("")

        if (errorDetails != null && !TextUtils.isEmpty(errorDetails.message) && !TextUtils.isEmpty(errorDetails.description)) {
            stringBuilder = StringBuilder(errorDetails.message).append(". ").append(errorDetails.description)
        }
        return stringBuilder.toString()
    }

    override val url: String
        get() = urlOrNull() ?: ""

    private fun urlOrNull(): String? {
        // With no url configured on the task, the url property becomes an empty string.
        val url = handlerDefinition.url ?: return null

        var carePlanGuid: String? = ""
        // A new plan fills the second placeholder with an empty string and an existing one with
        // its guid, matching the POST or PUT choice in method.
        if (!requestParam.isNewCarePlanCreated) {
            carePlanGuid = requestParam.guid
        }

        return String.format(url, requestParam.patientGuid, carePlanGuid)
    }

    override val method: HttpMethod
        get() {
        return if (requestParam.isNewCarePlanCreated) HttpMethod.POST else HttpMethod.PUT
    }

    override val isCacheable: Boolean = false

    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    override val timeout: Int
        get() = SyncTimeouts.getSyncTimeout()

}
