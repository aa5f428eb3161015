/*
 * Resolves the panels and labels of a summary row under a LinearLayout and verifies that all
 * exist, failing fast with the resource name of the first missing view. bind is the only way to
 * obtain an instance, because the constructor is private.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.View;
import android.widget.LinearLayout;

import com.beltalia.emismobile.carerecord.CareRecordResources;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class SummaryRowBinding {
    private final LinearLayout rootPanel;
    public final LinearLayout containerPanel;
    public final LinearLayout secondPanel;
    public final LinearLayout thirdPanel;
    public final LinearLayout fourthPanel;
    public final EmisTextView firstLabel;
    public final EmisTextView secondLabel;
    public final EmisTextView thirdLabel;
    public final EmisTextView fourthLabel;

    private SummaryRowBinding(LinearLayout rootPanel, LinearLayout containerPanel, LinearLayout secondPanel, LinearLayout thirdPanel, LinearLayout fourthPanel, EmisTextView firstLabel, EmisTextView secondLabel, EmisTextView thirdLabel, EmisTextView fourthLabel) {
        this.rootPanel = rootPanel;
        this.containerPanel = containerPanel;
        this.secondPanel = secondPanel;
        this.thirdPanel = thirdPanel;
        this.fourthPanel = fourthPanel;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
    }

    /**
     * Runs seven lookups in a fixed order: the second, third and fourth panels, then the first to
     * fourth labels. Each lookup happens only if the previous one succeeded, and id always holds
     * the id last looked up. Example: with all panels found but firstLabel null, id is
     * firstLabelId when the nesting ends, the exception names that resource, and the remaining
     * labels are never looked up.
     */
    public static SummaryRowBinding bind(View view) {
        int id;
        // The cast runs before any lookup, so a view that is not a LinearLayout fails with
        // ClassCastException rather than the missing-view message.
        LinearLayout root = (LinearLayout) view;
        id = CareRecordResources.ViewIds.secondPanelId;
        LinearLayout secondPanel = view.findViewById(id);
        if (secondPanel != null) {
            id = CareRecordResources.ViewIds.thirdPanelId;
            LinearLayout thirdPanel = view.findViewById(id);
            if (thirdPanel != null) {
                id = CareRecordResources.ViewIds.fourthPanelId;
                LinearLayout fourthPanel = view.findViewById(id);
                if (fourthPanel != null) {
                    id = CareRecordResources.ViewIds.firstLabelId;
                    EmisTextView firstLabel = view.findViewById(id);
                    if (firstLabel != null) {
                        id = CareRecordResources.ViewIds.secondLabelId;
                        EmisTextView secondLabel = view.findViewById(id);
                        if (secondLabel != null) {
                            id = CareRecordResources.ViewIds.thirdLabelId;
                            EmisTextView thirdLabel = view.findViewById(id);
                            if (thirdLabel != null) {
                                id = CareRecordResources.ViewIds.fourthLabelId;
                                EmisTextView fourthLabel = view.findViewById(id);
                                if (fourthLabel != null) {
                                    // No first panel is looked up: the root is stored both as
                                    // rootPanel and as containerPanel, alongside the three
                                    // resolved panels.
                                    return new SummaryRowBinding(root, root, secondPanel, thirdPanel, fourthPanel, firstLabel, secondLabel, thirdLabel, fourthLabel);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName converts the last tried id
        // into its full resource name for the exception message.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
