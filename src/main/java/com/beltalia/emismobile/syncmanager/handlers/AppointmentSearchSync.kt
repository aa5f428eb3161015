/*
 * Runs an appointment search as a blocking call. searchAppointments stores the parameters and
 * hands this object to the service client as both the request description and its callback, then
 * polls every 100 ms until a callback sets finished. The client reads the POST endpoint, JSON
 * object response type, non-cacheable flag and timeout from this object's properties. onSuccess
 * parses the response into searchResult and onRetryError clears it, so the caller gets the parsed
 * result or null. finished is never reset, so a second call on the same instance returns at once
 * with the earlier result.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.AppointmentSearchParam
import com.beltalia.emismobile.entities.AppointmentSearchResult
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts
import com.google.gson.reflect.TypeToken

internal class AppointmentSearchSync : RequestCallback, ServiceRequest<AppointmentSearchParam> {
    override val retryLimit: Int
        get() {
        return responseCode
    }

    override val timeout: Int
        get() {
        // The resource integer is used when the application instance and its resources exist;
        // otherwise the shared sync default applies.
        return EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.timeoutSeconds)
                ?: SyncTimeouts.getSyncTimeout()
    }

    override val body: AppointmentSearchParam?
        get() {
        return this.searchParam
    }

    override val url: String
        get() {
        return this.endpoint
    }



    override val isCacheable: Boolean
        get() {
        return false
    }

    private var responseCode = 0
    private var searchResult: AppointmentSearchResult? = null
    /**
     * Volatile so the polling loop sees the write made by a callback running on another thread.
     */
    @Volatile
    private var finished = false
    private var searchParam: AppointmentSearchParam? = null

    private val endpoint = "mobile/appointments/search"
    override val method = HttpMethod.POST
    override val responseType = ResponseType.JsonObject

    fun searchAppointments(searchParam: AppointmentSearchParam?): AppointmentSearchResult? {
        // Stored before send so the body getter returns these parameters when the client builds
        // the request.
        this.searchParam = searchParam

        try {
            val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb)
            // The same object is passed twice: as the request whose properties the client reads
            // and as the callback that receives the outcome.
            serviceClient?.send(this, this)

            // Block until one of the request callbacks marks the request as finished
            while (!finished) {
                // The wait has no limit of its own; it ends only when onSuccess or onRetryError
                // runs, or when an exception such as an interrupt is thrown.
                Thread.sleep(100)
            }
        } catch (ex: Exception) {
            AnalyticsHelper.logException(ex)
            // After an exception searchResult keeps whatever it held, which is null on a fresh
            // instance.
            finished = true
        }

        return searchResult
    }

    override fun <T> onSuccess(result: T) {
        try {
            // Parses the string form of the result with a Gson TypeToken; a parse failure is
            // logged and leaves searchResult unchanged, but finished is still set below.
            searchResult = JsonUtils.fromJson(result.toString(), object : TypeToken<AppointmentSearchResult>() {}.type) as AppointmentSearchResult?
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
        }
        finished = true
    }

    override fun onRetryError(error: VolleyError?) {
        AnalyticsHelper.trackContentSelected("Sync", "SearchAppointmentSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.searchAppointmentFailed) + error?.message)
        // Cleared so the search returns null once retries are exhausted.
        searchResult = null
        finished = true
    }

    override fun onRetryAttempt(attempt: Int) {
        // Only records the attempt number for analytics.
        AnalyticsHelper.trackSyncContentSelected("Sync", "SearchAppointmentSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.retryAttempt) + " " + attempt)
    }
}
