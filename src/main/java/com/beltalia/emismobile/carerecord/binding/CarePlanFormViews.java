/*
 * Holds fixed references to the views of a care plan form, so callers reach each one through a
 * field instead of looking it up by id. The constructor only copies each argument into the field
 * of the same name, with no checks and no calls on the views. The object therefore never changes
 * which views it points to, and a null argument stays null for its lifetime. Two members, header
 * and choiceList, are bindings rather than views, and give access to the views inside those nested
 * layouts.
 */
package com.beltalia.emismobile.carerecord.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * The class is final and has only final public fields, so it carries no behaviour of its own.
 * Whatever code builds it decides which view ends up in which field.
 */
public final class CarePlanFormViews {
  public final LinearLayout rootLayout;

  /**
   * This is a nested binding, not a view, so the views it covers are reached through its own
   * fields.
   */
  public final CareRecordItemBinding header;

  public final LinearLayout basicInfoLayout;

  /**
   * Typed as a plain View, so only general View methods are available on it without a cast.
   */
  public final View divider;

  public final EmisTextView titleText;

  public final LinearLayout notesLayout;

  public final LinearLayout statusLayout;

  public final EmisTextView statusText;

  public final EmisTextView dateText;

  public final LinearLayout dateLayout;

  public final EmisTextView labelText;

  public final EmisTextView valueText;

  public final LinearLayout detailsLayout;

  public final EmisTextView detailsText;

  /**
   * This is one of two RadioGroup fields, the other being outcomeGroup. Which RadioButton fields
   * sit inside each group is decided by the layout, not by this class.
   */
  public final RadioGroup choiceGroup;

  public final EmisTextView choiceLabel;

  /**
   * One of two EmisMobileTextInputEditText fields, the other being goalInput. Any text read from
   * them is read from the live view, not from a copy held here.
   */
  public final EmisMobileTextInputEditText commentInput;

  public final LinearLayout commentLayout;

  public final EmisTextView commentLabel;

  public final EmisTextView reasonText;

  public final LinearLayout reasonLayout;

  public final EmisTextView dueDateText;

  public final EmisTextView dueDateLabel;

  public final EmisTextView completedText;

  public final EmisTextView completedLabel;

  public final EmisTextView ownerText;

  public final EmisTextView ownerLabel;

  public final EmisTextView priorityText;

  public final EmisTextView priorityLabel;

  public final EmisMobileTextInputEditText goalInput;

  public final LinearLayout goalLayout;

  public final LinearLayout targetLayout;

  public final LinearLayout actionLayout;

  public final LinearLayout outcomeLayout;

  public final EmisTextView outcomeText;

  public final RadioGroup outcomeGroup;

  public final LinearLayout progressLayout;

  public final View progressDivider;

  public final LinearLayout progressContainer;

  public final EmisTextView progressText;

  /**
   * The second nested binding; as with header, its views are reached through its own fields.
   */
  public final DetailRowBinding choiceList;

  public final LinearLayout reviewLayout;

  public final LinearLayout reviewContainer;

  public final LinearLayout reviewDetailsLayout;

  public final EmisTextView reviewText;

  public final EmisTextView reviewLabel;

  public final EmisTextView reviewValueText;

  public final EmisTextView reviewNoteText;

  public final EmisTextView reviewStatusText;

  /**
   * The RadioButton fields are held separately from the two RadioGroup fields, and nothing in this
   * class connects a button to a group.
   */
  public final RadioButton yesRadioButton;

  public final RadioButton noRadioButton;

  public final RadioButton unknownRadioButton;

  public final RadioButton naRadioButton;

  public final RadioButton otherRadioButton;

  public final LinearLayout otherLayout;

  public final EmisTextView otherText;

  public final EmisTextView otherLabel;

  public final EmisTextView footerText;

  public final EmisTextView footerLabel;

  public final EmisTextView footerValueText;

  /**
   * Arguments arrive in the same order as the fields are declared. Swapping two arguments of the
   * same type still compiles but puts views into the wrong fields.
   */
  public CarePlanFormViews(LinearLayout rootLayout,
      CareRecordItemBinding header, LinearLayout basicInfoLayout,
      View divider, EmisTextView titleText, LinearLayout notesLayout,
      LinearLayout statusLayout, EmisTextView statusText,
      EmisTextView dateText, LinearLayout dateLayout,
      EmisTextView labelText, EmisTextView valueText,
      LinearLayout detailsLayout, EmisTextView detailsText,
      RadioGroup choiceGroup, EmisTextView choiceLabel,
      EmisMobileTextInputEditText commentInput, LinearLayout commentLayout,
      EmisTextView commentLabel, EmisTextView reasonText,
      LinearLayout reasonLayout, EmisTextView dueDateText,
      EmisTextView dueDateLabel, EmisTextView completedText,
      EmisTextView completedLabel, EmisTextView ownerText,
      EmisTextView ownerLabel, EmisTextView priorityText,
      EmisTextView priorityLabel, EmisMobileTextInputEditText goalInput,
      LinearLayout goalLayout, LinearLayout targetLayout,
      LinearLayout actionLayout, LinearLayout outcomeLayout,
      EmisTextView outcomeText, RadioGroup outcomeGroup,
      LinearLayout progressLayout, View progressDivider,
      LinearLayout progressContainer, EmisTextView progressText,
      DetailRowBinding choiceList, LinearLayout reviewLayout,
      LinearLayout reviewContainer, LinearLayout reviewDetailsLayout,
      EmisTextView reviewText, EmisTextView reviewLabel,
      EmisTextView reviewValueText, EmisTextView reviewNoteText,
      EmisTextView reviewStatusText, RadioButton yesRadioButton,
      RadioButton noRadioButton, RadioButton unknownRadioButton,
      RadioButton naRadioButton, RadioButton otherRadioButton,
      LinearLayout otherLayout, EmisTextView otherText,
      EmisTextView otherLabel, EmisTextView footerText,
      EmisTextView footerLabel, EmisTextView footerValueText) {
    // Only assignments happen here; no view is changed, so building this object has no effect on
    // the layout.
    this.rootLayout = rootLayout;
    this.header = header;
    this.basicInfoLayout = basicInfoLayout;
    this.divider = divider;
    this.titleText = titleText;
    this.notesLayout = notesLayout;
    this.statusLayout = statusLayout;
    this.statusText = statusText;
    this.dateText = dateText;
    this.dateLayout = dateLayout;
    this.labelText = labelText;
    this.valueText = valueText;
    this.detailsLayout = detailsLayout;
    this.detailsText = detailsText;
    this.choiceGroup = choiceGroup;
    this.choiceLabel = choiceLabel;
    this.commentInput = commentInput;
    this.commentLayout = commentLayout;
    this.commentLabel = commentLabel;
    this.reasonText = reasonText;
    this.reasonLayout = reasonLayout;
    this.dueDateText = dueDateText;
    this.dueDateLabel = dueDateLabel;
    this.completedText = completedText;
    this.completedLabel = completedLabel;
    this.ownerText = ownerText;
    this.ownerLabel = ownerLabel;
    this.priorityText = priorityText;
    this.priorityLabel = priorityLabel;
    this.goalInput = goalInput;
    this.goalLayout = goalLayout;
    this.targetLayout = targetLayout;
    this.actionLayout = actionLayout;
    this.outcomeLayout = outcomeLayout;
    this.outcomeText = outcomeText;
    this.outcomeGroup = outcomeGroup;
    this.progressLayout = progressLayout;
    this.progressDivider = progressDivider;
    this.progressContainer = progressContainer;
    this.progressText = progressText;
    this.choiceList = choiceList;
    this.reviewLayout = reviewLayout;
    this.reviewContainer = reviewContainer;
    this.reviewDetailsLayout = reviewDetailsLayout;
    this.reviewText = reviewText;
    this.reviewLabel = reviewLabel;
    this.reviewValueText = reviewValueText;
    this.reviewNoteText = reviewNoteText;
    this.reviewStatusText = reviewStatusText;
    this.yesRadioButton = yesRadioButton;
    this.noRadioButton = noRadioButton;
    this.unknownRadioButton = unknownRadioButton;
    this.naRadioButton = naRadioButton;
    this.otherRadioButton = otherRadioButton;
    this.otherLayout = otherLayout;
    this.otherText = otherText;
    this.otherLabel = otherLabel;
    this.footerText = footerText;
    this.footerLabel = footerLabel;
    this.footerValueText = footerValueText;
  }
}
