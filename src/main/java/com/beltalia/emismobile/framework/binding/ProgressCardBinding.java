/*
 * Holds a ConstraintLayout root, a ProgressBar and two text views, so callers can set the progress
 * and the text through one object.
 */
package com.beltalia.emismobile.framework.binding;

import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

public final class ProgressCardBinding {
    public final ConstraintLayout rootLayout;
    public final ProgressBar progressBar;
    public final EmisTextView titleView;
    public final EmisTextView subtitleView;

    /**
     * Stores the four views as given; nothing here changes the bar's progress.
     */
    public ProgressCardBinding(ConstraintLayout rootLayout, ProgressBar progressBar, EmisTextView titleView, EmisTextView subtitleView) {
        this.rootLayout = rootLayout;
        this.progressBar = progressBar;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }
}
