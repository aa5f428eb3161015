/*
 * Gives callers typed access to the views of R.layout.care_record and to one Boolean variable that
 * drives them. A concrete subclass finds the 78 views, passes them up through the protected
 * constructor in a fixed order, and implements setBoundFlag and the rebind logic. Callers get an
 * instance from the static inflate, read views through the public final fields, and change the
 * variable only through setBoundFlag. The fields never change after construction, so a view
 * reference read once stays valid for the life of the instance.
 */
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
 * the constructor. The field names are the view ids of the sw600dp layout (CarePlanFormBinding);
 * the default layout (CareRecordBindingImpl) gives the same views ordinal ids, so
 * choiceSecondRadioButton, slot 49 of the bindings array, is R.id.first_radio_button there.
 */
public abstract class CareRecordBinding extends ViewDataBinding {
    /**
     * The constructor parameters follow the order of these fields, and CareRecordBindingImpl fills
     * them by position from bindings slots. If two parameters of the same type are swapped, the
     * code still compiles and runs but binds the wrong view. A mismatch only fails, with a
     * ClassCastException, when the types differ.
     */
    public final RadioButton choiceSecondRadioButton;
    /**
     * Slot 48, R.id.second_radio_button. Taken with the field above, the First/Second words in
     * these two names run opposite to the order of the ids.
     */
    public final RadioButton choiceFirstRadioButton;
    /**
     * Slot 70, R.id.first_label; summaryValue below is slot 71, R.id.second_label.
     */
    public final EmisTextView summaryLabel;
    public final EmisTextView summaryValue;
    public final LinearLayout choiceLayout;
    public final EmisTextView choiceLabel;
    public final RadioGroup choiceRadioGroup;
    /**
     * Slot 9, R.id.second_container; the divider and text that follow are slots 12 and 13.
     */
    public final LinearLayout detailLayout;
    public final View detailDivider;
    public final EmisTextView detailText;
    public final LinearLayout commentLayout;
    /**
     * Slot 56, R.id.first_input, one of four text inputs here; the others are inputRowField (68),
     * secondEntryInput (15) and entryInput (7).
     */
    public final EmisMobileTextInputEditText commentInput;
    public final LinearLayout summaryLayout;
    public final LinearLayout firstRangeEndLayout;
    public final EmisTextView firstRangeEndValue;
    public final LinearLayout firstRangeStartLayout;
    public final View firstRangeDivider;
    public final EmisTextView firstRangeStartNote;
    public final EmisTextView firstRangeStartLabel;
    public final LinearLayout firstRangeLayout;
    public final EmisTextView firstRangeStartValue;
    public final LinearLayout bottomRowLayout;
    public final LinearLayout middleRowLayout;
    public final LinearLayout topRowLayout;
    public final LinearLayout inputRowLayout;
    public final EmisTextView inputRowLabel;
    public final EmisMobileTextInputEditText inputRowField;
    public final LinearLayout noteLayout;
    public final EmisTextView noteLabel;
    public final LinearLayout optionLayout;
    public final EmisTextView optionLabel;
    public final RadioGroup optionRadioGroup;
    public final LinearLayout footerLayout;
    public final LinearLayout secondEntryLayout;
    public final EmisMobileTextInputEditText secondEntryInput;
    public final LinearLayout disclaimerLayout;
    public final EmisTextView disclaimerText;
    public final LinearLayout secondRangeStartLayout;
    public final View secondRangeStartDivider;
    public final EmisTextView secondRangeStartNote;
    public final EmisTextView secondRangeStartLabel;
    public final LinearLayout secondRangeLayout;
    public final EmisTextView secondRangeStartValue;
    public final LinearLayout secondRangeEndLayout;
    public final View secondRangeEndDivider;
    public final EmisTextView secondRangeEndNote;
    public final EmisTextView secondRangeEndLabel;
    public final EmisTextView secondRangeEndValue;
    public final LinearLayout entryLayout;
    public final EmisTextView entryHintText;
    public final EmisTextView entryLabel;
    public final EmisMobileTextInputEditText entryInput;
    public final EmisTextView bottomRowLabel;
    public final EmisTextView bottomRowValue;
    public final EmisTextView middleRowLabel;
    public final EmisTextView middleRowValue;
    public final EmisTextView topRowLabel;
    public final EmisTextView topRowValue;
    public final LinearLayout inputSectionLayout;
    /**
     * It has no entry in sViewsWithIds and sits in slot 1 of the bindings array. Together with
     * twentyNinthLabel, it is one of only two fields that executeBindings() writes to, and it only
     * sets their text colour.
     */
    public final EmisTextView twentyEighthLabel;
    /**
     * Slot 2. It is recoloured alongside twentyEighthLabel, but takes
     * R.color.text_active_secondary rather than the primary colour when the flag is true.
     */
    public final EmisTextView twentyNinthLabel;
    public final EmisTextView middleRowExtraText;
    public final EmisTextView footerNote;
    /**
     * Slot 54, R.id.third_radio_button, while optionFirstRadioButton below is slot 53,
     * R.id.fourth_radio_button. As with the choice buttons, the higher-numbered id sits under the
     * First name.
     */
    public final RadioButton optionSecondRadioButton;
    public final RadioButton optionFirstRadioButton;
    public final EmisTextView footerLabel;
    public final EmisTextView footerValue;
    public final LinearLayout contentLayout;
    /**
     * Slot 3, the lowest slot listed in sViewsWithIds; contentLayout above is slot 4.
     */
    public final EmisTextView headerText;
    public final LinearLayout secondPairLayout;
    public final EmisTextView secondPairLabel;
    public final EmisTextView secondPairValue;
    public final LinearLayout firstPairLayout;
    public final EmisTextView firstPairLabel;
    public final EmisTextView firstPairValue;
    /**
     * Slot 78, the highest slot, which is why CareRecordBindingImpl asks mapBindings for 79
     * entries, 0 through 78.
     */
    public final EmisWebView webView;
    /**
     * This field and detailSubtitleText take slots 10 and 11, even though they are the last two
     * constructor arguments.
     */
    public final EmisTextView detailTitleText;
    public final EmisTextView detailSubtitleText;
    /**
     * Boxed, so it can be null. CareRecordBindingImpl reads it in every executeBindings() pass, but only uses it
     * when dirty bit 0x1 or 0x2 is set.
     */
    protected Boolean boundFlag;
    /**
     * Arguments are stored as given, with no null checks. A view missing from the inflated layout
     * therefore shows up as a null field later rather than failing here.
     */
    protected CareRecordBinding(Object _bindingComponent, View _root, RadioButton choiceSecondRadioButton, RadioButton choiceFirstRadioButton, EmisTextView summaryLabel, EmisTextView summaryValue,
                                LinearLayout choiceLayout, EmisTextView choiceLabel, RadioGroup choiceRadioGroup,
                                LinearLayout detailLayout, View detailDivider,
                                EmisTextView detailText,
                                LinearLayout commentLayout,
                                EmisMobileTextInputEditText commentInput,
                                LinearLayout summaryLayout, LinearLayout firstRangeEndLayout, EmisTextView firstRangeEndValue, LinearLayout firstRangeStartLayout,
                                View firstRangeDivider, EmisTextView firstRangeStartNote, EmisTextView firstRangeStartLabel, LinearLayout firstRangeLayout,
                                EmisTextView firstRangeStartValue, LinearLayout bottomRowLayout, LinearLayout middleRowLayout,
                                LinearLayout topRowLayout, LinearLayout inputRowLayout, EmisTextView inputRowLabel,
                                EmisMobileTextInputEditText inputRowField, LinearLayout noteLayout,
                                EmisTextView noteLabel, LinearLayout optionLayout, EmisTextView optionLabel,
                                RadioGroup optionRadioGroup, LinearLayout footerLayout, LinearLayout secondEntryLayout,
                                EmisMobileTextInputEditText secondEntryInput, LinearLayout disclaimerLayout, EmisTextView disclaimerText,
                                LinearLayout secondRangeStartLayout, View secondRangeStartDivider, EmisTextView secondRangeStartNote, EmisTextView secondRangeStartLabel,
                                LinearLayout secondRangeLayout, EmisTextView secondRangeStartValue, LinearLayout secondRangeEndLayout,
                                View secondRangeEndDivider, EmisTextView secondRangeEndNote, EmisTextView secondRangeEndLabel, EmisTextView secondRangeEndValue,
                                LinearLayout entryLayout, EmisTextView entryHintText, EmisTextView entryLabel, EmisMobileTextInputEditText entryInput, EmisTextView bottomRowLabel, EmisTextView bottomRowValue, EmisTextView middleRowLabel, EmisTextView middleRowValue, EmisTextView topRowLabel, EmisTextView topRowValue, LinearLayout inputSectionLayout,
                                EmisTextView twentyEighthLabel, EmisTextView twentyNinthLabel, EmisTextView middleRowExtraText, EmisTextView footerNote, RadioButton optionSecondRadioButton, RadioButton optionFirstRadioButton, EmisTextView footerLabel, EmisTextView footerValue, LinearLayout contentLayout, EmisTextView headerText, LinearLayout secondPairLayout, EmisTextView secondPairLabel, EmisTextView secondPairValue, LinearLayout firstPairLayout, EmisTextView firstPairLabel, EmisTextView firstPairValue, EmisWebView webView, EmisTextView detailTitleText, EmisTextView detailSubtitleText) {
        // The third argument is 0. This agrees with CareRecordBindingImpl.onFieldChange(int, int), which
        // always returns false and so never reacts to a field change.
        super(_bindingComponent, _root, 0);
        // Each field is final, so this is the only place it can be set. Adding a view means adding
        // a field, a parameter here, and a matching slot argument in CareRecordBindingImpl.
        this.choiceSecondRadioButton = choiceSecondRadioButton;
        this.choiceFirstRadioButton = choiceFirstRadioButton;
        this.summaryLabel = summaryLabel;
        this.summaryValue = summaryValue;
        this.choiceLayout = choiceLayout;
        this.choiceLabel = choiceLabel;
        this.choiceRadioGroup = choiceRadioGroup;
        this.detailLayout = detailLayout;
        this.detailDivider = detailDivider;
        this.detailText = detailText;
        this.commentLayout = commentLayout;
        this.commentInput = commentInput;
        this.summaryLayout = summaryLayout;
        this.firstRangeEndLayout = firstRangeEndLayout;
        this.firstRangeEndValue = firstRangeEndValue;
        this.firstRangeStartLayout = firstRangeStartLayout;
        this.firstRangeDivider = firstRangeDivider;
        this.firstRangeStartNote = firstRangeStartNote;
        this.firstRangeStartLabel = firstRangeStartLabel;
        this.firstRangeLayout = firstRangeLayout;
        this.firstRangeStartValue = firstRangeStartValue;
        this.bottomRowLayout = bottomRowLayout;
        this.middleRowLayout = middleRowLayout;
        this.topRowLayout = topRowLayout;
        this.inputRowLayout = inputRowLayout;
        this.inputRowLabel = inputRowLabel;
        this.inputRowField = inputRowField;
        this.noteLayout = noteLayout;
        this.noteLabel = noteLabel;
        this.optionLayout = optionLayout;
        this.optionLabel = optionLabel;
        this.optionRadioGroup = optionRadioGroup;
        this.footerLayout = footerLayout;
        this.secondEntryLayout = secondEntryLayout;
        this.secondEntryInput = secondEntryInput;
        this.disclaimerLayout = disclaimerLayout;
        this.disclaimerText = disclaimerText;
        this.secondRangeStartLayout = secondRangeStartLayout;
        this.secondRangeStartDivider = secondRangeStartDivider;
        this.secondRangeStartNote = secondRangeStartNote;
        this.secondRangeStartLabel = secondRangeStartLabel;
        this.secondRangeLayout = secondRangeLayout;
        this.secondRangeStartValue = secondRangeStartValue;
        this.secondRangeEndLayout = secondRangeEndLayout;
        this.secondRangeEndDivider = secondRangeEndDivider;
        this.secondRangeEndNote = secondRangeEndNote;
        this.secondRangeEndLabel = secondRangeEndLabel;
        this.secondRangeEndValue = secondRangeEndValue;
        this.entryLayout = entryLayout;
        this.entryHintText = entryHintText;
        this.entryLabel = entryLabel;
        this.entryInput = entryInput;
        this.bottomRowLabel = bottomRowLabel;
        this.bottomRowValue = bottomRowValue;
        this.middleRowLabel = middleRowLabel;
        this.middleRowValue = middleRowValue;
        this.topRowLabel = topRowLabel;
        this.topRowValue = topRowValue;
        this.inputSectionLayout = inputSectionLayout;
        this.twentyEighthLabel = twentyEighthLabel;
        this.twentyNinthLabel = twentyNinthLabel;
        this.middleRowExtraText = middleRowExtraText;
        this.footerNote = footerNote;
        this.optionSecondRadioButton = optionSecondRadioButton;
        this.optionFirstRadioButton = optionFirstRadioButton;
        this.footerLabel = footerLabel;
        this.footerValue = footerValue;
        this.contentLayout = contentLayout;
        this.headerText = headerText;
        this.secondPairLayout = secondPairLayout;
        this.secondPairLabel = secondPairLabel;
        this.secondPairValue = secondPairValue;
        this.firstPairLayout = firstPairLayout;
        this.firstPairLabel = firstPairLabel;
        this.firstPairValue = firstPairValue;
        this.webView = webView;
        this.detailTitleText = detailTitleText;
        this.detailSubtitleText = detailSubtitleText;
    }

    /**
     * It inflates with attachToParent false, so root only supplies layout parameters, and the
     * caller must add getRoot() to a parent itself. Passing a null root is accepted by
     * LayoutInflater in this mode.
     */
    public static CareRecordBinding inflate(LayoutInflater inflater,
                                            ViewGroup root) {
        // This is the process-wide default DataBindingComponent, which stays null unless the app
        // sets one through DataBindingUtil.setDefaultComponent.
        androidx.databinding.DataBindingComponent component = androidx.databinding.DataBindingUtil.getDefaultComponent();
        // The cast only holds if the binding created for R.layout.care_record is a subtype of this
        // class, as CareRecordBindingImpl is.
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
