/*
 * Groups the application information screen's views into one object, so callers reach each view
 * through a named final field instead of a lookup. The class does no inflating or findViewById
 * itself. Whoever builds it must already have found each view inside root and pass it to the
 * constructor. Most entries come as a label and value pair, for example userNameLabel with
 * userNameText, and the root layout stays private behind getRoot.
 */
package com.beltalia.emismobile.framework.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * The application information screen's views (layout application_information): user, version,
 * server URLs, login mode, and the licences and contact links.
 */
public final class ApplicationInformationBinding {
    /**
     * Private, so the top-level layout is reached only through getRoot.
     */
    private final LinearLayout root;
    public final EmisTextView userNameLabel;
    public final EmisTextView userNameText;
    public final EmisTextView emailLabel;
    public final EmisTextView emailText;
    public final EmisTextView titleLabel;
    public final EmisTextView titleText;
    public final EmisTextView versionLabel;
    public final EmisTextView versionText;
    public final EmisTextView infoTitle;
    public final EmisTextView infoText;
    public final EmisTextView licensesLabel;
    public final EmisTextView licensesLink;
    public final EmisTextView secondaryUrlLabel;
    public final EmisTextView secondaryUrlText;
    public final EmisTextView b2cUrlLabel;
    public final EmisTextView b2cUrlText;
    public final EmisTextView loginModeLabel;
    public final EmisTextView loginModeText;
    public final LinearLayout hiddenLayout;
    public final EmisTextView contactLink;

    /**
     * Arguments are bound by position, and all but two share the type EmisTextView. Swapping two
     * of them still compiles but puts text in the wrong view. Nothing here checks for null.
     */
    public ApplicationInformationBinding(LinearLayout root, EmisTextView userNameLabel, EmisTextView userNameText, EmisTextView emailLabel, EmisTextView emailText, EmisTextView titleLabel, EmisTextView titleText, EmisTextView versionLabel, EmisTextView versionText, EmisTextView infoTitle, EmisTextView infoText, EmisTextView licensesLabel, EmisTextView licensesLink, EmisTextView secondaryUrlLabel, EmisTextView secondaryUrlText, EmisTextView b2cUrlLabel, EmisTextView b2cUrlText, EmisTextView loginModeLabel, EmisTextView loginModeText, LinearLayout hiddenLayout, EmisTextView contactLink) {
        this.root = root;
        this.userNameLabel = userNameLabel;
        this.userNameText = userNameText;
        this.emailLabel = emailLabel;
        this.emailText = emailText;
        this.titleLabel = titleLabel;
        this.titleText = titleText;
        this.versionLabel = versionLabel;
        this.versionText = versionText;
        this.infoTitle = infoTitle;
        this.infoText = infoText;
        this.licensesLabel = licensesLabel;
        this.licensesLink = licensesLink;
        this.secondaryUrlLabel = secondaryUrlLabel;
        this.secondaryUrlText = secondaryUrlText;
        this.b2cUrlLabel = b2cUrlLabel;
        this.b2cUrlText = b2cUrlText;
        this.loginModeLabel = loginModeLabel;
        this.loginModeText = loginModeText;
        this.hiddenLayout = hiddenLayout;
        this.contactLink = contactLink;
    }

    /**
     * Returns the same layout object that was passed in as root, not a new view.
     */
    public LinearLayout getRoot() {
        return root;
    }
}
