/*
 * Stores the four views passed to its constructor; getRoot returns rootLayout, which is also a
 * public field.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a AlertPopup layout, handed in by the fragment that finds them.
 */
public final class AlertPopupBinding {
    public final android.widget.LinearLayout rootLayout;
    public final android.widget.TextView firstLabel;
    public final android.widget.TextView secondLabel;
    public final android.widget.TextView thirdLabel;

    /**
     * firstLabel, secondLabel and thirdLabel share a type, so passing them out of order still
     * compiles.
     */
    public AlertPopupBinding(android.widget.LinearLayout rootLayout, android.widget.TextView firstLabel, android.widget.TextView secondLabel, android.widget.TextView thirdLabel) {
        this.rootLayout = rootLayout;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
    }

    public android.widget.LinearLayout getRoot() {
        return rootLayout;
    }
}
