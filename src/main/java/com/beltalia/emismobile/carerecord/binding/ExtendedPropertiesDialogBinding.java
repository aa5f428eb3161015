/*
 * Holds the views of an extended properties dialog: a close button, a duration row, three optional
 * rows each with a divider, and captions and value texts for accompanying HCP names, duration,
 * travel mileage and travel time. The caller finds each view and passes it to the constructor,
 * which keeps it as given, and getRoot hands back the root view.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a ExtendedPropertiesDialog layout, handed in by the fragment that finds them.
 */
public final class ExtendedPropertiesDialogBinding {
    private final android.view.View root;
    public final android.widget.TextView closeButton;
    /**
     * Each optional row has a matching divider field, so a caller that hides a row can hide its
     * divider with it.
     */
    public final android.widget.LinearLayout firstOptionalRow;
    public final android.view.View firstOptionalDivider;
    public final android.widget.LinearLayout durationRow;
    public final android.widget.TextView accompanyingHcpNamesValue;
    public final android.widget.TextView firstCaption;
    public final android.widget.TextView durationValue;
    public final android.widget.TextView secondCaption;
    public final android.widget.TextView travelMileageValue;
    public final android.widget.TextView thirdCaption;
    public final android.widget.TextView travelTimeValue;
    public final android.widget.LinearLayout secondOptionalRow;
    public final android.view.View secondOptionalDivider;
    public final android.widget.LinearLayout thirdOptionalRow;
    public final android.view.View thirdOptionalDivider;

    /**
     * Sixteen views arrive by position: eight are TextViews, four are LinearLayouts, and four are
     * Views including root. A misordered call still compiles and would send a value to the wrong
     * caption or row.
     */
    public ExtendedPropertiesDialogBinding(android.view.View root, android.widget.TextView closeButton, android.widget.LinearLayout firstOptionalRow, android.view.View firstOptionalDivider, android.widget.LinearLayout durationRow, android.widget.TextView accompanyingHcpNamesValue, android.widget.TextView firstCaption, android.widget.TextView durationValue, android.widget.TextView secondCaption, android.widget.TextView travelMileageValue, android.widget.TextView thirdCaption, android.widget.TextView travelTimeValue, android.widget.LinearLayout secondOptionalRow, android.view.View secondOptionalDivider, android.widget.LinearLayout thirdOptionalRow, android.view.View thirdOptionalDivider) {
        this.root = root;
        this.closeButton = closeButton;
        this.firstOptionalRow = firstOptionalRow;
        this.firstOptionalDivider = firstOptionalDivider;
        this.durationRow = durationRow;
        this.accompanyingHcpNamesValue = accompanyingHcpNamesValue;
        this.firstCaption = firstCaption;
        this.durationValue = durationValue;
        this.secondCaption = secondCaption;
        this.travelMileageValue = travelMileageValue;
        this.thirdCaption = thirdCaption;
        this.travelTimeValue = travelTimeValue;
        this.secondOptionalRow = secondOptionalRow;
        this.secondOptionalDivider = secondOptionalDivider;
        this.thirdOptionalRow = thirdOptionalRow;
        this.thirdOptionalDivider = thirdOptionalDivider;
    }

    public android.view.View getRoot() {
        return root;
    }
}
