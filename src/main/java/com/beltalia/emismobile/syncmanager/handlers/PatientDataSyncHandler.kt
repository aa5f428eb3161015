/*
 * Downloads clinical records for a set of patients and hands each response to PatientSync for
 * storage. isFinished picks the patients, either by a numeric value from the command settings or
 * for the session user. It then either reads bundled asset JSON files per patient or sends one
 * request per patient through ServiceClient, with this object acting as both request and callback.
 * The request getters url and body read currentRequestId and postBody, which the loop sets for
 * each patient before sending. Callbacks increment completedCount while isFinished polls until it
 * equals the patient count, and the shared success flag becomes the result passed to finish.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientDownloadPostBody
import com.beltalia.emismobile.entities.PatientDownloadPostBody.ClinicalVersionNumbers
import com.beltalia.emismobile.entities.PatientDownloadResponse
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.PatientDownloadRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.SyncStatus
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources.SyncIntegers
import com.beltalia.emismobile.syncmanager.SyncResources.SyncMessages
import com.beltalia.emismobile.syncmanager.batch.PatientSync
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.google.gson.reflect.TypeToken

/**
 * This sync handler fetches its patients in one of two ways.
 *
 * 1. If the request settings carry a non-zero value, the patients stored for that value are fetched.
 *
 * 2. Otherwise the patients associated with the logged in user are fetched.
 */
class PatientDataSyncHandler(private val handlerDefinition: SyncTask) : BaseSyncHandler(), PatientDownloadRequest,
    SyncHandler {
    /**
     * Filled by isFinished from ClinicalRecordStore; in the user branch it stays null when the
     * session has no user, and then nothing is sent.
     */
    private var patients: List<PatientDetails>? = null
    /**
     * Overall result shared by every callback; onRetryError and showError clear it, and only
     * handleKnownError sets it back to true.
     */
    private var success = true
    private var requestParams: CommandSettings? = null
    /**
     * Counts finished requests, failed or not; volatile so the polling loop in isFinished sees
     * increments made by callbacks, which increment it under a lock on this object.
     */
    @Volatile
    private var completedCount = 0
    /**
     * Internal id of the patient whose request is being built; it becomes the last path segment of
     * url and is exposed as requestId.
     */
    private var currentRequestId: Int = 0
    /**
     * Holds a body only for POST requests; null goes with a GET that has no body.
     */
    private var postBody: PatientDownloadPostBody? = null
    private var patientStore: ClinicalRecordStore? = null
    private var patientFileWriter: PatientSync? = null

    override val requestId: Int
        get() = currentRequestId

    /**
     * Runs the whole sync on the calling thread and returns only once every patient has been
     * answered or an exception ends the wait. completedCount is reset first because the loop exit
     * compares it with this run's patient count.
     */
    override fun isFinished(): Boolean {
        completedCount = 0
        start(handlerDefinition)
        commandState?.description = HandlerType.PatientDataSyncHandler.handlerMessage
        patientStore = SyncDataAccessProvider.createClinicalRecordStore()
        // A non-zero timeoutSeconds in the settings is used as the key for getPatientsForUser;
        // zero or missing settings fall back to the session user's patients, with useCache true
        // only when it is explicitly set.
        if (requestParams != null && requestParams?.timeoutSeconds != 0) {
            patients = requestParams?.timeoutSeconds?.let { patientStore?.getPatientsForUser(it) }
        } else {
            val user = UserSessionCache.getUser()
            val store = patientStore
            patients = if (user != null && store != null) {
                store.getPatients(user.userId, requestParams?.useCache == true)
            } else null
        }

        patientFileWriter = PatientSync()
        val patientList = patients
        if (patientList != null) {
            val patientCount = patientList.size
            if (patientCount > 0) {
                // When defaultTitle is set, responses come from asset files named by internal id,
                // for example patient_42.json for id 42, and no network call or wait takes place.
                if (ResourceConstants.defaultTitle != null) {
                    val assetFolder: String = ResourceConstants.defaultTitle!!
                    for (p in patientList) {
                        val fileName = String.format("patient_%s.json", p.internalId)
                        val data = AssetFileReader.readAssetFile(assetFolder, fileName)
                        if (data.isEmpty()) {
                            // An empty file goes through the same error path as a failed request;
                            // success is forced false afterwards because onRetryError may have set
                            // it back to true through handleKnownError.
                            onRetryError(VolleyError("Empty response"))
                            success = false
                        } else onSuccess(data)
                    }
                } else {
                    val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
                    try {
                        for (patient in patientList) {
                            // Must be set before send, since url builds its path from it.
                            currentRequestId = patient.internalId

                            // With this flag on, each request can become a POST listing the
                            // clinical version numbers already held; with it off, the task's own
                            // method is used and postBody is left untouched.
                            if (UserFeatureFlags.isFeature9Enabled()) {
                                val org = patient.localOrganisation
                                val version = org?.clinicalVersionNumber
                                // A missing organisation, or a version of zero or less, leaves
                                // nothing to compare against, so a plain GET is used.
                                if (org == null || version == null || version <= 0) {
                                    postBody = null
                                    handlerDefinition.httpMethod = HttpMethod.GET
                                } else {
                                    val body = PatientDownloadPostBody()
                                    val clinicalVersionNumbers = ArrayList<ClinicalVersionNumbers>()
                                    val organisationId = org.organisationId
                                    val patientGuid = patient.id
                                    // The home organisation entry goes first; for example, an
                                    // organisation id, a patient guid and version 7 become one
                                    // entry with changeLogId 7.
                                    if (organisationId != null && patientGuid != null) {
                                        clinicalVersionNumbers.add(
                                            createClinicalVersionNumbers(organisationId, patientGuid, version)
                                        )
                                    }
                                    val sharingOrganisations = patient.sharingOrganisations
                                    if (sharingOrganisations != null) {
                                        for (item in sharingOrganisations) {
                                            // Sharing organisations are added only when they have
                                            // non-empty ids and a positive version; the others are
                                            // skipped.
                                            if (item != null && !TextUtils.isEmpty(item.id) && !TextUtils.isEmpty(item.patientId) && item.clinicalVersionNumber > 0
                                            ) clinicalVersionNumbers.add(
                                                createClinicalVersionNumbers(
                                                    item.id!!,
                                                    item.patientId!!,
                                                    item.clinicalVersionNumber
                                                )
                                            )
                                        }
                                    }
                                    body.clinicalVersionNumbers = clinicalVersionNumbers
                                    postBody = body
                                    // POST is chosen only when at least one entry passed the
                                    // checks.
                                    if (clinicalVersionNumbers.isNotEmpty()) handlerDefinition.httpMethod = HttpMethod.POST
                                    else {
                                        // If list is empty then do a get request instead
                                        postBody = null
                                        handlerDefinition.httpMethod = HttpMethod.GET
                                    }
                                }
                            }

                            // This object is passed as both the request and the callback;
                            // callbacks may arrive on other threads and increment completedCount.
                            client?.send(this, this)
                        }
                        commandState?.status = SyncStatus.INPROGRESS
                        // Polls every 100 ms, notifying the listener each time, until every
                        // patient has had onSuccess or onRetryError; with 3 patients it exits once
                        // completedCount reaches 3.
                        while (completedCount != patientCount) {
                            notifyListener()
                            Thread.sleep(100)
                        }
                    } catch (e: Exception) {
                        success = false
                        AnalyticsHelper.logException(e)
                        commandState?.endpoint = handlerDefinition.syncFailureMessage
                        commandState?.error = commandState?.ErrorDetails(null)
                    }
                }
            }
        }

        // finish receives the aggregated flag, so one failed patient makes the whole run fail
        // unless handleKnownError reset it.
        finish(success, handlerDefinition)
        return success
    }

    override fun setCommandSettings(requestParams: CommandSettings?) {
        this.requestParams = requestParams
    }

    override fun setListener(listener: CommandListener?) {
        this.commandListener = listener
    }

    /**
     * The request is counted as completed only after its response has been validated or written,
     * so the polling loop exits once the data has been handed over.
     */
    override fun <JSONObject> onSuccess(response: JSONObject) {
        if (UserFeatureFlags.isFeature9Enabled()) {
            handleResponse(response)
        } else writeResponse(response)
        synchronized(this) { completedCount++ }
    }

    /**
     * Data marked invalid is reported through showError; valid data is written only when the
     * server says the client is not already up to date; responses that parse to null are ignored.
     */
    private fun handleResponse(response: Any?) {
        if (response != null) {
            val result = parseResponse(response)
            if (result != null) {
                if (isInvalidResponse(result)) showError(AppUtils.nullToEmpty(result.message))
                else if (!result.clientHasLatestPatientData) writeResponse(response)

            }
        }
    }

    /**
     * True only when the response parses and has inputPatientDataValid false.
     */
    override fun <T : Any> canHandle(response: T): Boolean {
        val parsedResponse = parseResponse(response)
        return isInvalidResponse(parsedResponse)
    }

    /**
     * Handles a request that failed after its retries, or an empty asset file, recording the
     * failure in commandState and counting it as completed.
     */
    override fun onRetryError(volleyError: VolleyError?) {
        val eMISMobileApplication = EMISMobileApplication.getInstance()
        val errorPrefix =
            eMISMobileApplication?.getString(SyncMessages.patientDataSyncError)

        reportError(
            "Sync",
            "PatientDataSync",
            errorPrefix + volleyError?.message,
            volleyError
        )
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        commandState?.message = volleyError?.localizedMessage
        val errorDetails = commandState?.ErrorDetails(volleyError)
        // For HTTP 400 whose message asks for an app upgrade, that message becomes the source and
        // no error details are kept; any other failure keeps the Volley error details.
        val isBadRequest = volleyError?.networkResponse?.statusCode == 400
        if (!isBadRequest) commandState?.error = errorDetails
        else {
            val error = extractErrorMessage(volleyError)
            if (error.contains("Please upgrade app to latest version", ignoreCase = true)) {
                commandState?.source = error
                commandState?.error = null
            } else commandState?.error = errorDetails
        }
        // handleKnownError runs after this and may set success back to true, unless an earlier
        // request had already failed.
        val wasSuccessful = success
        success = false
        handleKnownError(volleyError)
        if (!wasSuccessful) success = false
        synchronized(this) { completedCount++ }
    }

    /**
     * Treats a failure whose extracted message exactly equals the knownSyncError string as
     * success, clearing the failure fields set in onRetryError.
     */
    private fun handleKnownError(volleyError: VolleyError?) {
        val error = extractErrorMessage(volleyError)
        if (error != null) {
            val phrase = AppUtils.getStringResource(SyncMessages.knownSyncError)
            if (error == phrase) {
                commandState?.endpoint = null
                commandState?.message = null
                commandState?.error = null
                success = true
            }
        }
    }

    /**
     * Appends the current patient's internal id to the task URL; for example, base and 42 give
     * base/42.
     */
    override val url: String
        get() = String.format("%1\$s/%2\$s", handlerDefinition.url, currentRequestId.toString() + "")

    override val method: HttpMethod
        get() = handlerDefinition.httpMethod ?: HttpMethod.GET

    override val responseType: ResponseType
        get() = handlerDefinition.responseType ?: ResponseType.JsonObject

    /**
     * Uses the syncTimeout resource when the application instance exists, otherwise SyncTimeouts.
     */
    override val timeout: Int
        get() {
            val eMISMobileApplication = EMISMobileApplication.getInstance()
            return eMISMobileApplication?.resources?.getInteger(SyncIntegers.syncTimeout)
                ?: SyncTimeouts.getSyncTimeout()
        }

    override val retryLimit: Int
        get() = handlerDefinition.retryCount

    /**
     * Logs the attempt as an analytics event labelled with the retry text, a space and the number,
     * for example ending in " 2".
     */
    override fun onRetryAttempt(attemptNumber: Int) {
        val eMISMobileApplication = EMISMobileApplication.getInstance()
        AnalyticsHelper.trackSyncContentSelected(
            "Sync",
            "PatientDataSync",
            eMISMobileApplication?.getString(SyncMessages.syncRetryAttempt).toString() + ' ' + attemptNumber
        )
    }

    /**
     * Stores the given error and, when a Volley error is present, its extracted message in the
     * patient's sync status.
     */
    override fun onError(patientId: Int, error: String?, vError: VolleyError?) {
        var erroMsg: String? = null
        if (vError != null) erroMsg = extractErrorMessage(vError)
        patientStore?.updatePatientSyncStatus(patientId, error, erroMsg)
    }

    override val body: PatientDownloadPostBody?
        get() = postBody

    override val isCacheable: Boolean
        get() = false

    /**
     * Reports invalid data from the server: logs it to analytics, fills commandState with the
     * message and the invalid-data source while clearing error details, and fails the sync.
     */
    private fun showError(msg: String) {
        val eMISMobileApplication = EMISMobileApplication.getInstance()
        val errorPrefix =
            eMISMobileApplication?.getString(SyncMessages.patientDataSyncError)
        AnalyticsHelper.trackContentSelected(
            "Sync",
            "PatientDataSync",
            errorPrefix + msg
        )
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        commandState?.source = eMISMobileApplication?.getString(SyncMessages.invalidPatientData)
        commandState?.message = msg
        commandState?.error = null
        success = false
    }

    /**
     * Hands the response text to PatientSync; does nothing if isFinished has not yet created the
     * writer.
     */
    private fun writeResponse(response: Any?) {
        patientFileWriter?.syncPatient(response.toString())
    }

    companion object {
        /**
         * The version number is stored as changeLogId on each entry.
         */
        private fun createClinicalVersionNumbers(
            organisationId: String,
            patientGuid: String,
            changeLogId: Long
        ): ClinicalVersionNumbers {
            val obj = ClinicalVersionNumbers()
            obj.organisationId = organisationId
            obj.changeLogId = changeLogId
            obj.patientGuid = patientGuid
            return obj
        }

        /**
         * Parses the response's string form with Gson into PatientDownloadResponse.
         */
        private fun parseResponse(response: Any?): PatientDownloadResponse? {
            return JsonUtils.fromJson(
                response.toString(),
                object : TypeToken<PatientDownloadResponse?>() {
                }.type
            )
        }

        /**
         * A null result is not treated as invalid.
         */
        private fun isInvalidResponse(result: PatientDownloadResponse?): Boolean {
            return result != null && !result.inputPatientDataValid
        }
    }
}
