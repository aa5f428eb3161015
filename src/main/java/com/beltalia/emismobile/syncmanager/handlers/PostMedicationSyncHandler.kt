/*
 * Uploads locally stored medication bodies to the EmisWeb service, one request per body, and waits
 * until each has been answered before reporting the run's result. isFinished fetches the bodies
 * and points requestBody at each item before handing this object to the client. It then polls
 * processedCount, which onSuccess and onRetryError each raise once. onResponse stores the server's
 * body in completedPostBody, and both callbacks use it: success deletes the local medication and
 * marks its slot uploaded, while failure saves the medication with error notes, flags its sync
 * status and marks the slot failed. Nullable fields let a run proceed even when the settings, the
 * store or the list are absent.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.MedicationPostBody
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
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
 * Task to process the requests based on the configuration specified
 */
internal class PostMedicationSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(),
                                                                                    ResponseRequest<MedicationPostBody>, SyncHandler {
    override fun <T> onSuccess(response: T) {
        // The slot is marked only when both patientId and slotId are non-null; the local
        // medication is deleted whenever completedPostBody exists, and the count rises even when
        // it does not.
        completedPostBody?.let { it ->
            it.patientId?.let {patienId->
                it.slotId?.let {slotId->
                    careRecordSyncDataAccess?.markSlotDataUploaded(patienId, slotId)
                }
            }
            
            completedPostBody?.let {
                careRecordSyncDataAccess?.let {clinicalStore ->
                    clinicalStore.deleteLocalMedication(it.medicationId)
                }
            }
        }
        processedCount++
    }

    /**
     * Stays null until setCommandSettings is called; isFinished then uses a timeout of -1.
     */
    private var syncParam: CommandSettings? = null;

    /**
     * Volatile so that a failure written by a callback on another thread is visible when
     * isFinished returns it.
     */
    @Volatile
    private var success = true
    /**
     * The item currently being sent; url and body both read it, so it holds the last list item
     * once the send loop ends.
     */
    private var requestBody : MedicationPostBody?=null
    private var careRecordSyncDataAccess: ClinicalRecordStore? = null
    /**
     * Set by onResponse; while it is null, onSuccess removes nothing and onRetryError saves
     * nothing.
     */
    private var completedPostBody: MedicationPostBody? = null

    private var postMedicationList: ArrayList<MedicationPostBody>?=null

    @Volatile
    private var processedCount = 0


    override fun isFinished(): Boolean {
        processedCount = 0
        success = true
        // A null syncParam and a timeout of 0 both give -1: timeoutSeconds 45 gives 45, 0 gives
        // -1, and no settings gives -1.
        val timeoutInSeconds = if (syncParam?.timeoutSeconds != 0) syncParam?.timeoutSeconds ?: -1 else -1;
        start(handlerDefinition)
        commandState?.description = HandlerType.PostMedicationHandler.handlerMessage
        careRecordSyncDataAccess = SyncDataAccessProvider.createClinicalRecordStore()
        postMedicationList = careRecordSyncDataAccess?.getMedicationPostBodies(timeoutInSeconds)

        // Null when the store or its query returned null, which skips sending entirely and
        // finishes with success still true.
        var listSize = postMedicationList?.size

        listSize?.let {size->
            if (size > 0) {
                val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
                try {
                    // The !! cannot fail here because the non-null size came from this same list.
                    for (item in postMedicationList!!) {
                        requestBody = item
                        client?.send(
                            this,
                            this
                        )
                    }

                    // Wait until every request has either succeeded or failed
                    while (processedCount != size){
                        // Polls every 100 ms until the count equals the list size, e.g. four
                        // bodies with one failure finish after the fourth callback.
                        Thread.sleep(100)
                    }
                } catch (ex: Exception) {
                    success = false
                    AnalyticsHelper.logException(ex)
                    commandState?.endpoint = handlerDefinition?.syncFailureMessage
                    commandState?.error = commandState?.ErrorDetails(null)
                }
            }
        }
        finish(success, handlerDefinition)
        return success
    }

    override fun setCommandSettings(settings: CommandSettings?) {
        syncParam = settings
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    override fun onRetryError(error: VolleyError?) {
        // A null error message or a missing prefix string is concatenated as the text null.
        reportError("Sync",
                    "PostMedicationSync",
                    EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.syncErrorPrefix) + error?.message,error)
        commandState?.endpoint = handlerDefinition?.syncFailureMessage
        var errorDetails = commandState?.ErrorDetails(error)
        // A 400 whose message contains the upgrade text, in any letter case, becomes the source
        // with no error details; any other failure keeps the details.
        if (error?.networkResponse?.statusCode == 400) {
            var errorMessage: String = extractErrorMessage(error)
            if (errorMessage.contains("Please upgrade app to latest version", true)) {
                commandState?.source = errorMessage
                commandState?.error = null
            } else {
                commandState?.error = errorDetails
            }
        } else {
            commandState?.error = errorDetails
        }

        // Without a stored response body there is no medication id, so no local record, sync
        // status or slot is touched, though the error state above is still set.
        if (completedPostBody != null) {

            val medication = LocalMedication()
            completedPostBody?.let {
                medication.medicationId = it.medicationId
            }
            if (!TextUtils.isEmpty(errorDetails?.message) &&
                    !TextUtils.isEmpty(errorDetails?.description)) {
                // Notes are written only when both parts are non-empty, e.g. "Timeout" and "No
                // reply" give "Timeout. No reply".
                medication.notes = errorDetails?.message + ". " + errorDetails?.description
            }

            careRecordSyncDataAccess?.saveMedication(medication)

            completedPostBody?.let {
                careRecordSyncDataAccess?.let { store ->
                    store.updateMedicationSyncStatus(it.medicationId,"1")
                }

                val appointmentSlotStore = SyncDataAccessProvider.createAppointmentSlotStore()
                appointmentSlotStore.markSlotSyncFailed(it.slotId)
            }

        }

        // success is cleared before the count rises, so the failure is already recorded by the
        // time the polling loop sees the last increment.
        success = false
        processedCount++
    }


    override val url: String

        get() = urlOrNull() ?: ""


    private fun urlOrNull(): String? {
        handlerDefinition.url?.let {
            // The task url is a format pattern filled with the current body's patientId and
            // slotId, e.g. "patients/%s/slots/%s" with P1 and S9 gives "patients/P1/slots/S9"; a
            // null id is formatted as the text null.
            return String.format(it,requestBody?.patientId, requestBody?.slotId)
        }
        return null
    }

    override val method: HttpMethod
        get() = methodOrNull() ?: HttpMethod.GET

    private fun methodOrNull(): HttpMethod? {
        // A task without an httpMethod resolves to POST.
        return handlerDefinition?.httpMethod?: HttpMethod.POST
    }

    override val body: MedicationPostBody?
        get() {
        return requestBody
    }

    override val responseType: ResponseType
        get() = responseTypeOrNull() ?: ResponseType.JsonObject

    private fun responseTypeOrNull(): ResponseType? {
        return handlerDefinition?.responseType ?: ResponseType.JsonObject
    }

    override val timeout: Int
        get() {
         // Uses the app's integer resource whenever the application instance exists, and falls
         // back to SyncTimeouts only when it does not.
         val timeout= EMISMobileApplication.getInstance()?.resources
             ?.getInteger(SyncResources.SyncIntegers.syncTimeout)

        return timeout?:SyncTimeouts.getSyncTimeout()
    }

    override val retryLimit: Int
        get() {
        return handlerDefinition.retryCount
    }

    override val isCacheable: Boolean
        get() {
        return false
    }

    override fun onRetryAttempt(attempt: Int) {
        // Appends the attempt number after a space, e.g. attempt 2 ends with " 2"; a missing label
        // string becomes the text null.
        AnalyticsHelper.trackSyncContentSelected(
            "Sync",
            "PostMedicationSync",
            EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.retryAttemptLabel).toString() + " " + attempt
        );
    }

    override fun onResponse(response: Any?) {
        // The nullable cast accepts and stores null, but a response of any other type throws.
        completedPostBody = response as MedicationPostBody?
    }

}
