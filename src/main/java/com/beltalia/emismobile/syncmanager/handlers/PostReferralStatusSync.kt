package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.referral.detail.ReferralStatusPostBody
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
 * Posts each stored referral status body in turn, waiting for each to finish before sending the
 * next, so isFinished returns once all of them have.
 */
class PostReferralStatusSync : BaseSyncHandler, ResponseRequest<ReferralStatusPostBody>, SyncHandler {
    /**
     * Sync task that supplies the URL template, HTTP method, response type, retry count and
     * failure message for every request.
     */
    private val request: SyncTask?
    @Volatile private var index = 0
    /**
     * Reset to true at the start of each isFinished run; only a caught exception or onRetryError
     * sets it to false.
     */
    private var success: Boolean
    /**
     * Reloaded from the store on each run; the callbacks look up the body that has just reported
     * back by the current index.
     */
    private var pendingBodies: MutableList<ReferralStatusPostBody>? = null
    private var dataStore: ClinicalRecordStore? = null
    private var currentBody: ReferralStatusPostBody? = null
    /**
     * Its timeoutSeconds value is the limit passed to getReferralStatusBodies.
     */
    private var commandResult: CommandSettings? = null

    constructor(config: SyncTask?) {
        request = config
        success = true
    }

    /**
     * Runs the whole sync on the calling thread, blocking it by polling every 100 ms until every
     * send has reported back. When referral details are not allowed, it returns true without
     * calling start or finish.
     */
    override fun isFinished(): Boolean {
        success = true
        if (UserFeatureFlags.isReferralDetailsAllowed()) {
            // Both callbacks advance index, and both wait loops compare against it, so it must
            // start from zero on each run.
            index = 0

            // For example, timeoutSeconds of 30 passes 30 to the store; null or 0 leaves the limit
            // at -1.
            var retryLimit = -1
            if (commandResult?.timeoutSeconds != null && commandResult?.timeoutSeconds != 0)
            {
                retryLimit = commandResult?.timeoutSeconds!!
            }
            this.start(request)
            commandState?.description = HandlerType.PostReferralStatusSyncHandler.handlerMessage
            dataStore = SyncDataAccessProvider.createClinicalRecordStore()

            // A null result from the store is counted as zero bodies below.
            pendingBodies = dataStore?.getReferralStatusBodies(retryLimit)

            var pending = 0
            if (pendingBodies != null) {
                pending = pendingBodies!!.size
            }
            // With nothing to post, no request is made and finish still reports success.
            if (pending > 0) {
                val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
                try {
                    for (body in pendingBodies!!) {
                        // url and body read currentBody, so it must be set before each send.
                        currentBody = body
                        // The callback for this send is the only thing that moves index past this
                        // snapshot.
                        val sentBefore = index
                        client?.send(this, this)
                        // Wait for this request to report back before sending the next one
                        while (client != null && index == sentBefore)
                            Thread.sleep(100)
                    }

                    // Wait until every queued request has reported success or failure
                    while (index != pending) {
                        Thread.sleep(100)
                    }
                } catch (e: Exception) {
                    success = false
                    AnalyticsHelper.logException(e)
                    commandState?.endpoint = request?.syncFailureMessage
                    val errorDetails = commandState?.ErrorDetails(null)
                    commandState?.error = errorDetails
                }
            }

            // Called once per allowed run, whether or not every post succeeded.
            finish(success, request)
        }
        return success
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        commandResult = settings
    }

    /**
     * A false response leaves the stored status in place. Both outcomes still advance index.
     */
    override fun <T> onSuccess(response: T) {
        if (response as Boolean) {
            // Matches the response to a body by index; each body is sent only after the one before
            // it has reported back.
            val body = pendingBodies?.get(index)
            if (body != null) {
                val referralSlotId = body.referralId
                val patientSlotId = pendingBodies?.get(index)?.patientId
                if (patientSlotId != null) {
                    // Only a true response removes the stored referral status.
                    dataStore?.deleteReferralStatus(referralSlotId, patientSlotId)
                }
            }
        }
        // This increment is what releases the wait loops in isFinished.
        index++
    }

    /**
     * Only logs the attempt number; no sync state changes here.
     */
    override fun onRetryAttempt(counter: Int) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "PostReferralStatusSync", AppUtils.getStringResource(SyncResources.SyncMessages.retryAttemptMessage) + " " + counter)
    }

    /**
     * Records the failure against the body at the current index before advancing past it, so the
     * remaining bodies are still sent.
     */
    override fun onRetryError(result: VolleyError?) {
        val pendingBody = pendingBodies?.get(index)
        reportError("Sync", "PostReferralStatusSync", AppUtils.getStringResource(SyncResources.SyncMessages.postReferralStatusError) + result?.message, result)
        commandState?.endpoint = request?.syncFailureMessage

        val errorDetails = commandState?.ErrorDetails(result)
        commandState?.error = errorDetails

        if (pendingBody != null) {
            commandState?.httpStatus = pendingBody.slotId
        }

        val errorMessage: String?
        if (UserFeatureFlags.isReferralDetailsAllowed() && result?.networkResponse?.statusCode == 400) {
            errorMessage = extractErrorMessage(result)

            commandState?.source = if (!TextUtils.isEmpty(errorMessage)) errorMessage else buildErrorMessage(errorDetails)
        } else {
            errorMessage = buildErrorMessage(errorDetails)
        }

        if (pendingBody != null) {
            // A null message is stored as an empty string.
            dataStore?.updateReferralStatusError(pendingBody.referralId, pendingBody.patientId, errorMessage ?: "", "1")
        }

        if (pendingBody != null) {
            // The linked appointment slot is also marked as failed.
            SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(pendingBody.slotId)
        }

        // Makes isFinished return false for this run, but does not stop the loop.
        success = false
        index++
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    /**
     * For example, a message of "Bad Request" with a description of "Invalid status" gives "Bad
     * Request. Invalid status". If either part is empty, it returns an empty string.
     */
    private fun buildErrorMessage(errorDetails: CommandResponse.ErrorDetails?): String? {
        if (errorDetails != null && !TextUtils.isEmpty(errorDetails.message) && !TextUtils.isEmpty(errorDetails.description)) {
            return errorDetails.message + ". " + errorDetails.description
        } else {
            return ""
        }
    }

    /**
     * Results arrive through onSuccess and onRetryError instead.
     */
    override fun onResponse(response: Any?) {
    }

    override val url: String
        get() = urlOrNull() ?: ""

    /**
     * Fills the template with the patient GUID and then the referral GUID of the body being sent.
     * With no task, the url getter returns an empty string.
     */
    private fun urlOrNull(): String? {
        val url = request?.url ?: return null
        return String.format(url, currentBody?.patientGuid, currentBody?.referralGuid)
    }

    override val method: HttpMethod
        get() = methodOrNull() ?: HttpMethod.GET

    /**
     * Defaults to POST when the task gives no method.
     */
    private fun methodOrNull(): HttpMethod? {
        if (request?.httpMethod == null) {
            return HttpMethod.POST
        } else {
            return request!!.httpMethod!!
        }
    }

    /**
     * Falls back to JsonObject when the task has no response type.
     */
    override val responseType: ResponseType
        get() = responseTypeOrNull() ?: ResponseType.JsonObject

    private fun responseTypeOrNull(): ResponseType? {
        return request?.responseType
    }

    override val timeout: Int
        get() {
        return SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        // No task means no retries.
        return request?.retryCount ?: 0
    }

    override val body: ReferralStatusPostBody?
        get() {
        // This is the body the send loop set most recently, which is the one being posted.
        return currentBody
    }

    override val isCacheable: Boolean
        get() {
        return false
    }
}
