/*
 * Holds two LinearLayouts and five text views for a two-part layout. Unlike the other holders, no
 * single field is named as the root.
 */
package com.beltalia.emismobile.framework.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

public final class TwoSectionBinding {
    /**
     * headerLayout and bodyLayout are stored side by side, and nothing here links the text views
     * to either one.
     */
    public final LinearLayout headerLayout;
    public final LinearLayout bodyLayout;
    public final EmisTextView titleView;
    public final EmisTextView subtitleView;
    public final EmisTextView captionView;
    public final EmisTextView footerView;
    public final EmisTextView footnoteView;


    /**
     * Stores each argument as given, with no lookup or null check.
     */
    public TwoSectionBinding(LinearLayout headerLayout, LinearLayout bodyLayout, EmisTextView titleView, EmisTextView subtitleView, EmisTextView captionView, EmisTextView footerView, EmisTextView footnoteView) {
        this.headerLayout = headerLayout;
        this.bodyLayout = bodyLayout;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.captionView = captionView;
        this.footerView = footerView;
        this.footnoteView = footnoteView;
    }
}
