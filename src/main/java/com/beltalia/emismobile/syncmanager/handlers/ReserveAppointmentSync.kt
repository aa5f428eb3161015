/*
 * Reserves an appointment as a blocking call. reserveAppointment stores the post body, sends this
 * object through the service client as both request and callback, and polls every 100 ms until a
 * callback sets finished. The client reads the POST endpoint, JSON object response type,
 * non-cacheable flag and timeout from this object's properties. onSuccess parses the response into
 * result, while onRetryError only logs and sets finished. The method returns null straight away
 * when no service client is available.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ReserveAppointmentPostBody
import com.beltalia.emismobile.entities.ReserveAppointmentResult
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

internal class ReserveAppointmentSync : RequestCallback, ServiceRequest<ReserveAppointmentPostBody> {

    override val retryLimit: Int
        get() {
        return responseCode
    }

    override val timeout: Int
        get() {
        // Uses the resource integer when the application and its resources exist; otherwise the
        // shared sync default applies.
        return EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.timeoutSeconds)
                ?: SyncTimeouts.getSyncTimeout()
    }

    override val body: ReserveAppointmentPostBody?
        get() {
        return postBody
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

    /**
     * Volatile so the polling loop sees the write made by a callback on another thread.
     */
    @Volatile
    private var finished = false
    private var result: ReserveAppointmentResult? = null

    private var postBody: ReserveAppointmentPostBody? = null

    private val endpoint = "mobile/appointments/reserve"
    override val method = HttpMethod.POST
    override val responseType = ResponseType.JsonObject


    fun reserveAppointment(appointment: ReserveAppointmentPostBody?): ReserveAppointmentResult? {

        // Stored before send so the body getter returns it when the client builds the request.
        postBody = appointment
        try {
            // Returning here skips the wait entirely, since nothing was sent.
            val serviceClient = ServiceClient.getInstance(ServiceContext.EmisWeb) ?: return null
            serviceClient?.send(this, this)

            // Block until one of the request callbacks marks the request as finished
            while (!finished) {
                Thread.sleep(100)
            }
        } catch (ex: Exception) {
            // An exception, such as an interrupt during sleep, ends the wait, and whatever result
            // holds is returned.
            AnalyticsHelper.logException(ex)
        }
        return this.result
    }

    override fun <T> onSuccess(result: T) {
        try {
            // A parse failure is logged and leaves result unchanged, but finished is still set
            // below.
            this.result = JsonUtils.fromJson(result.toString(), object : TypeToken<ReserveAppointmentResult>() {}.type) as ReserveAppointmentResult?
        } catch (ex: Exception) {
            AnalyticsHelper.logException(ex)
        }
        finished = true
    }

    override fun onRetryError(error: VolleyError?) {
        AnalyticsHelper.trackContentSelected("Sync", "ReserveAppointmentSync", EMISMobileApplication.getInstance()?.getString(SyncResources.SyncMessages.reserveAppointmentFailed) + error?.message)
        // result is not cleared here, so it keeps any value it already held, which is null on a
        // fresh instance.
        finished = true
    }

    /**
     * Retry attempts are not tracked.
     */
    override fun onRetryAttempt(attempt: Int) {

    }


}
