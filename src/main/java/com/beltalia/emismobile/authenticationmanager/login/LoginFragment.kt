package com.beltalia.emismobile.authenticationmanager.login

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.viewModelScope
import com.beltalia.emismobile.authenticationmanager.R
import com.beltalia.emismobile.entities.LoginAudit
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.framework.util.UserSessionCache
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

class LoginFragment {
    /**
     * Watches WebView loads to catch the login result, either as a B2C redirect or as the token
     * page, and maps load errors to login-state resets.
     */
    inner class LoginWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        // Called for each resource the WebView loads
        override fun onLoadResource(view: WebView, url: String) {
            // The B2C redirect is checked first. A match returns early, so the token-page check
            // below never runs for that URL.
            if (UserSessionCache.isB2cUrlEnabled && url.isNotEmpty() && loginViewModel != null) {
                if (url.startsWith(loginViewModel!!.redirectUri)) {
                    fragmentLoginBinding.webView.stopLoading()
                    fragmentLoginBinding.webView.visibility = View.GONE
                    fragmentLoginBinding.loadingView.visibility = View.VISIBLE
                    loginViewModel?.let { viewModel ->
                        val fragmentContext = context
                        viewModel.viewModelScope.launch {
                            viewModel.handleResultUrl(url, fragmentContext)
                        }
                    }
                    super.onLoadResource(view, url)
                    return
                }
            }

            if (isAdded && !TextUtils.isEmpty(url)) {
                val pageLoad: Boolean? = getLoginActivity()?.resources?.getString(R.string.token_page_url)?.let {
                    // The URL is lowercased before matching, so the token_page_url resource only
                    // matches if it is lowercase too.
                    url.toLowerCase().contains(it)
                }
                // Null means no activity was available, and that counts as no match.
                if (pageLoad == true) {
                    // Stop loading URL
                    fragmentLoginBinding.webView.stopLoading()

                    fragmentLoginBinding.webView.visibility = View.GONE
                    fragmentLoginBinding.loadingView.visibility = View.VISIBLE
                    // The script's result comes back JSON-encoded, so a string value arrives
                    // wrapped in quotes.
                    view.evaluateJavascript(
                        AccessTokenScriptLoader.loadAccessTokenScript(getLoginActivity())
                    ) { value ->
                        // Strip the quotes from the script result
                        handleLoginCallback(value.replace("\"", ""), null, null)
                    }
                }
            }
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            fragmentLoginBinding.loadingView.visibility = View.GONE
            // Clearing history on each finished page keeps back navigation from returning to
            // earlier login pages.
            view.clearHistory()
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            // The codes match WebViewClient ERROR_CONNECT (-6), ERROR_HOST_LOOKUP (-2) and
            // ERROR_UNSUPPORTED_SCHEME (-10). -10 is ignored, with no reset and no default
            // handling.
            when (errorCode) {
                -6 -> {
                    // Connection error
                    resetLoginState()
                }

                -2 -> {
                    // Host lookup failed

                    // Log an audit entry for the network error
                    val audit = LoginAudit().apply {
                        attemptCount = -1
                        userName = null
                        loginMode = LoginMode.ONLINE
                        isSuccess = false
                        timestamp = DateFormat.getDateTimeInstance().format(Date())

                        message =
                            "Network Error"
                    }
                    logLoginAudit(audit)

                    resetLoginState()
                }

                -10 -> {
                    // Unsupported URL Scheme
                }

                else -> {
                    // Some other error code, take default action
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Forwards the newer callback to the legacy overload so both paths go through the same
            // error-code switch.
            onReceivedError(
                view, error.errorCode, error.description.toString(),
                request.url.toString()
            )
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

}
