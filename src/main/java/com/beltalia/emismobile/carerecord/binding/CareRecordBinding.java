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
    public final LinearLayout choiceLayout;
    public final EmisTextView thirdLabel;
    public final RadioGroup choiceRadioGroup;
    public final LinearLayout detailLayout;
    public final View detailDivider;
    public final EmisTextView fourthLabel;
    public final LinearLayout commentLayout;
    public final EmisMobileTextInputEditText commentInput;
    public final LinearLayout summaryLayout;
    public final LinearLayout firstRangeEndLayout;
    public final EmisTextView fifthLabel;
    public final LinearLayout firstRangeStartLayout;
    public final View firstRangeDivider;
    public final EmisTextView sixthLabel;
    public final EmisTextView seventhLabel;
    public final LinearLayout firstRangeLayout;
    public final EmisTextView eighthLabel;
    public final LinearLayout bottomRowLayout;
    public final LinearLayout middleRowLayout;
    public final LinearLayout topRowLayout;
    public final LinearLayout inputRowLayout;
    public final EmisTextView ninthLabel;
    public final EmisMobileTextInputEditText inputRowField;
    public final LinearLayout noteLayout;
    public final EmisTextView tenthLabel;
    public final LinearLayout optionLayout;
    public final EmisTextView eleventhLabel;
    public final RadioGroup optionRadioGroup;
    public final LinearLayout footerLayout;
    public final LinearLayout secondEntryLayout;
    public final EmisMobileTextInputEditText secondEntryInput;
    public final LinearLayout disclaimerLayout;
    public final EmisTextView twelfthLabel;
    public final LinearLayout secondRangeStartLayout;
    public final View secondRangeStartDivider;
    public final EmisTextView thirteenthLabel;
    public final EmisTextView fourteenthLabel;
    public final LinearLayout secondRangeLayout;
    public final EmisTextView fifteenthLabel;
    public final LinearLayout secondRangeEndLayout;
    public final View secondRangeEndDivider;
    public final EmisTextView sixteenthLabel;
    public final EmisTextView seventeenthLabel;
    public final EmisTextView eighteenthLabel;
    public final LinearLayout entryLayout;
    public final EmisTextView nineteenthLabel;
    public final EmisTextView twentiethLabel;
    public final EmisMobileTextInputEditText entryInput;
    public final EmisTextView twentyFirstLabel;
    public final EmisTextView twentySecondLabel;
    public final EmisTextView twentyThirdLabel;
    public final EmisTextView twentyFourthLabel;
    public final EmisTextView twentyFifthLabel;
    public final EmisTextView twentySixthLabel;
    public final LinearLayout inputSectionLayout;
    public final EmisTextView twentyEighthLabel;
    public final EmisTextView twentyNinthLabel;
    public final EmisTextView thirtiethLabel;
    public final EmisTextView thirtyFirstLabel;
    public final RadioButton optionSecondRadioButton;
    public final RadioButton optionFirstRadioButton;
    public final EmisTextView thirtySecondLabel;
    public final EmisTextView thirtyThirdLabel;
    public final LinearLayout contentLayout;
    public final EmisTextView thirtyFifthLabel;
    public final LinearLayout secondPairLayout;
    public final EmisTextView thirtySeventhLabel;
    public final EmisTextView thirtyEighthLabel;
    public final LinearLayout firstPairLayout;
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
                                LinearLayout choiceLayout, EmisTextView thirdLabel, RadioGroup choiceRadioGroup,
                                LinearLayout detailLayout, View detailDivider,
                                EmisTextView fourthLabel,
                                LinearLayout commentLayout,
                                EmisMobileTextInputEditText commentInput,
                                LinearLayout summaryLayout, LinearLayout firstRangeEndLayout, EmisTextView fifthLabel, LinearLayout firstRangeStartLayout,
                                View firstRangeDivider, EmisTextView sixthLabel, EmisTextView seventhLabel, LinearLayout firstRangeLayout,
                                EmisTextView eighthLabel, LinearLayout bottomRowLayout, LinearLayout middleRowLayout,
                                LinearLayout topRowLayout, LinearLayout inputRowLayout, EmisTextView ninthLabel,
                                EmisMobileTextInputEditText inputRowField, LinearLayout noteLayout,
                                EmisTextView tenthLabel, LinearLayout optionLayout, EmisTextView eleventhLabel,
                                RadioGroup optionRadioGroup, LinearLayout footerLayout, LinearLayout secondEntryLayout,
                                EmisMobileTextInputEditText secondEntryInput, LinearLayout disclaimerLayout, EmisTextView twelfthLabel,
                                LinearLayout secondRangeStartLayout, View secondRangeStartDivider, EmisTextView thirteenthLabel, EmisTextView fourteenthLabel,
                                LinearLayout secondRangeLayout, EmisTextView fifteenthLabel, LinearLayout secondRangeEndLayout,
                                View secondRangeEndDivider, EmisTextView sixteenthLabel, EmisTextView seventeenthLabel, EmisTextView eighteenthLabel,
                                LinearLayout entryLayout, EmisTextView nineteenthLabel, EmisTextView twentiethLabel, EmisMobileTextInputEditText entryInput, EmisTextView twentyFirstLabel, EmisTextView twentySecondLabel, EmisTextView twentyThirdLabel, EmisTextView twentyFourthLabel, EmisTextView twentyFifthLabel, EmisTextView twentySixthLabel, LinearLayout inputSectionLayout,
                                EmisTextView twentyEighthLabel, EmisTextView twentyNinthLabel, EmisTextView thirtiethLabel, EmisTextView thirtyFirstLabel, RadioButton optionSecondRadioButton, RadioButton optionFirstRadioButton, EmisTextView thirtySecondLabel, EmisTextView thirtyThirdLabel, LinearLayout contentLayout, EmisTextView thirtyFifthLabel, LinearLayout secondPairLayout, EmisTextView thirtySeventhLabel, EmisTextView thirtyEighthLabel, LinearLayout firstPairLayout, EmisTextView fortiethLabel, EmisTextView fortyFirstLabel, EmisWebView webView, EmisTextView fortySecondLabel, EmisTextView fortyThirdLabel) {
        // The third argument is 0. This agrees with CareRecordBindingImpl.onFieldChange(int, int), which
        // always returns false and so never reacts to a field change.
        super(_bindingComponent, _root, 0);
        this.choiceSecondRadioButton = choiceSecondRadioButton;
        this.choiceFirstRadioButton = choiceFirstRadioButton;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.choiceLayout = choiceLayout;
        this.thirdLabel = thirdLabel;
        this.choiceRadioGroup = choiceRadioGroup;
        this.detailLayout = detailLayout;
        this.detailDivider = detailDivider;
        this.fourthLabel = fourthLabel;
        this.commentLayout = commentLayout;
        this.commentInput = commentInput;
        this.summaryLayout = summaryLayout;
        this.firstRangeEndLayout = firstRangeEndLayout;
        this.fifthLabel = fifthLabel;
        this.firstRangeStartLayout = firstRangeStartLayout;
        this.firstRangeDivider = firstRangeDivider;
        this.sixthLabel = sixthLabel;
        this.seventhLabel = seventhLabel;
        this.firstRangeLayout = firstRangeLayout;
        this.eighthLabel = eighthLabel;
        this.bottomRowLayout = bottomRowLayout;
        this.middleRowLayout = middleRowLayout;
        this.topRowLayout = topRowLayout;
        this.inputRowLayout = inputRowLayout;
        this.ninthLabel = ninthLabel;
        this.inputRowField = inputRowField;
        this.noteLayout = noteLayout;
        this.tenthLabel = tenthLabel;
        this.optionLayout = optionLayout;
        this.eleventhLabel = eleventhLabel;
        this.optionRadioGroup = optionRadioGroup;
        this.footerLayout = footerLayout;
        this.secondEntryLayout = secondEntryLayout;
        this.secondEntryInput = secondEntryInput;
        this.disclaimerLayout = disclaimerLayout;
        this.twelfthLabel = twelfthLabel;
        this.secondRangeStartLayout = secondRangeStartLayout;
        this.secondRangeStartDivider = secondRangeStartDivider;
        this.thirteenthLabel = thirteenthLabel;
        this.fourteenthLabel = fourteenthLabel;
        this.secondRangeLayout = secondRangeLayout;
        this.fifteenthLabel = fifteenthLabel;
        this.secondRangeEndLayout = secondRangeEndLayout;
        this.secondRangeEndDivider = secondRangeEndDivider;
        this.sixteenthLabel = sixteenthLabel;
        this.seventeenthLabel = seventeenthLabel;
        this.eighteenthLabel = eighteenthLabel;
        this.entryLayout = entryLayout;
        this.nineteenthLabel = nineteenthLabel;
        this.twentiethLabel = twentiethLabel;
        this.entryInput = entryInput;
        this.twentyFirstLabel = twentyFirstLabel;
        this.twentySecondLabel = twentySecondLabel;
        this.twentyThirdLabel = twentyThirdLabel;
        this.twentyFourthLabel = twentyFourthLabel;
        this.twentyFifthLabel = twentyFifthLabel;
        this.twentySixthLabel = twentySixthLabel;
        this.inputSectionLayout = inputSectionLayout;
        this.twentyEighthLabel = twentyEighthLabel;
        this.twentyNinthLabel = twentyNinthLabel;
        this.thirtiethLabel = thirtiethLabel;
        this.thirtyFirstLabel = thirtyFirstLabel;
        this.optionSecondRadioButton = optionSecondRadioButton;
        this.optionFirstRadioButton = optionFirstRadioButton;
        this.thirtySecondLabel = thirtySecondLabel;
        this.thirtyThirdLabel = thirtyThirdLabel;
        this.contentLayout = contentLayout;
        this.thirtyFifthLabel = thirtyFifthLabel;
        this.secondPairLayout = secondPairLayout;
        this.thirtySeventhLabel = thirtySeventhLabel;
        this.thirtyEighthLabel = thirtyEighthLabel;
        this.firstPairLayout = firstPairLayout;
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
