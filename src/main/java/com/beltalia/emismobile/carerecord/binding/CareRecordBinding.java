package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.carerecord.R;
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisTextView;
import com.beltalia.emismobile.templates.customview.EmisWebView;

/**
 * Abstract binding for R.layout.care_record. It holds one final reference per view, set once in
 * the constructor. The ordinal in a field name does not give its position in the layout:
 * choiceSecondRadioButton comes from slot 49 of the bindings array, and twentyEighthLabel from slot 1.
 */
public abstract class CareRecordBinding extends ViewDataBinding {
    public final RadioButton choiceSecondRadioButton;
    public final RadioButton choiceFirstRadioButton;
    public final EmisTextView firstLabel;
    public final EmisTextView secondLabel;
    public final LinearLayout firstContainer;
    public final EmisTextView thirdLabel;
    public final RadioGroup choiceRadioGroup;
    public final LinearLayout secondContainer;
    public final View detailDivider;
    public final EmisTextView fourthLabel;
    public final LinearLayout thirdContainer;
    public final EmisMobileTextInputEditText commentInput;
    public final LinearLayout fourthContainer;
    public final LinearLayout fifthContainer;
    public final EmisTextView fifthLabel;
    public final LinearLayout sixthContainer;
    public final View firstRangeDivider;
    public final EmisTextView sixthLabel;
    public final EmisTextView seventhLabel;
    public final LinearLayout seventhContainer;
    public final EmisTextView eighthLabel;
    public final LinearLayout eighthContainer;
    public final LinearLayout ninthContainer;
    public final LinearLayout tenthContainer;
    public final LinearLayout eleventhContainer;
    public final EmisTextView ninthLabel;
    public final EmisMobileTextInputEditText inputRowField;
    public final LinearLayout twelfthContainer;
    public final EmisTextView tenthLabel;
    public final LinearLayout thirteenthContainer;
    public final EmisTextView eleventhLabel;
    public final RadioGroup optionRadioGroup;
    public final LinearLayout fourteenthContainer;
    public final LinearLayout fifteenthContainer;
    public final EmisMobileTextInputEditText secondEntryInput;
    public final LinearLayout sixteenthContainer;
    public final EmisTextView twelfthLabel;
    public final LinearLayout seventeenthContainer;
    public final View secondRangeStartDivider;
    public final EmisTextView thirteenthLabel;
    public final EmisTextView fourteenthLabel;
    public final LinearLayout eighteenthContainer;
    public final EmisTextView fifteenthLabel;
    public final LinearLayout nineteenthContainer;
    public final View secondRangeEndDivider;
    public final EmisTextView sixteenthLabel;
    public final EmisTextView seventeenthLabel;
    public final EmisTextView eighteenthLabel;
    public final LinearLayout twentiethContainer;
    public final EmisTextView nineteenthLabel;
    public final EmisTextView twentiethLabel;
    public final EmisMobileTextInputEditText entryInput;
    public final EmisTextView twentyFirstLabel;
    public final EmisTextView twentySecondLabel;
    public final EmisTextView twentyThirdLabel;
    public final EmisTextView twentyFourthLabel;
    public final EmisTextView twentyFifthLabel;
    public final EmisTextView twentySixthLabel;
    public final LinearLayout twentySeventhContainer;
    public final EmisTextView twentyEighthLabel;
    public final EmisTextView twentyNinthLabel;
    public final EmisTextView thirtiethLabel;
    public final EmisTextView thirtyFirstLabel;
    public final RadioButton optionSecondRadioButton;
    public final RadioButton optionFirstRadioButton;
    public final EmisTextView thirtySecondLabel;
    public final EmisTextView thirtyThirdLabel;
    public final LinearLayout thirtyFourthContainer;
    public final EmisTextView thirtyFifthLabel;
    public final LinearLayout thirtySixthContainer;
    public final EmisTextView thirtySeventhLabel;
    public final EmisTextView thirtyEighthLabel;
    public final LinearLayout thirtyNinthContainer;
    public final EmisTextView fortiethLabel;
    public final EmisTextView fortyFirstLabel;
    public final EmisWebView webView;
    public final EmisTextView fortySecondLabel;
    public final EmisTextView fortyThirdLabel;
    /**
     * Boxed, so it can be null. CareRecordBindingImpl reads it in every executeBindings() pass, but only uses it
     * when dirty bit 0x1 or 0x2 is set.
     */
    protected Boolean boundFlag;
    /**
     * The parameter order must match the order of casts in the CareRecordBindingImpl constructor.
     * Many neighbouring parameters share a type, such as runs of EmisTextView or LinearLayout.
     * Swapping two of them still compiles but wires a field to the wrong view, and nothing fails
     * at runtime.
     */
    protected CareRecordBinding(Object _bindingComponent, View _root, RadioButton choiceSecondRadioButton, RadioButton choiceFirstRadioButton, EmisTextView firstLabel, EmisTextView secondLabel,
                                LinearLayout firstContainer, EmisTextView thirdLabel, RadioGroup choiceRadioGroup,
                                LinearLayout secondContainer, View detailDivider,
                                EmisTextView fourthLabel,
                                LinearLayout thirdContainer,
                                EmisMobileTextInputEditText commentInput,
                                LinearLayout fourthContainer, LinearLayout fifthContainer, EmisTextView fifthLabel, LinearLayout sixthContainer,
                                View firstRangeDivider, EmisTextView sixthLabel, EmisTextView seventhLabel, LinearLayout seventhContainer,
                                EmisTextView eighthLabel, LinearLayout eighthContainer, LinearLayout ninthContainer,
                                LinearLayout tenthContainer, LinearLayout eleventhContainer, EmisTextView ninthLabel,
                                EmisMobileTextInputEditText inputRowField, LinearLayout twelfthContainer,
                                EmisTextView tenthLabel, LinearLayout thirteenthContainer, EmisTextView eleventhLabel,
                                RadioGroup optionRadioGroup, LinearLayout fourteenthContainer, LinearLayout fifteenthContainer,
                                EmisMobileTextInputEditText secondEntryInput, LinearLayout sixteenthContainer, EmisTextView twelfthLabel,
                                LinearLayout seventeenthContainer, View secondRangeStartDivider, EmisTextView thirteenthLabel, EmisTextView fourteenthLabel,
                                LinearLayout eighteenthContainer, EmisTextView fifteenthLabel, LinearLayout nineteenthContainer,
                                View secondRangeEndDivider, EmisTextView sixteenthLabel, EmisTextView seventeenthLabel, EmisTextView eighteenthLabel,
                                LinearLayout twentiethContainer, EmisTextView nineteenthLabel, EmisTextView twentiethLabel, EmisMobileTextInputEditText entryInput, EmisTextView twentyFirstLabel, EmisTextView twentySecondLabel, EmisTextView twentyThirdLabel, EmisTextView twentyFourthLabel, EmisTextView twentyFifthLabel, EmisTextView twentySixthLabel, LinearLayout twentySeventhContainer,
                                EmisTextView twentyEighthLabel, EmisTextView twentyNinthLabel, EmisTextView thirtiethLabel, EmisTextView thirtyFirstLabel, RadioButton optionSecondRadioButton, RadioButton optionFirstRadioButton, EmisTextView thirtySecondLabel, EmisTextView thirtyThirdLabel, LinearLayout thirtyFourthContainer, EmisTextView thirtyFifthLabel, LinearLayout thirtySixthContainer, EmisTextView thirtySeventhLabel, EmisTextView thirtyEighthLabel, LinearLayout thirtyNinthContainer, EmisTextView fortiethLabel, EmisTextView fortyFirstLabel, EmisWebView webView, EmisTextView fortySecondLabel, EmisTextView fortyThirdLabel) {
        // The third argument is 0. This agrees with CareRecordBindingImpl.onFieldChange(int, int), which
        // always returns false and so never reacts to a field change.
        super(_bindingComponent, _root, 0);
        this.choiceSecondRadioButton = choiceSecondRadioButton;
        this.choiceFirstRadioButton = choiceFirstRadioButton;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.firstContainer = firstContainer;
        this.thirdLabel = thirdLabel;
        this.choiceRadioGroup = choiceRadioGroup;
        this.secondContainer = secondContainer;
        this.detailDivider = detailDivider;
        this.fourthLabel = fourthLabel;
        this.thirdContainer = thirdContainer;
        this.commentInput = commentInput;
        this.fourthContainer = fourthContainer;
        this.fifthContainer = fifthContainer;
        this.fifthLabel = fifthLabel;
        this.sixthContainer = sixthContainer;
        this.firstRangeDivider = firstRangeDivider;
        this.sixthLabel = sixthLabel;
        this.seventhLabel = seventhLabel;
        this.seventhContainer = seventhContainer;
        this.eighthLabel = eighthLabel;
        this.eighthContainer = eighthContainer;
        this.ninthContainer = ninthContainer;
        this.tenthContainer = tenthContainer;
        this.eleventhContainer = eleventhContainer;
        this.ninthLabel = ninthLabel;
        this.inputRowField = inputRowField;
        this.twelfthContainer = twelfthContainer;
        this.tenthLabel = tenthLabel;
        this.thirteenthContainer = thirteenthContainer;
        this.eleventhLabel = eleventhLabel;
        this.optionRadioGroup = optionRadioGroup;
        this.fourteenthContainer = fourteenthContainer;
        this.fifteenthContainer = fifteenthContainer;
        this.secondEntryInput = secondEntryInput;
        this.sixteenthContainer = sixteenthContainer;
        this.twelfthLabel = twelfthLabel;
        this.seventeenthContainer = seventeenthContainer;
        this.secondRangeStartDivider = secondRangeStartDivider;
        this.thirteenthLabel = thirteenthLabel;
        this.fourteenthLabel = fourteenthLabel;
        this.eighteenthContainer = eighteenthContainer;
        this.fifteenthLabel = fifteenthLabel;
        this.nineteenthContainer = nineteenthContainer;
        this.secondRangeEndDivider = secondRangeEndDivider;
        this.sixteenthLabel = sixteenthLabel;
        this.seventeenthLabel = seventeenthLabel;
        this.eighteenthLabel = eighteenthLabel;
        this.twentiethContainer = twentiethContainer;
        this.nineteenthLabel = nineteenthLabel;
        this.twentiethLabel = twentiethLabel;
        this.entryInput = entryInput;
        this.twentyFirstLabel = twentyFirstLabel;
        this.twentySecondLabel = twentySecondLabel;
        this.twentyThirdLabel = twentyThirdLabel;
        this.twentyFourthLabel = twentyFourthLabel;
        this.twentyFifthLabel = twentyFifthLabel;
        this.twentySixthLabel = twentySixthLabel;
        this.twentySeventhContainer = twentySeventhContainer;
        this.twentyEighthLabel = twentyEighthLabel;
        this.twentyNinthLabel = twentyNinthLabel;
        this.thirtiethLabel = thirtiethLabel;
        this.thirtyFirstLabel = thirtyFirstLabel;
        this.optionSecondRadioButton = optionSecondRadioButton;
        this.optionFirstRadioButton = optionFirstRadioButton;
        this.thirtySecondLabel = thirtySecondLabel;
        this.thirtyThirdLabel = thirtyThirdLabel;
        this.thirtyFourthContainer = thirtyFourthContainer;
        this.thirtyFifthLabel = thirtyFifthLabel;
        this.thirtySixthContainer = thirtySixthContainer;
        this.thirtySeventhLabel = thirtySeventhLabel;
        this.thirtyEighthLabel = thirtyEighthLabel;
        this.thirtyNinthContainer = thirtyNinthContainer;
        this.fortiethLabel = fortiethLabel;
        this.fortyFirstLabel = fortyFirstLabel;
        this.webView = webView;
        this.fortySecondLabel = fortySecondLabel;
        this.fortyThirdLabel = fortyThirdLabel;
    }

    /**
     * Inflates R.layout.care_record under root and casts the result. If the object built for that
     * layout is not a CareRecordBinding, the cast throws ClassCastException.
     */
    public static CareRecordBinding inflate(LayoutInflater inflater,
                                            ViewGroup root) {
        // This component is passed through unchanged as the last argument of the inflate call
        // below.
        androidx.databinding.DataBindingComponent component = androidx.databinding.DataBindingUtil.getDefaultComponent();
        return (CareRecordBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.care_record, root, false, component);
    }

    /**
     * In CareRecordBindingImpl, this stores the value, sets dirty bit 0x1 and requests a rebind.
     * The only visible effect is the text colour of twentyEighthLabel and twentyNinthLabel. Null
     * is accepted and goes through ViewDataBinding.safeUnbox(Boolean) in executeBindings().
     */
    public abstract void setBoundFlag(Boolean boundFlag);

}
