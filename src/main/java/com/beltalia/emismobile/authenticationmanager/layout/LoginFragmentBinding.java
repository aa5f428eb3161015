/*
 * Holds the login screen's views, which a caller looks up and passes in through the one
 * constructor. Nothing here inflates, finds views or changes them. The root is private and is
 * reached through getRoot, and getLoadingIndicator returns the same view as the public rlProgress
 * field.
 */
package com.beltalia.emismobile.authenticationmanager.layout;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds the views of the login screen (layout login_fragment): the offline form, the web sign-in
 * with its progress overlay, the out-of-date banner and the footer.
 */
public final class LoginFragmentBinding {
    /**
     * Private, unlike the other fields; read it through getRoot.
     */
    private final ScrollView root;
    public final View bannerViewDivider;
    public final EmisEditText cdbs;
    public final EmisEditText loginPassword;
    public final EmisEditText loginUserName;
    public final ScrollView scrollView;
    public final LinearLayout llLoginForm;
    public final RelativeLayout rlWebLogin;
    public final LinearLayout linearAppOutOfDateContainer;
    public final EmisTextView txtAttemptResult;
    public final EmisTextView btnLogin;
    public final TextView tvAppOutOfDate;
    public final EmisTextView txtPlayStoreLink;
    public final TextView txtHelpLink;
    public final EmisTextView txtFooter;
    public final ProgressBar progressBar;
    public final RelativeLayout rlProgress;
    public final WebView webView;

    /**
     * Every argument is positional, and several share a type. cdbs, loginPassword and
     * loginUserName are three EmisEditText in a row, and four parameters are EmisTextView. A
     * caller that swaps two of them still compiles, and the wrong views get wired.
     */
    public LoginFragmentBinding(ScrollView root, View bannerViewDivider, EmisEditText cdbs, EmisEditText loginPassword,
            EmisEditText loginUserName, ScrollView scrollView, LinearLayout llLoginForm, RelativeLayout rlWebLogin,
            LinearLayout linearAppOutOfDateContainer, EmisTextView txtAttemptResult, EmisTextView btnLogin,
            TextView tvAppOutOfDate, EmisTextView txtPlayStoreLink, TextView txtHelpLink, EmisTextView txtFooter,
            ProgressBar progressBar, RelativeLayout rlProgress, WebView webView) {
        // Each parameter is stored in the field of the same name, with no null checks.
        this.root = root;
        this.bannerViewDivider = bannerViewDivider;
        this.cdbs = cdbs;
        this.loginPassword = loginPassword;
        this.loginUserName = loginUserName;
        this.scrollView = scrollView;
        this.llLoginForm = llLoginForm;
        this.rlWebLogin = rlWebLogin;
        this.linearAppOutOfDateContainer = linearAppOutOfDateContainer;
        this.txtAttemptResult = txtAttemptResult;
        this.btnLogin = btnLogin;
        this.tvAppOutOfDate = tvAppOutOfDate;
        this.txtPlayStoreLink = txtPlayStoreLink;
        this.txtHelpLink = txtHelpLink;
        this.txtFooter = txtFooter;
        this.progressBar = progressBar;
        this.rlProgress = rlProgress;
        this.webView = webView;
    }

    /** The progress overlay, under the name the login view model uses. */
    public RelativeLayout getLoadingIndicator() {
        return rlProgress;
    }

    public ScrollView getRoot() {
        return root;
    }
}
