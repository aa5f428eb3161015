/*
 * Sends ServiceRequest objects through VolleyRequests helpers chosen by the request's response
 * type, using a base URL and a header set fixed when the client is built. One client is kept in
 * the companion and replaced whenever getInstance is called with a ServiceContext other than the
 * last one. The init block takes the session's secondary URL or the default resource URL and
 * appends "/hub". For every context except Certificate and External it also builds bearer headers
 * from the cached user's device id.
 */
package com.beltalia.emismobile.framework.serviceaccess.auth

import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.ServiceContext
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceIds
import org.json.JSONObject
import java.util.HashMap

class ServiceClient private constructor(context: ServiceContext) {
    /**
     * Stays null for Certificate and External, and when no application context exists; null is
     * then passed to the helpers.
     */
    var headers : HashMap<String, String>? = null
        private set
    var baseUrl: String? = null
        private set

    fun send (request: ServiceRequest<*>, callback: RequestCallback) {

        // The body is serialized by JsonUtils with the request's isCacheable flag and parsed again
        // into a JSONObject; a null body stays null. Any response type not listed below sends
        // nothing and never calls the callback.
        val data = request.body?.let { JSONObject(JsonUtils.toJsonOrPretty(it, request.isCacheable)) }

        when (request.responseType) {
            ResponseType.JsonObject -> {
                // Most types use baseUrl + "/" + request.url, so url "tasks" becomes the base URL
                // followed by "/hub/tasks".
                VolleyRequests.sendJsonObjectRequest(
                    request,
                    baseUrl + "/" + request.url,
                    data,
                    headers,
                    callback)
            }
            ResponseType.String -> {
                VolleyRequests.sendQueryStringRequest(
                    request,
                    baseUrl + "/" + request.url,
                    data,
                    headers,
                    callback)
            }
            ResponseType.ExternalString -> {
                // ExternalString passes request.url as given, without the base URL.
                VolleyRequests.sendQueryStringRequest(
                    request,
                    request.url,
                    data,
                    headers,
                    callback)
            }

            ResponseType.StringWithPostBody -> {
                // This branch and the JsonArray and Boolean branches pass the JSON as a string
                // rather than as a JSONObject.
                VolleyRequests.sendRawBodyRequest(
                    request,
                    baseUrl + "/" + request.url,
                    data?.toString(),
                    headers,
                    callback)
            }

            ResponseType.JsonArray -> {
                VolleyRequests.sendJsonArrayRequest(
                    request,
                    baseUrl + "/" + request.url,
                    data?.toString(),
                    headers,
                    callback)
            }

            ResponseType.Boolean -> {
                VolleyRequests.sendBooleanRequest(
                    request,
                    baseUrl + "/" + request.url,
                    data?.toString(),
                    headers,
                    callback
                )
            }

            else -> {

            }
        }
    }

    companion object {
        /**
         * Holds the last client and the context it was built for, which getInstance(context)
         * compares against.
         */
        private var instance: ServiceClient? = null
        private var serviceContext: ServiceContext? = null


        fun getInstance(): ServiceClient? {
            return instance
        }

        fun setInstance(instance: ServiceClient?) {
            Companion.instance = instance
        }

        fun getServiceContext(): ServiceContext? {
            return serviceContext
        }

        fun setServiceContext(serviceContext: ServiceContext?) {
            Companion.serviceContext = serviceContext
        }


        /**
         * Contexts are compared by reference. Asking for EmisWeb twice reuses one client, while
         * EmisWeb followed by External builds a new one. On the first call the first check already
         * stores the context, so the second check does not build again.
         */
        fun getInstance(context: ServiceContext): ServiceClient? {
            if (getInstance() == null) {
                setInstance(ServiceClient(context))
                setServiceContext(context)
            }
            if (getServiceContext() !== context) {
                setInstance(ServiceClient(context))
                setServiceContext(context)
            }
            return getInstance()
        }

        private fun buildHeaders() : HashMap<String, String> {
            val headers = HashMap<String, String>()

            // Headers are added only when the cached user has a non-empty device id; otherwise an
            // empty map is returned. The token is trimmed of spaces and of control characters at
            // or below the space character.
            UserSessionCache.user?.deviceId.let {
                if (!it.isNullOrEmpty()) {
                    headers["Accept"] = "application/json"
                    headers["Authorization"] = "Bearer " + it.trim { ch -> ch <= ' ' }
                    headers["Content-Type"] = "application/json; charset=utf-8"
                    "Bearer " + it.trim { ch -> ch <= ' ' }
                    }
            }
            return headers
        }


    }

    init {
        // Without an application context, baseUrl and headers both stay null.
        val appContext = EMISMobileApplication.instance?.appContext
        if (appContext != null) {
                baseUrl = UserSessionCache.secondaryUrl
                // An empty secondary URL falls back to the default base URL resource.
                if (baseUrl?.isEmpty() == true)
                {
                    baseUrl = appContext.getString(ResourceIds.StringIds.defaultBaseUrl)
                }

            // Applied after the fallback, so a URL from either source gets the "/hub" suffix.
            baseUrl = baseUrl + "/hub"

            // Headers are built only here, so a later change of device id takes effect only when a
            // new client is created.
            when (context) {
                ServiceContext.Certificate -> {

                }

                ServiceContext.EmisWeb -> {
                    headers = buildHeaders()
                }

                ServiceContext.External -> {
                    // Clears the base URL that was set above.
                    baseUrl = ""

                }

                else -> {
                    headers = buildHeaders()
                }
            }
        }



    }
}
