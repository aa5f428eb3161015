package com.beltalia.emismobile.framework.binding;

import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Pairs a web view with its container; both references stay fixed.
 */
public final class WebContainerBinding {
    public final LinearLayout container;
    public final WebView webView;

    public WebContainerBinding(LinearLayout container, WebView webView) {
        this.container = container;
        this.webView = webView;
    }
}
