/*
 * Volley request that sends an optional string body as UTF-8 JSON with caller-given headers, reads
 * the response body as text and turns it into a Boolean. Volley calls parseNetworkResponse off the
 * main thread, then deliverResponse or deliverError hands the result to the listener or error
 * listener passed in.
 */
package com.beltalia.emismobile.framework.serviceaccess.auth

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.HttpHeaderParser
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class BooleanRequest(
    method: Int,
    url: String?,
    private val requestBody: String?,
    private val headers: HashMap<String, String>?,
    private val mListener: Response.Listener<Boolean>,
    private val mErrorListener: Response.ErrorListener) : Request<Boolean>(method, url, mErrorListener) {

    private val charsetName = "utf-8"
    /**
     * Reported as the body content type; it names the same charset that getBody encodes with.
     */
    private val contentType = String.format("application/json; charset=%s", charsetName)

    override fun deliverResponse(response: Boolean)
    {
        mListener.onResponse(response)
    }

    /**
     * The charset comes from the Content-Type header, and Volley's parser uses ISO-8859-1 when
     * none is given. String.toBoolean returns true only for "true" in any letter case, so "1" or a
     * quoted "\"true\"" gives false.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<Boolean> {
        val returnValue = try
        {
            val jsonString  = String(
                response.data,
                Charset.forName(
                    HttpHeaderParser.parseCharset(
                        response.headers
                    )
                )
            )
            jsonString.toBoolean()
        }
        catch (e: UnsupportedEncodingException){
            // If decoding raises UnsupportedEncodingException, the body is read again as UTF-8 and
            // converted the same way.
            val jsonString  = String(response.data, Charsets.UTF_8)
            jsonString.toBoolean()
        }

        // The cache entry is built from the response's cache headers, so Volley may serve later
        // calls from cache as those headers allow.
        return Response.success(returnValue, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun parseNetworkError(volleyError: VolleyError)  : VolleyError  {
        return super.parseNetworkError(volleyError)
    }

    override fun deliverError(error: VolleyError) {
        mErrorListener.onErrorResponse(error)
    }

    override fun getBodyContentType() : String {
        return contentType
    }

    override fun getBody(): ByteArray? {
        return try {
            // A null body gives null, so no body is written.
            requestBody?.toByteArray(charset(charsetName))
        } catch (uee: UnsupportedEncodingException) {
            VolleyLog.d(
                "Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, charsetName)
            null
        }
    }

    override fun getHeaders(): MutableMap<String, String> {
        // Null headers become a new empty map on every call.
        return headers ?: HashMap()
    }
}
