/*
 * Builds Volley requests from a ServiceRequest and queues them on TokenHttpClient. Each send
 * method picks a request shape: a JSON object or array parsed from the reply, a query string built
 * from JSON parameters, a raw string or byte body, a Boolean reply, or a photo upload. Every
 * sender uses the request's method, sets a ServiceRetryPolicy built from the request and callback,
 * and enqueues only when TokenHttpClient.Holder has an instance. Replies return through private
 * listener helpers. A ResponseRequest first receives a stored value through onResponse and then
 * gets handleResponse or handleError; other requests report to the RequestCallback through
 * onSuccess or onRetryError.
 */
package com.beltalia.emismobile.framework.serviceaccess.auth

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.JsonRequest
import com.android.volley.toolbox.StringRequest
import com.beltalia.emismobile.entities.ResponseType
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.framework.serviceaccess.request.PatientDownloadRequest
import com.beltalia.emismobile.framework.serviceaccess.request.ResponseRequest
import com.beltalia.emismobile.framework.serviceaccess.request.ServiceRequest
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields, so each call builds an independent Volley request that shares nothing with
 * earlier ones.
 */
object VolleyRequests {

    /**
     * Sends jsonRequest as a JSON object body and parses the reply into a JSONObject, or null when
     * the reply body is empty. requestId stays 0 unless the request is a PatientDownloadRequest,
     * and it is passed along to both listeners.
     */
    fun sendJsonObjectRequest(request: ServiceRequest<*>, url: String?,
                              jsonRequest: JSONObject?,
                              headerMap: HashMap<String, String>?,
                              callback: RequestCallback) {
        // The body is read when the request is built, so the same value reaches onResponse whether
        // the call succeeds or fails.
        val responseBody = if (request is ResponseRequest<*>) {
            request.body
        } else {
            null
        }
        val requestId = if (request is PatientDownloadRequest) request.requestId else 0

        val jsonObjRequest: Request<*> = object : JsonObjectRequest(
                request.method.value, url, jsonRequest,
                Response.Listener { response: JSONObject? ->
                    onJsonObjectResponse(request, responseBody, callback, requestId, response)
                },
                Response.ErrorListener { error: VolleyError ->
                    onJsonObjectError(request, responseBody, callback, requestId, error)
                }) {

            // A null headerMap becomes an empty map, so Volley adds no caller headers; the other
            // senders repeat this rule.
            override fun getHeaders(): Map<String, String> {
                return headerMap ?: HashMap()
            }

            // Decodes the bytes with the charset named in the Content-Type header, defaulting to
            // UTF-8. An empty reply body succeeds with null instead of failing in the JSONObject
            // constructor. Malformed JSON becomes a ParseError, which Volley delivers to the error
            // listener.
            override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject?> {
                return try {
                    val jsonString = String(response.data,
                            Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")))
                    Response.success(
                            if (jsonString.isNotEmpty()) JSONObject(jsonString)
                            else null,
                            HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    Response.error(ParseError(e))
                } catch (je: JSONException) {
                    Response.error(ParseError(je))
                }
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }
        }

        // The policy is set before queuing so that it governs the first attempt as well as any
        // retries.
        jsonObjRequest.retryPolicy = ServiceRetryPolicy(request, callback)
        // With no TokenHttpClient instance the request is dropped, and neither listener ever
        // fires.
        if (TokenHttpClient.Holder.getInstance() != null) {
            TokenHttpClient.addToRequestQueue(jsonObjRequest)
        }
    }

    /**
     * A ResponseRequest handles its own reply; otherwise the callback gets onSuccess first, and a
     * callback that is also a PatientDownloadRequest then receives onError with requestId and a
     * status string.
     */
    private fun onJsonObjectResponse(request: ServiceRequest<*>, responseBody: Any?, callback: RequestCallback, requestId: Int, response: JSONObject?) {
        if (request is ResponseRequest<*>) {
            request.onResponse(responseBody)
            request.handleResponse(response)
        } else {
            callback.onSuccess(response)
            if (callback is PatientDownloadRequest) {
                // canHandle is asked only for a non-null reply; a null reply counts as false, so
                // the status passed on is "0", while an accepted reply gives "1".
                val canHandle = response?.let { (callback as? PatientDownloadRequest)?.canHandle(it) } ?: false
                (callback as? PatientDownloadRequest)?.onError(requestId, if (canHandle) "1" else "0", null)
            }
        }
    }

    /**
     * A ResponseRequest still gets the stored body before handleError, as on success; other
     * requests go to onRetryError, and a PatientDownloadRequest callback also receives onError
     * with status "1" and the error.
     */
    private fun onJsonObjectError(request: ServiceRequest<*>, responseBody: Any?, callback: RequestCallback, requestId: Int, error: VolleyError) {
        if (request is ResponseRequest<*>) {
            request.onResponse(responseBody)
            request.handleError(error)
        } else {
            callback.onRetryError(error)
            if (callback is PatientDownloadRequest) {
                (callback as? PatientDownloadRequest)?.onError(requestId, "1", error)
            }
        }
    }

    /**
     * Sends a request whose parameters travel only in the URL and hands the reply text to the
     * callback, even when the request is a ResponseRequest. The URL start depends on responseType:
     * String appends "?" to url, ExternalString uses url unchanged, and any other type starts from
     * an empty string.
     */
    fun sendQueryStringRequest(request: ServiceRequest<*>, url: String?,
                               paramValues: JSONObject?,
                               headerMap: HashMap<String, String>?,
                               callback: RequestCallback) {
        val timeout = request.timeout
        val method = request.method
        val maxRetries = request.retryLimit

        var fullUrl = ""
        fullUrl += when {
            // For example, url "svc/list" becomes "svc/list?", so the first parameter can follow
            // directly.
            request.responseType == ResponseType.String -> {
                "$url?"
            }
            request.responseType == ResponseType.ExternalString -> {
                url
            }
            else -> {
                ""
            }
        }


        // Appends every parameter with a non-empty value to the query string
        var isFirst = true
        // Keys come in the order the JSONObject iterator yields them. Values that are the empty
        // string are skipped, and values are URL-encoded as UTF-8 (a space becomes "+"); keys are
        // not encoded. With url "u", String type and {"a":"x y","b":"","c":"1"}, the result is
        // "u?a=x+y&c=1".
        if (paramValues != null) {
            val keys = paramValues.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                try {
                    if (isFirst) {
                        if (paramValues.getString(key) != "") {
                            fullUrl += key + "=" + URLEncoder.encode(paramValues.getString(key), "UTF-8")
                        }
                    } else {
                        if (paramValues.getString(key) != "") {
                            // This check covers a first key whose value was empty: isFirst is
                            // already false by then, so without it {"a":"","c":"1"} would give
                            // "u?&c=1" instead of "u?c=1".
                            fullUrl += if (fullUrl.endsWith("?")) {
                                key + "=" + URLEncoder.encode(paramValues.getString(key), "UTF-8")
                            } else {
                                "&$key=" + URLEncoder.encode(paramValues.getString(key), "UTF-8")
                            }
                        }

                    }
                    // A JSONException or encoding error jumps past this line, so that parameter is
                    // left out and the next key is still treated as the first.
                    isFirst = false
                } catch (e: JSONException) {

                } catch (e2: UnsupportedEncodingException) {

                }

            }
        }

        // The reply text goes unparsed to onStringResponse, and getBody is not overridden, so the
        // parameters exist only in the URL.
        val jsonObjRequest: Request<*> = object : StringRequest(
                method.value, fullUrl,
                Response.Listener { response: String? ->
                    onStringResponse(callback, response)
                },
                Response.ErrorListener { error: VolleyError ->
                    onStringError(callback, error)
                }) {
            override fun getHeaders(): Map<String, String> {
                return headerMap ?: HashMap()
            }
        }

        jsonObjRequest.retryPolicy = ServiceRetryPolicy(request, callback)


        if (TokenHttpClient.Holder.getInstance() != null) {
            TokenHttpClient.addToRequestQueue(jsonObjRequest)
        }
    }

    private fun onStringResponse(callback: RequestCallback, response: String?) {
        callback.onSuccess(response)
    }

    /**
     * Volley calls this once the retry policy stops retrying, or directly for errors it does not
     * retry, such as a ParseError.
     */
    private fun onStringError(callback: RequestCallback, error: VolleyError) {
        callback.onRetryError(error)
    }

    /**
     * Sends the request's raw bytes (a photo) to the full URL with the given headers, as the
     * request's method; the given body goes back to the ResponseRequest through onResponse first.
     */
    fun sendRequest(request: ServiceRequest<*>, url: String?, headerMap: HashMap<String, String>?,
                    callback: RequestCallback, responseBody: Any?) {
        // request must be a ResponseRequest, because the raw-body listeners cast it. The bytes
        // come from request.body and the content type from headerMap.
        val rawRequest: Request<*> = object : StringRequest(
                request.method.value, url,
                Response.Listener { response: String? ->
                    onRawBodyResponse(request, responseBody, response)
                },
                Response.ErrorListener { error: VolleyError ->
                    onRawBodyError(request, responseBody, error)
                }) {
            override fun getHeaders(): Map<String, String> {
                return headerMap ?: HashMap()
            }

            override fun getBody(): ByteArray? {
                // A null body sends no content; a body of any other non-ByteArray type throws
                // ClassCastException when Volley writes the request.
                return request.body as ByteArray?
            }

            override fun getBodyContentType(): String {
                // The caller's Content-Type header decides the MIME type, for example an image
                // type; without that header, StringRequest's form-encoded default applies.
                return headerMap?.get("Content-Type") ?: super.getBodyContentType()
            }
        }

        rawRequest.retryPolicy = ServiceRetryPolicy(request, callback)
        if (TokenHttpClient.Holder.getInstance() != null) {
            TokenHttpClient.addToRequestQueue(rawRequest)
        }
    }

    /**
     * Sends the paramValues text as the body and passes the reply string, unparsed, to the
     * ResponseRequest. getBodyContentType is not overridden here, so the default content type
     * applies whatever headerMap holds. request must be a ResponseRequest, because the shared
     * listeners cast it.
     */
    fun sendRawBodyRequest(request: ServiceRequest<*>, url: String?,
                           paramValues: String?,
                           headerMap: HashMap<String, String>?,
                           callback: RequestCallback) {

        val responseBody = if (request is ResponseRequest<*>) {
            request.body
        } else {
            null
        }
        val jsonObjRequest: Request<*> = object : StringRequest(
                request.method.value, url,
                Response.Listener { response: String? ->
                    onRawBodyResponse(request, responseBody, response)
                },
                Response.ErrorListener { error: VolleyError ->
                    onRawBodyError(request, responseBody, error)
                }) {
            override fun getHeaders(): Map<String, String> {
                return headerMap ?: HashMap()
            }

            override fun getBody(): ByteArray? {
                // toByteArray encodes as UTF-8; a null paramValues sends no body.
                return paramValues?.toByteArray()
            }

        }

        jsonObjRequest.retryPolicy = ServiceRetryPolicy(request, callback)
        if (TokenHttpClient.Holder.getInstance() != null) {
            TokenHttpClient.addToRequestQueue(jsonObjRequest)
        }
    }

    /**
     * Shared by sendRequest and sendRawBodyRequest, and both sources of the stored body end up
     * here. onResponse receives the stored body before handleResponse gets the reply, and the cast
     * throws ClassCastException for a request that is not a ResponseRequest.
     */
    private fun onRawBodyResponse(request: ServiceRequest<*>, responseBody: Any?, response: String?) {
        val responseRequest = request as ResponseRequest<*>
        responseRequest.onResponse(responseBody)
        responseRequest.handleResponse(response)
    }

    private fun onRawBodyError(request: ServiceRequest<*>, responseBody: Any?, error: VolleyError) {
        val responseRequest = request as ResponseRequest<*>
        responseRequest.onResponse(responseBody)
        responseRequest.handleError(error)
    }

    /**
     * Sends paramValues as a JSON string body and parses the reply into a JSONObject, which is
     * null for an empty reply. Unlike sendJsonObjectRequest, the body arrives as text, and replies
     * get no PatientDownloadRequest handling.
     */
    fun sendJsonBodyRequest(request: ServiceRequest<*>, url: String?, paramValues: String?, headerMap: HashMap<String, String>?, callback: RequestCallback) {
        val method = request.method
        val requestId = if (request is PatientDownloadRequest) request.requestId else 0
        val responseBody = if (request is ResponseRequest<*>) {
            request.body
        } else {
            null
        }
        // JsonRequest encodes the paramValues string as UTF-8 for the body; a null string sends no
        // body.
        val jsonObjRequest: Request<*> = object : JsonRequest<JSONObject>(
                method.value, url, paramValues,
                Response.Listener<JSONObject?> { response: JSONObject? ->
                    onJsonBodyResponse(request, responseBody, callback, response)
                },
                Response.ErrorListener { error: VolleyError ->
                    onJsonBodyError(request, responseBody, callback, error)
                }) {

            override fun getHeaders(): Map<String, String> {
                return headerMap ?: HashMap()
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }

            // Decodes the same way as sendJsonObjectRequest: charset from the headers with UTF-8
            // as the default, an empty reply becomes null, and bad JSON becomes a ParseError.
            override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject?> {
                return try {
                    val jsonString = String(response.data,
                            Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")))
                    Response.success(
                            if (jsonString.isNotEmpty()) JSONObject(jsonString)
                            else null,
                            HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    Response.error(ParseError(e))
                } catch (je: JSONException) {
                    Response.error(ParseError(je))
                }
            }
        }

        jsonObjRequest.retryPolicy = ServiceRetryPolicy(request, callback)


        if (TokenHttpClient.Holder.getInstance() != null) {
            TokenHttpClient.addToRequestQueue(jsonObjRequest)
        }
    }

    /**
     * Routes like onJsonObjectResponse and onJsonObjectError, minus the PatientDownloadRequest
     * status step.
     */
    private fun onJsonBodyResponse(request: ServiceRequest<*>, responseBody: Any?, callback: RequestCallback, response: JSONObject?) {
        if (request is ResponseRequest<*>) {
            request.onResponse(responseBody)
            request.handleResponse(response)
        } else {
            callback.onSuccess(response)
        }
    }

    private fun onJsonBodyError(request: ServiceRequest<*>, responseBody: Any?, callback: RequestCallback, error: VolleyError) {
        if (request is ResponseRequest<*>) {
            request.onResponse(responseBody)
            request.handleError(error)
        } else {
            callback.onRetryError(error)
        }
    }

    /**
     * Array counterpart of sendJsonObjectRequest. The body is a JSON string, the reply is parsed
     * into a JSONArray, and an empty reply is delivered as null.
     */
    fun sendJsonArrayRequest(request: ServiceRequest<*>, url: String?,
                             jsonBody: String?,
                             headerMap: HashMap<String, String>?,
                             callback: RequestCallback) {
        val method = request.method
        val requestId = if (request is PatientDownloadRequest) request.requestId else 0

        val responseBody = if (request is ResponseRequest<*>) {
            request.body
        } else {
            null
        }

        val jsonObjRequest: Request<*> = object : JsonRequest<JSONArray>(
                method.value, url, jsonBody,
                Response.Listener<JSONArray?> { response: JSONArray? ->
                    onJsonArrayResponse(request, responseBody, callback, requestId, response)
                },
                Response.ErrorListener { error: VolleyError ->
                    onJsonArrayError(request, responseBody, callback, requestId, error)
                }) {

            override fun getHeaders(): Map<String, String> {
                return headerMap ?: HashMap()
            }

            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }

            // A reply that is a JSON object, such as {"a":1}, fails the JSONArray constructor and
            // becomes a ParseError rather than a success.
            override fun parseNetworkResponse(response: NetworkResponse): Response<JSONArray?> {
                return try {
                    val jsonString = String(response.data,
                            Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")))
                    Response.success(
                            if (jsonString.isNotEmpty()) JSONArray(jsonString)
                            else null,
                            HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    Response.error(ParseError(e))
                } catch (je: JSONException) {
                    Response.error(ParseError(je))
                }
            }
        }

        jsonObjRequest.retryPolicy = ServiceRetryPolicy(request, callback)


        if (TokenHttpClient.Holder.getInstance() != null) {
            TokenHttpClient.addToRequestQueue(jsonObjRequest)
        }
    }
    /**
     * Mirrors onJsonObjectResponse, except that canHandle receives the JSONArray; a null array
     * again yields status "0".
     */
    private fun onJsonArrayResponse(request: ServiceRequest<*>, responseBody: Any?, callback: RequestCallback, requestId: Int, response: JSONArray?) {
        if (request is ResponseRequest<*>) {
            request.onResponse(responseBody)
            request.handleResponse(response)
        } else {
            callback.onSuccess(response)
            if (callback is PatientDownloadRequest) {
                val canHandle = response?.let { (callback as? PatientDownloadRequest)?.canHandle(it) } ?: false
                (callback as? PatientDownloadRequest)?.onError(requestId,if (canHandle) "1" else "0", null)
            }
        }
    }

    /**
     * Mirrors onJsonObjectError: a PatientDownloadRequest callback gets status "1" together with
     * the error after onRetryError.
     */
    private fun onJsonArrayError(request: ServiceRequest<*>, responseBody: Any?, callback: RequestCallback,requestId:Int, error: VolleyError) {
        if (request is ResponseRequest<*>) {
            request.onResponse(responseBody)
            request.handleError(error)
        } else {
            callback.onRetryError(error)
            if (callback is PatientDownloadRequest) {
                (callback as? PatientDownloadRequest)?.onError(requestId, "1", error)
            }
        }
    }

    /**
     * Sends jsonBody and headerMap through BooleanRequest and delivers the Boolean reply to the
     * ResponseRequest. request must be a ResponseRequest, because both listeners cast it. callback
     * may be null here and is used only to build the retry policy.
     */
    fun sendBooleanRequest(request: ServiceRequest<*>, url: String?,
                           jsonBody: String?,
                           headerMap: HashMap<String, String>?,
                           callback: RequestCallback?) {
        val method = request.method

        val responseBody = if (request is ResponseRequest<*>) {
            request.body
        } else {
            null
        }

        val jsonObjRequest = BooleanRequest(method.value, url, jsonBody, headerMap,
             { response -> onBooleanResponse(request, responseBody, response)}, { error:VolleyError -> onBooleanError(request, responseBody, error)})

        jsonObjRequest.retryPolicy = ServiceRetryPolicy(request, callback)

        if (TokenHttpClient.Holder.getInstance() != null) {
            TokenHttpClient.addToRequestQueue(jsonObjRequest)
        }
    }

    /**
     * onResponse receives the stored body before the Boolean reply, or the error in
     * onBooleanError, is handled.
     */
    private fun onBooleanResponse(request: ServiceRequest<*>, responseBody: Any?, response: Boolean?) {
        val responseRequest = request as ResponseRequest<*>
        responseRequest.onResponse(responseBody)
        responseRequest.handleResponse(response)
    }

    private fun onBooleanError(request: ServiceRequest<*>, responseBody: Any?, error: VolleyError) {
        val responseRequest = request as ResponseRequest<*>
        responseRequest.onResponse(responseBody)
        responseRequest.handleError(error)
    }

    /**
     * Sends request.body as the photo bytes. On reply or error, the localConsultationPhoto object
     * itself is passed to onResponse, not a stored body. A request that is not a ResponseRequest
     * gets no notification, so callback only shapes retries here.
     */
    fun uploadConsultationPhoto(request: ServiceRequest<*>, url: String?, headerMap: HashMap<String, String>?, callback: RequestCallback?, localConsultationPhoto: LocalConsultationPhoto) {
        val responseParam = localConsultationPhoto
        val timeout = request.timeout
        val method = request.method
        val maxRetries = request.retryLimit

        val jsonObjRequest: Request<*> = object : StringRequest(
                method.value, url,
                Response.Listener { response: String? ->
                    onPhotoUploadResponse(request, responseParam, response)
                },
                Response.ErrorListener { error: VolleyError ->
                    onPhotoUploadError(request, responseParam, error)
                }) {
            override fun getHeaders(): Map<String, String> {
                return headerMap ?: HashMap()
            }

            // The request body carries the photo bytes
            override fun getBody(): ByteArray? {
                // The cast is to a non-null ByteArray, so request.body must hold the bytes when
                // Volley writes the body, or the send throws.
                return request.body as ByteArray
            }
        }

        jsonObjRequest.retryPolicy = ServiceRetryPolicy(request, callback)


        if (TokenHttpClient.Holder.getInstance() != null) {
            TokenHttpClient.addToRequestQueue(jsonObjRequest)
        }
    }

    /**
     * The photo object reaches onResponse before handleResponse or handleError, so both outcomes
     * carry the same photo.
     */
    private fun onPhotoUploadResponse(request: ServiceRequest<*>, responseParam: Any, response: String?) {
        if (request is ResponseRequest<*>) {
            request.onResponse(responseParam)
            request.handleResponse(response)
        }
    }

    private fun onPhotoUploadError(request: ServiceRequest<*>, responseParam: Any, error: VolleyError) {
        if (request is ResponseRequest<*>) {
            request.onResponse(responseParam)
            request.handleError(error)
        }
    }
}
