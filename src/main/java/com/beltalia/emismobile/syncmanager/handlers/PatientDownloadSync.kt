/*
 * Fetches one patient's record from the EmisWeb service and blocks the calling thread until the
 * asynchronous reply arrives. download takes the GUID from the search details and reads any stored
 * copy of the patient. When feature 9 is on and that copy carries a clinical version number, it
 * switches the request to POST with a body of per-organisation version numbers, so the response
 * can say whether the device already holds the latest data. The same object is both the request
 * description and the callback: ServiceClient reads url, method, body and timeout from it, and
 * onSuccess or onRetryError fill patientDetails and set the volatile done flag that ends the
 * polling loop.
 */
package com.beltalia.emismobile.syncmanager.handlers

import android.text.TextUtils
import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.ErrorResponse
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientDownloadPostBody
import com.beltalia.emismobile.entities.PatientDownloadResponse
import com.beltalia.emismobile.entities.PatientSearchAddedDetails
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.ResourceUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.batch.PatientDetailsParser
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.nio.charset.StandardCharsets

class PatientDownloadSync : RequestCallback, ServiceRequest<Any> {
    private var patientGuid = ""
    /**
     * Volatile so the polling loop in download sees the write made by a callback; the loop can
     * only end when another thread sets it.
     */
    @Volatile
    private var done = false
    @Volatile
    private var patientDetails: PatientDetails? = null
    /**
     * Also returned as retryLimit, so the retry limit for this request is 1.
     */
    private val version = 1;
    private var searchDetails: PatientSearchAddedDetails? = null
    /**
     * Starts as GET, and download switches it to POST only when it builds a version body; nothing
     * resets it, so a reused instance keeps POST.
     */
    private var httpMethod: HttpMethod = HttpMethod.GET
    private var postBody: PatientDownloadPostBody? = null
    override val responseType = ResponseType.JsonObject
    override val retryLimit: Int
        get() = version

    /**
     * A concrete subclass, so Gson's TypeToken captures PatientDownloadResponse as the target type
     * for JsonUtils.fromJson in onSuccess.
     */
    class PatientDownloadResponseType : TypeToken<PatientDownloadResponse>() {}

    override val url: String
        get() {
            // The version query string parameter is added only when the feature is enabled.
            if (!UserFeatureFlags.isFeature23Enabled()) {
                // For GUID g1 this gives mobile/patients/g1, or mobile/patients/g1?version=2 with
                // the feature on; before download sets patientGuid, the path ends in
                // mobile/patients/.
                return String.format("mobile/patients/%s", patientGuid)
            } else {
                return String.format("mobile/patients/%s?version=2", patientGuid)
            }
        }

    override val method: HttpMethod
        get() {
            return httpMethod
        }

    fun download(addedDetails: Any?): PatientDetails {
        // A non-null argument of any other type throws ClassCastException here, before the try
        // block, so it reaches the caller.
        searchDetails = addedDetails as PatientSearchAddedDetails?
        patientDetails = PatientDetails()
        // Without a GUID in the search details, patientGuid keeps its previous value, which is
        // empty on a new instance.
        if (searchDetails != null && searchDetails!!.patientGuid != null) {
            patientGuid = searchDetails!!.patientGuid
        }

        try {
            val localPatientDetails = this.loadLocalPatient()

            if (UserFeatureFlags.isFeature9Enabled() && localPatientDetails != null) {

                // If the local organisation has a clinical version number, a POST request is sent
                // with the version details of the local and sharing organisations.
                if (localPatientDetails.localOrganisation?.clinicalVersionNumber.toString().isNotEmpty()
                        && localPatientDetails.localOrganisation?.clinicalVersionNumber.toString() != "0") {
                    // When localOrganisation is null, the check above compares the text "null",
                    // which passes, so POST is still chosen and the body holds only sharing
                    // organisations.
                    httpMethod = HttpMethod.POST

                    val body = PatientDownloadPostBody()
                    val clinicalVersionNumberArray = ArrayList<PatientDownloadPostBody.ClinicalVersionNumbers>()
                    if (localPatientDetails.localOrganisation != null) {
                        val organisationGuid = localPatientDetails.id;
                        if (organisationGuid != null)
                            // The local entry pairs the organisation's organisationId with the
                            // stored patient's id; if either !! value is null, the exception is
                            // caught below and the empty details are returned without any request.
                            clinicalVersionNumberArray.add(createVersionNumbers(localPatientDetails.localOrganisation?.organisationId!!, organisationGuid, localPatientDetails.localOrganisation?.clinicalVersionNumber!!))
                    }

                    if (localPatientDetails.sharingOrganisations != null) {
                        // Each sharing organisation adds an entry only when both its id and its
                        // patientId are non-null; all others are skipped.
                        localPatientDetails.sharingOrganisations?.forEach { organisationDetails ->
                            var organisationGuid = organisationDetails.id
                            if (organisationGuid != null) {
                                var patientId = organisationDetails.patientId
                                if (patientId != null) {
                                    clinicalVersionNumberArray.add(createVersionNumbers(organisationGuid, patientId, organisationDetails.clinicalVersionNumber))
                                }
                            }
                        }
                    }

                    body.clinicalVersionNumbers = clinicalVersionNumberArray
                    // The body getter returns this value; on the GET path it stays null.
                    postBody = body
                }
            }

            val client: ServiceClient? = ServiceClient.getInstance(ServiceContext.EmisWeb);
            // The object is handed over both as the request and as the callback.
            client?.send(this, this)

            // The wait has no limit of its own; it ends only when onSuccess or onRetryError sets
            // done.
            while (!done) {
                Thread.sleep(100)
            }
        } catch (e: Exception) {
            // Any exception, including an interrupt during the sleep, is logged, and the details
            // held so far are returned.
            AnalyticsHelper.logException(e);
        }

        return patientDetails!!;
    }

    /**
     * The type parameter named JSONObject shadows the class name, so response can be any type and
     * only its toString() text is parsed.
     */
    override fun <JSONObject> onSuccess(response: JSONObject) {
        if (response != null) {
            if (UserFeatureFlags.isFeature9Enabled()) {
                val result: PatientDownloadResponse? = JsonUtils.fromJson(response.toString() , PatientDownloadResponseType().type)
                if (result != null && !result.inputPatientDataValid) {
                    var message = result.message
                    if (TextUtils.isEmpty(message)) {
                        message = ""
                    }

                    if(patientGuid.isNotEmpty()) {
                        AnalyticsHelper.trackContentSelected("Sync", "UnschedulePatientSync", "${EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.unscheduleMessage)}$message")
                    }
                    done = true
                    // Returns here, so the match mark below is not set and the search shows the
                    // patient as not found.
                    patientDetails?.isTemporary = false
                    return
                } else if (result != null && !result.clientHasLatestPatientData) {
                    patientDetails = PatientDetailsParser.loadPatientDetails(response.toString());
                    done = true
                } else {
                    // Already have latest data version so just load from database
                    if (this.loadLocalPatient() != null) {
                        patientDetails = this.loadLocalPatient()
                    }
                    done = true
                }
            } else {
                // With feature 9 off, every response is parsed directly, with no version flags
                // read.
                patientDetails = PatientDetailsParser.loadPatientDetails(response.toString());
                done = true
            }
        }
        // Marks the downloaded or stored details as a match; the search screen reports a patient
        // without this mark as not found.
        patientDetails?.isTemporary = true
    }

    override val body: Any?
        get() = postBody
    override val timeout: Int
        get() = EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.timeoutSeconds) ?: SyncTimeouts.getSyncTimeout()

    override fun onRetryAttempt(retryNumber: Int) {
        AnalyticsHelper.trackSyncContentSelected("Sync", "UnschedulePatientSync", "${EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.retryMessage)} $retryNumber")
    }

    override fun onRetryError(error: VolleyError?) {
        if(patientGuid.isNotEmpty()) {
            AnalyticsHelper.trackContentSelected("Sync", "UnschedulePatientSync", "${EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.unscheduleMessage)}${error?.message}")
        }

        done = true
        val analyticVal = parseErrorMessage(error);
        if (analyticVal != null) {
            // Only an error text equal to the invalid-patient resource string is copied into
            // displayName; any other text is dropped.
            if (analyticVal == ResourceUtils.getStringResource(SyncResources.SyncMessages.invalidPatientMessage)){
                patientDetails?.displayName = analyticVal;
            }
        }
        // isTemporary false means the search reports the patient as not found.
        patientDetails?.isTemporary = false;
    }

    override val isCacheable: Boolean
        get() = false

    private fun loadLocalPatient(): PatientDetails? {
        return SyncDataAccessProvider.createClinicalRecordStore().findPatientByIdentifier(patientGuid)
    }

    companion object {
        /**
         * Builds one version entry; the clinical version number is stored under changeLogId.
         */
        private fun createVersionNumbers(organisationId: String, patientGuid: String, clinicalVersionNumber: Long): PatientDownloadPostBody.ClinicalVersionNumbers {
            val clinicalVersionNumbers = PatientDownloadPostBody.ClinicalVersionNumbers()
            clinicalVersionNumbers.organisationId = organisationId
            clinicalVersionNumbers.changeLogId = clinicalVersionNumber
            clinicalVersionNumbers.patientGuid = patientGuid
            return clinicalVersionNumbers
        }

        /**
         * Reads the error body as UTF-8 JSON and takes the first issue's details text. It returns
         * that text's errorMessage when the text parses as JSON, or the raw text when parsing
         * throws JsonSyntaxException. It returns null when there is no body, no issue or no
         * details, or when parsing the outer body fails.
         */
        private fun parseErrorMessage(error: VolleyError?): String? {
            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    val message = String(error.networkResponse.data, StandardCharsets.UTF_8)
                    val errorResponse: ErrorResponse = JsonUtils.fromJson(message, (object : TypeToken<ErrorResponse?>() {}).type)
                    val details = errorResponse.issue?.firstOrNull()?.details
                    if (details != null) {
                        return try {
                            val errorDetails: ErrorResponse.ErrorDetails = JsonUtils.fromJson(details.text, (object : TypeToken<ErrorResponse.ErrorDetails?>() {}).type)
                            errorDetails.errorMessage
                        } catch (je: JsonSyntaxException) {
                            details.text
                        }
                    }
                } catch (e: Exception) {
                    AnalyticsHelper.logException(e);
                }
            }
            return null
        }
    }
}
