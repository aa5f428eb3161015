/*
 * Immutable holder for the six views of the tool tip dialog layout: the root, a header with its
 * title, a footer, the tip text and the close control.
 */
package com.beltalia.emismobile.templates.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds the view references of the tool tip dialog layout.
 */
public final class ToolTipBinding {

    // Views.
    public final LinearLayout root;
    public final LinearLayout header;
    public final EmisTextView titleText;
    public final LinearLayout footer;
    public final EmisTextView toolTipText;
    public final EmisTextView closeButton;

    /**
     * The constructor only stores each reference as given; it does no view lookup or null check,
     * so callers must find the views themselves.
     */
    public ToolTipBinding(
            final LinearLayout root,
            final LinearLayout header,
            final EmisTextView titleText,
            final LinearLayout footer,
            final EmisTextView toolTipText,
            final EmisTextView closeButton) {

        this.root = root;
        this.header = header;
        this.titleText = titleText;
        this.footer = footer;
        this.toolTipText = toolTipText;
        this.closeButton = closeButton;
    }
}
