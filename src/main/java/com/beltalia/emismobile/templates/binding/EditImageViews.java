/*
 * Holds direct references to the views of an edit-image layout in one immutable object. The
 * constructor only stores its arguments, so callers get back whatever views they pass, nulls
 * included, and nothing is looked up or checked here.
 */
package com.beltalia.emismobile.templates.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.beltalia.emismobile.templates.customview.EmisEditText;
import com.beltalia.emismobile.templates.customview.EmisTextView;
import com.beltalia.emismobile.templates.customview.drawingView.AnnotationBaseView;

/**
 * Final, with public final fields, so the references cannot change after construction, though each
 * view stays mutable.
 */
public final class EditImageViews {
    public final ConstraintLayout rootLayout;
    public final EmisTextView titleText;
    public final EmisTextView subtitleText;
    public final ConstraintLayout toolbarLayout;
    /**
     * Typed as AnnotationBaseView, so only that type's members are reachable without a cast.
     */
    public final AnnotationBaseView annotationView;
    public final EmisTextView labelText;
    public final EmisEditText noteEdit;
    public final EmisTextView valueText;
    /**
     * startText and endText use the framework view EmisTextView, unlike the other text fields,
     * which use the templates customview one; the two are distinct types.
     */
    public final com.beltalia.emismobile.framework.view.EmisTextView startText;
    public final com.beltalia.emismobile.framework.view.EmisTextView endText;
    public final View divider;
    public final EmisTextView hintText;
    public final EmisTextView captionText;
    public final EmisTextView statusText;
    public final RelativeLayout container;
    public final EmisTextView detailText;
    public final EmisTextView actionText;

    /**
     * Seventeen parameters in field order; several share a type, so a swapped argument compiles
     * and shows up only at run time.
     */
    public EditImageViews(
            ConstraintLayout rootLayout,
            EmisTextView titleText,
            EmisTextView subtitleText,
            ConstraintLayout toolbarLayout,
            AnnotationBaseView annotationView,
            EmisTextView labelText,
            EmisEditText noteEdit,
            EmisTextView valueText,
            com.beltalia.emismobile.framework.view.EmisTextView startText,
            com.beltalia.emismobile.framework.view.EmisTextView endText,
            View divider,
            EmisTextView hintText,
            EmisTextView captionText,
            EmisTextView statusText,
            RelativeLayout container,
            EmisTextView detailText,
            EmisTextView actionText) {
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.toolbarLayout = toolbarLayout;
        this.annotationView = annotationView;
        this.labelText = labelText;
        this.noteEdit = noteEdit;
        this.valueText = valueText;
        this.startText = startText;
        this.endText = endText;
        this.divider = divider;
        this.hintText = hintText;
        this.captionText = captionText;
        this.statusText = statusText;
        this.container = container;
        this.detailText = detailText;
        this.actionText = actionText;
    }
}
