package com.beltalia.emismobile.framework.serviceaccess.request

import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.ResponseType

/**
 * Declared out T, so a request with a specific body type can be used where a ServiceRequest<Any>
 * is expected.
 */
interface ServiceRequest<out T : Any> {

    /**
     * The url we are trying to send the request to.
     */
    val url: String

    /**
     * The [HttpMethod] we are using for our request.
     */
    val method: HttpMethod

    /**
     * The [ResponseType] of the response we are trying to deserialise.
     */
    val responseType: ResponseType

    /**
     * The body we are sending along as part of the request, if any.
     */
    val body: T?

    val timeout: Int

    /**
     * Read by the request layer alongside timeout and retryLimit for each request.
     */
    val isCacheable: Boolean

    val retryLimit: Int
}
