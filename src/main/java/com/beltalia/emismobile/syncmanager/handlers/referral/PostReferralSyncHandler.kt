/*
 * Posts each pending referral from the clinical record store to a URL built from the task
 * definition and the referral's patient guid, then waits until every request has been answered.
 * isFinished drives the run: it loads the referrals and sends each through the EmisWeb
 * ServiceClient, with this object as both request and listener. It then polls a completion
 * counter. The callbacks share that counter and the succeeded flag with isFinished. onResponse
 * stores the parsed response, onSuccess marks the slot uploaded and deletes the local referral,
 * and onRetryError records the failure and marks the slot failed.
 */
package com.beltalia.emismobile.syncmanager.handlers.referral

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.volley.ReferralPostBody
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.BaseSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandler

/**
 * Posts the pending referrals to the server, one request per referral.
 */
class PostReferralSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(), ResponseRequest<ReferralPostBody>, SyncHandler {
    /**
     * Starts true and is only ever set to false, either by an exception in isFinished or by
     * onRetryError. It is not reset between runs.
     */
    private var succeeded = true
    /**
     * Count of answered referrals, whether they succeeded or failed. The callbacks raise it and
     * the loop in isFinished reads it, so it is volatile and increments happen under the object
     * lock.
     */
    @Volatile
    private var completedCount: Int = 0
    private lateinit var pendingReferrals: List<ReferralPostBody>
    /**
     * Set by onResponse and read by onSuccess and onRetryError, so both of those callbacks rely on
     * onResponse having stored a response first.
     */
    private lateinit var referralResponse: ReferralPostBody
    private var patientGuid: String? = null
    /**
     * body returns this field and url uses patientGuid, so both describe whichever referral the
     * send loop assigned most recently.
     */
    private lateinit var referralRequest: ReferralPostBody
    private lateinit var syncParam: CommandSettings
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore

    /**
     * Falls back to POST when the task definition gives no method.
     */
    override val method: HttpMethod
        get() = if (handlerDefinition.httpMethod != null) handlerDefinition.httpMethod!! else HttpMethod.POST

    override val url: String
        get() {
            // The task url is a format pattern whose placeholder takes the patient guid. When the
            // task has no url, an empty string is returned.
            return if (handlerDefinition.url != null) String.format(handlerDefinition.url!!, patientGuid) else ""
        }

    override val timeout: Int
        get() = SyncTimeouts.getSyncTimeout()

    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    override val body: ReferralPostBody?
        get() = referralRequest

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    override fun isFinished(): Boolean {
        // Reset so that each run counts its own answers from zero.
        completedCount = 0
        // syncParam is lateinit, so setCommandSettings must have supplied non-null settings before
        // this line. A timeout of 0 becomes -1 for the store query, and the retry count is passed
        // on unchanged.
        val timeOutSecond = if (syncParam.timeoutSeconds != 0) syncParam.timeoutSeconds else -1
        val retryCount = if (syncParam.retryCount != 0) syncParam.retryCount else 0
        this.start(this.handlerDefinition)
        this.commandState?.description = HandlerType.PostReferralHandler.handlerMessage
        careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
        pendingReferrals = careRecordSyncDataAccess.getReferralPostBodies(timeOutSecond, retryCount, ResourceConstants.addLabel)
        val referralCount = pendingReferrals.size
        // With no pending referrals nothing is sent, and the run reports whatever succeeded
        // already holds.
        if (referralCount > 0) {
            try {
                val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
                    for (referralRequest in pendingReferrals) {
                    // Both fields are assigned before send because body and url read them.
                    this.referralRequest = referralRequest
                    patientGuid = referralRequest.patientGuid
                    client?.send(this, this)
                }
                // Wait until every referral has been answered
                while (completedCount != referralCount) {
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                // Any exception while sending or waiting marks the run failed and records the
                // task's failure message, with an error detail built without a VolleyError.
                succeeded = false
                AnalyticsHelper.logException(e)
                this.commandState?.endpoint = handlerDefinition.syncFailureMessage
                this.commandState?.error = this.commandState?.ErrorDetails(null)
            }

        }
        // finish gets the same outcome that is returned.
        finish(succeeded, handlerDefinition)
        return succeeded
    }

    override fun <T> onSuccess(entity: T) {
        // Uses the response stored by onResponse, not the referral that was sent, to find the slot
        // and the local referral.
        careRecordSyncDataAccess.markSlotDataUploaded(referralResponse.patientId, referralResponse.slotId)
        careRecordSyncDataAccess.deleteInboundReferralById(referralResponse.localReferralId)
        // Counting comes after the store updates, so isFinished stops waiting only once those
        // updates are done.
        synchronized(this) { completedCount++ }
    }

    override fun onResponse(response: Any?) {
        // The cast fails if the response is not a ReferralPostBody.
        this.referralResponse = response as ReferralPostBody
    }

    override fun setCommandSettings(syncParam: CommandSettings?) {
        // A null argument keeps any settings given earlier.
        if (syncParam != null) {
            this.syncParam = syncParam
        }
    }

    override fun onRetryAttempt(attempt: Int) {

    }

    override fun onRetryError(error: VolleyError?) {

        // The failure goes to analytics only when the application instance and its message string
        // are both available.
        val application = EMISMobileApplication.getInstance()
        if (application != null) {
            val text = application.getString(SyncResources.SyncMessages.postReferralFailed)
            if (text != null) {
                AnalyticsHelper.trackContentSelected("Sync", "PostReferralSync", text)
            }
        }
        this.commandState?.endpoint = handlerDefinition.syncFailureMessage
        val errorDetail = this.commandState?.ErrorDetails(error)



        val errorCode = error?.networkResponse?.statusCode
        // Only a 400 response is checked for the upgrade message. Any other status, or no network
        // response at all, records the error detail directly.
        if (errorCode != null && errorCode == 400) {
            //Detect incompatible app version error.
            val errorMessage = extractErrorMessage(error)
            val isVersionIncompatibilityError = errorMessage.contains("Please upgrade app to latest version", ignoreCase = true)
            // An incompatible app version is reported through the source message, not as an error
            if (isVersionIncompatibilityError) {
                this.commandState?.source = errorMessage
                this.commandState?.error = null
            } else
            {
                this.commandState?.error = errorDetail
            }
        } else {
            this.commandState?.error = errorDetail
        }

        val errorMessage = errorDetail?.message
        val description = errorDetail?.description

        val localReferral = LocalInboundReferral()
        localReferral.referralGuid = referralResponse.referralGuidId
        // The error text is stored as "message. description" only when both parts are non-empty;
        // otherwise the saved referral carries only its guid.
        if (!TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(description)) {
            localReferral.errorMessage = errorMessage + ". " + description
        }
        careRecordSyncDataAccess.saveInboundReferral(localReferral)
        val status = "1"
        careRecordSyncDataAccess.countRecordsByKey(referralResponse.referralGuidId, status)
        // The slot is marked failed through the appointment slot store, a different store from the
        // one used for referrals.
        SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(referralResponse.slotId)
        // Failure is recorded before the count is raised, so isFinished sees succeeded as false
        // when its loop ends.
        succeeded = false
        synchronized(this) { completedCount++ }
    }

    override val isCacheable: Boolean
        get() = false
}
