/*
 * Receives a request's outcome: a typed success, a final error, or each retry number.
 */
package com.beltalia.emismobile.framework.serviceaccess.auth

import com.android.volley.VolleyError

interface RequestCallback {
    fun <T> onSuccess(response: T)

    fun onRetryError(error: VolleyError?)

    fun onRetryAttempt(retryCount: Int)

}
