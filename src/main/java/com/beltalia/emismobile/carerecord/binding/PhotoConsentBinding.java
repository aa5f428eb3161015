/*
 * Holds the views of a photo consent form as handed to the constructor, with no inflation or id
 * lookup of its own; all six views are public final fields, and getRoot returns the same object as
 * rootLayout.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a PhotoConsent layout, handed in by the fragment that finds them.
 */
public final class PhotoConsentBinding {
    public final android.widget.LinearLayout rootLayout;
    public final android.widget.RadioButton yesButton;
    public final android.widget.RadioButton noButton;
    public final android.widget.RadioGroup photoConsentRadioGroup;
    public final android.widget.TextView cancelButton;
    public final android.widget.TextView submitButton;

    /**
     * Arguments are stored unchecked. The two RadioButtons share a type, so passing yes and no in
     * swapped order compiles but binds each field to the wrong choice.
     */
    public PhotoConsentBinding(android.widget.LinearLayout rootLayout, android.widget.RadioButton yesButton, android.widget.RadioButton noButton, android.widget.RadioGroup photoConsentRadioGroup, android.widget.TextView cancelButton, android.widget.TextView submitButton) {
        this.rootLayout = rootLayout;
        this.yesButton = yesButton;
        this.noButton = noButton;
        this.photoConsentRadioGroup = photoConsentRadioGroup;
        this.cancelButton = cancelButton;
        this.submitButton = submitButton;
    }

    public android.widget.LinearLayout getRoot() {
        return rootLayout;
    }
}
