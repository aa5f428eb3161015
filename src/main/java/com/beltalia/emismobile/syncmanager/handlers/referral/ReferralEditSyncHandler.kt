/*
 * isFinished reads pending edited-referral post bodies from the clinical record store, filtered by
 * the timeout, the retry count and the edit label. It sends each one through the EmisWeb service
 * client, then polls until every one has completed. Before each send, the loop sets
 * pendingReferralPostBody, patientGuid and referralGuid, which the body and url getters read.
 * onResponse keeps the returned body for the callbacks: onSuccess marks its slot uploaded and
 * deletes the local referral, while onRetryError records the error against the referral and marks
 * the slot failed. Both callbacks increment completedCount under a lock. setCommandSettings must
 * supply settings before isFinished runs.
 */
package com.beltalia.emismobile.syncmanager.handlers.referral

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.volley.ReferralPostBody
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.BaseSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandler

class ReferralEditSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(), ResponseRequest<ReferralPostBody>, SyncHandler {
    private var success: Boolean = true
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    private lateinit var pendingReferralPostBody: ReferralPostBody
    private lateinit var syncParam: CommandSettings
    private lateinit var pendingReferrals: List<ReferralPostBody>
    private lateinit var referralResponseParam: ReferralPostBody
    @Volatile
    private var completedCount = 0
    /**
     * Overwritten for each referral and read by the url getter, so they must be set before each
     * send.
     */
    private var patientGuid: String? = null
    private var referralGuid: String? = null

    override fun isFinished(): Boolean {
            completedCount = 0
            // A zero timeout is passed on as -1 and a zero retry count as 0. syncParam is
            // lateinit, so non-null settings must have been set first.
            var timeout = -1
            if (syncParam.timeoutSeconds != 0) {
                timeout = syncParam.timeoutSeconds
            }

            var retryCount = 0
            if (syncParam.retryCount != 0) {
                retryCount = syncParam.retryCount
            }

            start(handlerDefinition)
            careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
            pendingReferrals = careRecordSyncDataAccess.getReferralPostBodies(timeout, retryCount, ResourceConstants.editLabelAlt)
            val length = pendingReferrals.size

            if (length > 0) {
                // The description is set only when there are referrals to send.
                commandState?.description = HandlerType.EditReferralHandler.handlerMessage
                try {
                    val serviceClient: ServiceClient? = ServiceClient.getInstance(ServiceContext.EmisWeb)
                    for (referral in pendingReferrals) {
                        pendingReferralPostBody= referral
                        patientGuid = referral.patientGuid
                        referralGuid = referral.referralGuidId
                        // This handler is passed as both arguments, so the getters below and the
                        // callbacks both come from this object.
                        serviceClient?.send(this, this)
                    }

                    // Waits in 100 ms steps until every fetched referral has called back, whether
                    // it succeeded or failed.
                    while (completedCount != length) {
                        Thread.sleep(100)
                    }
                } catch (ex: Exception) {
                    success = false
                    AnalyticsHelper.logException(ex)
                    commandState?.endpoint = handlerDefinition.syncFailureMessage
                    commandState?.error = commandState?.ErrorDetails(null)
                }
            }
            // Called whether or not any referrals were pending.
            finish(success, handlerDefinition)
            return success
        }

    public override fun <T> onSuccess(response: T) {
        // Uses the body stored by onResponse, so onResponse must come first for each request.
        careRecordSyncDataAccess.markSlotDataUploaded(referralResponseParam.patientId, referralResponseParam.slotId)
        careRecordSyncDataAccess.deleteInboundReferralById(referralResponseParam.localReferralId)

        // The lock makes each increment atomic when callbacks for different referrals overlap.
        synchronized(this) { completedCount++ }
    }

    public override fun setCommandSettings(parameter: CommandSettings?) {
        if (parameter != null) {
            syncParam = parameter
        }
    }

    public override fun onResponse(result: Any?) {
        // A null result leaves the previously stored response in place.
        if (result != null) {
            this.referralResponseParam = result as ReferralPostBody
        }
    }

    // Fills the two placeholders in order. For example, "p/%s/r/%s" with patientGuid "a" and
    // referralGuid "b" gives "p/a/r/b". A null task URL gives an empty one.
    override val url: String
        get() = (handlerDefinition.url?.let { String.format(it, patientGuid, referralGuid) }) ?: ""

    override val method: HttpMethod
        get() = handlerDefinition.httpMethod ?: HttpMethod.PUT

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    override val timeout: Int
        get() = SyncTimeouts.getSyncTimeout()

    override val body: ReferralPostBody?
        get() = this.pendingReferralPostBody

    override val isCacheable: Boolean
        get() = false

    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    public override fun onRetryError(error: VolleyError?) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "EditReferralSync", AppUtils.getStringResource(SyncResources.SyncMessages.editReferralSync))

        commandState?.endpoint = handlerDefinition.syncFailureMessage

        val errorDetails: CommandResponse.ErrorDetails? = commandState?.ErrorDetails(error)
        // A 400 response whose message contains the upgrade text, in any letter case, moves that
        // message into source and clears error. Other failures keep the error details.
        if (error?.networkResponse != null && error?.networkResponse?.statusCode == 400) {
            val errorMessage = extractErrorMessage(error)
            if (errorMessage.contains("Please upgrade app to latest version", true)) {
                commandState?.source = errorMessage
                commandState?.error = null
            } else {
                commandState?.error = errorDetails
            }
        } else commandState?.error = errorDetails

        val message = errorDetails?.message
        val description = errorDetails?.description

        // The failure record is keyed by the referral GUID. The error text is set only when both
        // parts are non-empty; for example, "Bad request" and "Slot taken" give "Bad request. Slot
        // taken".
        val inboundReferral = LocalInboundReferral()
        inboundReferral.referralGuid = referralResponseParam.referralGuidId
        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(description)) {
            inboundReferral.errorMessage = message + ". " + description
        }

        careRecordSyncDataAccess.saveInboundReferral(inboundReferral)
        careRecordSyncDataAccess.countRecordsByKey(referralResponseParam.referralGuidId, "1")

        // The referral's slot is marked as failed in the appointment slot store.
        val appointmentSlotStore = SyncDataAccessProvider.createAppointmentSlotStore()
        appointmentSlotStore.markSlotSyncFailed(referralResponseParam.slotId)

        // One failed referral fails the whole run, while the other referrals still complete.
        success = false
        synchronized(this) { completedCount++ }
    }

    public override fun onRetryAttempt(attempt: Int) {}
}
