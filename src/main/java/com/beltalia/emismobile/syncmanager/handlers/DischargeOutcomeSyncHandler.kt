/*
 * Uploads locally stored discharge or reject referral outcomes to the EmisWeb service, then blocks
 * until every upload has been answered. isFinished loads the pending bodies and sends one request
 * per body. This object serves as both the request description and the callback, and isFinished
 * polls a counter that onSuccess and onRetryError each raise once per body. onResponse must store
 * the returned body before either callback runs, because both read it to find the local record and
 * slot. On success the local outcome is deleted and its slot marked uploaded; on failure it is
 * kept with an error message, its sync status is flagged and the slot is marked failed.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.DischargeOrRejectReferralOutcomePostBody
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.AppointmentSlotStore
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

/**
 * Acts both as the request passed to ServiceClient.send and as the listener for its outcome, so
 * the request getters and the callbacks share the same fields.
 */
internal class DischargeOutcomeSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(),
                                                                                      ResponseRequest<DischargeOrRejectReferralOutcomePostBody>, SyncHandler {

    /**
     * Reset to true at the start of each isFinished run and cleared by onRetryError or a caught
     * exception, so a single failed body makes the whole run report failure.
     */
    private var success: Boolean = true;
    /**
     * setCommandSettings must be given non-null settings before isFinished, because it reads this
     * outside the try block.
     */
    private lateinit var syncParam: CommandSettings;
    /**
     * Created afresh in each isFinished run; the callbacks use this same instance, so they rely on
     * isFinished having assigned it first.
     */
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    private lateinit var dischargeOrRejectReferralOutcomePostBodyList: List<DischargeOrRejectReferralOutcomePostBody>
    /**
     * Returned by the body getter; the send loop overwrites it with each list item in turn.
     */
    private lateinit var dischargeOutcomeRequestBody: DischargeOrRejectReferralOutcomePostBody
    /**
     * Set by onResponse from the server's answer; onSuccess and onRetryError read its ids, and
     * reading it before any onResponse throws because it is lateinit.
     */
    private lateinit var dischargeOutcomeResponseParam: DischargeOrRejectReferralOutcomePostBody
    /**
     * Counts bodies answered by either callback; Volatile so the polling loop in isFinished sees
     * increments made on other threads.
     */
    @Volatile
    private var processedCount = 0
    override fun isFinished(): Boolean {
        processedCount = 0
        success = true
        // A configured timeout of 0 is turned into -1 before the store query, e.g. 30 stays 30 and
        // 0 becomes -1.
        val timeoutInSeconds = if (syncParam.timeoutSeconds != 0) syncParam.timeoutSeconds else -1;
        start(handlerDefinition)
        commandState?.description = HandlerType.PostPatientAdminOutcomeHandler.handlerMessage
        careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
        dischargeOrRejectReferralOutcomePostBodyList = careRecordSyncDataAccess.getDischargeOutcomeBodies(timeoutInSeconds)
        val listSize = dischargeOrRejectReferralOutcomePostBodyList.size

        if (listSize > 0) {
            try {
                val client = ServiceClient.getInstance(ServiceContext.EmisWeb)

                for (item in dischargeOrRejectReferralOutcomePostBodyList) {
                    dischargeOutcomeRequestBody = item
                    // Passes this object twice: as the request whose getters supply url, method
                    // and body, and as the receiver of onResponse, onSuccess and onRetryError.
                    client?.send(
                        this,
                        this
                    )
                }

                // Wait until every request has either succeeded or failed
                while (processedCount != listSize) {
                    // Polls every 100 ms; with three bodies the loop ends once processedCount
                    // reaches 3, whatever mix of successes and failures produced it.
                    Thread.sleep(100)
                }
            } catch (ex: Exception) {
                success = false
                AnalyticsHelper.logException(ex)
                commandState?.endpoint = handlerDefinition.syncFailureMessage
                commandState?.error = commandState?.ErrorDetails(null)
            }
        }
        // Reached whether the loop or an exception ended the work, and also when there were no
        // bodies, in which case success stays true.
        finish(success, handlerDefinition)
        return success
    }

    override fun <T> onSuccess(response: T): Unit {
        // The slot is marked uploaded only when the response carries a nested outcome; the local
        // outcome is deleted either way.
        dischargeOutcomeResponseParam.dischargeOrRejectReferralOutcome?.let { it ->
            careRecordSyncDataAccess.markSlotDataUploaded(
                it.patientId,
                dischargeOutcomeResponseParam.slotId
            )
        }

        careRecordSyncDataAccess.deleteReferralOutcomeById(
            dischargeOutcomeResponseParam.localDischargeOrRejectReferralOutcomeId
        )

        processedCount++
    }

    override fun setCommandSettings(settings: CommandSettings?): Unit {
        settings?.let { syncParam = it }
    }

    override val url: String
        get() = urlOrNull() ?: ""

    private fun urlOrNull(): String? {
        // urlOrNull never returns null, so a task without a url yields an empty string.
        return handlerDefinition.url ?: ""
    }

    override val method: HttpMethod
        get() = methodOrNull() ?: HttpMethod.GET

    private fun methodOrNull(): HttpMethod? {
        // A task without an httpMethod resolves to POST.
        return handlerDefinition?.httpMethod ?: HttpMethod.POST
    }

    override val body: DischargeOrRejectReferralOutcomePostBody?
        get() {
        return dischargeOutcomeRequestBody;
    }

    /**
     * Falls back to JsonObject when the task sets no response type.
     */
    override val responseType: ResponseType
        get() = responseTypeOrNull() ?: ResponseType.JsonObject

    private fun responseTypeOrNull(): ResponseType? {
        return handlerDefinition.responseType;
    }

    override val timeout: Int
        get() {
        return SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        return handlerDefinition.retryCount
    }

    override val isCacheable: Boolean
        get() {
        return false
    }

    override fun onResponse(response: Any?) {
        // The cast throws if the response is null or is not a
        // DischargeOrRejectReferralOutcomePostBody.
        dischargeOutcomeResponseParam = response as DischargeOrRejectReferralOutcomePostBody
    }

    override fun onRetryError(error: VolleyError?) {
        AnalyticsHelper.trackContentSelected(
            "Sync",
            "DischargeOutcomeRequest",
            AppUtils.getStringResource(SyncResources.SyncMessages.dischargeOutcomeRequestError)
        );
        commandState?.endpoint = handlerDefinition?.syncFailureMessage
        val errorDetails = commandState?.ErrorDetails(error)

        // A 400 whose message contains the upgrade text, in any letter case, is stored as the
        // source and the error details are cleared; every other failure keeps the error details.
        if (error?.networkResponse?.statusCode == 400) {
            val errorMessage: String = extractErrorMessage(error)
            if (errorMessage.contains("Please upgrade app to latest version", true)) {
                commandState?.source = errorMessage
                commandState?.error = null
            } else {
                commandState?.error = errorDetails
            }
        } else {
            commandState?.error = errorDetails
        }

        val localDischargeOutcome = LocalDischargeOrRejectReferralOutcome()

        // The new record carries only the outcome id and, when available, the error text before
        // saveReferralOutcome stores it.
        localDischargeOutcome.localDischargeOrRejectReferralOutcomeId =
                dischargeOutcomeResponseParam.localDischargeOrRejectReferralOutcomeId

        // Both parts must be non-empty: message "Timeout" and description "No reply" give
        // "Timeout. No reply", while an empty description leaves errorMessage unset.
        if (!TextUtils.isEmpty(errorDetails?.message) &&
            !TextUtils.isEmpty(errorDetails?.description)
        ) {
            localDischargeOutcome.errorMessage =
                    errorDetails?.message + ". " + errorDetails?.description
        }

        careRecordSyncDataAccess.saveReferralOutcome(localDischargeOutcome)


        careRecordSyncDataAccess.updateReferralOutcomeSyncStatus(
            dischargeOutcomeResponseParam.localDischargeOrRejectReferralOutcomeId,
            "1"
        )

        val appointmentSlotStore: AppointmentSlotStore = SyncDataAccessProvider.createAppointmentSlotStore()
        appointmentSlotStore.markSlotSyncFailed(dischargeOutcomeResponseParam.slotId)

        // Raising the count lets the polling loop in isFinished move past this body even though it
        // failed.
        processedCount++

        success = false
    }

    override fun onRetryAttempt(attempt: Int) {
        // Do nothing
    }
}
