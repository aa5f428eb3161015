/*
 * Holds the views of a delete care plan popup: the plan name, a radio group of four reasons with
 * its label and error text, a free-text input for the other reason with its own error text, and
 * cancel and delete buttons. The caller looks up each view and passes it to the constructor, which
 * stores it unchanged, and getRoot returns the LinearLayout given as root.
 */
package com.beltalia.emismobile.carerecord.binding;

/**
 * Views of a DeleteCarePlanPopupFragment layout, handed in by the fragment that finds them.
 */
public final class DeleteCarePlanPopupFragmentBinding {
    private final android.widget.LinearLayout root;
    public final android.widget.TextView carePlanName;
    public final android.widget.TextView reasonError;
    public final android.widget.RadioButton firstReasonRadioButton;
    public final android.widget.RadioButton secondReasonRadioButton;
    public final android.widget.RadioButton thirdReasonRadioButton;
    public final android.widget.RadioButton otherReasonRadioButton;
    public final android.widget.TextView otherReasonError;
    public final android.widget.EditText otherReasonInput;
    /**
     * The radio buttons are stored on their own and also reached through this group, so a caller
     * can read the checked id from the group or test a single button.
     */
    public final android.widget.RadioGroup reasonRadioGroup;
    public final android.widget.TextView reasonLabel;
    public final android.widget.TextView cancelButton;
    public final android.widget.TextView deleteButton;

    /**
     * Thirteen views arrive in order, and the four RadioButton parameters share a type. Swapping
     * two of them would compile yet tie a reason to the wrong button.
     */
    public DeleteCarePlanPopupFragmentBinding(android.widget.LinearLayout root, android.widget.TextView carePlanName, android.widget.TextView reasonError, android.widget.RadioButton firstReasonRadioButton, android.widget.RadioButton secondReasonRadioButton, android.widget.RadioButton thirdReasonRadioButton, android.widget.RadioButton otherReasonRadioButton, android.widget.TextView otherReasonError, android.widget.EditText otherReasonInput, android.widget.RadioGroup reasonRadioGroup, android.widget.TextView reasonLabel, android.widget.TextView cancelButton, android.widget.TextView deleteButton) {
        this.root = root;
        this.carePlanName = carePlanName;
        this.reasonError = reasonError;
        this.firstReasonRadioButton = firstReasonRadioButton;
        this.secondReasonRadioButton = secondReasonRadioButton;
        this.thirdReasonRadioButton = thirdReasonRadioButton;
        this.otherReasonRadioButton = otherReasonRadioButton;
        this.otherReasonError = otherReasonError;
        this.otherReasonInput = otherReasonInput;
        this.reasonRadioGroup = reasonRadioGroup;
        this.reasonLabel = reasonLabel;
        this.cancelButton = cancelButton;
        this.deleteButton = deleteButton;
    }

    public android.widget.LinearLayout getRoot() {
        return root;
    }
}
