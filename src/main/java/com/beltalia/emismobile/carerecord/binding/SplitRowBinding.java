/*
 * Holds a left and a right panel with one label each, stored as final fields exactly as the caller
 * passes them.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;

import com.beltalia.emismobile.framework.view.EmisTextView;

public final class SplitRowBinding {
    public final LinearLayout leftPanel;
    public final LinearLayout rightPanel;
    public final EmisTextView leftLabel;
    public final EmisTextView rightLabel;

    /**
     * Both panels and both labels share a type, so swapping left and right arguments compiles but
     * mirrors the row.
     */
    public SplitRowBinding(LinearLayout leftPanel, LinearLayout rightPanel,
            EmisTextView leftLabel, EmisTextView rightLabel) {
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }
}
