/*
 * Syncs patients' care plans from one of three sources: a bundled asset, a single given patient,
 * or a patient list chosen from the command settings. isFinished picks the source. When
 * ResourceConstants.defaultTitle is non-null, it reads careplan_list.json and feeds it to the
 * callbacks without any network call. Otherwise it sets patientName and patientId for each patient
 * and calls sendRequest, which sends the request and polls the volatile finished flag until
 * onSuccess or onRetryError sets it. patientName fills the url template and patientId goes to
 * persistence, so the caller must set patient or the command settings before isFinished for any
 * request to be made.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.batch.CarePlanSync
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask

/**
 * This class is responsible for sync and persist the Care Plans.
 */
class CarePlanSyncHandler(private val handlerDefinition: SyncTask): BaseSyncHandler(),
    RequestCallback,
    ServiceRequest<Any>, SyncHandler {

    @Volatile
    private var finished = false
    private var succeeded: Boolean = true
    private var commandArgs: CommandSettings? = null
    private var careplanRepository: ClinicalRecordStore? = null
    private var patients: List<PatientDetails>? = null
    /**
     * Public so the caller can target one patient. When it is set, it takes precedence over the
     * command settings.
     */
    var patient: PatientDetails? = null
    private var patientName: String? = null
    private var patientId: Int? = null
    override val timeout: Int
        get() = SyncTimeouts.getSyncTimeout()

    override val url: String
        get() = handlerDefinition.url?.let { String.format(it, patientName) } ?: ""

    override val method: HttpMethod
        get() = handlerDefinition.httpMethod ?: HttpMethod.GET

    override val body: Any?
        get() = null

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject


    override val isCacheable: Boolean
        get() = false

    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    /**
     * Returns the success flag. When care plan sync is not allowed, nothing runs and no start or
     * finish is reported.
     */
    override fun isFinished(): Boolean {
        if (UserFeatureFlags.isCarePlanSyncAllowed()) {
            start(handlerDefinition)
            commandState?.description = HandlerType.CarePlanSyncHandler.handlerMessage
            careplanRepository = SyncDataAccessProvider.createClinicalRecordStore()

            // Asset mode: the response comes from a bundled file and no request is sent.
            if (ResourceConstants.defaultTitle != null) {
                val json = AssetFileReader.readAssetFile(ResourceConstants.defaultTitle, "careplan_list.json")
                if (json.isNotEmpty()) {
                    this.onSuccess(json)
                    succeeded = true
                }
                else {
                    // An empty asset goes through onRetryError, which reports the error and sets
                    // finished as if the request had failed.
                    this.onRetryError(VolleyError("Empty response"))
                    succeeded = false

                }
            }
            else {
                if (patient != null) {
                    patientName = patient!!.id
                    patientId = patient!!.internalId
                    sendRequest()
                }
                else if (commandArgs != null) {
                    // Zero selects the signed-in user's patients by user id and the useCache flag.
                    // Any other value is passed to getPatientsForUser; for example, 30 gives
                    // getPatientsForUser(30).
                    if (commandArgs!!.timeoutSeconds == 0 ) {
                        val user = UserSessionCache.getUser()
                        // Without a user id, no patient list is loaded in this call.
                        if (user?.userId != null) {
                            patients =
                                careplanRepository?.getPatients(UserSessionCache.getUser()?.userId!!, commandArgs!!.useCache);
                        }
                    } else {
                        patients = careplanRepository?.getPatientsForUser(commandArgs!!.timeoutSeconds);
                    }

                    if (patients?.isNotEmpty() == true) {
                        patients?.let {
                            for (detail in it) {
                                // Patients are handled one after another. Each sendRequest blocks,
                                // so these fields stay fixed until that patient's callback has
                                // run.
                                patientName = detail.id
                                patientId = detail.internalId
                                sendRequest()
                            }
                        }
                    }
                }
            }

            // If neither a patient nor the command settings were given, no request is sent and
            // finish reports the current flag.
            finish(succeeded, handlerDefinition)
        }

        return succeeded;
    }

    /**
     * Sends one request using the current patientName and patientId, then waits in 100 ms steps
     * until a callback sets finished.
     */
    private fun sendRequest() {
        try {
            // Reset before each send so a true left by an earlier patient does not end the wait
            // early.
            finished = false
            val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)
            serviceClient?.send(this, this)
            // Block until the request callback marks the request as finished
            while (!finished) {
                Thread.sleep(100)
            }
        } catch (ex: Exception) {
            // An exception marks the run failed, but the caller's loop goes on to the next
            // patient.
            succeeded = false
            AnalyticsHelper.logException(ex)
            finished = true
            commandState?.endpoint = handlerDefinition.syncFailureMessage
            commandState?.error = commandState?.ErrorDetails(null)
        }
    }

    override fun setCommandSettings(commandSettings: CommandSettings?) {
        commandArgs = commandSettings
    }

    /**
     * Care Plan response from server.This callback is used to signal the response received from the server
     */
    override fun <T> onSuccess(response: T) {
        val carePlanSync = CarePlanSync()
        // Persists the response text under the patientId of the current patient.
        carePlanSync.syncCarePlanBases(response.toString(), patientId)
        finished = true
    }

    /**
     * This method is invoked when the request fails and records the sync failure.
     */
    override fun onRetryError(error: VolleyError?) {
        // Every error, including a 404, counts as a failure here.
        reportError("Sync", "Care plan sync", AppUtils.getStringResource(SyncResources.SyncMessages.carePlanSyncError) + error?.message, error)
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        commandState?.error = commandState?.ErrorDetails(error)
        succeeded = false
        // Releases the polling loop in sendRequest.
        finished = true
    }

    override fun onRetryAttempt(attempt: Int) {}

    /**
     * Stores the listener in the field held by BaseSyncHandler.
     */
    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }
}
