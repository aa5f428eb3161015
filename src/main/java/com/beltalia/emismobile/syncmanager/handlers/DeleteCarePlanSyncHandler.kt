/*
 * Pushes locally queued care plan deletions to the EMIS Web service, then waits for each request
 * to report back. isFinished loads the pending delete bodies from the clinical record store. It
 * points currentItem at each body in turn and hands this handler to ServiceClient as the request,
 * so the body and url getters read that item while it is sent. onResponse, onSuccess and
 * onRetryError share responseParam, completedCount and succeeded: a success removes the local
 * delete record, while a failure stores an error message on it and marks its slot failed. Every
 * callback increments completedCount, which the polling loop compares against the item count.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.careplan.DeleteCarePlanPostBody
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

/**
 * A sync task worker implementation for sending a series of deleted care plan records to EMIS Web.
 */
class DeleteCarePlanSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(), ResponseRequest<DeleteCarePlanPostBody>, SyncHandler {
    /**
     * Set by onResponse and read by onSuccess and onRetryError to find which care plan and patient
     * the callback concerns.
     */
    private lateinit var responseParam: DeleteCarePlanPostBody
    /**
     * Volatile so the polling loop in isFinished sees increments made by the callbacks; the
     * increments themselves run inside synchronized(this).
     */
    @Volatile
    private var completedCount: Int = 0
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    /**
     * The item being sent; body and url read it, so it must be assigned before each send call.
     */
    private var currentItem: DeleteCarePlanPostBody? = null
    private var pendingItems: ArrayList<DeleteCarePlanPostBody>? = null
    private var commandResult: CommandSettings? = null
    /**
     * Starts true and is only set to false, by a caught exception or a retry error; it is also
     * returned unchanged when the feature flags skip the sync.
     */
    private var succeeded = true

    override fun isFinished(): Boolean {
        if (UserFeatureFlags.isCarePlanSyncAllowed()) {
            if (UserFeatureFlags.isSyncVersionSupported()) {
                // Reset at the start of each run so the wait loop counts only this run's
                // callbacks.
                completedCount = 0
                // A missing or zero limit means no limit.
                var totalCount = if (0 == commandResult?.timeoutSeconds) {
                    -1
                } else {
                    // Example: timeoutSeconds 25 asks the store for at most 25 bodies, while null
                    // and 0 both become -1.
                    commandResult?.timeoutSeconds ?: -1
                }

                start(handlerDefinition)

                commandState?.description = HandlerType.PostDeleteCarePlanHandler.handlerMessage
                careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
                // May return null, in which case no request is sent and finish still runs with
                // succeeded unchanged.
                pendingItems = careRecordSyncDataAccess.getDeleteCarePlanBodies(totalCount)

                if (null != pendingItems) {
                    // totalCount is reused as the number of callbacks to wait for, replacing the
                    // earlier limit.
                    totalCount = pendingItems!!.size
                    if (totalCount > 0) {
                        val webService = ServiceClient.getInstance(ServiceContext.EmisWeb)

                        try {
                            for (item in pendingItems!!) {
                                currentItem = item
                                webService?.send(this, this)
                            }
                            // Wait until every request has reported success or failure.
                            while (completedCount != totalCount) {
                                // Checks every 100 ms; with three items it ends once three
                                // onSuccess or onRetryError calls have run.
                                Thread.sleep(100)
                            }
                        }
                        catch (err: Exception) {
                            // An exception here marks the whole run failed and records the task's
                            // failure message as the endpoint.
                            succeeded = false;

                            AnalyticsHelper.logException(err)

                            commandState?.endpoint = handlerDefinition.syncFailureMessage
                            commandState?.error = commandState?.ErrorDetails(null)
                        }
                    }
                }
                // Runs whenever both flags allow the sync, whether or not any items were sent.
                finish(succeeded, handlerDefinition)
            }
        }
        return succeeded

    }

    override fun setCommandSettings(settings: CommandSettings?) {
        commandResult = settings
    }

    override fun <T : Any?> onSuccess(response: T) {
        // The response is cast to Boolean; a false result leaves the local record in place but
        // still counts as completed.
        val successful = response as Boolean;

        if(successful) {
            careRecordSyncDataAccess.deleteLocalDeleteCarePlan(responseParam.carePlanGuid, responseParam.patientId)
        }
        // Counted even when the response was false, so the wait in isFinished can end.
        synchronized(this) { ++completedCount }
    }

    override fun onRetryAttempt(retryCount: Int) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "PostDeleteCarePlanSync", AppUtils.getStringResource(SyncResources.SyncMessages.deleteCarePlanRetryAttempt) + " $retryCount")
    }

    override fun onRetryError(error: VolleyError?) {
        val row = responseParam
        reportError("Sync", "PostDeleteCarePlanSync", AppUtils.getStringResource(SyncResources.SyncMessages.deleteCarePlanSyncFailed) + error?.message, error)
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        val errorDetails = commandState?.ErrorDetails(error)
        commandState?.error = errorDetails
        commandState?.httpStatus = row.slotId
        var errorMessage: String?
        if (UserFeatureFlags.isReferralDetailsAllowed()) {
            val statusCode = error?.networkResponse?.statusCode
            // Only a 400 response is checked for a message body; other statuses, or a disabled
            // flag, fall back to buildErrorMessage.
            if (null != statusCode && statusCode == 400) {
                // Not every response from EMIS has a parseable error response body.
                errorMessage = extractErrorMessage(error)
                if (null != errorMessage) {
                    // Lowercases the message and tests it against resource strings; a match
                    // replaces the server text with the already-deleted message.
                    val isAlreadyDeletedError = !TextUtils.isEmpty(errorMessage) && errorMessage.toLowerCase().contains(
                        AppUtils.getStringResource(SyncResources.SyncMessages.carePlanText)) && errorMessage.toLowerCase().endsWith(
                        AppUtils.getStringResource(SyncResources.SyncMessages.hasBeenDeletedText))
                    if (isAlreadyDeletedError) {
                        errorMessage = AppUtils.getStringResource(SyncResources.SyncMessages.carePlanAlreadyDeleted)
                    }
                } else {
                    // An empty message makes the source below fall back to buildErrorMessage, but
                    // the empty string is what gets stored on the record.
                    errorMessage = ""
                }
                commandState?.source = if (!TextUtils.isEmpty(errorMessage)) errorMessage else buildErrorMessage(errorDetails)
            } else {
                errorMessage = buildErrorMessage(errorDetails)
            }
        } else {
            errorMessage = buildErrorMessage(errorDetails)
        }
        // Stores the message and the flag "1" on the pending delete record instead of removing it,
        // then marks its appointment slot as failed.
        careRecordSyncDataAccess.updateDeleteCarePlanError(row.carePlanGuid, row.patientId, errorMessage, "1")
        SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(row.slotId)

        // Counted like a success so the wait loop in isFinished can finish; succeeded is then
        // cleared so the run reports failure.
        synchronized(this) { ++completedCount }
        succeeded = false;
    }

    override fun setListener(listener: CommandListener?) {
        commandListener = listener
    }

    override fun onResponse(response: Any?) {
        // Records the body this response belongs to, for use by onSuccess and onRetryError.
        responseParam = response as DeleteCarePlanPostBody
    }

    /**
     * Creates a combined error message from the sync context and the values returned after a sync push attempt that
     * was unsuccessful.
     *
     * @param errorDetails An [CommandResponse.ErrorDetails] instance containing information about the sync
     * push attempt that failed.
     *
     * @return The generated error message or an empty string if the information cannot be parsed into a message.
     */
    private fun buildErrorMessage(errorDetails: CommandResponse.ErrorDetails?): String {
        // Example: message "Bad Request" and description "Invalid id" give "Bad Request. Invalid
        // id"; if either is empty the result is empty.
        return if (null != errorDetails && !TextUtils.isEmpty(errorDetails.message) && !TextUtils.isEmpty(
                errorDetails.description
            )
        ) "${errorDetails.message}. ${errorDetails.description}" else ""
    }

    override val body: DeleteCarePlanPostBody?
        get() = currentItem

    override val isCacheable: Boolean
        get() = false

    /**
     * Falls back to POST, and below to JsonObject, when the task definition leaves the value null.
     */
    override val method: HttpMethod
        get() = handlerDefinition.httpMethod ?: HttpMethod.POST

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    /**
     * Number of retries comes from the task definition; onRetryAttempt logs each attempt with its
     * count.
     */
    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    override val timeout: Int
        get() = SyncTimeouts.getSyncTimeout()

    override val url: String
        get() {
            val url = handlerDefinition.url
            if (null == url) {
                return ""
            }
            else {
                // The template's first placeholder gets the patient GUID and the second the care
                // plan GUID of currentItem; a null template gives an empty URL.
                return String.format(url, currentItem?.patientGuid, currentItem?.carePlanGuid)
            }
        }
}
