/*
 * Obtains OAuth tokens from a B2C endpoint over Volley and turns the callback-style request into a
 * suspend call. exchangeCode and refreshToken each choose the client id, scope and tenant from
 * whether the cached B2C URL is a guest-only role. They URL-encode a form body with buildForm,
 * target the URL from buildTokenUrl and post through one lazily created shared queue. The listener
 * classes resume the suspended caller with the parsed TokenResponse. On failure they log a reason
 * from parseErrorMessage and then either throw (code exchange) or return null (refresh).
 */
package com.beltalia.emismobile.framework.serviceaccess.auth

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.beltalia.emismobile.carerecord.documentdownload.LoginViewModel
import com.beltalia.emismobile.entities.HttpMethod
import com.beltalia.emismobile.entities.authentication.DDLoginStatus
import com.beltalia.emismobile.entities.authentication.TokenResponse
import com.beltalia.emismobile.entities.usersession.Details
import com.beltalia.emismobile.entities.usersession.Issue
import com.beltalia.emismobile.entities.usersession.UserSessionErrorData
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.auth.RoleChecks
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Volley-based B2C token exchange.
 */
object B2cTokenFetcher {

    /**
     * Exchanges an authorization code for a B2C token.
     */
    suspend fun exchangeCode(
        context: Context,
        code: String
    ): TokenResponse? = suspendCoroutine { continuation ->
        val b2cUrl = UserSessionCache.getB2cUrl()
        // One guest check drives the client id, the scope and the tenant, so all three always come
        // from the same branch.
        val isGuest = RoleChecks.isGuestOnlyRole(b2cUrl)
        val theClientId = if (isGuest) "<client-id-a>" else "<client-id-b>"
        val theScope = if (isGuest)
            "https://identity.vendor-x.example/x/suite https://identity.vendor-x.example/x/mobile  offline_access"
        else
            "https://identity.dev.vendor.example/x/suite https://identity.dev.vendor.example/x/mobile  offline_access"
        val requestQueue = sharedQueue(context)

        // The order of parameters in the body follows HashMap iteration, not insertion order.
        val params = HashMap<String, String>().apply {
            put("grant_type", "authorization_code")
            put("code", code)
            put("client_id", theClientId)
            put("scope", theScope)
            put("redirecturi", LoginViewModel.getRedirectUri())
        }
        val form = buildForm(params)
        val requestMethod = HttpMethod.POST.value
        // A null or empty cached B2C URL yields an empty string here rather than an exception.
        val url = buildTokenUrl(b2cUrl, isGuest)

        // Both listeners capture the same continuation, and Volley delivers either a response or
        // an error for the request, so the continuation is resumed once.
        val listener = TokenListener(continuation)
        val errorListener = TokenErrorListener(continuation)

        val request = AuthCodeTokenRequest(form, requestMethod, url, listener, errorListener)
        // The resource value is Volley's initial timeout in milliseconds, and the default retry
        // count and backoff multiplier stretch it on each retry, so a whole attempt can take
        // longer than this value.
        val timeout = context.resources.getInteger(ResourceIds.IntegerIds.requestTimeout)
        request.setRetryPolicy(DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // Enqueuing returns at once, and the coroutine stays suspended until one of the listeners
        // resumes it.
        requestQueue.add(request)
    }

    /**
     * Refreshes a B2C token using a previously-obtained refresh token.
     * Returns null if no refresh token is available or if the request fails.
     */
    suspend fun refreshToken(context: Context): TokenResponse? {
        // Without a cached user or refresh token, the method returns null before any network work.
        val refreshToken = UserSessionCache.getUser()?.refreshToken ?: return null
        return suspendCoroutine { continuation ->
            val b2cUrl = UserSessionCache.getB2cUrl()
            val isGuest = RoleChecks.isGuestOnlyRole(b2cUrl)
            val theClientId = if (isGuest) "<client-id-a>" else "<client-id-b>"
            val theScope = if (isGuest)
                "https://identity.vendor-x.example/x/suite https://identity.vendor-x.example/x/mobile  offline_access"
            else
                "https://identity.dev.vendor.example/x/suite https://identity.dev.vendor.example/x/mobile  offline_access"
            val requestQueue = sharedQueue(context)

            val params = HashMap<String, String>().apply {
                // The form matches the code exchange except for the grant type and the refresh
                // token, which takes the place of the code.
                put("grant_type", "refresh_token")
                put("refresh_token", refreshToken)
                put("client_id", theClientId)
                put("scope", theScope)
                put("redirecturi", LoginViewModel.getRedirectUri())
            }
            val form = buildForm(params)
            val requestMethod = HttpMethod.POST.value
            val url = buildTokenUrl(b2cUrl, isGuest)

            // These listeners report failure as null, so a failed refresh looks the same to
            // callers as a missing refresh token.
            val listener = RefreshTokenListener(continuation)
            val errorListener = RefreshTokenErrorListener(continuation)

            val request = RefreshTokenRequest(form, requestMethod, url, listener, errorListener)
            val timeout = context.resources.getInteger(ResourceIds.IntegerIds.requestTimeout)
            request.setRetryPolicy(DefaultRetryPolicy(timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            requestQueue.add(request)
        }
    }

    // ─── Private helpers ─────────────────────────────────────────────────────

    private var requestQueueInstance: RequestQueue? = null

    /**
     * Synchronized so that concurrent first calls create a single queue, which is built on the
     * application context so the cached queue holds no Activity.
     */
    @Synchronized
    private fun sharedQueue(context: Context): RequestQueue =
        requestQueueInstance ?: Volley.newRequestQueue(context.applicationContext).also { requestQueueInstance = it }

    /**
     * Produces form-urlencoded text: for example, grant_type=refresh_token and code=a b become
     * grant_type=refresh_token&code=a+b, in iteration order.
     */
    private fun buildForm(map: Map<String, String>): String {
        return buildString {
            val keys = map.keys.iterator()
            // The keys and values iterators of the same map walk the entries in matching order,
            // which keeps each key paired with its value.
            val vals = map.values.iterator()
            var first = true
            while (keys.hasNext() && vals.hasNext()) {
                val key = keys.next()
                val value = vals.next()
                // The separator is written before every pair except the first, so no trailing
                // ampersand appears.
                if (first) first = false else append("&")
                try {
                    append(URLEncoder.encode(key, "UTF-8"))
                    append("=")
                    append(URLEncoder.encode(value, "UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                    // UTF-8 is a charset every JVM must support, so this catch is not expected to
                    // run.
                    e.printStackTrace()
                }
            }
        }
    }

    private fun buildTokenUrl(b2cUrl: String?, isGuest: Boolean): String {
        if (b2cUrl.isNullOrEmpty()) return ""
        // The tenant segment follows the same guest branch as the client id and the scope.
        val tenantId = if (isGuest) "tenant-id-a" else "tenant-id-b"
        // The base URL is used as given, and the tenant and policy path are appended after a
        // slash.
        return "$b2cUrl/$tenantId/B2C_1A_ExampleMobile/oauth2/v2.0/token"
    }

    /** Parses a user-friendly error message from a Volley network error response. */
    fun parseErrorMessage(e: VolleyError?, forRefreshToken: Boolean): String {
        // This generic text is returned whenever the body, an issue or a details message cannot be
        // obtained.
        var errorMessage = if (forRefreshToken) "B2C refresh token fetch failed" else "B2C token fetch failed"
        if (e?.networkResponse?.data != null) {
            try {
                val errorType = object : TypeToken<UserSessionErrorData?>() {}.type
                // The raw error body is decoded as UTF-8 and parsed as UserSessionErrorData, and
                // any exception falls through to the outer catch with the fallback kept.
                val userSessionErrorData = JsonUtils.fromJson(String(e.networkResponse.data, StandardCharsets.UTF_8), errorType) as UserSessionErrorData?
                if (userSessionErrorData?.issue?.isNotEmpty() == true) {
                    // Only the first issue is consulted, and any others are ignored.
                    val issue: Issue? = userSessionErrorData.issue?.firstOrNull()
                    val details = issue?.details
                    if (details != null) {
                        // details.message may itself be JSON holding a nested Details, whose
                        // message wins; if that nested message is null, the generic text stays.
                        errorMessage = try {
                            val detailsType = object : TypeToken<Details?>() {}.type
                            (JsonUtils.fromJson(details.message, detailsType) as Details).message
                                ?: errorMessage
                        } catch (parseException: JsonSyntaxException) {
                            // When details.message is plain text rather than JSON, it is used
                            // directly.
                            details.message ?: errorMessage
                        }
                    }
                }
            } catch (exception: Exception) {
                // Failures are logged and never rethrown, so the method always returns a string.
                AnalyticsHelper.logException(exception)
            }
        }
        return errorMessage
    }

    // ─── Volley listeners and requests ───────────────────────────────────────

    class TokenListener(private val continuation: Continuation<TokenResponse?>) : Response.Listener<String> {
        override fun onResponse(response: String) {
            // TypeToken keeps the generic target type for parsing, and the caller is resumed with
            // whatever the parse returns, including null.
            val tokenResponseType = object : TypeToken<TokenResponse?>() {}.type
            val tokenResponse = JsonUtils.fromJson(response, tokenResponseType) as TokenResponse?
            continuation.resume(tokenResponse)
        }
    }

    class TokenErrorListener(private val continuation: Continuation<TokenResponse?>) : Response.ErrorListener {
        override fun onErrorResponse(e: VolleyError) {
            // A failed code exchange records a login-failure event and an error carrying the
            // parsed reason before the exception reaches the caller.
            AnalyticsHelper.logDatadogEvent(
                "Login attempt",
                "EMobile-LoginStatus",
                DDLoginStatus.FAILURE.value,
                "B2CLoginStatus"
            )
            AnalyticsHelper.logDatadogError(
                "Unable to fetch token from B2C",
                "EMobile-Reason",
                parseErrorMessage(e, false),
                "LoginError"
            )
            // The VolleyError is rethrown from exchangeCode at its suspension point, so callers
            // must catch it.
            continuation.resumeWithException(e)
        }
    }

    /**
     * Mirrors TokenListener as a separate type, so that RefreshTokenRequest can require the
     * refresh-specific pair of callbacks.
     */
    class RefreshTokenListener(private val continuation: Continuation<TokenResponse?>) : Response.Listener<String> {
        override fun onResponse(response: String) {
            val tokenResponseType = object : TypeToken<TokenResponse?>() {}.type
            val refreshTokenResponse = JsonUtils.fromJson(response, tokenResponseType) as TokenResponse?
            continuation.resume(refreshTokenResponse)
        }
    }

    class RefreshTokenErrorListener(private val continuation: Continuation<TokenResponse?>) : Response.ErrorListener {
        override fun onErrorResponse(e: VolleyError) {
            // Unlike the code-exchange path, no login-status event is logged here, only the error
            // with its reason.
            AnalyticsHelper.logDatadogError(
                "Unable to fetch refresh token from B2C",
                "EMobile-Reason",
                parseErrorMessage(e, true),
                "LoginError"
            )
            // Resuming with null rather than an exception makes refreshToken return null on any
            // network failure.
            continuation.resume(null)
        }
    }

    /**
     * The listener parameter types tie this request to the code-exchange callbacks.
     */
    class AuthCodeTokenRequest(
        private val bodyText: String?,
        method: Int,
        url: String,
        listener: TokenListener,
        errorListener: TokenErrorListener
    ) : StringRequest(method, url, listener, errorListener) {
        /**
         * Volley's default body content type is already form-urlencoded, so only the UTF-8 bytes
         * are supplied, and a null form sends no body.
         */
        override fun getBody(): ByteArray? = bodyText?.toByteArray(StandardCharsets.UTF_8)
    }

    class RefreshTokenRequest(
        private val bodyText: String?,
        method: Int,
        url: String,
        listener: RefreshTokenListener,
        errorListener: RefreshTokenErrorListener
    ) : StringRequest(method, url, listener, errorListener) {
        /**
         * Handles the body the same way as AuthCodeTokenRequest, for the refresh grant.
         */
        override fun getBody(): ByteArray? = bodyText?.toByteArray(StandardCharsets.UTF_8)
    }
}
