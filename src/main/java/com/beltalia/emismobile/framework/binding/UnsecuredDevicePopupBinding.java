/*
 * Stores the unsecured-device popup's views, passed in already found, in final fields for the
 * popup code; getRoot returns the outer layout.
 */
package com.beltalia.emismobile.framework.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds the views of the unsecured-device popup (layout unsecured_device_popup_fragment): title,
 * message and the primary (close) and secondary (settings) buttons.
 */
public final class UnsecuredDevicePopupBinding {
    private final LinearLayout root;
    public final EmisTextView unsecureDevicePopupPrimaryText;
    public final EmisTextView unsecureDevicePopupMessageText;
    public final EmisTextView unsecureDevicePopupTitleText;
    public final LinearLayout unsecureDevicePopupLayout;
    public final EmisTextView unsecureDevicePopupSecondaryText;

    /**
     * The short parameter names map to the longer unsecureDevicePopup fields. Since four arguments
     * are EmisTextView, their order alone fixes which text each field holds.
     */
    public UnsecuredDevicePopupBinding(LinearLayout root, EmisTextView primaryText, EmisTextView messageText,
            EmisTextView titleText, LinearLayout layout, EmisTextView secondaryText) {
        this.root = root;
        this.unsecureDevicePopupPrimaryText = primaryText;
        this.unsecureDevicePopupMessageText = messageText;
        this.unsecureDevicePopupTitleText = titleText;
        // The layout argument is kept apart from root as its own field.
        this.unsecureDevicePopupLayout = layout;
        this.unsecureDevicePopupSecondaryText = secondaryText;
    }

    public LinearLayout getRoot() {
        return root;
    }
}
