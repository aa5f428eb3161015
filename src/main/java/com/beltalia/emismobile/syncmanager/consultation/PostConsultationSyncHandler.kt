/*
 * Uploads locally stored consultations through a service client and blocks until a callback has
 * arrived for each one. isFinished loads the pending post bodies from the clinical record store.
 * It then points activePayload at each body in turn and sends this handler as both request and
 * listener, so the url and body getters read whichever payload is current. onResponse stores the
 * body it is given in responseParam, and onSuccess and onRetryError use that body to clear local
 * data or record the failure. Each of those two callbacks bumps dispatchCounter once, and the wait
 * in isFinished ends when that counter equals the number of payloads.
 */
package com.beltalia.emismobile.syncmanager.consultation

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.BaseSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandler
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Sync handler that posts locally captured consultations through the new consultation API.
 */
class PostConsultationSyncHandler(
    private val handlerDefinition: SyncTask
) : BaseSyncHandler(), ResponseRequest<NewConsultationPostBody>, SyncHandler {
    /**
     * Created afresh at the start of each isFinished run; the callbacks use it too, so they rely
     * on that run having set it.
     */
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    /**
     * Pending bodies for the current run; its size is the count the wait loop compares
     * dispatchCounter against.
     */
    private var consultationPayloads: List<NewConsultationPostBody>? = null
    /**
     * The payload being sent; the url and body getters read it, so it must not change until send
     * has taken them.
     */
    private var activePayload: NewConsultationPostBody? = null
    /**
     * Set only by onResponse; onSuccess and onRetryError read it, so reading it before any
     * onResponse throws as an uninitialised lateinit.
     */
    private lateinit var responseParam: NewConsultationPostBody
    /**
     * Volatile so that increments made in the callbacks are seen by the polling loop in
     * isFinished.
     */
    @Volatile
    private var dispatchCounter: Int = 0
    /**
     * Supplied through setCommandSettings; only its timeoutSeconds is read.
     */
    private var settings: CommandSettings? = null
    /**
     * Starts true each run and is cleared by any failed response or exception, so one failure
     * makes the whole run report failure.
     */
    private var operationSucceeded: Boolean = true

    override fun isFinished(): Boolean {
        // Reset so a handler reused for another run does not count callbacks from the last one.
        dispatchCounter = 0
        operationSucceeded = true
        // Null settings, null timeout or 0 all become -1; 30 stays 30. The result is passed to the
        // store query.
        val timeoutSeconds = if (settings?.timeoutSeconds == 0) -1 else settings?.timeoutSeconds ?: -1

        // Starts the command before commandState is read, so the description set below lands on
        // the current state.
        start(handlerDefinition)
        commandState?.let {
            it.description = HandlerType.PostConsultationNewAPIHandler.handlerMessage
        }

        careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
        consultationPayloads = careRecordSyncDataAccess.getNewConsultationPostBodies(timeoutSeconds, false)

        val totalRecords = consultationPayloads?.size
        // A null or empty list finishes at once and reports success without sending anything.
        if (totalRecords == null || totalRecords <= 0) {
            finish(operationSucceeded, handlerDefinition)
            return operationSucceeded
        }

        val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
        try {
            // Sends are issued back to back; each one captures activePayload through the getters
            // at send time.
            consultationPayloads?.forEach { payload ->
                activePayload = payload
                client?.send(this, this)
            }

            // Wait until every payload has received a response.
            while (dispatchCounter != totalRecords) {
                Thread.sleep(100)
            }
        } catch (e: Exception) {
            // Any exception while sending or waiting marks the run failed and records the sync
            // failure message with empty error details.
            operationSucceeded = false
            AnalyticsHelper.logException(e)
            commandState?.endpoint = handlerDefinition.syncFailureMessage
            commandState?.error = commandState?.ErrorDetails(null)
        }

        finish(operationSucceeded, handlerDefinition)
        return operationSucceeded
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        this.settings = settings
    }

    override fun <T> onSuccess(response: T) {
        if (response != null) {
            // Parses the response text into ApiResult; a missing "a" field leaves succeeded false
            // and takes the failure path.
            val result = JsonUtils.fromJson(response.toString(), ResultTypeToken().type) as ApiResult
            if (!result.succeeded) {
                val app = EMISMobileApplication.getInstance()
                AnalyticsHelper.trackContentSelected("Sync", "NewPostConsultationSync", "${app?.getString(SyncResources.SyncMessages.syncFailedMessage)}${result.message}")

                commandState?.endpoint = handlerDefinition.syncFailureMessage
                commandState?.source = handlerDefinition.syncErrorMessage
                commandState?.message = result.message
                commandState?.error = null

                // Stores the server message against the local consultation so the failure can be
                // shown later, then sets its sync status to "1" and marks its slot failed.
                val errorRecord = LocalConsultation()
                errorRecord.localConsultationId = responseParam.localConsultationId
                errorRecord.errorMessage = result.message
                careRecordSyncDataAccess.saveConsultation(errorRecord)
                careRecordSyncDataAccess.updateConsultationSyncStatus(responseParam.localConsultationId, "1")
                val slotId = responseParam.slotId
                if (slotId != null) {
                    SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(slotId)
                }
                operationSucceeded = false
                // Counted here because this branch returns early and skips the increment at the
                // end.
                dispatchCounter++
                return
            }
        }

        // A null response, or one that parsed as succeeded, reaches here and is treated as
        // uploaded.
        val patientId = responseParam.patientId
        if (patientId != null) {
            val slotId = responseParam.slotId
            if (slotId != null) {
                careRecordSyncDataAccess.markSlotDataUploaded(patientId, slotId)
            }
        }

        // Pages are deleted before the consultation row they belong to.
        careRecordSyncDataAccess.deleteConsultationPages(responseParam.localConsultationId)
        careRecordSyncDataAccess.deleteLocalConsultationById(responseParam.localConsultationId)

        // Photos are removed only when phase two is on, the patient has photos and a cached user
        // supplies the userInRoleId.
        if (UserFeatureFlags.isPhaseTwoEnabled()) {
            if (responseParam.patientId != null) {
                if (careRecordSyncDataAccess.hasConsultationPhotos(responseParam.patientId!!)) {
                    val user = UserSessionCache.getUser()
                    if (user != null) {
                        careRecordSyncDataAccess.deleteConsultationPhotos(
                            responseParam.consultationGuid,
                            user.userInRoleId
                        )
                    }
                }
            }
        }
        dispatchCounter++
    }

    override fun onRetryError(error: VolleyError?) {
        val app = EMISMobileApplication.getInstance()
        reportError("Sync", "NewPostConsultationSync", "${app?.getString(SyncResources.SyncMessages.syncFailedMessage)}${error?.message}", error)

        val details = commandState?.ErrorDetails(error)
        val failureRecord = LocalConsultation()
        failureRecord.localConsultationId = responseParam.localConsultationId

        // On HTTP 400, a message pulled from the backend body is preferred, and generic error
        // details are used only when none is found.
        if (error?.networkResponse?.statusCode == 400) {
            val backendMessage = extractErrorMessage(error)
            if (backendMessage != null) {
                commandState?.message = backendMessage
                failureRecord.errorMessage = backendMessage
                commandState?.error = null
            } else {
                commandState?.error = details
                // The stored text is built only when both parts are non-empty, e.g. "Timeout" and
                // "No reply" give "Timeout. No reply".
                if (!TextUtils.isEmpty(details?.message) && !TextUtils.isEmpty(details?.description)) {
                    failureRecord.errorMessage = "${details?.message}. ${details?.description}"
                }
            }
            commandState?.source = handlerDefinition.syncErrorMessage
        } else {
            commandState?.error = details
            if (!TextUtils.isEmpty(details?.message) && !TextUtils.isEmpty(details?.description)) {
                failureRecord.errorMessage = "${details?.message}. ${details?.description}"
            }
        }

        // Saved even when no error message was set, so the record still carries its local id.
        careRecordSyncDataAccess.saveConsultation(failureRecord)
        commandState?.endpoint = handlerDefinition.syncFailureMessage

        careRecordSyncDataAccess.updateConsultationSyncStatus(responseParam.localConsultationId, "1")
        val slotId = responseParam.slotId
        if (slotId != null) {
            SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(slotId)
        }
        operationSucceeded = false
        // Exactly one increment per failed request, which keeps the wait loop's count in step.
        dispatchCounter++
    }

    override fun onRetryAttempt(retryNumber: Int) {
        val builder = StringBuilder()
        val app = EMISMobileApplication.getInstance()
        // Logs the retry message, a space and the attempt number, e.g. message then " 3".
        AnalyticsHelper.trackSyncContentSelected("Sync", "NewPostConsultationSync", builder.append(app?.getString(SyncResources.SyncMessages.retryAttemptMessage)).append(' ').append(retryNumber).toString())
    }

    override fun onResponse(response: Any?) {
        responseParam = response as NewConsultationPostBody
    }

    /**
     * Falls back to an empty string when the task has no URL template.
     */
    override val url: String
        get() = urlOrNull() ?: ""

    private fun urlOrNull(): String? {
        // Fills the template's placeholder with the current payload's patientGuid.
        return handlerDefinition.url?.let { String.format(it, activePayload?.patientGuid) }
    }

    override val method: HttpMethod
        get() {
        // Defaults to POST when the task does not name a method.
        return handlerDefinition.httpMethod ?: HttpMethod.POST
    }

    override val responseType: ResponseType
        get() {
        // Defaults to a JSON object response when the task does not set one.
        return handlerDefinition.responseType ?: ResponseType.JsonObject
    }

    override val timeout: Int
        get() {
        return SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        // Taken from the task definition.
        return handlerDefinition.retryCount
    }

    override val body: NewConsultationPostBody?
        get() {
        return activePayload
    }

    override val isCacheable: Boolean
        get() {
        // Uploads are never cached.
        return false
    }

    /**
     * Gson target for the upload result, with its fields mapped from the keys "a" and "b".
     */
    internal class ApiResult {
        @SerializedName("a")
        var succeeded: Boolean = false

        @SerializedName("b")
        var message: String? = null
    }

    /**
     * Subclassed so Gson receives the ApiResult type at runtime.
     */
    internal class ResultTypeToken : TypeToken<ApiResult>()
}
