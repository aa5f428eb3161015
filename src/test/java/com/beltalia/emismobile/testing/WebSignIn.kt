package com.beltalia.emismobile.testing

import android.webkit.WebView
import org.jsoup.Jsoup
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Stands in for the page engine that Robolectric's WebView lacks, as a person signing in: fetches
 * the page the app loaded, fills in and posts its form, follows the redirects over HTTP and tells
 * the app's WebViewClient of each URL loaded; a script the app evaluates on the last page gets the
 * page's "accessToken" element, as JSFiles/AccessTokenHelper.js reads it.
 */
object WebSignIn {
    fun signIn(webView: WebView, userName: String, password: String) {
        val client = shadowOf(webView).webViewClient
        var url = shadowOf(webView).lastLoadedUrl
        val form = Jsoup.parse(URL(url).readText(), url).selectFirst("form") ?: error("no sign-in form at $url")
        val fields = form.select("input").associate { it.attr("name") to it.attr("value") } +
            mapOf("username" to userName, "password" to password)
        var conn = request(form.absUrl("action"), fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") })
        while (true) {
            val location = conn.getHeaderField("Location") ?: break
            url = java.net.URI(url).resolve(location).toString()
            client.onLoadResource(webView, url)
            if (!url.startsWith("http")) return // the app's own scheme: the app takes it from here
            conn = request(url, null)
        }
        val page = Jsoup.parse(conn.inputStream.bufferedReader().readText())
        shadowOf(webView).lastEvaluatedJavascriptCallback?.onReceiveValue("\"" + (page.getElementById("accessToken")?.text() ?: "") + "\"")
    }

    private fun request(url: String, form: String?): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        if (form != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(form.toByteArray()) }
        }
        return conn
    }
}
