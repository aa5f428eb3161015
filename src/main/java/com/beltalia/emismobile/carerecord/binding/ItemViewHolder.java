/*
 * Holds fixed references to the views of one item layout: the root LinearLayout, an annotation
 * grid, header and footer RelativeLayouts and four text views. All are set once in the constructor
 * and exposed as public final fields for callers to read directly.
 */
package com.beltalia.emismobile.carerecord.binding;

import androidx.annotation.NonNull;

public final class ItemViewHolder {

    @NonNull public final android.widget.LinearLayout rootLayout;

    @NonNull public final com.beltalia.emismobile.carerecord.consultation.view.AnnotationGridView
            annotationGrid;
    @NonNull public final android.widget.RelativeLayout headerLayout;
    @NonNull public final com.beltalia.emismobile.framework.view.EmisTextView titleView;
    @NonNull public final com.beltalia.emismobile.framework.view.EmisTextView dateView;
    @NonNull public final com.beltalia.emismobile.framework.view.EmisTextView valueView;
    /**
     * statusView uses the EmisTextView from the templates customview package, not the framework
     * one used by the other three text views.
     */
    @NonNull public final com.beltalia.emismobile.templates.customview.EmisTextView statusView;
    @NonNull public final android.widget.RelativeLayout footerLayout;

    public ItemViewHolder(
            @NonNull android.widget.LinearLayout root,
            @NonNull com.beltalia.emismobile.carerecord.consultation.view.AnnotationGridView annotationGrid,
            @NonNull android.widget.RelativeLayout headerLayout,
            @NonNull com.beltalia.emismobile.framework.view.EmisTextView titleView,
            @NonNull com.beltalia.emismobile.framework.view.EmisTextView dateView,
            @NonNull com.beltalia.emismobile.framework.view.EmisTextView valueView,
            @NonNull com.beltalia.emismobile.templates.customview.EmisTextView statusView,
            @NonNull android.widget.RelativeLayout footerLayout) {
        this.rootLayout = root;
        this.annotationGrid= annotationGrid;
        this.headerLayout = headerLayout;
        this.titleView = titleView;
        this.dateView = dateView;
        this.valueView = valueView;
        this.statusView = statusView;
        this.footerLayout = footerLayout;
    }
}
