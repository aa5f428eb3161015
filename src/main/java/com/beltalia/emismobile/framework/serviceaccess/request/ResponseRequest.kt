package com.beltalia.emismobile.framework.serviceaccess.request

import com.android.volley.VolleyError
import com.beltalia.emismobile.framework.serviceaccess.auth.RequestCallback

/**
 * T is the request body type only; responses are not typed by T.
 */
internal interface ResponseRequest<T : Any> : RequestCallback, ServiceRequest<T> {

    /**
     * Takes Any because the response shape follows responseType rather than T.
     */
    fun onResponse(data: Any?)

    /** The parsed answer, handed on to onSuccess. */
    fun handleResponse(response: Any?) = onSuccess(response)

    /** The failure, handed on to onRetryError. */
    fun handleError(error: VolleyError?) = onRetryError(error)
}
