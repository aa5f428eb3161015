/*
 * Uploads locally edited patient schedules to the server one request at a time and records each
 * outcome in the local stores. isFinished loads the pending schedules, sets each in turn as the
 * request body and sends this object as both request and callback. It then sleeps until onSuccess
 * or onRetryError advances processedCount. Those callbacks read processedCount as the index of the
 * schedule just sent, so each must advance it exactly once. On success the slot is marked uploaded
 * and the local schedule deleted. On failure the schedule keeps an error message, its sync status
 * becomes "1", its slot is flagged and success turns false.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.CreateSchedulePostBody
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.ResponseEditSchedule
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
import com.google.gson.reflect.TypeToken
import java.net.HttpURLConnection

/**
 * The class serves both as the service request, whose url, method, retries and body come from the
 * SyncTask, and as that request's callback.
 */
class EditScheduleSync(private val handlerDefinition: SyncTask) : BaseSyncHandler(), RequestCallback, ServiceRequest<CreateSchedulePostBody>, SyncHandler {
    private var commandResult: CommandSettings? = null
    private var pendingSchedules: List<CreateSchedulePostBody>? = null
    private var scheduleStore: ClinicalRecordStore? = null
    private var currentSchedule: CreateSchedulePostBody? = null
    /**
     * Reset at the start of each run; any failed schedule or caught exception sets it false, and
     * it becomes the run's result.
     */
    private var success = true
    /**
     * Counts schedules whose callback has arrived, serving both as the progress signal the sending
     * loop polls and as the index into pendingSchedules; volatile so the polling thread sees
     * increments made on another thread.
     */
    @Volatile
    private var processedCount = 0

    override fun isFinished(): Boolean {

        // Resetting lets the handler run again; a count left from an earlier run would misindex
        // pendingSchedules.
        this.processedCount = 0
        this.success = true

        // -1 when no setting is given or it is 0
        val days = if (this.commandResult?.timeoutSeconds == 0) -1 else this.commandResult?.timeoutSeconds ?: -1
        start(handlerDefinition)

        this.commandState?.description = HandlerType.EditScheduleHandler.handlerMessage
        scheduleStore = SyncDataAccessProvider.createClinicalRecordStore()
        // For example, a timeoutSeconds of 30 asks for pending schedules with 30, while 0 or no
        // settings asks with -1.
        pendingSchedules = scheduleStore?.getPendingSchedules(days)
        val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
        val schedules = this.pendingSchedules
        if (schedules != null && schedules.size > 0) {
            try {
                for (schedule in schedules) {
                    // The body getter reads this field, so it must be set before each send.
                    this.currentSchedule = schedule
                    val sentBefore = processedCount
                    client?.send(this, this)
                    // Wait for this request to report back before sending the next one
                    while (client != null && processedCount == sentBefore) {
                        Thread.sleep(100)
                    }
                }
                // Wait until every request has reported back
                while (processedCount != schedules.size) {
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                this.success = false
                AnalyticsHelper.logException(e)
                this.commandState?.endpoint = handlerDefinition.syncFailureMessage
                this.commandState?.error = this.commandState?.ErrorDetails(null as VolleyError?)
            }
        }
        // Runs even when nothing was pending, so an empty list reports success.
        this.finish(this.success, handlerDefinition)
        return this.success
    }


    override fun <T> onSuccess(response: T) {

        // A parse failure is logged and yields null, which falls to the failure branch.
        val result = try {
            JsonUtils.fromJson("$response", object : TypeToken<ResponseEditSchedule>() {

            }.type) as ResponseEditSchedule?
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
            null
        }

        if (result?.editScheduleResponse?.success == true) {
            // The send loop waits for each callback, so processedCount still equals the index of
            // the schedule just sent: with three pending, the first reply reads index 0 and raises
            // the count to 1, releasing the loop to send index 1.
            val body = pendingSchedules?.get(this.processedCount)
            val details = body?.patientSchedule
            if (details != null) {
                scheduleStore?.markSlotDataUploaded(details.patientId, details.slotId)
            }
            body?.let { scheduleStore?.deleteLocalPatientSchedule(it.localPatientScheduleId) }
            // Incremented last so the lookups above use the current index.
            processedCount += 1

        } else {

            val message = AppUtils.nullToEmpty(result?.editScheduleResponse?.failureReason)


            AnalyticsHelper.trackSyncContentSelected("Sync", "EditScheduleSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.syncFailed) + message)
            this.commandState?.endpoint = handlerDefinition.syncFailureMessage
            this.commandState?.error = null
            this.commandState?.source = handlerDefinition.syncErrorMessage
            // The server's failure reason becomes the command message; error is cleared because no
            // network error occurred.
            this.commandState?.message = message


            val body = pendingSchedules?.get(this.processedCount)
            // A new LocalPatientSchedule carrying only the id and the error message is passed to
            // saveSchedule.
            val schedule = LocalPatientSchedule()
            if (body != null) {
                schedule.scheduleId = body.localPatientScheduleId
            }
            schedule.syncErrorMessage = message
            scheduleStore?.saveSchedule(schedule)

            body?.let { scheduleStore?.updateScheduleSyncStatus(it.localPatientScheduleId, "1") }

            body?.patientSchedule?.slotId?.let { SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(it) }
            processedCount += 1
            // One failed schedule makes the whole run fail, though later schedules are still sent.
            success = false
        }
    }

    /**
     * Called when the request gives up; mirrors the failure branch of onSuccess but takes its
     * message from the network error.
     */
    override fun onRetryError(error: VolleyError?) {

        if (error != null) {
            reportError("Sync", "EditScheduleSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.syncFailed) + error.message, error)
        }

        commandState?.endpoint = handlerDefinition.syncFailureMessage
        val errorDetails = commandState?.ErrorDetails(error)
        // A 400 whose body asks for an upgrade shows that text as the source with no error
        // details; any other error, null included, keeps the built details.
        if (error?.networkResponse?.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            val errorMessage = extractErrorMessage(error)
            if (errorMessage.contains("Please upgrade app to latest version", true)) {
                commandState?.source = errorMessage
                commandState?.error = null
            } else {
                this.commandState?.error = errorDetails
            }
        } else {
            this.commandState?.error = errorDetails
        }


        val body = pendingSchedules?.get(this.processedCount)
        val schedule = LocalPatientSchedule()
        if (body != null) {
            schedule.scheduleId = body.localPatientScheduleId
        }
        // Both parts are needed: message "Timeout" and description "No reply" save "Timeout. No
        // reply", while an empty part leaves the message unset.
        if (!TextUtils.isEmpty(errorDetails?.message) && !TextUtils.isEmpty(errorDetails?.description)) {
            schedule.syncErrorMessage = "${errorDetails?.message}. ${errorDetails?.description}"
        }
        scheduleStore?.saveSchedule(schedule)
        body?.let { scheduleStore?.updateScheduleSyncStatus(it.localPatientScheduleId, "1") }
        body?.patientSchedule?.slotId?.let { SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(it) }
        // Must advance exactly once, or the send loop never moves on.
        processedCount += 1
        success = false
    }


    override fun setCommandSettings(commandSettings: CommandSettings?) {
        commandResult = commandSettings
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    /**
     * Never null, since urlOrNull already falls back to an empty string.
     */
    override val url: String
        get() = urlOrNull() ?: ""

    private fun urlOrNull(): String? {
        return handlerDefinition.url ?: ""
    }

    override val method: HttpMethod
        get() {
        // PUT when the task names no method.
        return handlerDefinition.httpMethod ?: HttpMethod.PUT
    }

    override val responseType: ResponseType
        get() {
        return handlerDefinition.responseType ?: ResponseType.JsonObject
    }

    override val timeout: Int
        get() {
        // The app resource wins; SyncTimeouts applies only when the application instance or its
        // resources are null.
        return EMISMobileApplication.getInstance()?.getResources()
                ?.getInteger(SyncResources.SyncIntegers.syncTimeout)
                ?: SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        return handlerDefinition.retryCount
    }

    override fun onRetryAttempt(retryCount: Int) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "EditScheduleSync", "${EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.retryAttempt)} $retryCount")
    }

    override val body: CreateSchedulePostBody?
        get() {
        // Returns whichever schedule the send loop set last.
        return currentSchedule
    }

    override val isCacheable: Boolean
        get() {
        return true

    }
}
