/*
 * Sends one request per pending task body for one patient or for all, then blocks until each
 * request has ended in onSuccess or onRetryError. isFinished sets requestBody before each send,
 * because the body getter returns whatever requestBody holds at that moment. Afterwards it polls
 * processedCount every 100 ms. onResponse stores the returned body in completedPostBody, and both
 * outcome callbacks read that field to pick the local task they act on. Each outcome adds one to
 * processedCount, and this is what lets the wait end.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.TaskPostBody
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

/**
 * Uploads the pending LocalTask rows: each one is sent, then deleted on success, or marked failed
 * with its error and its slot flagged.
 */
internal class PostTaskSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(),
    ResponseRequest<TaskPostBody>, SyncHandler {

    private var syncParam: CommandSettings? = null
    private var success = true
    private var requestBody: TaskPostBody? = null
    /**
     * Written by onResponse and read by onSuccess and onRetryError, so each of these acts on the
     * body that was stored there last.
     */
    private var completedPostBody: TaskPostBody? = null
    private var careRecordSyncDataAccess: ClinicalRecordStore? = null
    /**
     * Counts request outcomes. The wait in isFinished ends only when this equals the number of
     * fetched task bodies.
     */
    @Volatile
    private var processedCount = 0

    override fun isFinished(): Boolean {
        // Both fields are reset, so a repeated run carries over neither the previous count nor an
        // earlier failure.
        processedCount = 0
        success = true
        // A non-zero timeoutSeconds is used as the patient id. Zero, missing settings or a null
        // value give -1. For example, 17 gives 17 and 0 gives -1.
        val patientId = if (syncParam?.timeoutSeconds != 0) syncParam?.timeoutSeconds ?: -1 else -1
        start(handlerDefinition)
        commandState?.description = HandlerType.PostTaskHandler.handlerMessage
        careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
        // A null store gives an empty list, so nothing is sent and the run finishes with success
        // still true.
        val tasks = careRecordSyncDataAccess?.getTaskPostBodies(patientId) ?: ArrayList()
        if (tasks.isNotEmpty()) {
            val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
            try {
                // Without a client nothing is sent and no callback counts, so the run fails here.
                if (client == null) throw IllegalStateException("Service client unavailable")
                for (item in tasks) {
                    // This must come before send, since the body getter reads requestBody.
                    requestBody = item
                    client?.send(this, this)
                }
                // No listener is notified while this loop waits.
                while (processedCount != tasks.size) {
                    Thread.sleep(100)
                }
            } catch (ex: Exception) {
                success = false
                AnalyticsHelper.logException(ex)
                commandState?.endpoint = handlerDefinition.syncFailureMessage
                commandState?.error = commandState?.ErrorDetails(null)
            }
        }
        finish(success, handlerDefinition)
        return success
    }

    override fun <T> onSuccess(response: T) {
        // If the stored body or its task is null, nothing is deleted, but the outcome is still
        // counted.
        completedPostBody?.task?.let { careRecordSyncDataAccess?.deleteLocalTask(it.localTaskId) }
        processedCount++
    }

    override fun onRetryError(error: VolleyError?) {
        reportError("Sync", "PostTaskSync",
            EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.syncErrorPrefix) + error?.message, error)
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        val errorDetails = commandState?.ErrorDetails(error)
        commandState?.error = errorDetails
        completedPostBody?.task?.let {
            val failed = LocalTask()
            // The failure record keeps the failed task's localTaskId in taskType and puts the
            // error message and description, joined by ". ", in location.
            failed.taskType = it.localTaskId
            failed.location = "${errorDetails?.message}. ${errorDetails?.description}"
            careRecordSyncDataAccess?.saveTask(failed)
            // The status update and the slot flag happen only when the stored body has a task.
            careRecordSyncDataAccess?.updateTaskSyncStatus(it.localTaskId, "1")
            SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(it.slotId)
        }
        success = false
        processedCount++
    }

    override fun onResponse(response: Any?) {
        completedPostBody = response as TaskPostBody?
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        syncParam = settings
    }

    override fun onRetryAttempt(attempt: Int) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "PostTaskSync",
            EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.retryAttemptLabel).toString() + " " + attempt)
    }

    override val url: String
        get() = handlerDefinition.url ?: ""

    override val method: HttpMethod
        get() = handlerDefinition.httpMethod ?: HttpMethod.POST

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    override val body: TaskPostBody?
        get() = requestBody

    override val timeout: Int
        get() = EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.syncTimeout)
            ?: SyncTimeouts.getSyncTimeout()

    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    override val isCacheable: Boolean
        get() = false
}
