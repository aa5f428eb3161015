/*
 * Groups a root LinearLayout with title, value and caption text views so a label row can be
 * updated through one object; the constructor stores each argument exactly as given.
 */
package com.beltalia.emismobile.framework.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

public final class LabelRowBinding {
    public final LinearLayout rootLayout;
    public final EmisTextView titleView;
    public final EmisTextView valueView;
    public final EmisTextView captionView;


    public LabelRowBinding(LinearLayout rootLayout, EmisTextView titleView, EmisTextView valueView, EmisTextView captionView) {
        this.rootLayout = rootLayout;
        this.titleView = titleView;
        this.valueView = valueView;
        this.captionView = captionView;
    }
}
