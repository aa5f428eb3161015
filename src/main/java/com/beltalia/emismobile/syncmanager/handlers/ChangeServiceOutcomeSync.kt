/*
 * Uploads locally stored change-service outcomes to EmisWeb, one request per stored body, as a
 * sync handler step. isFinished loads the pending bodies, sends each one with itself as request
 * and callback, and busy-waits until completedCount equals the number of bodies. onResponse stores
 * the parsed reply in responseParam, which the success and failure callbacks then use. A success
 * marks the slot uploaded and deletes the change; a failure records the error locally and marks
 * the slot failed. succeeded starts true and turns false on any failure callback or exception, and
 * start and finish bracket the whole run.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.ChangeServicePostBody
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

class ChangeServiceOutcomeSync(private val handlerDefinition: SyncTask) : BaseSyncHandler(),
    ResponseRequest<ChangeServicePostBody>,
    SyncHandler {

    lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    lateinit var requestParam: ChangeServicePostBody
    lateinit var responseParam: ChangeServicePostBody
    /**
     * Callbacks increment this while the loop in isFinished reads it; Volatile keeps the latest
     * value visible to the waiting thread.
     */
    @Volatile
    private var completedCount = 0
    private var pendingChanges: ArrayList<ChangeServicePostBody>? = null
    private var commandResult: CommandSettings? = null
    private var succeeded = true

    override fun isFinished(): Boolean {
        // A missing command setting or a timeout of 0 becomes -1; a setting of 30 is passed
        // through as 30 to getChangeServiceBodies.
        val timeoutSeconds =
            if (commandResult == null || commandResult?.timeoutSeconds == 0) -1 else
                commandResult?.timeoutSeconds ?: -1

        start(handlerDefinition)

        careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()

        pendingChanges = careRecordSyncDataAccess.getChangeServiceBodies(timeoutSeconds)

        val changes = pendingChanges
        if (changes != null && changes.size > 0) {
            commandState?.description = HandlerType.PostChangeServiceHandler.handlerMessage

            val changeServiceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)

            try {
                changes.forEach {
                    // The url and body getters read requestParam whenever the client calls them,
                    // and each pass of this loop overwrites it with the next stored body.
                    requestParam = it
                    changeServiceClient?.send(this, this)
                }

                // Wait until every queued request has reported back
                while (completedCount != changes.size) {
                    // With 3 stored bodies the loop exits only after three callbacks, successes or
                    // failures, have raised completedCount to 3.
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                // An exception stops the remaining sends or the wait and records a generic failure
                // on the command state.
                succeeded = false

                AnalyticsHelper.logException(e)

                commandState?.endpoint = handlerDefinition.syncFailureMessage
                commandState?.error = commandState?.ErrorDetails(null)
            }
        }

        // finish also runs when nothing was pending, and succeeded is then still true.
        finish(succeeded, handlerDefinition)

        return succeeded
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    /**
     * This depends on onResponse having already set responseParam; a null result skips the
     * database updates but still counts as completed.
     */
    override fun <T> onSuccess(result: T) {
        if (result != null) {
            careRecordSyncDataAccess.markSlotDataUploaded(responseParam.patientId, responseParam.slotId)

            careRecordSyncDataAccess.deleteOutcomeChangeById(responseParam.changeServiceId)
        }

        completedCount++
    }

    override fun onRetryError(error: VolleyError?) {
        val failMessage = AppUtils.getStringResource(SyncResources.SyncMessages.changeServiceFailed)
        reportError("Sync", "PostChangeService", failMessage + error?.message, error)

        commandState?.endpoint = handlerDefinition.syncFailureMessage

        val errorDetails = commandState?.ErrorDetails(error)

        // A 400 whose message contains the upgrade text, in any letter case, is shown as the
        // source and clears the error; every other failure keeps the error details.
        if (error?.networkResponse?.statusCode == 400) {
            val sourceMessage = extractErrorMessage(error)

            if (sourceMessage.contains("Please upgrade app to latest version", true)) {
                commandState?.source = sourceMessage
                commandState?.error = null
            } else {
                commandState?.error = errorDetails
            }
        } else {
            commandState?.error = errorDetails
        }

        // The text is used only when both parts are non-empty: "Timeout" and "Server busy" become
        // "Timeout. Server busy", otherwise it is empty.
        val errorMessage =
            if (!TextUtils.isEmpty(errorDetails?.message) && !TextUtils.isEmpty(
                    errorDetails?.description
                )
            ) errorDetails?.message + ". " + errorDetails?.description
            else ""

        val user = UserSessionCache.getUser()

        // The local failure record is saved only when a user session exists; the sync status
        // update and slot failure below run regardless.
        if (user != null) {
            val patientOutcomeChangeService = LocalPatientOutcomeChangeService(
                null,
                null,
                responseParam.changeServiceId,
                "",
                "",
                0L,
                "",
                "",
                "",
                true,
                errorMessage,
                responseParam.patientId,
                user.userId,
                null,
                false,
                responseParam.slotId
            )

            careRecordSyncDataAccess.saveOutcomeChange(patientOutcomeChangeService)
        }

        careRecordSyncDataAccess.updateOutcomeChangeSyncStatus(
            responseParam.changeServiceId,
            "1"
        )

        SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(responseParam.slotId)

        // Counting failures as completed lets the wait loop in isFinished end even when requests
        // fail.
        completedCount++
        succeeded = false
    }

    override fun onRetryAttempt(attempt: Int) {
        AnalyticsHelper.trackSyncContentSelected(
            "Sync", "PostChangeService",
            AppUtils.getStringResource(SyncResources.SyncMessages.changeServiceRetry) + " " + attempt
        )
    }

    override fun setCommandSettings(commandResult: CommandSettings?) {
        this.commandResult = commandResult
    }

    override fun onResponse(response: Any?) {
        // The cast throws ClassCastException if the response is not a ChangeServicePostBody.
        responseParam = response as ChangeServicePostBody
    }

    override val url: String
        get() {
            // A null URL format gives an empty string; otherwise patientId and slotId fill the
            // first two placeholders, so "patients/%s/slot/%s" with 12 and 7 gives
            // "patients/12/slot/7".
            val urlFormat = handlerDefinition.url ?: return ""

            return String.format(urlFormat, requestParam.patientId, requestParam.slotId)
        }

    /**
     * POST and JsonObject are the defaults when the task definition leaves these values null.
     */
    override val method: HttpMethod
        get() = handlerDefinition.httpMethod ?: HttpMethod.POST

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    override val timeout: Int
        get() = SyncTimeouts.getSyncTimeout()

    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    override val body: ChangeServicePostBody
        get() = requestParam

    override val isCacheable: Boolean
        get() = false
}
