/*
 * Books an appointment by posting a BookAppointmentParam to a fixed endpoint and turning the reply
 * into a BookingAppointmentResult. send stores the parameter as the request body, passes this
 * object as both request and callback to the EmisWeb client, and blocks until onSuccess or
 * onRetryError sets finished. It returns the parsed result, or null when parsing fails, the
 * request errors or an exception is thrown.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.BookAppointmentParam
import com.beltalia.emismobile.entities.BookingAppointmentResult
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

/**
 * Handles the request to book an appointment
 */
class BookAppointmentRequest : RequestCallback, ServiceRequest<BookAppointmentParam> {
    private var param : BookAppointmentParam? = null
    private var result: BookingAppointmentResult? = null
    /**
     * Set by the callbacks while the loop in send reads it, hence volatile.
     */
    @Volatile
    private var finished = false
    private val endpoint = "mobile/appointments/book"
    override val method: HttpMethod = HttpMethod.POST
    override val responseType: ResponseType = ResponseType.JsonObject
    /**
     * Never changed in this class, so retryLimit is always 0.
     */
    private var priority = 0

    override val url: String
        get() {
        return endpoint
    }



    override val body: BookAppointmentParam?
        get() {
        return param
    }

    override val timeout: Int
        get() {
        val timeoutInSeconds = EMISMobileApplication.getInstance()?.resources?.getInteger(SyncResources.SyncIntegers.syncTimeout)
        // Falls back to SyncTimeouts only when the application instance or its resources are
        // unavailable.
        return timeoutInSeconds
            ?: SyncTimeouts.getSyncTimeout()
    }

    override val isCacheable: Boolean
        get() {
        return false
    }

    override val retryLimit: Int
        get() {
       return priority
    }

    fun send (bookParam: BookAppointmentParam?): BookingAppointmentResult? {
        param = bookParam

        try {
            val requestService = ServiceClient.getInstance(ServiceContext.EmisWeb)
            requestService?.send(this, this)
            // Polls every 100 ms; the thread stays blocked until a callback runs.
            while (!finished) {
                Thread.sleep(100)
            }

        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
        }

        return result
    }

    override fun <T> onSuccess(t: T) {
        try {
            // A parse failure is logged and leaves result unchanged, but finished is still set so
            // that send returns.
            result = JsonUtils.fromJson(t.toString(), BookingAppointmentResultTypeToken().type) as BookingAppointmentResult?
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
        }
        finished = true
    }

    override fun onRetryError(volleyError: VolleyError?) {
        // Only a non-null error is tracked; finished is set either way and result is left
        // unchanged.
        volleyError?.let {
            AnalyticsHelper.trackContentSelected("Sync", "BookAppointmentRequest",
                EMISMobileApplication.getInstance()?.getString(
                    SyncResources.SyncMessages.bookAppointmentFailed
                ) + volleyError.message)
        }
        finished = true
    }

    override fun onRetryAttempt(i: Int) {
    }

    /**
     * Subclassing TypeToken carries BookingAppointmentResult as the generic type that
     * JsonUtils.fromJson parses into.
     */
    private class BookingAppointmentResultTypeToken : TypeToken<BookingAppointmentResult>() {}

}
