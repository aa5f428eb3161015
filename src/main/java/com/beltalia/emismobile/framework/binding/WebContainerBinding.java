/*
 * Inflates web_container and keeps its root LinearLayout and the WebView found inside it. getRoot
 * gives hosts the single view to place on screen.
 */
package com.beltalia.emismobile.framework.binding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.R;

public final class WebContainerBinding {
    public final LinearLayout container;
    public final WebView webView;

    public WebContainerBinding(LinearLayout container, WebView webView) {
        this.container = container;
        this.webView = webView;
    }

    public LinearLayout getRoot() {
        return container;
    }

    /** Inflates layout web_container: a web view filling a LinearLayout. */
    public static WebContainerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The same inflate-then-add pattern as the other inflating holders. The parent only
        // supplies layout parameters unless attachToParent is true.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.web_container, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // If the layout has no view with id web_content_view, webView is null, so callers must
        // check it before loading any content.
        return new WebContainerBinding(root, root.findViewById(R.id.web_content_view));
    }
}
