/*
 * Holds a LinearLayout row and its three EmisTextView labels, stored as-is by the constructor for
 * callers that fill a single row.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.beltalia.emismobile.framework.view.EmisTextView;

public final class CareRecordRowBinding {
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final EmisTextView firstLabel;

    @NonNull
    public final EmisTextView secondLabel;

    @NonNull
    public final EmisTextView thirdLabel;

    /**
     * The three labels share one type, so they are matched to fields by argument position alone.
     * Passing them in another order compiles but swaps which text lands in which label.
     */
    public CareRecordRowBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull EmisTextView firstLabel,
            @NonNull EmisTextView secondLabel,
            @NonNull EmisTextView thirdLabel
    ) {
        this.rootLayout = rootLayout;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
    }

}
