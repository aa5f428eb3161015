/*
 * Volley retry policy that doubles the timeout on each retry and reports each retry to an optional
 * RequestCallback. A given request supplies the starting timeout and the retry limit; without one,
 * 2500 ms and one retry apply.
 */
package com.beltalia.emismobile.framework.serviceaccess.auth

import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest

class ServiceRetryPolicy (request: ServiceRequest<*>? = null,
                          private val callback: RequestCallback? = null
)  :
    RetryPolicy  {

    private var currentTimeoutMs  =  2500
    private var retryCount = 0

    /**
     * A multiplier of 1 adds the current timeout to itself, which doubles it.
     */
    private val backoffMultiplier = 1f

    // The max number of retries to attempt before giving up.
    private var maxRetries = 1

    //required
    override fun getCurrentTimeout() : Int {
        return currentTimeoutMs
    }

    //required
    override fun getCurrentRetryCount(): Int {
        return retryCount
    }

    //required
    override fun retry(error: VolleyError) {
        // With timeout 2500 and limit 1, the first retry sets the count to 1 and the timeout to
        // 5000, then calls onRetryAttempt(1). The second retry sets 2 and 10000 and rethrows, so
        // Volley stops retrying and delivers the error.
        retryCount++
        currentTimeoutMs += (currentTimeoutMs * backoffMultiplier).toInt()
        if (retryCount > maxRetries) {
            throw error
        }
        callback?.onRetryAttempt(retryCount)
    }

    companion object{

    }

    /**
     * Runs after the field initializers, so the request's values replace the defaults.
     */
    init{
        request?.let{
            currentTimeoutMs = request.timeout
            maxRetries = request.retryLimit
        }
    }

}
