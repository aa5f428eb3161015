/*
 * Resolves the five labels of a detail row under a LinearLayout and verifies that all exist,
 * failing fast with the resource name of the first missing one. bind is the only way to obtain an
 * instance, because the constructor is private.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.View;
import android.widget.LinearLayout;

import com.beltalia.emismobile.carerecord.CareRecordResources;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class DetailRowBinding {
    private final LinearLayout rootPanel;
    public final LinearLayout containerPanel;
    public final EmisTextView firstLabel;
    public final EmisTextView secondLabel;
    public final EmisTextView thirdLabel;
    public final EmisTextView fourthLabel;
    public final EmisTextView fifthLabel;

    private DetailRowBinding(LinearLayout rootPanel, LinearLayout containerPanel, EmisTextView firstLabel, EmisTextView secondLabel, EmisTextView thirdLabel, EmisTextView fourthLabel, EmisTextView fifthLabel) {
        this.rootPanel = rootPanel;
        this.containerPanel = containerPanel;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
    }

    /**
     * Looks up the labels one at a time in a fixed order, first to fifth, and goes deeper only
     * while each is found. id always holds the id most recently looked up, so when a lookup
     * returns null, control falls out of the nesting with id naming that view. Example: if the
     * first two labels exist and the third is null, the exception names the resource behind
     * detailThirdLabelId, and the fourth and fifth are never looked up.
     */
    public static DetailRowBinding bind(View view) {
        int id;
        // The cast runs before any lookup, so a view that is not a LinearLayout fails with
        // ClassCastException rather than the missing-view message.
        LinearLayout root = (LinearLayout) view;
        id = CareRecordResources.ViewIds.detailFirstLabelId;
        EmisTextView firstLabel = view.findViewById(id);
        if (firstLabel != null) {
            id = CareRecordResources.ViewIds.detailSecondLabelId;
            EmisTextView secondLabel = view.findViewById(id);
            if (secondLabel != null) {
                id = CareRecordResources.ViewIds.detailThirdLabelId;
                EmisTextView thirdLabel = view.findViewById(id);
                if (thirdLabel != null) {
                    id = CareRecordResources.ViewIds.detailFourthLabelId;
                    EmisTextView fourthLabel = view.findViewById(id);
                    if (fourthLabel != null) {
                        id = CareRecordResources.ViewIds.detailFifthLabelId;
                        EmisTextView fifthLabel = view.findViewById(id);
                        if (fifthLabel != null) {
                            // The same root is stored as both rootPanel and containerPanel.
                            return new DetailRowBinding(root, root, firstLabel, secondLabel, thirdLabel, fourthLabel, fifthLabel);
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its full resource name for the message; it is
        // reached only after a lookup has returned null.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
