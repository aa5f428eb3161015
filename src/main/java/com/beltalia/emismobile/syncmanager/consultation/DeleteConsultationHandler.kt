/*
 * Sends each pending consultation deletion to the service and then blocks until every request has
 * called back. isFinished loads the queued delete bodies from ClinicalRecordStore. It sets
 * currentBody before each send, because the client reads the request payload through the body
 * getter. The callbacks then update local storage: onResponse stores the parsed body in
 * responseParam, which onSuccess and onRetryError read to delete or flag the local record. Both of
 * those callbacks increment completedCount, and that count is what releases the polling loop in
 * isFinished.
 */
package com.beltalia.emismobile.syncmanager.consultation

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.consultation.DeleteConsultationPostBody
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
import com.beltalia.emismobile.syncmanager.handlers.BaseSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandler

class DeleteConsultationHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(),
        ResponseRequest<DeleteConsultationPostBody>, SyncHandler {


    /**
     * Starts true and is set false only by the failure paths. It is never reset inside isFinished,
     * so one failure on this instance keeps later calls returning false.
     */
    private var success: Boolean = true
    private var syncParam: CommandSettings? = null
    private lateinit var responseParam: DeleteConsultationPostBody
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    private var pendingDeletions: ArrayList<DeleteConsultationPostBody>? = null
    private var currentBody: DeleteConsultationPostBody? = null
    /**
     * Volatile so the polling loop in isFinished sees increments made by the callbacks. Each
     * increment is wrapped in synchronized because ++ is a read-modify-write.
     */
    @Volatile
    private var completedCount = 0

    override fun isFinished(): Boolean {

        // When the flag is off, nothing is started or finished, and the current value of success
        // is returned (true on a fresh instance).
        if (UserFeatureFlags.isFeature23Enabled()) {
            completedCount = 0

            // Null settings, a null timeoutSeconds and 0 all map to -1; any other value passes
            // through, so 30 stays 30. The result is the argument to getDeleteConsultationBodies.
            val timeout: Int = when {
                syncParam?.timeoutSeconds == null || syncParam?.timeoutSeconds == 0 -> -1
                else -> syncParam?.timeoutSeconds ?: -1
            }
            start(handlerDefinition)
            commandState?.description = HandlerType.PostDeleteConsultationHandler.handlerMessage
            careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
            pendingDeletions = careRecordSyncDataAccess.getDeleteConsultationBodies(timeout)
            // A null list from the store gives a count of 0, so no request is sent and finish is
            // still called with success.
            pendingDeletions.let { items ->
                val bodiesCount: Int = items?.size ?: 0
                if (bodiesCount > 0) {
                    val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
                    try {
                        items?.forEach {
                            // The client gets its payload from the body getter, which returns
                            // currentBody, so this must be assigned before each send.
                            currentBody = it
                            client?.send(this, this)
                        }
                        // Wait until every request has called back
                        while (completedCount != bodiesCount) {
                            Thread.sleep(100)
                        }
                    } catch (ex: Exception) {
                        // A throw while sending or waiting marks the run failed and records error
                        // details built from no VolleyError.
                        success = false
                        AnalyticsHelper.logException(ex)

                        commandState?.endpoint = handlerDefinition.syncFailureMessage
                        commandState?.error = commandState?.ErrorDetails(null)
                    }
                }
            }

            finish(success, handlerDefinition)
        }
        return success
    }

    override val url: String
        get() {
        return handlerDefinition.url ?: ""
    }

    override val method: HttpMethod
        get() {
        return handlerDefinition.httpMethod ?: HttpMethod.POST
    }

    override val responseType: ResponseType
        get() {
        return handlerDefinition.responseType ?: ResponseType.JsonObject
    }

    override val timeout: Int
        get() {
        return SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        return handlerDefinition.retryCount
    }

    override val body: DeleteConsultationPostBody?
        get() {
        return currentBody
    }

    // do not cache post responses
    override val isCacheable: Boolean
        get() {
        return false
    }

    override fun setCommandSettings(resultParam: CommandSettings?) {
        syncParam = resultParam
    }

    /**
     * Reads responseParam, so onResponse must have run first. The local deletion row is removed
     * only when both consultationId and patientId are non-null, but the count advances either way.
     */
    override fun <T> onSuccess(response: T) {
        responseParam.consultationId?.let { consultationId ->
            responseParam.patientId?.let { patientId ->
                careRecordSyncDataAccess.deleteLocalDeleteConsultation(consultationId, patientId)
            }
        }
        synchronized(this) { completedCount++ }
    }

    override fun onRetryAttempt(errorCount: Int) {
        AnalyticsHelper.trackSyncContentSelected("Sync",
                "PostDeleteConsultation", AppUtils.getStringResource(SyncResources.SyncMessages.retryAttemptMessage) + " " + errorCount)
    }


    override fun onRetryError(volleyError: VolleyError?) {
        // The VolleyError message is appended directly, so a null error or message adds the text
        // "null".
        reportError("Sync", "PostDeleteConsultation",
                AppUtils.getStringResource(SyncResources.SyncMessages.deleteConsultationFailed) + volleyError?.message, volleyError
        )

        commandState?.endpoint = handlerDefinition.syncFailureMessage
        val errorDetails = commandState?.ErrorDetails(volleyError)
        commandState?.error = errorDetails
        responseParam.slotId?.let { slotId ->
            commandState?.httpStatus = slotId
        }

        var message: String
        // Only a 400 sets commandState.source. A lowercased server message that both starts with
        // the prefix resource and ends with the suffix resource is swapped for the replacement
        // resource. An empty message falls back to buildErrorMessage. Other statuses only build
        // the message stored with the sync status.
        when (volleyError?.networkResponse?.statusCode) {
            400 -> {
                message = extractErrorMessage(volleyError) ?: ""
                if (TextUtils.isEmpty(message).not() &&
                        message.toLowerCase().startsWith(AppUtils.getStringResource(SyncResources.SyncMessages.errorMessagePrefix)) &&
                        message.toLowerCase().endsWith(AppUtils.getStringResource(SyncResources.SyncMessages.errorMessageSuffix))) {
                    message = AppUtils.getStringResource(SyncResources.SyncMessages.errorMessageReplacement)
                }
                commandState?.source = if (TextUtils.isEmpty(message)) buildErrorMessage(errorDetails) else message
            }
            else ->
                message = buildErrorMessage(errorDetails)
        }

        // patientId is converted with toInt() here, while onSuccess passes it unconverted.
        responseParam.consultationId?.let { consultationId ->
            responseParam.patientId?.let { patientId ->
                careRecordSyncDataAccess.updateDeleteConsultationSyncStatus(consultationId, patientId.toInt(), message, "1")
            }
        }
        // A slot id on the response also flags that appointment slot as failed in its own store.
        responseParam.slotId?.let { slotId ->
            val syncDataAccess = SyncDataAccessProvider.createAppointmentSlotStore()
            syncDataAccess.markSlotSyncFailed(slotId)
        }

        success = false
        synchronized(this) { completedCount++ }
    }

    /**
     * Returns an empty string unless both parts are non-empty. For example, "Timeout" and "No
     * reply" give "Timeout. No reply".
     */
    private fun buildErrorMessage(errorDetails: CommandResponse.ErrorDetails?): String {
        return if (errorDetails == null || TextUtils.isEmpty(errorDetails.message) || TextUtils.isEmpty(errorDetails.description)) {
            ""
        } else errorDetails.message + ". " + errorDetails.description

    }

    override fun onResponse(response: Any?) {
        // The cast throws if the response is null or of another type, which leaves responseParam
        // unset for the callbacks that follow.
        responseParam = response as DeleteConsultationPostBody
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }
}
