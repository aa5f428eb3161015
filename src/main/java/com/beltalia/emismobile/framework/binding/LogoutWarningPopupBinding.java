/*
 * Holds the logout warning's root layout and its four text views, all passed in already found. It
 * only stores them and returns root from getRoot.
 */
package com.beltalia.emismobile.framework.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds the views of the logout warning (layout logout_warning_popup): cancel and logout buttons,
 * message and title.
 */
public final class LogoutWarningPopupBinding {
    private final LinearLayout root;
    public final EmisTextView cancelButton;
    public final EmisTextView logoutButton;
    public final EmisTextView messageView;
    public final EmisTextView titleView;

    /**
     * All four views share one type, so the argument order alone decides which field gets which
     * view.
     */
    public LogoutWarningPopupBinding(LinearLayout root, EmisTextView cancelButton, EmisTextView logoutButton,
            EmisTextView messageView, EmisTextView titleView) {
        this.root = root;
        this.cancelButton = cancelButton;
        this.logoutButton = logoutButton;
        this.messageView = messageView;
        this.titleView = titleView;
    }

    public LinearLayout getRoot() {
        return root;
    }
}
