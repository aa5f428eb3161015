/*
 * Loads the stored patients for the current user or settings and fetches each one's patient data,
 * writing accepted responses to a PatientSync writer. The whole run happens inside isFinished: it
 * picks the patients, then either reads a bundled asset file per patient or sends one service
 * request per patient with this handler as the request. After that it blocks until every request
 * has been answered. The request properties (url, requestId, method, body) are read from mutable
 * fields that the loop sets just before each send. onSuccess and onRetryError each add one to
 * responseCount, which ends the wait. success and the commandState fields record failures for
 * finish.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientDownloadPostBody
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
 * Handler responsible for retrieving locally stored patients and requesting the
 * newest patient data for each patient. When clinical version numbers are known they
 * are posted with the request, and the raw json data response is stored unless the
 * server reports that the client already has the latest patient data.
 */
class PatientDataSyncHandler2(private val handlerDefinition: SyncTask): BaseSyncHandler(), PatientDownloadRequest, SyncHandler {
    private var patientRepository: ClinicalRecordStore? = null
    private var rawResponseWriter: PatientSync? = null
    /**
     * Set through setCommandSettings; only affects which patients are chosen if it is set before
     * isFinished runs.
     */
    private var requestParams: CommandSettings? = null
    private var patients : List<PatientDetails>? = null
    /**
     * Read by url and requestId, so it always holds the patient of the latest send.
     */
    private var currentPatientId: Int = 0;
    /**
     * Raised once per onSuccess or onRetryError call and compared with the patient count to end
     * the wait loop.
     */
    private var responseCount = 0
    /**
     * Sent as the request body; null whenever the request goes out as a GET.
     */
    private var downloadBody: PatientDownloadPostBody? = null
    /**
     * Starts true for each run and is cleared by any reported failure; onRetryError can only keep
     * it true for an offline error.
     */
    private var success = true

    /// <inheritdoc/>
    override fun isFinished(): Boolean {
        // Reset at the start so a reused handler instance counts and judges only this run's
        // responses.
        responseCount = 0
        success = true
        start(handlerDefinition)
        commandState?.description = HandlerType.PatientDataSyncHandler.handlerMessage

        patientRepository = SyncDataAccessProvider.createClinicalRecordStore()
        val settings = requestParams
        // A non-zero timeoutSeconds is passed to getPatientsForUser; otherwise patients are read
        // for the cached user, with useCache deciding the second argument. With no user, patients
        // stays null, nothing is sent and the run finishes with success still true.
        patients = if (settings != null && settings.timeoutSeconds != 0)
            patientRepository?.getPatientsForUser(settings.timeoutSeconds)
        else {
            val user = UserSessionCache.getUser()
            if(user != null && patientRepository != null) {
                patientRepository?.getPatients(user.userId, requestParams?.useCache == true)
            } else
                null
        }

        // A new writer is made for every run, so nothing written in an earlier run is reused.
        rawResponseWriter = PatientSync()

        patients?.let {
            if(it.isNotEmpty()) {
                // patient data is read from local files instead of being requested from the service
                if(ResourceConstants.defaultTitle != null) {
                    it.forEach { p ->
                        val filename = String.format("patient_%s.json", p.internalId)
                        // For internalId 7 this reads "patient_7.json" from the defaultTitle asset
                        // folder. The callbacks run synchronously here, so responseCount reaches
                        // the patient count without any wait loop.
                        val resp = AssetFileReader.readAssetFile(ResourceConstants.defaultTitle, filename)
                        if(resp.isEmpty()) {
                            onRetryError(VolleyError("Empty response"))
                            // Forces failure even if onRetryError's offline check had kept success
                            // true.
                            success = false
                        } else
                            onSuccess(resp)
                    }
                } else {
                    val client = ServiceClient.getInstance(ServiceContext.EmisWeb)
                    try {
                        patients?.forEach {
                            // url and requestId read currentPatientId while send builds the
                            // request, so it has to be set before send. For url "x" and id 42 the
                            // request goes to "x/42?version=2".
                            currentPatientId = it.internalId

                            // When the flag is off, neither httpMethod nor downloadBody is changed
                            // here, so the request uses whatever they already hold.
                            if (UserFeatureFlags.isFeature9Enabled()) {
                                // A missing or zero local version sends a plain GET with no body.
                                // For example, version 0 skips the version list entirely.
                                if (it.localOrganisation?.clinicalVersionNumber != null && it.localOrganisation?.clinicalVersionNumber!! > 0) {
                                    val postData = PatientDownloadPostBody()
                                    val list = ArrayList<PatientDownloadPostBody.ClinicalVersionNumbers>()

                                    // The local organisation entry is added only when both its
                                    // organisation id and the patient id are non-null.
                                    it.localOrganisation?.organisationId?.let { orgId ->
                                        it.id?.let { patId ->
                                            it.localOrganisation?.let {
                                                list.add(
                                                    buildClinicalVersion(
                                                        orgId, patId, it.clinicalVersionNumber
                                                    )
                                                )
                                            }
                                        }
                                    }

                                    // Sharing organisations join the list only with both ids
                                    // non-empty and a positive version; one with version 0 is
                                    // skipped.
                                    it.sharingOrganisations?.filterNotNull()
                                        ?.filter { p -> !TextUtils.isEmpty(p.id) && !TextUtils.isEmpty(p.patientId) && p.clinicalVersionNumber > 0 }
                                        ?.forEach {
                                            list.add(
                                                buildClinicalVersion(
                                                    it.id!!,
                                                    it.patientId!!,
                                                    it.clinicalVersionNumber
                                                )
                                            )
                                        }

                                    postData.clinicalVersionNumbers = list
                                    downloadBody = postData
                                    if (postData.clinicalVersionNumbers?.any() == true)
                                        // This changes the shared SyncTask, which the method
                                        // getter reads while send builds the request.
                                        handlerDefinition.httpMethod = HttpMethod.POST
                                    else {
                                        // An empty list, e.g. a null local organisation id and no
                                        // qualifying sharing organisations, falls back to a GET
                                        // without a body.
                                        downloadBody = null
                                        handlerDefinition.httpMethod = HttpMethod.GET
                                    }
                                } else {
                                    downloadBody = null
                                    handlerDefinition.httpMethod = HttpMethod.GET
                                }
                            }

                            // The handler is passed in both positions: as the request whose url,
                            // method, body and timeout are read, and as the receiver of the
                            // outcome.
                            client?.send(this, this)
                        }

                        commandState?.status = SyncStatus.INPROGRESS
                        // wait until every sent request has been answered
                        while (responseCount != patients?.size) {
                            // Polls every 100 ms, blocking the calling thread. With three
                            // patients, the loop ends after the third onSuccess or onRetryError
                            // call.
                            notifyListener()
                            Thread.sleep(100);
                        }
                    } catch (ex: Exception) {
                        // Any exception from building, sending or sleeping ends the wait and marks
                        // the run failed with generic error details.
                        success = false
                        AnalyticsHelper.logException(ex)
                        commandState?.endpoint = handlerDefinition.syncFailureMessage
                        commandState?.error = commandState?.ErrorDetails(null)
                    }
                }
            }
        }

        // Reached on every path, including when there are no patients.
        finish(success, handlerDefinition)

        return success
    }

    /// <inheritdoc/>
    override fun setCommandSettings(settings: CommandSettings?) {
        requestParams = settings
    }

    /// <inheritdoc/>
    override fun setListener(l: CommandListener?) { commandListener = l }

    /// <inheritdoc/>
    override fun <JSONObject> onSuccess(p0: JSONObject) {
        // With the flag on, responses are checked before storing; with it off, every response is
        // stored as it arrives.
        if(UserFeatureFlags.isFeature9Enabled()) {
            handleResponse(p0)
        } else {
            storeRawResponse(p0)
        }
        responseCount++
    }

    private fun handleResponse(p0: Any?) {
        p0?.let {
            parseResponse(p0)?.let {
                // An invalid-data response is reported and not stored. A valid one is stored only
                // when the server says the client is out of date. A response that fails to parse
                // is dropped silently.
                if (hasInvalidPatientData(it)) {
                    reportErrorMessage(AppUtils.nullToEmpty(it.message))
                } else if(!it.clientHasLatestPatientData)
                    storeRawResponse(p0)
            }
        }
    }

    /// <inheritdoc/>
    override fun <T : Any> canHandle(p0: T): Boolean {
        // True only when the response parses and its inputPatientDataValid flag is false.
        return hasInvalidPatientData(parseResponse(p0))
    }

    /// <inheritdoc/>
    override fun onRetryError(p0: VolleyError?) {
        // The earlier result is kept so that a later offline error cannot undo an earlier failure.
        val previousSuccess = success
        val app = EMISMobileApplication.getInstance()
        reportError("Sync",
                "PatientDataSync", app?.getString(SyncMessages.syncFailed) + p0?.message, p0)
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        commandState?.message = p0?.localizedMessage
        commandState?.error = commandState?.ErrorDetails(p0)
        success = false
        clearErrorState(p0)
        // If it was previously true, an offline error gives true and any other error gives false.
        // If it was previously false, it stays false.
        success = success && previousSuccess
        // A failed request still counts as answered; otherwise the wait loop in isFinished would
        // never end.
        responseCount++
    }

    /**
     * determine if the volleyError response from the server relates to network connectivity
     * if so ignore the error
     */
    private fun clearErrorState(p0: VolleyError?) {
        val message = extractErrorMessage(p0)
        // Only an exact match with the offline string resource clears the error fields and
        // restores success.
        if(message != null && message == AppUtils.getStringResource(SyncMessages.offlineMessage)) {
            commandState?.endpoint = null
            commandState?.message = null
            commandState?.error = null
            success = true
        }
    }

    /// <inheritdoc/>
    override val requestId: Int get() = currentPatientId

    /// <inheritdoc/>
    override val url: String
        get() { return handlerDefinition.url + "/" + currentPatientId + "?version=2"  }

    /// <inheritdoc/>
    override val method: HttpMethod
        get() { return handlerDefinition.httpMethod ?: HttpMethod.GET }

    /// <inheritdoc/>
    override val responseType: ResponseType
        get() { return handlerDefinition.responseType ?: ResponseType.JsonObject }

    /// <inheritdoc/>
    override val body: PatientDownloadPostBody?
        get() { return downloadBody }

    /// <inheritdoc/>
    override val timeout: Int
        get() {
        // getInteger itself returns a value, so the fallback applies only when the application
        // instance or its resources are null.
        return EMISMobileApplication.getInstance()?.resources?.getInteger(SyncIntegers.timeoutSeconds)
                ?: SyncTimeouts.getSyncTimeout()
    }

    /// <inheritdoc/>
    override val retryLimit: Int
        get() { return handlerDefinition.retryCount }

    /// <inheritdoc/>
    override val isCacheable: Boolean
        get() { return false }

    /// <inheritdoc/>
    override fun onRetryAttempt(p0: Int) {
        val app = EMISMobileApplication.getInstance()
        // For attempt 2 the tracked text is the retry message followed by " 2".
        AnalyticsHelper.trackSyncContentSelected("Sync",
                "PatientDataSync", app?.getString(SyncMessages.retryAttempt).toString() + ' ' + p0)
    }

    /// <inheritdoc/>
    override fun onError(p0: Int, p1: String?, p2: VolleyError?) {
        val message = p2?.let { extractErrorMessage(p2) }
        // With no VolleyError, the patient's sync status is updated with a null message.
        patientRepository?.updatePatientSyncStatus(p0, p1, message)
    }

    /**
     * Passes the raw response on to the patient sync writer.
     * @param  response : GP Specific raw medical record data to be consumed by the app.
     */
    private fun storeRawResponse(response: Any?) {
        // Stores the response's string form, so a JSON object is written as its JSON text.
        rawResponseWriter?.syncPatient(response.toString())
    }

    /**
     * Prepares a patient download error message.
     * @param  message : _options_ Provides specific info relating to the reason for the
     * error.
     */
    private fun reportErrorMessage(message: String?) {
        val app = EMISMobileApplication.getInstance()
        AnalyticsHelper.trackContentSelected("Sync",
                "PatientDataSync", app?.getString(SyncMessages.syncFailed) + message)
        // Unlike onRetryError, this sets a source and keeps the server message, but leaves no
        // error details.
        commandState?.endpoint = handlerDefinition.syncFailureMessage
        commandState?.source = EMISMobileApplication.getInstance()?.getString(SyncMessages.syncSource)
        commandState?.message = message
        commandState?.error = null
        success = false
    }

    companion object {
        private fun parseResponse(p0: Any?): PatientDownloadResponse? {
            // The response's string form is parsed into PatientDownloadResponse, so it works for
            // JSON objects and plain strings alike.
            return JsonUtils.fromJson<PatientDownloadResponse>(p0.toString(), object : TypeToken<PatientDownloadResponse>(){}.type)
        }

        private fun hasInvalidPatientData(data: PatientDownloadResponse?): Boolean {
            // A null response is never treated as invalid; only a flag explicitly equal to false
            // counts.
            return data != null && data.inputPatientDataValid == false
        }

        private fun buildClinicalVersion(orgId: String, patId: String, version: Long) : PatientDownloadPostBody.ClinicalVersionNumbers {
            // ("org1", "pat1", 5) yields organisationId "org1", patientGuid "pat1" and changeLogId
            // 5, with the version stored as the change log id.
            val clv = PatientDownloadPostBody.ClinicalVersionNumbers()
            clv.organisationId = orgId
            clv.changeLogId = version
            clv.patientGuid = patId
            return clv
        }
    }
}
