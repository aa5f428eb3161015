package com.beltalia.emismobile.carerecord.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.beltalia.emismobile.carerecord.CareRecordResources;
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextInputLayout;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds every view of the care-plan form layout as a public final field, so callers reach views
 * directly without looking them up. Each field is set once in the constructor.
 */
public abstract class CarePlanFormBinding2 extends ViewDataBinding {

    /**
     * Fields are marked non-null, but the constructor copies its arguments as given. A subclass
     * must therefore pass a real view for every parameter.
     */
    @NonNull public final EmisTextView actionLabel;
    @NonNull public final LinearLayout actionRow;
    @NonNull public final LinearLayout altExtraRow;
    @NonNull public final View footerDivider;
    @NonNull public final EmisTextView altLabelOne;
    @NonNull public final EmisTextView altLabelThree;
    @NonNull public final EmisTextView altLabelTwo;
    @NonNull public final EmisTextView altValue;
    @NonNull public final LinearLayout altRow;
    @NonNull public final View frequencyDivider;
    @NonNull public final EmisTextView cancelLabel;
    @NonNull public final EmisTextView closingLabelOne;
    @NonNull public final LinearLayout closingRow;
    @NonNull public final View thirdDivider;
    @NonNull public final EmisTextView closingLabelTwo;
    @NonNull public final EmisTextView prefixLabel;
    @NonNull public final EmisTextView suffixLabel;
    @NonNull public final RadioButton closingRadio;
    @NonNull public final EmisTextView footerLabel;
    @NonNull public final LinearLayout inputRow;
    @NonNull public final EmisTextView footerTextOne;
    @NonNull public final EmisTextView footerTextTwo;
    @NonNull public final LinearLayout suffixRow;
    @NonNull public final View durationDivider;
    @NonNull public final EmisTextView footerTextThree;
    @NonNull public final EmisTextView footerTextFour;
    @NonNull public final EmisTextView footerTextFive;
    @NonNull public final View secondDivider;
    @NonNull public final EmisTextView commentLabel;
    @NonNull public final EmisEditText commentInput;
    @NonNull public final EmisTextView reviewLabel;
    @NonNull public final AppCompatSpinner reviewSpinner;
    @NonNull public final LinearLayout footerRowOne;
    @NonNull public final LinearLayout footerRowTwo;
    @NonNull public final LinearLayout footerRowThree;
    @NonNull public final LinearLayout footerRowFour;
    @NonNull public final AppCompatSpinner typeSpinner;
    @NonNull public final EmisEditText valueInput;
    @NonNull public final EmisTextView codeLabel;
    @NonNull public final LinearLayout reviewRow;
    @NonNull public final EmisTextView typeLabel;
    @NonNull public final EmisTextView nameLabel;
    @NonNull public final EmisTextView reasonLabel;
    @NonNull public final EmisTextView startLabel;
    @NonNull public final LinearLayout extraRowOne;
    @NonNull public final EmisTextView endLabel;
    @NonNull public final LinearLayout extraRowTwo;
    @NonNull public final LinearLayout extraRowThree;
    @NonNull public final LinearLayout reasonRow;
    @NonNull public final EmisTextView doseLabel;
    @NonNull public final EmisTextView routeLabel;
    @NonNull public final RadioGroup closingGroup;
    @NonNull public final RadioButton yesButton;
    @NonNull public final LinearLayout durationRow;
    @NonNull public final EmisEditText otherInput;
    @NonNull public final RadioButton choiceOne;
    /**
     * headerCaption and footerCaption use the templates EmisTextView, while the other text fields
     * use the framework one. A view of one type cannot be passed where the other is expected.
     */
    @NonNull public final com.beltalia.emismobile.templates.customview.EmisTextView headerCaption;
    @NonNull public final EmisTextInputLayout finalInputLayout;
    @NonNull public final EmisMobileTextInputEditText textInput;
    @NonNull public final LinearLayout scoreRow;
    @NonNull public final EmisTextView frequencyLabel;
    @NonNull public final LinearLayout rangeRow;
    @NonNull public final EmisTextView scoreLabel;
    @NonNull public final LinearLayout rangeStartRow;
    @NonNull public final EmisTextView scoreValue;
    @NonNull public final EmisTextView maxLabel;
    @NonNull public final LinearLayout rangeEndRow;
    @NonNull public final LinearLayout rangeExtraRow;
    @NonNull public final EmisTextView meanLabel;
    @NonNull public final LinearLayout choiceRow;
    @NonNull public final View firstDivider;
    @NonNull public final EmisTextView deviationLabel;
    @NonNull public final EmisTextView rangeLabel;
    @NonNull public final LinearLayout notesRow;
    @NonNull public final EmisTextView hintLabel;
    @NonNull public final EmisTextView helpLabel;
    @NonNull public final EmisTextView errorLabel;
    @NonNull public final LinearLayout secondRow;
    @NonNull public final EmisTextView notesLabel;
    @NonNull public final EmisTextView valueLabel;
    @NonNull public final AppCompatSpinner detailSpinner;
    @NonNull public final LinearLayout firstRow;
    @NonNull public final EmisTextView unitLabel;
    @NonNull public final EmisTextView titleLabel;
    @NonNull public final AppCompatSpinner lastSpinner;
    @NonNull public final LinearLayout detailRow;
    @NonNull public final View detailDivider;
    @NonNull public final EmisTextView subtitleLabel;
    @NonNull public final EmisTextView statusLabel;
    @NonNull public final EmisTextView dateLabel;
    @NonNull public final LinearLayout detailExtraRow;
    @NonNull public final EmisTextView detailLabel;
    @NonNull public final LinearLayout tailRowFive;
    @NonNull public final EmisTextView detailValue;
    @NonNull public final EmisTextView lastLabelOne;
    @NonNull public final EmisTextView lastLabelTwo;
    @NonNull public final LinearLayout alcoholRow;
    @NonNull public final LinearLayout alcoholExtraRow;
    @NonNull public final View tailDividerTwo;
    @NonNull public final EmisTextView lastLabelThree;
    @NonNull public final EmisTextView lastValue;
    @NonNull public final EmisTextView lastNoteOne;
    @NonNull public final EmisTextView lastNoteTwo;
    @NonNull public final LinearLayout reviewExtraRow;
    @NonNull public final EmisTextView lastNoteThree;
    @NonNull public final RadioButton choiceTwo;
    @NonNull public final LinearLayout choiceExtraRow;
    @NonNull public final EmisTextView altEndLabel;
    @NonNull public final AppCompatSpinner alcoholSpinner;
    @NonNull public final LinearLayout notesExtraRow;
    @NonNull public final View alcoholDivider;
    @NonNull public final EmisTextView altMidLabel;
    @NonNull public final EmisTextView altStartLabel;
    @NonNull public final EmisTextView alcoholLabel;
    @NonNull public final RadioButton lastRadio;
    @NonNull public final EmisTextView alcoholValue;
    @NonNull public final AppCompatSpinner tailSpinner;
    @NonNull public final EmisTextView detailValueTwo;
    @NonNull public final EmisTextView statusLabelTwo;
    @NonNull public final EmisTextView dateLabelTwo;
    @NonNull public final RadioButton lastRadioTwo;
    @NonNull public final com.beltalia.emismobile.templates.customview.EmisTextView footerCaption;
    @NonNull public final EmisTextInputLayout inputLayout;
    @NonNull public final EmisMobileTextInputEditText lastTextInput;
    @NonNull public final EmisTextView quantityLabel;
    @NonNull public final EmisTextView quantityValue;
    @NonNull public final LinearLayout scoreExtraRow;
    @NonNull public final RadioGroup choiceGroup;
    @NonNull public final RadioButton noButton;
    /**
     * The seven check boxes are kept as separate fields. No grouping or mutual exclusion among
     * them is kept in this class.
     */
    @NonNull public final AppCompatCheckBox consetBoxOne;
    @NonNull public final AppCompatCheckBox consetBoxTwo;
    @NonNull public final AppCompatCheckBox consetBoxThree;
    @NonNull public final AppCompatCheckBox consetBoxFour;
    @NonNull public final AppCompatCheckBox consetBoxFive;
    @NonNull public final AppCompatCheckBox consetBoxSix;
    @NonNull public final AppCompatCheckBox consetBoxSeven;
    @NonNull public final EmisTextInputLayout lastInputLayout;

    /**
     * Parameters are positional and many share a type. Swapping two EmisTextView, LinearLayout or
     * View arguments still compiles but wires the wrong view, so the order must match the subclass
     * call exactly.
     */
    protected CarePlanFormBinding2(Object _bindingComponent, View _root, EmisTextView actionLabel, LinearLayout actionRow, LinearLayout altExtraRow, View footerDivider, EmisTextView altLabelOne, EmisTextView altLabelThree, EmisTextView altLabelTwo, EmisTextView altValue, LinearLayout altRow, View frequencyDivider, EmisTextView cancelLabel, EmisTextView closingLabelOne, LinearLayout closingRow, View thirdDivider, EmisTextView closingLabelTwo, EmisTextView prefixLabel, EmisTextView suffixLabel, RadioButton closingRadio, EmisTextView footerLabel, LinearLayout inputRow, EmisTextView footerTextOne, EmisTextView footerTextTwo, LinearLayout suffixRow, View durationDivider, EmisTextView footerTextThree, EmisTextView footerTextFour, EmisTextView footerTextFive, View secondDivider, EmisTextView commentLabel, EmisEditText commentInput, EmisTextView reviewLabel, AppCompatSpinner reviewSpinner, LinearLayout footerRowOne, LinearLayout footerRowTwo, LinearLayout footerRowThree, LinearLayout footerRowFour, AppCompatSpinner typeSpinner, EmisEditText valueInput, EmisTextView codeLabel, LinearLayout reviewRow, EmisTextView typeLabel, EmisTextView nameLabel, EmisTextView reasonLabel, EmisTextView startLabel, LinearLayout extraRowOne, EmisTextView endLabel, LinearLayout extraRowTwo, LinearLayout extraRowThree, LinearLayout reasonRow, EmisTextView doseLabel, EmisTextView routeLabel, RadioGroup closingGroup, RadioButton yesButton, LinearLayout durationRow, EmisEditText otherInput, RadioButton choiceOne, com.beltalia.emismobile.templates.customview.EmisTextView headerCaption, EmisTextInputLayout finalInputLayout, EmisMobileTextInputEditText textInput, LinearLayout scoreRow, EmisTextView frequencyLabel, LinearLayout rangeRow, EmisTextView scoreLabel, LinearLayout rangeStartRow, EmisTextView scoreValue, EmisTextView maxLabel, LinearLayout rangeEndRow, LinearLayout rangeExtraRow, EmisTextView meanLabel, LinearLayout choiceRow, View firstDivider, EmisTextView deviationLabel, EmisTextView rangeLabel, LinearLayout notesRow, EmisTextView hintLabel, EmisTextView helpLabel, EmisTextView errorLabel, LinearLayout secondRow, EmisTextView notesLabel, EmisTextView valueLabel, AppCompatSpinner detailSpinner, LinearLayout firstRow, EmisTextView unitLabel, EmisTextView titleLabel, AppCompatSpinner lastSpinner, LinearLayout detailRow, View detailDivider, EmisTextView subtitleLabel, EmisTextView statusLabel, EmisTextView dateLabel, LinearLayout detailExtraRow, EmisTextView detailLabel, LinearLayout tailRowFive, EmisTextView detailValue, EmisTextView lastLabelOne, EmisTextView lastLabelTwo, LinearLayout alcoholRow, LinearLayout alcoholExtraRow, View tailDividerTwo, EmisTextView lastLabelThree, EmisTextView lastValue, EmisTextView lastNoteOne, EmisTextView lastNoteTwo, LinearLayout reviewExtraRow, EmisTextView lastNoteThree, RadioButton choiceTwo, LinearLayout choiceExtraRow, EmisTextView altEndLabel, AppCompatSpinner alcoholSpinner, LinearLayout notesExtraRow, View alcoholDivider, EmisTextView altMidLabel, EmisTextView altStartLabel, EmisTextView alcoholLabel, RadioButton lastRadio, EmisTextView alcoholValue, AppCompatSpinner tailSpinner, EmisTextView detailValueTwo, EmisTextView statusLabelTwo, EmisTextView dateLabelTwo, RadioButton lastRadioTwo, com.beltalia.emismobile.templates.customview.EmisTextView footerCaption, EmisTextInputLayout inputLayout, EmisMobileTextInputEditText lastTextInput, EmisTextView quantityLabel, EmisTextView quantityValue, LinearLayout scoreExtraRow, RadioGroup choiceGroup, RadioButton noButton, AppCompatCheckBox consetBoxOne, AppCompatCheckBox consetBoxTwo, AppCompatCheckBox consetBoxThree, AppCompatCheckBox consetBoxFour, AppCompatCheckBox consetBoxFive, AppCompatCheckBox consetBoxSix, AppCompatCheckBox consetBoxSeven, EmisTextInputLayout lastInputLayout) {
        // The 0 is the number of observable local fields passed to ViewDataBinding. With none, no
        // property change on a bound object triggers a rebind through this base.
        super(_bindingComponent, _root, 0);
        this.actionLabel = actionLabel;
        this.actionRow = actionRow;
        this.altExtraRow = altExtraRow;
        this.footerDivider = footerDivider;
        this.altLabelOne = altLabelOne;
        this.altLabelThree = altLabelThree;
        this.altLabelTwo = altLabelTwo;
        this.altValue = altValue;
        this.altRow = altRow;
        this.frequencyDivider = frequencyDivider;
        this.cancelLabel = cancelLabel;
        this.closingLabelOne = closingLabelOne;
        this.closingRow = closingRow;
        this.thirdDivider = thirdDivider;
        this.closingLabelTwo = closingLabelTwo;
        this.prefixLabel = prefixLabel;
        this.suffixLabel = suffixLabel;
        this.closingRadio = closingRadio;
        this.footerLabel = footerLabel;
        this.inputRow = inputRow;
        this.footerTextOne = footerTextOne;
        this.footerTextTwo = footerTextTwo;
        this.suffixRow = suffixRow;
        this.durationDivider = durationDivider;
        this.footerTextThree = footerTextThree;
        this.footerTextFour = footerTextFour;
        this.footerTextFive = footerTextFive;
        this.secondDivider = secondDivider;
        this.commentLabel = commentLabel;
        this.commentInput = commentInput;
        this.reviewLabel = reviewLabel;
        this.reviewSpinner = reviewSpinner;
        this.footerRowOne = footerRowOne;
        this.footerRowTwo = footerRowTwo;
        this.footerRowThree = footerRowThree;
        this.footerRowFour = footerRowFour;
        this.typeSpinner = typeSpinner;
        this.valueInput = valueInput;
        this.codeLabel = codeLabel;
        this.reviewRow = reviewRow;
        this.typeLabel = typeLabel;
        this.nameLabel = nameLabel;
        this.reasonLabel = reasonLabel;
        this.startLabel = startLabel;
        this.extraRowOne = extraRowOne;
        this.endLabel = endLabel;
        this.extraRowTwo = extraRowTwo;
        this.extraRowThree = extraRowThree;
        this.reasonRow = reasonRow;
        this.doseLabel = doseLabel;
        this.routeLabel = routeLabel;
        this.closingGroup = closingGroup;
        this.yesButton = yesButton;
        this.durationRow = durationRow;
        this.otherInput = otherInput;
        this.choiceOne = choiceOne;
        this.headerCaption = headerCaption;
        this.finalInputLayout = finalInputLayout;
        this.textInput = textInput;
        this.scoreRow = scoreRow;
        this.frequencyLabel = frequencyLabel;
        this.rangeRow = rangeRow;
        this.scoreLabel = scoreLabel;
        this.rangeStartRow = rangeStartRow;
        this.scoreValue = scoreValue;
        this.maxLabel = maxLabel;
        this.rangeEndRow = rangeEndRow;
        this.rangeExtraRow = rangeExtraRow;
        this.meanLabel = meanLabel;
        this.choiceRow = choiceRow;
        this.firstDivider = firstDivider;
        this.deviationLabel = deviationLabel;
        this.rangeLabel = rangeLabel;
        this.notesRow = notesRow;
        this.hintLabel = hintLabel;
        this.helpLabel = helpLabel;
        this.errorLabel = errorLabel;
        this.secondRow = secondRow;
        this.notesLabel = notesLabel;
        this.valueLabel = valueLabel;
        this.detailSpinner = detailSpinner;
        this.firstRow = firstRow;
        this.unitLabel = unitLabel;
        this.titleLabel = titleLabel;
        this.lastSpinner = lastSpinner;
        this.detailRow = detailRow;
        this.detailDivider = detailDivider;
        this.subtitleLabel = subtitleLabel;
        this.statusLabel = statusLabel;
        this.dateLabel = dateLabel;
        this.detailExtraRow = detailExtraRow;
        this.detailLabel = detailLabel;
        this.tailRowFive = tailRowFive;
        this.detailValue = detailValue;
        this.lastLabelOne = lastLabelOne;
        this.lastLabelTwo = lastLabelTwo;
        this.alcoholRow = alcoholRow;
        this.alcoholExtraRow = alcoholExtraRow;
        this.tailDividerTwo = tailDividerTwo;
        this.lastLabelThree = lastLabelThree;
        this.lastValue = lastValue;
        this.lastNoteOne = lastNoteOne;
        this.lastNoteTwo = lastNoteTwo;
        this.reviewExtraRow = reviewExtraRow;
        this.lastNoteThree = lastNoteThree;
        this.choiceTwo = choiceTwo;
        this.choiceExtraRow = choiceExtraRow;
        this.altEndLabel = altEndLabel;
        this.alcoholSpinner = alcoholSpinner;
        this.notesExtraRow = notesExtraRow;
        this.alcoholDivider = alcoholDivider;
        this.altMidLabel = altMidLabel;
        this.altStartLabel = altStartLabel;
        this.alcoholLabel = alcoholLabel;
        this.lastRadio = lastRadio;
        this.alcoholValue = alcoholValue;
        this.tailSpinner = tailSpinner;
        this.detailValueTwo = detailValueTwo;
        this.statusLabelTwo = statusLabelTwo;
        this.dateLabelTwo = dateLabelTwo;
        this.lastRadioTwo = lastRadioTwo;
        this.footerCaption = footerCaption;
        this.inputLayout = inputLayout;
        this.lastTextInput = lastTextInput;
        this.quantityLabel = quantityLabel;
        this.quantityValue = quantityValue;
        this.scoreExtraRow = scoreExtraRow;
        this.choiceGroup = choiceGroup;
        this.noButton = noButton;
        this.consetBoxOne = consetBoxOne;
        this.consetBoxTwo = consetBoxTwo;
        this.consetBoxThree = consetBoxThree;
        this.consetBoxFour = consetBoxFour;
        this.consetBoxFive = consetBoxFive;
        this.consetBoxSix = consetBoxSix;
        this.consetBoxSeven = consetBoxSeven;
        this.lastInputLayout = lastInputLayout;
    }

    @NonNull
    public static CarePlanFormBinding2 inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root) {
        // This is the app-wide default component, which is null unless one was registered with
        // DataBindingUtil.setDefaultComponent.
        DataBindingComponent bindingComponent = DataBindingUtil.getDefaultComponent();
        // The cast throws ClassCastException if the carePlanForm layout yields a binding of
        // another class.
        return (CarePlanFormBinding2) ViewDataBinding.a(inflater, CareRecordResources.Layouts.carePlanForm, root, bindingComponent);
    }
}
