/*
 * Holds references to fifteen views of a form layout whose root is a NestedScrollView. bind casts
 * the root, looks up each other view by id beneath it and passes them to the constructor in field
 * order, and the constructor only stores them. Nothing is inflated, cached or checked again later.
 * Two text view classes share the simple name EmisTextView, so the templates one is written out in
 * full.
 */
package com.beltalia.emismobile.templates.binding;

import android.view.View;

import com.beltalia.emismobile.templates.ResourceIds;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.beltalia.emismobile.framework.view.EmisImageView;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds the view references of a form layout.
 */
public final class FormLayoutBinding {

    // Views.
    public final NestedScrollView scrollView;
    /**
     * Each field's declared type sets the type findViewById infers in bind, so a view of another
     * class under that id fails with a ClassCastException when bind runs.
     */
    public final EmisTextView titleText;
    public final ConstraintLayout headerLayout;
    public final EmisImageView iconImage;
    public final View divider;
    /**
     * Fully qualified because the imported EmisTextView is the framework class; subtitleText,
     * noteText and infoText must be the templates view in the layout.
     */
    public final com.beltalia.emismobile.templates.customview.EmisTextView subtitleText;
    public final View separator;
    public final EmisImageView arrowImage;
    public final EmisTextView valueText;
    public final ConstraintLayout footerLayout;
    public final com.beltalia.emismobile.templates.customview.EmisTextView noteText;
    public final com.beltalia.emismobile.templates.customview.EmisTextView infoText;
    public final ConstraintLayout contentLayout;
    public final EmisImageView closeIcon;
    public final EmisTextView helperText;

    /**
     * Arguments are positional and several share a type, so swapping two of them still compiles
     * but wires the wrong view.
     */
    public FormLayoutBinding(
            final NestedScrollView scrollView,
            final EmisTextView titleText,
            final ConstraintLayout headerLayout,
            final EmisImageView iconImage,
            final View divider,
            final com.beltalia.emismobile.templates.customview.EmisTextView subtitleText,
            final View separator,
            final EmisImageView arrowImage,
            final EmisTextView valueText,
            final ConstraintLayout footerLayout,
            final com.beltalia.emismobile.templates.customview.EmisTextView noteText,
            final com.beltalia.emismobile.templates.customview.EmisTextView infoText,
            final ConstraintLayout contentLayout,
            final EmisImageView closeIcon,
            final EmisTextView helperText) {

        this.scrollView = scrollView;
        this.titleText = titleText;
        this.headerLayout = headerLayout;
        this.iconImage = iconImage;
        this.divider = divider;
        this.subtitleText = subtitleText;
        this.separator = separator;
        this.arrowImage = arrowImage;
        this.valueText = valueText;
        this.footerLayout = footerLayout;
        this.noteText = noteText;
        this.infoText = infoText;
        this.contentLayout = contentLayout;
        this.closeIcon = closeIcon;
        this.helperText = helperText;
    }

    /**
     * Finds the views of a form layout under its root.
     */
    public static FormLayoutBinding bind(final View root) {
        // The root itself must be a NestedScrollView or the cast throws; an id missing from the
        // layout makes findViewById return null, and that field then stays null.
        return new FormLayoutBinding(
                (NestedScrollView) root,
                root.findViewById(ResourceIds.ViewIds.titleText),
                root.findViewById(ResourceIds.ViewIds.headerLayout),
                root.findViewById(ResourceIds.ViewIds.iconImage),
                root.findViewById(ResourceIds.ViewIds.divider),
                root.findViewById(ResourceIds.ViewIds.subtitleText),
                root.findViewById(ResourceIds.ViewIds.separator),
                root.findViewById(ResourceIds.ViewIds.arrowImage),
                root.findViewById(ResourceIds.ViewIds.valueText),
                root.findViewById(ResourceIds.ViewIds.footer_layout),
                root.findViewById(ResourceIds.ViewIds.noteText),
                root.findViewById(ResourceIds.ViewIds.infoText),
                root.findViewById(ResourceIds.ViewIds.content_layout),
                root.findViewById(ResourceIds.ViewIds.closeIcon),
                root.findViewById(ResourceIds.ViewIds.helperText));
    }
}
