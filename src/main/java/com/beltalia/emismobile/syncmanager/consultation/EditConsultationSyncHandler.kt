/*
 * Uploads locally edited consultations to the service, one request per consultation, and updates
 * local records from each outcome. isFinished loads the pending post bodies from
 * ClinicalRecordStore and sets currentConsultation before each send. url and body read that field.
 * It then polls until completedCount equals the number of bodies. For each reply, onResponse
 * stores the related body in responseParam. onSuccess then clears the local consultation data.
 * onRetryError instead saves an error message against the consultation and marks its slot as
 * failed. Any failure or exception sets succeeded to false, which isFinished returns after finish.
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
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.BaseSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandler

/**
 * Sends edited consultations to the service and updates the local records with the results
 *
 */
class EditConsultationSyncHandler(private val definition: SyncTask) : BaseSyncHandler(), ResponseRequest<NewConsultationPostBody>, SyncHandler {

    private var command: CommandSettings? = null
    private lateinit var careRecordSyncDataAccess: ClinicalRecordStore
    private var consultations: List<NewConsultationPostBody>? = null
    @Volatile private var completedCount = 0
    private var currentConsultation: NewConsultationPostBody? = null
    private lateinit var responseParam: NewConsultationPostBody
    private var succeeded: Boolean = true

    override fun isFinished(): Boolean {

        // The counter and the outcome are reset on every run, because this handler object can be
        // run more than once.
        completedCount = 0
        succeeded = true

        // A timeout of 0 or missing settings become -1. For example, null gives -1 and 30 gives
        // 30.
        val timeoutSeconds: Int = if (command?.timeoutSeconds == 0) -1 else command?.timeoutSeconds ?: -1

        start(definition)

        val definition = this.definition

        commandState?.description = HandlerType.EditConsultationAPIHandler.handlerMessage

        careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()

        consultations = careRecordSyncDataAccess.getNewConsultationPostBodies(timeoutSeconds, true)
        val total = consultations?.size

        // Elvis binds tighter than the comparison, so this reads as (total ?: 0) > 0. A null or
        // empty list sends nothing and finishes as succeeded.
        if (total ?: 0 > 0) {
            val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)

            try {
                consultations?.forEach {
                    currentConsultation = it

                    // currentConsultation is updated just before each send, so the url and body
                    // read during that send describe this consultation.
                    serviceClient?.send(this, this)
                }

                //Wait until every consultation has been answered
                while (completedCount != total) {
                    // Each onRetryError adds one to completedCount, and so does each onSuccess;
                    // the loop ends when the count equals the number of
                    // consultations sent.
                    Thread.sleep(100)
                }

            } catch (e: Exception) {

                // An exception while sending or waiting marks the run as failed and records a
                // failure on the command state without error details.
                succeeded = false
                AnalyticsHelper.logException(e)

                commandState?.endpoint = definition.syncFailureMessage
                commandState?.error = commandState?.ErrorDetails(null)
            }
        }

        // Called whether or not anything was sent, so every run that passes start also reaches
        // finish.
        finish(succeeded, definition)

        return succeeded
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        this.command = settings
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    override fun <T> onSuccess(response: T) {
        //Response good so update the local records of the synced consultation
        if (response as Boolean) {
            // The slot is marked uploaded only when both a patient id and a slot id are present.
            responseParam.patientId?.let { patientId ->
                responseParam.slotId?.let { slotId ->
                    careRecordSyncDataAccess.markSlotDataUploaded(patientId, slotId)
                }
            }
            careRecordSyncDataAccess.deleteConsultationPages(responseParam.localConsultationId)
            careRecordSyncDataAccess.deleteLocalConsultationById(responseParam.localConsultationId)

            // Photos are deleted only when phase two is enabled, the patient has photos, and the
            // session user has a userInRoleId.
            if (UserFeatureFlags.isPhaseTwoEnabled() && responseParam.patientId != null) {

                if (careRecordSyncDataAccess.hasConsultationPhotos(responseParam.patientId!!)) {

                    val staffId = UserSessionCache.getUser()?.userInRoleId
                    if (staffId != null) {
                        careRecordSyncDataAccess.deleteConsultationPhotos(responseParam.consultationGuid, staffId)
                    }
                }
            }

        }
        // ++ is a read-modify-write, so volatile alone would not stop two callbacks from losing an
        // increment. The lock makes each increment whole.
        synchronized(this) { completedCount++ }
    }

    override fun onResponse(param: Any?) {
        // responseParam is lateinit; onSuccess and onRetryError read it, so this callback has to
        // run first or they throw UninitializedPropertyAccessException.
        responseParam = param as NewConsultationPostBody
    }

    override fun onRetryError(error: VolleyError?) {

        reportError("Sync", "EditConsultationSync", "${EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.editConsultationSyncError)}${error?.message}", error)

        val errorDetails = commandState?.ErrorDetails(error)

        // A LocalConsultation holding only the id and the error text is saved, so the failure
        // reason stays with the local consultation.
        val consultationError = LocalConsultation()
        consultationError.localConsultationId = responseParam.localConsultationId

        if (error?.networkResponse?.statusCode == 400) {

            val newErrorMessage = extractErrorMessage(error)

            // When a message is extracted from a 400 body, it is shown as the command message and
            // stored on the consultation, and no error details are set.
            if (newErrorMessage != null) {
                commandState?.message = newErrorMessage
                consultationError.errorMessage = newErrorMessage

                commandState?.error = null
            } else {

                commandState?.error = errorDetails
                // The stored text joins message and description, for example "Bad request" and
                // "Invalid slot" give "Bad request. Invalid slot". It is stored only when both are
                // non-empty.
                if (!TextUtils.isEmpty(errorDetails?.message) && !TextUtils.isEmpty(errorDetails?.description)) {
                    consultationError.errorMessage = "${errorDetails?.message}. ${errorDetails?.description}"
                }
            }
            // On any 400, the source is set to the task's sync error message, whichever branch
            // ran.
            commandState?.source = definition.syncErrorMessage
        } else {

            commandState?.error = errorDetails

            if (!TextUtils.isEmpty(errorDetails?.message) && !TextUtils.isEmpty(errorDetails?.description)) {
                consultationError.errorMessage = "${errorDetails?.message}. ${errorDetails?.description}"
            }
        }

        careRecordSyncDataAccess.saveConsultation(consultationError)

        commandState?.endpoint = definition.syncFailureMessage

        careRecordSyncDataAccess.updateConsultationSyncStatus(responseParam.localConsultationId, "1")

        // The appointment slot is marked as failed only when the consultation has a slot id.
        responseParam.slotId?.let { slotId ->
            SyncDataAccessProvider.createAppointmentSlotStore().markSlotSyncFailed(slotId)
        }

        succeeded = false

        // The count is raised last, so the waiting loop can end only after this consultation's
        // local updates are done.
        synchronized(this) { completedCount++ }
    }

    override val url: String
        get() = urlOrNull() ?: ""

    private fun urlOrNull(): String? {

        definition.url?.let {
            // definition.url is a format string filled with the patient GUID and then the edit
            // consultation GUID. For example, "p/%s/c/%s" with "a" and "b" gives "p/a/c/b". A
            // missing URL gives null, which url turns into an empty string.
            return String.format(it, currentConsultation?.patientGuid, currentConsultation?.editConsultationGuid)
        }
        return null
    }

    override val method: HttpMethod
        get() {
        // Defaults to PUT when the task gives no method.
        return definition.httpMethod ?: HttpMethod.PUT
    }

    override val responseType: ResponseType
        get() {
        return definition.responseType ?: ResponseType.JsonObject
    }

    override val timeout: Int
        get() {
        return SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        return definition.retryCount
    }

    override fun onRetryAttempt(attemptNumber: Int) {
        // Each retry is sent to analytics as the retry resource string followed by the attempt
        // number.
        AnalyticsHelper.trackSyncContentSelected("Sync", "EditConsultationSync", "${EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.syncRetryAttempt)} $attemptNumber")
    }

    override val body: NewConsultationPostBody?
        get() {
        // The body sent is whichever consultation the send loop set most recently.
        return currentConsultation
    }

    override val isCacheable: Boolean
        get() = false
}
