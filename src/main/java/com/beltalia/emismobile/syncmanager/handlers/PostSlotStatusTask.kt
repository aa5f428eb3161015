/*
 * Uploads locally queued slot status updates one at a time and reconciles local storage with each
 * server reply. isFinished loads the pending bodies from the clinical record store and hands each
 * one to the shared service client, with this object acting as both the request and its callback.
 * It then polls until a callback moves position on. onSuccess and onRetryError share position,
 * bodies, syncHandler and success with that loop: each reads bodies[position] as the body just
 * sent, updates or clears its stored status, then increments position. The client reads url,
 * method, body and the other request properties from the handler definition and currentBody.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.SlotStatusUpdateResponse
import com.beltalia.emismobile.entities.volley.SlotStatusPostBody
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.google.gson.reflect.TypeToken

/**
 * Sends every pending slot status body in turn, blocking until each request has reported back
 * before sending the next. Every callback must advance position exactly once and treats
 * bodies[position] as the body it reports on.
 */
class PostSlotStatusTask(private val handlerDefinition: SyncTask) : BaseSyncHandler(), RequestCallback, ServiceRequest<SlotStatusPostBody>, SyncHandler {

    /**
     * Set through setCommandSettings; if it is still null when isFinished runs, -1 is passed as
     * the retry limit.
     */
    private var result: CommandSettings? = null
    /**
     * Reset to true at the start of each run; any failing callback or caught exception clears it,
     * and nothing sets it back to true mid-run.
     */
    private var success: Boolean = true
    private var bodies: ArrayList<SlotStatusPostBody>? = null
    /**
     * Index of the body awaiting a reply; the callbacks increment it and the loops in isFinished
     * poll it, so it is volatile to make those writes visible to the polling thread.
     */
    @Volatile
    private var position = 0
    private var syncHandler: ClinicalRecordStore? = null
    /**
     * Returned by the body property; it is set just before each send so the client sends the
     * matching item.
     */
    private var currentBody: SlotStatusPostBody? = null

    /**
     * Runs the whole upload synchronously and returns whether every body succeeded; the calling
     * thread stays blocked in the polling loops until the replies arrive.
     */
    override fun isFinished(): Boolean {
        val retryLimit: Int
        position = 0
        success = true

        // A timeoutSeconds of 0 maps to -1; otherwise the configured retry count is used, or -1
        // when no settings exist. For example, settings with timeoutSeconds 30 and retryCount 3
        // pass 3 to getSlotStatusBodies.
        retryLimit = if (result?.timeoutSeconds == 0)
            -1
        else
            result?.retryCount ?: -1

        start(handlerDefinition)
        val command: CommandResponse? = commandState
        command?.description = HandlerType.PostSlotStatusHandler.handlerMessage

        // The store is kept in a field so the callbacks update or delete rows through the same
        // instance.
        syncHandler = SyncDataAccessProvider.createClinicalRecordStore()

        bodies = syncHandler?.getSlotStatusBodies(retryLimit)

        if (bodies != null) {
            val size = bodies!!.size
            if (size > 0) {
                val client = ServiceClient.getInstance(ServiceContext.EmisWeb)

                try {
                    for (body in bodies!!) {
                        currentBody = body
                        val sentBefore = position
                        // Passing this twice makes the object both the request that is serialized
                        // and the callback that advances position.
                        client?.send(this, this)
                        // Wait for this request to report back before sending the next one
                        while (client != null && position == sentBefore)
                            Thread.sleep(100)
                    }

                    // Wait until every request has reported back through a callback
                    while (position != size)
                        Thread.sleep(100)
                } catch (e: Exception) {
                    // Catches an interrupted sleep or any exception from send; the remaining
                    // bodies are not sent.
                    success = false
                    AnalyticsHelper.logException(e)

                    command?.endpoint = handlerDefinition.syncFailureMessage
                    command?.error = command?.ErrorDetails(null)
                }

            }
        }

        // Receives false if any callback reported a failure or the loop threw.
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
     * The reply is parsed from its string form; a missing or unsuccessful slotUpdateResponse
     * counts as a rejection, while a null reply goes straight to the success path.
     */
    override fun <T> onSuccess(o: T) {

        if (o != null) {
            val response = JsonUtils.fromJson<SlotStatusUpdateResponse>(o.toString(), object : TypeToken<SlotStatusUpdateResponse?>() {

            }.type)
            if (response.slotUpdateResponse?.isSuccess != true) {

                val failureReason = AppUtils.getValidString(response.slotUpdateResponse?.failureReason)

                val logMessage = EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.sync_error_prefix) + failureReason

                AnalyticsHelper.trackContentSelected("Sync", "PostSlotStatusSync", logMessage)

                val command: CommandResponse? = commandState


                command?.endpoint = handlerDefinition.syncFailureMessage
                command?.source = handlerDefinition.syncErrorMessage
                command?.message = failureReason
                command?.error = null
                command?.retryable = false


                // bodies[position] is the body just sent, because the send loop does not move on
                // until this callback increments position.
                var updateSlot: SlotStatusPostBody.UpdateSlot? = null
                if (bodies != null && bodies!![position] != null)
                    updateSlot = bodies!![position]!!.updateSlot

                if (updateSlot != null) {
                    val slotId = updateSlot!!.slotId

                    command?.httpStatus = slotId


                    // Stores the server's failure reason against the slot with code 200, since the
                    // HTTP call itself returned normally.
                    syncHandler?.updateSlotStatusError(slotId, 200, failureReason, "1")

                    // Flags the slot as failed in the appointment slot store as well.
                    SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(slotId)

                }

                // The early return skips the delete below for a rejected update, while the
                // increment still lets the send loop continue.
                success = false
                position++
                return

            }
        }

        // Reached for a null reply or a successful one; the queued status for the slot is deleted.
        var updateSlot: SlotStatusPostBody.UpdateSlot? = null
        if (bodies != null && bodies!![position] != null)
            updateSlot = bodies!![position]!!.updateSlot

        if (updateSlot != null) {
            val slotId = updateSlot!!.slotId
            syncHandler?.deleteSlotStatuses(slotId)
        }

        position++
    }


    /**
     * Handles a Volley error by recording it against the slot, marking the command and the run as
     * failed, and advancing position just as onSuccess does.
     */
    override fun onRetryError(e: VolleyError?) {
        var body: SlotStatusPostBody? = null

        if (bodies != null) body = bodies!![position]

        val updateSlot = body?.updateSlot
        val slotid = updateSlot?.slotId

        val logMessage = EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.sync_error_prefix) + e?.message
        reportError("Sync", "PostSlotStatusSync", logMessage, e)

        val command: CommandResponse? = commandState


        command?.endpoint = handlerDefinition.syncFailureMessage

        val details: CommandResponse.ErrorDetails? = command?.ErrorDetails(e)
        command?.error = details

        val errorMessage: String?

        if (slotid != null) {
            command?.httpStatus = slotid
        }

        // With feature 17 on, a 400 response prefers the message extracted from the error, falls
        // back to the built details message and also writes the result to the command source. Any
        // other code, or the flag being off, uses the built message only.
        if (UserFeatureFlags.isFeature17Enabled()) {

            val code = e?.networkResponse?.statusCode
            if (code == 400) {
                errorMessage = extractErrorMessage(e)

                if (commandState != null) {
                    val message = when {
                        !errorMessage.isNullOrEmpty() -> errorMessage
                        else -> if (details != null) buildMessage(details) else null
                    }
                    commandState?.source = message
                }

            } else errorMessage = if (details != null) buildMessage(details) else null


        } else errorMessage = if (details != null) buildMessage(details) else null

        // The stored status is updated only when error details, a message and a slot id all exist;
        // buildMessage returns an empty string rather than null, so non-null details always yield
        // a message.
        if (details != null) {
            val errorCode = details.errorCode

            if (errorMessage != null && slotid != null)
                syncHandler?.updateSlotStatusError(slotid, errorCode, errorMessage, "1")

        }

        if (slotid != null) {
            SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(slotid)
        }

        success = false
        position++
    }

    override val url: String
        get() = handlerDefinition.url ?: ""

    override val method: HttpMethod
        get() {
        return handlerDefinition.httpMethod ?: HttpMethod.PUT
    }

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    override val timeout: Int
        get() {
        // A timeout read from app resources takes precedence; SyncTimeouts is used only when the
        // application instance or its resources are null.
        val timeout = EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.sync_timeout)

        return timeout ?: SyncTimeouts.getSyncTimeout()
    }

    /**
     * This limit goes to the client and comes straight from the definition, separate from the
     * local retryLimit that isFinished passes to getSlotStatusBodies.
     */
    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    override fun onRetryAttempt(i: Int) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "PostSlotStatusSync", "${EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.sync_retry_attempt)} $i")
    }

    override val body: SlotStatusPostBody?
        get() {
        return currentBody
    }

    override val isCacheable: Boolean
        get() = false

    /**
     * Joins the two parts as message, period, space, description; if either is null or empty the
     * result is empty. For example, message "Bad request" with no description gives "".
     */
    private fun buildMessage(details: CommandResponse.ErrorDetails): String {
        var message = ""

        if (!details.message.isNullOrEmpty() && !details.description.isNullOrEmpty())
            message = "${details.message}. ${details.description}"

        return message

    }


}
