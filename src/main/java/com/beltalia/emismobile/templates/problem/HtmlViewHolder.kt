/*
 * Shows a component definition's text as a read-only page in a WebView inside a list row.
 * setDefinition must run before bind, since bind reads the stored definition. bind sends text
 * containing an RTF header through TextInformationHelper.getHTMLContent and turns any other text's
 * CRLF breaks into <br> tags, then loads the result with zoom enabled. buildEvent reports the row
 * as valid, complete and read-only, and the remaining callbacks do nothing.
 */
package com.beltalia.emismobile.templates.problem

import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.beltalia.emismobile.entities.templates.ComponentDefinition
import com.beltalia.emismobile.entities.templates.ComponentEvent
import com.beltalia.emismobile.framework.util.TextInformationHelper
import com.beltalia.emismobile.templates.ResourceIds
import java.nio.charset.StandardCharsets

class HtmlViewHolder (view: View): TemplateViewHolder(view) {

    private var webView: WebView? = view.findViewById(ResourceIds.ViewIds.htmlWebView)
    private val rootView: View = view

    private var definition: ComponentDefinition? = null

    override fun bind() {

        if (!TextUtils.isEmpty(this.definition?.text)) {

            val html: String?

            if (this.definition?.text?.contains("{\\rtf1") == true) {
                // The converter's bytes are decoded as ISO-8859-1, which maps each byte to one
                // character; a null or empty result leaves html null, so nothing is loaded.
                val contentBytes = TextInformationHelper.getHTMLContent(this.definition?.text ?: "")
                html = if (contentBytes != null && contentBytes.size > 0) {
                    String(contentBytes, StandardCharsets.ISO_8859_1)
                } else {
                    null
                }
            } else {
                // Only CRLF pairs become breaks, so "a\r\nb" turns into "a<br>b", while a lone
                // "\n" stays as it is and collapses to a space in HTML.
                html = this.definition?.text?.replace("\r\n", "<br>")
            }

            if (html != null) {
                webView?.webViewClient = HtmlPageClient()
                webView?.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                webView?.settings?.builtInZoomControls = true
                webView?.settings?.displayZoomControls = false
                // Overview mode together with a wide viewport opens the page zoomed out to fit its
                // width, and pinch zoom stays available while the on-screen zoom buttons are
                // hidden.
                webView?.settings?.loadWithOverviewMode = true
                webView?.settings?.useWideViewPort = true
            }

        }
    }

    class HtmlPageClient: WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

        }
    }

    override fun setDefinition(definition: ComponentDefinition?) {
        this.definition = definition
    }

    /**
     * The reset argument is ignored; this component never blocks completion.
     */
    override fun buildEvent(reset: Boolean): ComponentEvent {

        val event = ComponentEvent()

        event.valid = true
        event.complete = true
        event.readOnly = true

        return event
    }

    override fun handleEvent(event: ComponentEvent?) {

    }

    override fun setQualifierCodes(qualifierCodes: java.util.ArrayList<Any>) {

    }

    override fun onActivated() {


    }

    override fun onDeactivated() {

    }

    /**
     * Marks every click as handled, unlike the base class, which reports it unhandled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return true
    }

}
