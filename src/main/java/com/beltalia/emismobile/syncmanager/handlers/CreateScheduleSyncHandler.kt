/*
 * Uploads locally created patient schedules one request at a time and records each outcome in the
 * clinical record store. isFinished loads the pending post bodies. For each body it sets
 * currentBody, which the body property hands to the service client, sends the request, and polls
 * until a callback advances index. onSuccess and onRetryError share index to find the body being
 * answered, update the store and slot state, and move index on; either failure path clears
 * success. setCommandSettings must run before isFinished for its timeout to be used, and the final
 * success value is passed to finish and returned.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.CreateSchedulePostBody
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.ResponseCreateSchedule
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

internal class CreateScheduleSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(), RequestCallback,
        ServiceRequest<CreateSchedulePostBody>, SyncHandler {

    /**
     * Settings from setCommandSettings; only its timeoutSeconds is read, when isFinished loads the
     * pending bodies.
     */
    private var commandResult: CommandSettings? = null
    /**
     * Reset to true at the start of each isFinished run and cleared by either failure callback, so
     * one failed body makes the whole run report failure.
     */
    private var success: Boolean = true
    private var scheduleStore: ClinicalRecordStore? = null
    /**
     * Position of the body awaiting a reply; each callback increments it, and the volatile write
     * lets the polling loops in isFinished see the change.
     */
    @Volatile private var index: Int = 0
    private var pendingBodies: List<CreateSchedulePostBody>? = null
    /**
     * The body of the request in flight, returned by the body property.
     */
    private var currentBody: CreateSchedulePostBody? = null

    override fun isFinished(): Boolean {
        index = 0
        success = true
        // A timeout of 0 and a missing setting both become -1 before reaching the store; for
        // example 30 stays 30 and 0 becomes -1.
        val timeoutSeconds = if (commandResult?.timeoutSeconds == 0) -1 else commandResult?.timeoutSeconds ?: -1

        start(handlerDefinition)
        commandState?.description = HandlerType.CreateScheduleHandler.handlerMessage

        // A fresh store per run, kept in a field so the callbacks can write results to it.
        scheduleStore = SyncDataAccessProvider.createClinicalRecordStore()
        pendingBodies = scheduleStore?.getCreateSchedulePostBodies(timeoutSeconds)

        val client = ServiceClient.getInstance(ServiceContext.EmisWeb)

        // With no pending bodies nothing is sent and the run finishes with success still true.
        if (pendingBodies != null && pendingBodies!!.isNotEmpty()) {
            try {
                // size is what index must reach; with three bodies the final wait ends once the
                // third callback has moved index to 3.
                val size = pendingBodies!!.size
                for (body in pendingBodies!!) {
                    currentBody = body
                    val sentBefore = index
                    // The handler is both the request and its callback, so the reply lands in
                    // onSuccess or onRetryError.
                    client?.send(this, this)
                    // Wait for this request to report back before sending the next one
                    while (client != null && index == sentBefore) {
                        Thread.sleep(100)
                    }
                }

                // Wait until every request has been answered.
                while (index != size) {
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                // An exception from send or an interrupted sleep ends the run as failed, with
                // error details built without an exception.
                AnalyticsHelper.logException(e)
                success = false
                commandState?.endpoint = handlerDefinition.syncFailureMessage
                commandState?.error = commandState?.ErrorDetails(null)
            }

        }

        // finish runs on both paths, after all callbacks have answered or after an exception.
        finish(success, handlerDefinition)
        return success
    }

    override fun <T> onSuccess(o: T) {
        val schedule = try {
            // A reply that cannot be parsed becomes null and takes the failure branch below.
            JsonUtils.fromJson<ResponseCreateSchedule>(o.toString(), CreateScheduleTypeToken().type)
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
            null
        }

        // Only a success flag of exactly true counts; a null at any level takes the failure
        // branch.
        if (schedule?.createScheduleResponse?.success == true) {

            // Callbacks are matched to bodies by position; isFinished sends each body only after
            // the previous one has answered.
            val body = pendingBodies?.get(index)
            val patientId = body?.patientSchedule?.patientId
            val slotId = body?.patientSchedule?.slotId
            if (patientId != null && slotId != null) {
                // Both ids are needed to mark the slot's data uploaded; the local schedule is then
                // deleted by its own id.
                scheduleStore?.markSlotDataUploaded(patientId, slotId)
            }

            val id = body?.localPatientScheduleId
            if (id != null) {
                scheduleStore?.deleteLocalPatientSchedule(id)
            }

            index++
        } else {
            val message = schedule?.createScheduleResponse?.failureReason
            // The failure reason, passed through AppUtils.getValidString, is used both for the
            // analytics event and for the command message.
            val finalMessage = AppUtils.getValidString(message)
            AnalyticsHelper.trackContentSelected("Sync", "CreatedScheduleSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.createScheduleErrorPrefix) + finalMessage)

            commandState?.endpoint = handlerDefinition.syncFailureMessage
            commandState?.source = handlerDefinition.syncErrorMessage
            // Unlike onRetryError, no error details are set here; the failure text goes into
            // message instead.
            commandState?.error = null
            commandState?.message = finalMessage

            // Save the error for the schedule
            val body = pendingBodies?.get(index)

            // The error is saved as a LocalPatientSchedule with the same local schedule id,
            // carrying only the error text.
            val error = LocalPatientSchedule()
            if (body != null) {
                error.scheduleId = body.localPatientScheduleId
            }

            error.errorText = finalMessage
            scheduleStore?.saveSchedule(error)

            if (body != null) {
                scheduleStore?.updateScheduleSyncStatus(body.localPatientScheduleId, "1")
            }

            val slotId = body?.patientSchedule?.slotId
            if (slotId != null) {
                // The appointment slot is flagged as failed through a separate slot store.
                SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(slotId)
            }

            // Advancing index releases the wait in isFinished even though this body failed.
            index++
            success = false
        }

    }

    /**
     * Handles a request that failed after its retries, recording the error against the current
     * body in the same way as a failed response.
     */
    override fun onRetryError(e: VolleyError?) {
        reportError("Sync", "CreatedScheduleSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.createScheduleErrorPrefix) + e?.message, e)

        commandState?.endpoint = handlerDefinition.syncFailureMessage
        val errorDetails = commandState?.ErrorDetails(e)
        val statusCode = e?.networkResponse?.statusCode
        // A 400 whose message contains the upgrade text is shown as the source with no error
        // details; any other failure keeps the details built from the VolleyError.
        if (statusCode != null && statusCode == 400) {
            val retryError = extractErrorMessage(e)
            if (retryError.contains("Please upgrade app to latest version", ignoreCase = true)) {
                commandState?.source = retryError
                commandState?.error = null
            } else {
                commandState?.error = errorDetails
            }
        } else {
            commandState?.error = errorDetails
        }

        val body = pendingBodies?.get(index)

        val error = LocalPatientSchedule()
        if (body != null) {
            error.scheduleId = body.localPatientScheduleId
        }

        // Error text is set only when both parts exist, e.g. message "Timeout" and description "No
        // response" give "Timeout. No response".
        if (!TextUtils.isEmpty(errorDetails?.message) && !TextUtils.isEmpty(errorDetails?.description)) {
            error.errorText = errorDetails?.message + ". " + errorDetails?.description
        }
        scheduleStore?.saveSchedule(error)

        if (body != null) {
            scheduleStore?.updateScheduleSyncStatus(body.localPatientScheduleId, "1")
        }

        val slotId = body?.patientSchedule?.slotId
        if (slotId != null) {
            SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(slotId)
        }

        // As in onSuccess, index moves on so the next body can be sent.
        index++
        success = false
    }

    override val timeout: Int
        get() {
            // Falls back to SyncTimeouts only when no application instance is available to read
            // the resource from.
            var timeout: Int? = EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.syncTimeoutRes)

            if (timeout == null) {
                timeout = SyncTimeouts.getSyncTimeout()
            }

            return timeout
        }

    override fun setCommandSettings(settings: CommandSettings?) {
        this.commandResult = settings
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    override val url: String
        get() {
        // A missing url in the definition becomes an empty string.
        return handlerDefinition.url ?: ""
    }

    override val method: HttpMethod
        get() = methodOrNull() ?: HttpMethod.GET

    private fun methodOrNull(): HttpMethod? {
        // Uses the definition's method, or POST when it has none.
        return if (handlerDefinition.httpMethod != null) handlerDefinition.httpMethod else HttpMethod.POST
    }

    override val responseType: ResponseType
        get() = responseTypeOrNull() ?: ResponseType.JsonObject

    private fun responseTypeOrNull(): ResponseType? {
        return handlerDefinition.responseType ?: ResponseType.JsonObject
    }

    override val isCacheable: Boolean
        get() {
        return true
    }

    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    override fun onRetryAttempt(attempt: Int) {
        // Logs the retry prefix, a space and the attempt number, so attempt 2 gives the prefix
        // followed by " 2".
        AnalyticsHelper.trackSyncContentSelected("Sync", "CreatedScheduleSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.retryAttemptPrefix) + ' '.toString() + attempt)
    }

    override val body: CreateSchedulePostBody?
        get() = currentBody
}
