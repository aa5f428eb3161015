/*
 * Uploads pending schedule cancellations from the clinical record store to the EmisWeb service and
 * writes each outcome back to local storage. isFinished loads the pending bodies, then for each
 * one sets currentSchedule, which the body getter hands to the service client, sends it, and
 * sleeps in 100 ms steps until a callback has advanced index. onSuccess and onRetryError both read
 * the pending entry at index, update the cancelled-schedule and slot stores, and then increment
 * index, so index is the shared state that links the sending loop to the callbacks. Any callback
 * failure or caught exception clears success, which isFinished passes to finish and returns.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.CancelSchedulePostBody
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ScheduleResponse
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.SyncResources.SyncIntegers
import com.beltalia.emismobile.syncmanager.SyncResources.SyncMessages
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.google.gson.reflect.TypeToken

/**
 * Sends one request per pending cancel-schedule body and blocks until each has come back through
 * onResponse or onRetryError. Each callback handles the pending entry at position index and then
 * increments it, so each request is sent only after the previous one has answered.
 */
class CancelScheduleSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(), RequestCallback, ServiceRequest<CancelSchedulePostBody>, SyncHandler {
    private var success = true
    @Volatile private var index: Int = 0
    private var result: CommandSettings? = null
    /**
     * Positions in this list line up with index, so the callbacks find the entry they answer by
     * reading pendingSchedules at index.
     */
    private var pendingSchedules: ArrayList<CancelSchedulePostBody>? = null
    private var scheduleStore: ClinicalRecordStore? = null
    /**
     * The body getter returns this field, so it must be set before each send.
     */
    private var currentSchedule: CancelSchedulePostBody? = null

    override fun isFinished(): Boolean {
        index=0;
        success = true
        // Missing settings and a timeoutSeconds of 0 both become -1; a timeoutSeconds of 30 stays
        // 30 and is passed to getCancelScheduleBodies.
        var timeout = result?.timeoutSeconds ?: -1
        if(timeout == 0)
            timeout = -1

        start(handlerDefinition)

        commandState?.description = HandlerType.CancelScheduleHandler.handlerMessage

        scheduleStore = SyncDataAccessProvider.createClinicalRecordStore()

        // A null or empty list skips all sending, and finish is called with success as it already
        // stands. success is reset at the start of this method, so only this call's failures are
        // reported.
        pendingSchedules = scheduleStore?.getCancelScheduleBodies(timeout)

        if(pendingSchedules!=null) {
            val numberOfSchedules = pendingSchedules!!.size
            if(numberOfSchedules > 0) {
                // A null client is turned into an exception so the catch below records the failure
                // and no body is sent.
                val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
                try {
                    if (client == null) {
                        throw IllegalStateException("Service client unavailable")
                    }
                    for (i in pendingSchedules!!.indices) {
                        currentSchedule = pendingSchedules!![i]
                        val sentBefore = index
                        // The handler is passed as both the request description and the callback
                        // target.
                        client?.send(this, this)
                        // Wait for this request to report back before sending the next one
                        while (index == sentBefore) {
                            Thread.sleep(100)
                        }
                    }

                    // wait until every request has answered through a callback
                    while (index != numberOfSchedules) {
                        Thread.sleep(100)
                    }


                } catch (e: Exception) {
                    AnalyticsHelper.logException(e)

                    success = false
                    commandState?.endpoint = handlerDefinition.syncFailureMessage
                    commandState?.error = commandState?.ErrorDetails(null)
                }
            }
        }

        // Runs whether or not anything was sent, so an empty list still ends with finish(true).
        finish(success, handlerDefinition)

        return success
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        result = settings
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    /**
     * Subclassing TypeToken captures ScheduleResponse as the target type for JsonUtils.fromJson.
     */
    class ScheduleResponseType : TypeToken<ScheduleResponse>()

    override fun <T> onSuccess(o: T) {
        /**
         * A parse failure is logged and treated like a null response, which takes the failure
         * branch.
         */
        val response = try {
            JsonUtils.fromJson(o.toString(), ScheduleResponseType().type) as ScheduleResponse?
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
            null
        }

        /**
         * A missing response and a response with success false are both handled as failures below.
         */
        if(response!=null && response.success) {
            val schedule = pendingSchedules?.get(index)?.cancelSchedule

            if(schedule!=null) {

                val patientId = schedule.patientId

                // On success the slot is marked uploaded and the local cancelled-schedule row is
                // deleted by its id.
                scheduleStore?.markSlotDataUploaded(patientId, schedule.slotId)

                if(schedule!= null) {
                    val cancelledPatientScheduleId = schedule.cancelledPatientScheduleId
                    scheduleStore?.deleteCancelledSchedule(cancelledPatientScheduleId)
                }
            }

            // index is read before this increment so the updates above hit the answered entry; the
            // increment also releases the wait loop in isFinished.
            this.index++
        } else {
            val app = EMISMobileApplication.getInstance()

            AnalyticsHelper.trackContentSelected(
                    "Sync",
                    "CanceledScheduleSync",
                    app?.getString(SyncMessages.CANCELLEDSCHEDULESYNCSCHEDULEERROR) + response?.failureReason
            )

            commandState?.endpoint = handlerDefinition.syncFailureMessage
            commandState?.message = response?.failureReason
            commandState?.source = handlerDefinition.syncErrorMessage
            commandState?.error = null

            val schedule = pendingSchedules?.get(index)
            val cancelSchedulePostBody = schedule?.cancelSchedule
            val cancelledPatientScheduleId = cancelSchedulePostBody?.cancelledPatientScheduleId

            // The error text is stored only when a response was parsed and carries a
            // failureReason, while the sync status below is set to "1" either way.
            if(response != null) {
                val errorMessage = response.failureReason
                if (errorMessage != null && cancelledPatientScheduleId != null) {
                    scheduleStore?.updateCancelledScheduleError(cancelledPatientScheduleId, errorMessage)
                }
            }

            if(cancelledPatientScheduleId!=null) {
                scheduleStore?.updateCancelledScheduleSyncStatus(cancelledPatientScheduleId, "1")
            }


            val cancelSchedule = pendingSchedules?.get(index)?.cancelSchedule

            if(cancelSchedule!=null) {
                val slotId = cancelSchedule.slotId
                // The slot is flagged as failed in the appointment slot store, separate from the
                // clinical record store.
                SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(slotId)
            }

            this.index++

            success = false
        }
    }

    /**
     * Handles a request that ended in a VolleyError and records the same failure state as a
     * rejected response, including advancing index.
     */
    override fun onRetryError(e: VolleyError?) {
        if(e!=null) {
            val app = EMISMobileApplication.getInstance()
            reportError(
                    "Sync",
                    "CanceledScheduleSync",
                    app?.getString(SyncMessages.CANCELLEDSCHEDULESYNCSCHEDULEERROR) + e.message,
                    e
            )
        }

        commandState?.endpoint = handlerDefinition.syncFailureMessage

        var errorDetails = commandState?.ErrorDetails(e)

        val statusCode = e?.networkResponse?.statusCode
        // A 400 whose message contains the upgrade text, compared ignoring case, puts that text in
        // source and clears error; any other status, or a null error, keeps the ErrorDetails.
        if (statusCode == 400) {
            val message = extractErrorMessage(e)
            if(message.contains("Please upgrade app to latest version", true)) {
                commandState?.source = message
                commandState?.error = null
            } else {
                commandState?.error = errorDetails
            }
        } else {
            commandState?.error = errorDetails
        }

        val currentSchedule = pendingSchedules?.get(index)
        val cancelSchedulePostBody = currentSchedule?.cancelSchedule
        val cancelledPatientScheduleId = cancelSchedulePostBody?.cancelledPatientScheduleId

        if(cancelledPatientScheduleId!=null) {
            // Stored as message and description joined by ". ", for example "Timeout. No
            // response".
            scheduleStore?.updateCancelledScheduleError(cancelledPatientScheduleId, "${errorDetails?.message}. ${errorDetails?.description}")
            scheduleStore?.updateCancelledScheduleSyncStatus(cancelledPatientScheduleId, "1")
        }

        val cancelSchedule = pendingSchedules?.get(index)?.cancelSchedule

        if(cancelSchedule!=null) {
            val slotId = cancelSchedule.slotId
            SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(slotId)
        }

        // Incremented last, after the entry at index has been read, so the loop in isFinished can
        // send the next body.
        this.index++

        success = false
    }

    override val url: String
        get() = urlOrNull() ?: ""

    private fun urlOrNull(): String? {
        return handlerDefinition.url ?: ""
    }

    override val method: HttpMethod
        get() {
        return handlerDefinition.httpMethod ?: HttpMethod.POST
    }

    /**
     * Returns the body selected by the loop in isFinished.
     */
    override val body: CancelSchedulePostBody?
        get() {
        return currentSchedule
    }

    override val isCacheable: Boolean
        get() {
        return false
    }

    override val responseType: ResponseType
        get() {
        return handlerDefinition.responseType ?: ResponseType.JsonObject
    }

    /**
     * Uses the app's integer resource when available and falls back to SyncTimeouts when the app
     * or its resources are null.
     */
    override val timeout: Int
        get() {
        val app = EMISMobileApplication.getInstance()

        var timeout = app?.resources?.getInteger(SyncIntegers.CANCELLEDSCHEDULESYNC)

        if (timeout == null) {
            timeout = SyncTimeouts.getSyncTimeout()
        }

        return timeout
    }

    override val retryLimit: Int
        get() {
        return handlerDefinition.retryCount
    }

    /**
     * Logs the retry text followed by the attempt number, for example the text then " 2".
     */
    override fun onRetryAttempt(attempt: Int) {
        val app = EMISMobileApplication.getInstance()

        AnalyticsHelper.trackSyncContentSelected(
                "Sync",
                "CanceledScheduleSync",
                app?.getString(SyncMessages.RETRYATTEMPT).plus(" ").plus(attempt)
        )
    }
}
