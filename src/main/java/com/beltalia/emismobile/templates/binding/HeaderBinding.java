/*
 * Pairs a header's root ConstraintLayout with its label text view; the constructor only stores
 * both, and nothing here finds or inflates the views.
 */
package com.beltalia.emismobile.templates.binding;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.beltalia.emismobile.templates.customview.EmisTextView;

/**
 * Holds the view references of a header layout.
 */
public final class HeaderBinding {

    // Views.
    public final ConstraintLayout rootLayout;
    public final EmisTextView labelText;

    public HeaderBinding(
            final ConstraintLayout rootLayout,
            final EmisTextView labelText) {

        this.rootLayout = rootLayout;
        this.labelText = labelText;
    }
}
