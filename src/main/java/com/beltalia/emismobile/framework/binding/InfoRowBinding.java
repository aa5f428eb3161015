package com.beltalia.emismobile.framework.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Groups one info row's label, value, hint and action views; the references are final, so a
 * binding always points at the same views.
 */
public final class InfoRowBinding {
    public final LinearLayout container;
    public final EmisTextView labelView;
    public final EmisTextView valueView;
    public final EmisTextView hintView;
    public final EmisTextView actionView;

    public InfoRowBinding(LinearLayout container, EmisTextView labelView, EmisTextView valueView, EmisTextView hintView, EmisTextView actionView) {
        this.container = container;
        this.labelView = labelView;
        this.valueView = valueView;
        this.hintView = hintView;
        this.actionView = actionView;
    }
}
