/*
 * Runs one patient search request and blocks the caller until the callback arrives. searchPatient
 * fills a PatientSearchParam exposed as body, sends this object through ServiceClient as both
 * request and callback, and polls the volatile finished flag. onSuccess and onRetryError set
 * result and finished, and searchPatient returns result, which is null when the request fails.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSearchParam
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.entities.enums.PatientFindModeEnum
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.SyncResources.SyncIntegers
import com.beltalia.emismobile.syncmanager.SyncResources.SyncMessages
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.google.gson.reflect.TypeToken

class PatientSearchTask : RequestCallback, ServiceRequest<PatientSearchParam> {
    private val endpoint = "api/patients/search"
    override val method: HttpMethod = HttpMethod.GET
    override val responseType: ResponseType = ResponseType.String
    override val retryLimit: Int = 0
    @Volatile
    private var finished = false
    private var result: PatientDetails? = null
    private var searchParams: PatientSearchParam? = null
    /**
     * Starts as all active patients; once searchPatient switches it to all patients, it stays that
     * way for this instance.
     */
    private var patientFindMode: Int = PatientFindModeEnum.ALL_ACTIVE_PATIENTS.value.toInt()
    private var patientSearchText: String = ""
    private var addressSearchText: String = ""

    override val url: String
        get() = endpoint

    override val timeout: Int
        get() {
            val eMISMobileApplication = EMISMobileApplication.getInstance()
            return eMISMobileApplication?.resources?.getInteger(SyncIntegers.syncTimeout)
                ?: SyncTimeouts.getSyncTimeout()
        }

    /**
     * Expects at least three entries: page number, patient search text and address search text;
     * null texts become empty strings, so ["1", null, "Main"] searches page 1 with empty patient
     * text and address text Main.
     */
    fun searchPatient(searchItem: Array<String?>): PatientDetails? {
        val requestPageNumber = searchItem[0]
        patientSearchText = searchItem[1] ?: ""
        addressSearchText= searchItem[2] ?: ""

        searchParams = PatientSearchParam()
        searchParams?.addressSearchText = addressSearchText
        searchParams?.patientSearchText = patientSearchText
        searchParams?.requestedPageNumber = requestPageNumber
        searchParams?.pageSize = ResourceConstants.pageSize.toString()

        // Sessions for which isSessionIdAtLeast(9) holds search all patients instead of only
        // active ones.
        if (AppUtils.isSessionIdAtLeast(9)) patientFindMode = PatientFindModeEnum.ALL_PATIENTS.value.toInt()

        searchParams?.patientFindMode = patientFindMode

        try {
            ServiceClient.getInstance(ServiceContext.EmisWeb)?.send(this, this)
            // Waits in 100 ms steps until a callback sets finished; an exception, including an
            // interrupt, also ends the wait.
            while (!finished) {
                Thread.sleep(100)
            }
        } catch (e: Exception) {
            finished = true
            AnalyticsHelper.logException(e)
        }

        return result
    }

    /**
     * finished is set even when parsing fails, so searchPatient stops waiting and returns the
     * earlier result, which is null for a new task.
     */
    override fun <JSONObject> onSuccess(response: JSONObject) {
        try {
            result = JsonUtils.fromJson(
                response.toString(),
                PatientDetailsTypeToken().type
            )
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
        }
        finished = true
    }

    override fun onRetryError(e: VolleyError?) {
        val eMISMobileApplication = EMISMobileApplication.getInstance()
        // The analytics label holds only the search error message.
        AnalyticsHelper.trackContentSelected(
            "Sync",
            "PatientSearchSync",
            eMISMobileApplication?.getString(SyncMessages.patientSearchError)
                .toString()
        )
        // Clears result so that a failed search returns null.
        result = null
        finished = true
    }

    /**
     * This class is used to generate the type of the result so that we know how to parse the results
     */
    class PatientDetailsTypeToken internal constructor() : TypeToken<PatientDetails?>()

    override val body: PatientSearchParam?
        get() = searchParams

    override fun onRetryAttempt(attemptNumber: Int) {
    }

    override val isCacheable: Boolean
        get() = false
}
