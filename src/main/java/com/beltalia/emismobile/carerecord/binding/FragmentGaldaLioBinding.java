/*
 * Stores a LinearLayout root, two text views, a radio group and two radio buttons that the caller
 * has already found. The constructor only keeps these references, and getRoot returns the root.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a FragmentGaldaLio layout, handed in by the fragment that finds them.
 */
public final class FragmentGaldaLioBinding {
    private final android.widget.LinearLayout root;
    public final android.widget.TextView cancelButton;
    public final android.widget.TextView applyButton;
    public final android.widget.RadioGroup filterGroup;
    public final android.widget.RadioButton allRadio;
    public final android.widget.RadioButton mobileRadio;

    /**
     * Nothing here adds allRadio or mobileRadio to filterGroup. A RadioGroup keeps only one button
     * checked among its direct RadioButton children in the view tree.
     */
    public FragmentGaldaLioBinding(android.widget.LinearLayout root, android.widget.TextView cancelButton, android.widget.TextView applyButton, android.widget.RadioGroup filterGroup, android.widget.RadioButton allRadio, android.widget.RadioButton mobileRadio) {
        this.root = root;
        this.cancelButton = cancelButton;
        this.applyButton = applyButton;
        this.filterGroup = filterGroup;
        this.allRadio = allRadio;
        this.mobileRadio = mobileRadio;
    }

    public android.widget.LinearLayout getRoot() {
        return root;
    }
}
