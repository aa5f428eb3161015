/*
 * Builds the view set of a radio-choice form with a text input by inflating the radio_form layout
 * or by binding an existing root. It then exposes each title, label, radio button, input, divider
 * and scroll view as a final field. inflate delegates to bind, which performs one findViewById per
 * id and passes the results positionally to the constructor without null checks.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;

import com.beltalia.emismobile.carerecord.R;

import com.beltalia.emismobile.framework.view.EmisTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class RadioFormBinding {
    public final ConstraintLayout rootLayout;
    public final EmisTextView titleLabel;
    public final EmisTextView subtitleLabel;
    public final EmisTextView hintLabel;
    public final View dividerView;
    public final EmisTextView fieldLabel;
    public final EmisTextView errorLabel;
    public final RadioButton yesButton;
    public final RadioButton noButton;
    public final Guideline guideline;
    public final RadioButton unknownButton;
    public final TextInputEditText inputField;
    public final RadioButton otherButton;
    public final EmisTextView captionLabel;
    public final TextInputLayout inputLayout;
    public final View separatorView;
    public final RadioGroup choiceGroup;
    public final NestedScrollView scrollView;
    public final EmisTextView footerLabel;
    public final EmisTextView helpLabel;

    /**
     * Positional parameters, many of the same type (EmisTextView, RadioButton, View), so the
     * argument order in bind must match this list exactly.
     */
    public RadioFormBinding(ConstraintLayout rootLayout, EmisTextView titleLabel, EmisTextView subtitleLabel, EmisTextView hintLabel, View dividerView, EmisTextView fieldLabel, EmisTextView errorLabel, RadioButton yesButton, RadioButton noButton, Guideline guideline, RadioButton unknownButton, TextInputEditText inputField, RadioButton otherButton, EmisTextView captionLabel, TextInputLayout inputLayout, View separatorView, RadioGroup choiceGroup, NestedScrollView scrollView, EmisTextView footerLabel, EmisTextView helpLabel) {
        this.rootLayout = rootLayout;
        this.titleLabel = titleLabel;
        this.subtitleLabel = subtitleLabel;
        this.hintLabel = hintLabel;
        this.dividerView = dividerView;
        this.fieldLabel = fieldLabel;
        this.errorLabel = errorLabel;
        this.yesButton = yesButton;
        this.noButton = noButton;
        this.guideline = guideline;
        this.unknownButton = unknownButton;
        this.inputField = inputField;
        this.otherButton = otherButton;
        this.captionLabel = captionLabel;
        this.inputLayout = inputLayout;
        this.separatorView = separatorView;
        this.choiceGroup = choiceGroup;
        this.scrollView = scrollView;
        this.footerLabel = footerLabel;
        this.helpLabel = helpLabel;
    }

    /**
     * Returns rootLayout, typed as View for callers that need only the root.
     */
    public View getRoot() {
        return rootLayout;
    }

    /**
     * attachToParent controls both whether LayoutInflater adds the inflated layout to parent and
     * what it returns. When attaching, inflate returns parent itself, so the code binds the last
     * child of parent instead, because the newly added view was appended at the end. When not
     * attaching, the returned view is the inflated root. A true flag with a null parent throws
     * NullPointerException at getChildAt.
     */
    public static RadioFormBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(com.beltalia.emismobile.carerecord.R.layout.radio_form, parent, attachToParent);
        // Example: if parent already held two children, attaching makes the new form child 2 of
        // three, and getChildAt(3 - 1) selects it.
        return bind(attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root);
    }

    /**
     * root has to be a ConstraintLayout or the cast throws ClassCastException before any lookup.
     * Each lookup's result is cast to the matching parameter type, and an id missing from the
     * layout is stored as null.
     */
    public static RadioFormBinding bind(View root) {
        return new RadioFormBinding((ConstraintLayout) root, root.findViewById(R.id.title_label), root.findViewById(R.id.subtitle_label),
                root.findViewById(R.id.hint_label), root.findViewById(R.id.divider_view), root.findViewById(R.id.field_label),
                root.findViewById(R.id.error_label), root.findViewById(R.id.yes_button), root.findViewById(R.id.no_button),
                root.findViewById(R.id.guideline), root.findViewById(R.id.unknown_button), root.findViewById(R.id.input_field),
                root.findViewById(R.id.other_button), root.findViewById(R.id.caption_label), root.findViewById(R.id.input_layout),
                root.findViewById(R.id.separator_view), root.findViewById(R.id.choice_group), root.findViewById(R.id.scroll_view),
                root.findViewById(R.id.footer_label), root.findViewById(R.id.help_label));
    }
}
