/*
 * Holds references to the widgets of a settings-style screen, rooted at a LinearLayout. It covers
 * edit texts, two autocomplete fields, three switches, a platform spinner, a radio group with two
 * radio buttons, a RelativeLayout and many labels and containers. Callers toggle and read settings
 * through these public final fields. The constructor stores each argument in its field and does
 * nothing else, so the references are fixed for the life of the object.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;

import com.beltalia.emismobile.framework.components.EmisMobileAutoCompleteTextView;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextView;

public final class CareRecordSettingsBinding {
    /**
     * Unlike the other bindings in this package, the root here is a LinearLayout with no scroll
     * view field, so this class provides no scrolling container.
     */
    @NonNull
    public final LinearLayout rootLayout;

    @NonNull
    public final EmisEditText firstEditText;

    @NonNull
    public final LinearLayout firstContainer;

    @NonNull
    public final EmisTextView firstLabel;

    @NonNull
    public final EmisTextView secondLabel;

    @NonNull
    public final EmisTextView thirdLabel;

    @NonNull
    public final LinearLayout secondContainer;

    /**
     * firstAutoComplete and secondAutoComplete are EmisMobileAutoCompleteTextView. Suggestions
     * come from an adapter set by callers; the binding attaches none.
     */
    @NonNull
    public final EmisMobileAutoCompleteTextView firstAutoComplete;

    @NonNull
    public final EmisTextView fourthLabel;

    @NonNull
    public final EmisEditText secondEditText;

    @NonNull
    public final LinearLayout thirdContainer;

    @NonNull
    public final EmisTextView fifthLabel;

    @NonNull
    public final EmisTextView sixthLabel;

    @NonNull
    public final LinearLayout fourthContainer;

    @NonNull
    public final LinearLayout fifthContainer;

    /**
     * firstSwitch, secondSwitch and thirdSwitch are SwitchCompat, each with an independent checked
     * state read through isChecked.
     */
    @NonNull
    public final SwitchCompat firstSwitch;

    @NonNull
    public final EmisTextView seventhLabel;

    /**
     * firstSpinner is the platform Spinner, not AppCompatSpinner. getSelectedItemPosition returns
     * -1 (AdapterView.INVALID_POSITION) when nothing is selected, such as with an empty adapter.
     */
    @NonNull
    public final Spinner firstSpinner;

    @NonNull
    public final EmisTextView eighthLabel;

    @NonNull
    public final LinearLayout sixthContainer;

    @NonNull
    public final EmisTextView ninthLabel;

    @NonNull
    public final LinearLayout seventhContainer;

    @NonNull
    public final EmisMobileAutoCompleteTextView secondAutoComplete;

    @NonNull
    public final EmisTextView tenthLabel;

    /**
     * relativeContainer is the only RelativeLayout; the rest of the containers are LinearLayouts.
     */
    @NonNull
    public final RelativeLayout relativeContainer;

    @NonNull
    public final SwitchCompat secondSwitch;

    @NonNull
    public final LinearLayout eighthContainer;

    @NonNull
    public final EmisEditText thirdEditText;

    @NonNull
    public final LinearLayout ninthContainer;

    @NonNull
    public final LinearLayout tenthContainer;

    @NonNull
    public final EmisTextView eleventhLabel;

    @NonNull
    public final EmisTextView twelfthLabel;

    @NonNull
    public final EmisTextView thirteenthLabel;

    @NonNull
    public final LinearLayout eleventhContainer;

    @NonNull
    public final LinearLayout twelfthContainer;

    @NonNull
    public final SwitchCompat thirdSwitch;

    @NonNull
    public final LinearLayout thirteenthContainer;

    @NonNull
    public final EmisTextView fourteenthLabel;

    /**
     * firstRadio and secondRadio straddle radioGroup in the parameter list. Single selection
     * applies only if both are children of that group, which this class does not set up.
     */
    @NonNull
    public final AppCompatRadioButton firstRadio;

    /**
     * getCheckedRadioButtonId on this group returns -1 when neither button is checked.
     */
    @NonNull
    public final RadioGroup radioGroup;

    @NonNull
    public final AppCompatRadioButton secondRadio;

    @NonNull
    public final EmisTextView fifteenthLabel;

    @NonNull
    public final EmisTextView sixteenthLabel;

    @NonNull
    public final EmisTextView seventeenthLabel;

    @NonNull
    public final EmisTextView eighteenthLabel;

    @NonNull
    public final EmisTextView nineteenthLabel;

    @NonNull
    public final EmisTextView twentiethLabel;

    @NonNull
    public final EmisTextView twentyFirstLabel;

    @NonNull
    public final EmisTextView twentySecondLabel;

    @NonNull
    public final EmisTextView twentyThirdLabel;

    /**
     * Fields are bound by argument position. Long runs of same-typed parameters, such as
     * fifteenthLabel through twentyThirdLabel, compile even when swapped, so order must match the
     * parameter list.
     */
    public CareRecordSettingsBinding(
            @NonNull LinearLayout rootLayout,
            @NonNull EmisEditText firstEditText,
            @NonNull LinearLayout firstContainer,
            @NonNull EmisTextView firstLabel,
            @NonNull EmisTextView secondLabel,
            @NonNull EmisTextView thirdLabel,
            @NonNull LinearLayout secondContainer,
            @NonNull EmisMobileAutoCompleteTextView firstAutoComplete,
            @NonNull EmisTextView fourthLabel,
            @NonNull EmisEditText secondEditText,
            @NonNull LinearLayout thirdContainer,
            @NonNull EmisTextView fifthLabel,
            @NonNull EmisTextView sixthLabel,
            @NonNull LinearLayout fourthContainer,
            @NonNull LinearLayout fifthContainer,
            @NonNull SwitchCompat firstSwitch,
            @NonNull EmisTextView seventhLabel,
            @NonNull Spinner firstSpinner,
            @NonNull EmisTextView eighthLabel,
            @NonNull LinearLayout sixthContainer,
            @NonNull EmisTextView ninthLabel,
            @NonNull LinearLayout seventhContainer,
            @NonNull EmisMobileAutoCompleteTextView secondAutoComplete,
            @NonNull EmisTextView tenthLabel,
            @NonNull RelativeLayout relativeContainer,
            @NonNull SwitchCompat secondSwitch,
            @NonNull LinearLayout eighthContainer,
            @NonNull EmisEditText thirdEditText,
            @NonNull LinearLayout ninthContainer,
            @NonNull LinearLayout tenthContainer,
            @NonNull EmisTextView eleventhLabel,
            @NonNull EmisTextView twelfthLabel,
            @NonNull EmisTextView thirteenthLabel,
            @NonNull LinearLayout eleventhContainer,
            @NonNull LinearLayout twelfthContainer,
            @NonNull SwitchCompat thirdSwitch,
            @NonNull LinearLayout thirteenthContainer,
            @NonNull EmisTextView fourteenthLabel,
            @NonNull AppCompatRadioButton firstRadio,
            @NonNull RadioGroup radioGroup,
            @NonNull AppCompatRadioButton secondRadio,
            @NonNull EmisTextView fifteenthLabel,
            @NonNull EmisTextView sixteenthLabel,
            @NonNull EmisTextView seventeenthLabel,
            @NonNull EmisTextView eighteenthLabel,
            @NonNull EmisTextView nineteenthLabel,
            @NonNull EmisTextView twentiethLabel,
            @NonNull EmisTextView twentyFirstLabel,
            @NonNull EmisTextView twentySecondLabel,
            @NonNull EmisTextView twentyThirdLabel
    ) {
        // Each line stores a reference with no side effect. A missing assignment to any final
        // field is a compile error, which keeps every field set once the constructor returns.
        this.rootLayout = rootLayout;
        this.firstEditText = firstEditText;
        this.firstContainer = firstContainer;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.secondContainer = secondContainer;
        this.firstAutoComplete = firstAutoComplete;
        this.fourthLabel = fourthLabel;
        this.secondEditText = secondEditText;
        this.thirdContainer = thirdContainer;
        this.fifthLabel = fifthLabel;
        this.sixthLabel = sixthLabel;
        this.fourthContainer = fourthContainer;
        this.fifthContainer = fifthContainer;
        this.firstSwitch = firstSwitch;
        this.seventhLabel = seventhLabel;
        this.firstSpinner = firstSpinner;
        this.eighthLabel = eighthLabel;
        this.sixthContainer = sixthContainer;
        this.ninthLabel = ninthLabel;
        this.seventhContainer = seventhContainer;
        this.secondAutoComplete = secondAutoComplete;
        this.tenthLabel = tenthLabel;
        this.relativeContainer = relativeContainer;
        this.secondSwitch = secondSwitch;
        this.eighthContainer = eighthContainer;
        this.thirdEditText = thirdEditText;
        this.ninthContainer = ninthContainer;
        this.tenthContainer = tenthContainer;
        this.eleventhLabel = eleventhLabel;
        this.twelfthLabel = twelfthLabel;
        this.thirteenthLabel = thirteenthLabel;
        this.eleventhContainer = eleventhContainer;
        this.twelfthContainer = twelfthContainer;
        this.thirdSwitch = thirdSwitch;
        this.thirteenthContainer = thirteenthContainer;
        this.fourteenthLabel = fourteenthLabel;
        this.firstRadio = firstRadio;
        this.radioGroup = radioGroup;
        this.secondRadio = secondRadio;
        this.fifteenthLabel = fifteenthLabel;
        this.sixteenthLabel = sixteenthLabel;
        this.seventeenthLabel = seventeenthLabel;
        this.eighteenthLabel = eighteenthLabel;
        this.nineteenthLabel = nineteenthLabel;
        this.twentiethLabel = twentiethLabel;
        this.twentyFirstLabel = twentyFirstLabel;
        this.twentySecondLabel = twentySecondLabel;
        this.twentyThirdLabel = twentyThirdLabel;
    }

}
