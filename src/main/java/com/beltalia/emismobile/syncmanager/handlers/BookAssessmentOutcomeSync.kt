/*
 * Posts one book-assessment outcome body to the EmisWeb service and lets the caller block until a
 * reply arrives. sendAndWait copies the constructor's body into the field that the body getter
 * returns. It then hands this object to the client as both request and callback, and polls the
 * done flag every 100 ms. onSuccess and onRetryError both set done, and that is what ends the
 * wait.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.android.volley.VolleyError
import com.beltalia.emismobile.entities.BookAssessmentOutcomePostBody
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.config.SyncTimeouts

class BookAssessmentOutcomeSync : RequestCallback, ServiceRequest<BookAssessmentOutcomePostBody> {

    /**
     * The callback thread writes done while the waiting loop reads it; Volatile makes the write
     * visible to the polling thread.
     */
    @Volatile
    private var done = false
    private var retries = 0
    private lateinit var bookAssessmentRequestBody: BookAssessmentOutcomePostBody
    private val bookAssessmentOutcomePostBody: BookAssessmentOutcomePostBody

    // Sends the request and blocks until a success or failure callback arrives
    fun sendAndWait(): Boolean {
        // The body getter reads this lateinit field, so it must be assigned before send; reading
        // it earlier throws UninitializedPropertyAccessException.
        bookAssessmentRequestBody = bookAssessmentOutcomePostBody

        try {
            val client = ServiceClient.getInstance(ServiceContext.EmisWeb) ?: return false
            client.send(this, this)

            // The loop has no time limit; it ends only when a callback sets done or an exception,
            // such as an interrupt during sleep, is thrown.
            while (!done) {
                Thread.sleep(100)
            }
        } catch (e: Exception) {
            AnalyticsHelper.logException(e)
        }

        // False when no client is available or an exception ends the wait before any callback. A failure callback also
        // sets done, so true means a reply came back, not that the post succeeded.
        return done
    }

    override fun <T> onSuccess(result: T) {
        done = true
    }

    override fun onRetryError(error: VolleyError?) {
        AnalyticsHelper.trackContentSelected(
            "Sync",
            "BookAssessmentRequest",
            AppUtils.getStringResource(SyncResources.SyncMessages.bookAssessmentFailed)
        )

        done = true
    }

    override fun onRetryAttempt(attempt: Int) {}

    override val url: String
        get() = "mobile/patient-admin/outcomes/bookAssessment"

    override val method: HttpMethod
        get() = HttpMethod.POST

    override val responseType: ResponseType
        get() = ResponseType.JsonObject

    override val timeout: Int
        get() = SyncTimeouts.getSyncTimeout()

    /**
     * retries is never changed from 0 here, so the request reports a retry limit of 0.
     */
    override val retryLimit: Int
        get() = retries

    override val body: BookAssessmentOutcomePostBody
        get() = bookAssessmentRequestBody

    override val isCacheable: Boolean
        get() = false

    constructor(bookAssessmentOutcomePostBody: BookAssessmentOutcomePostBody) {
        this.bookAssessmentOutcomePostBody = bookAssessmentOutcomePostBody
    }
}
