/*
 * Gives the code behind a referral form one object holding its views, built on the data binding
 * library's ViewDataBinding. The class is abstract, and its static inflate methods return a
 * concrete subclass. One overload asks the data binding path for the binding of the
 * CareRecordResources.Layouts.carePlanForm layout. The other inflates fragment_inbound_referral
 * and constructs UrgencyFormBinding over it directly. The protected constructor passes the binding
 * component and root to the superclass, copies each view argument into its field, and then finds
 * serviceTypeDivider under the root itself. After construction no field changes; only the views
 * they point at do.
 */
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
import com.beltalia.emismobile.carerecord.R;
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText;
import com.beltalia.emismobile.framework.view.EmisEditText;
import com.beltalia.emismobile.framework.view.EmisTextInputLayout;
import com.beltalia.emismobile.framework.view.EmisTextView;

/**
 * Holds every view of the care-plan form layout as a public final field, so callers reach views
 * directly without looking them up. Each field is set once in the constructor.
 */
public abstract class FragmentInboundReferralBinding extends ViewDataBinding {

    /**
     * Fields are marked non-null, but the constructor copies its arguments as given. A subclass
     * must therefore pass a real view for every parameter.
     */
    @NonNull public final EmisTextView assignedServiceError;
    /**
     * actionRow and the other LinearLayout row and container fields are stored without any record
     * of their children. Hiding one in the view tree hides its whole subtree, including any field
     * views placed inside it.
     */
    @NonNull public final LinearLayout actionRow;
    @NonNull public final LinearLayout altExtraRow;
    /**
     * Dividers are typed as plain View, so only View methods such as setVisibility are available
     * on them without a cast. A divider of any View subclass is accepted.
     */
    @NonNull public final View assignedServiceDivider;
    /**
     * Several form items come as an error text, a selection or value text and a divider, among
     * them assignedService, carePathway, clinicalTerm, episodeTitle, referralReason,
     * referralTarget and serviceType. Their fields are spread through the list in constructor
     * order, so the parts of one item do not sit together. Nothing here links them or keeps an
     * error in step with its selection.
     */
    @NonNull public final EmisTextView assignedServiceSelection;
    @NonNull public final EmisTextView carePathwayCodeSelection;
    @NonNull public final EmisTextView carePathwayError;
    @NonNull public final EmisTextView altValue;
    @NonNull public final LinearLayout altRow;
    @NonNull public final View carePathwayDivider;
    @NonNull public final EmisTextView clinicalTermError;
    @NonNull public final EmisTextView clinicalTermSelection;
    @NonNull public final LinearLayout closingRow;
    @NonNull public final View clinicalTermDivider;
    @NonNull public final EmisTextView closingLabelTwo;
    @NonNull public final EmisTextView episodeTitleError;
    @NonNull public final EmisTextView suffixLabel;
    /**
     * Each radio button is a field separate from nhsPrivateRadioGroup and urgencyRadioGroup. A
     * RadioGroup keeps only one button checked among its direct RadioButton children, so the
     * layout, not this class, decides which buttons exclude each other.
     */
    @NonNull public final RadioButton datedRadio;
    @NonNull public final EmisTextView episodeTitleSelection;
    @NonNull public final LinearLayout inputRow;
    /**
     * fromValError, fromValDivider and inboundReferralFromVal make up another error, divider and
     * value set. inboundReferralToVal has no matching error or divider field here.
     */
    @NonNull public final EmisTextView fromValError;
    @NonNull public final EmisTextView footerTextTwo;
    @NonNull public final LinearLayout suffixRow;
    @NonNull public final View episodeTitleDivider;
    @NonNull public final EmisTextView footerTextThree;
    @NonNull public final EmisTextView inboundReferralFromVal;
    @NonNull public final EmisTextView inboundReferralToVal;
    @NonNull public final View fromValDivider;
    /**
     * initialRTTPeriodCodeSelection has no error or divider field of its own in this class.
     */
    @NonNull public final EmisTextView initialRTTPeriodCodeSelection;
    @NonNull public final EmisEditText commentInput;
    /**
     * The linked-problem views are separate fields too, including the error label, the input info,
     * the offline and online containers and the free-text views. This class holds no flag for
     * which container is in use; that is shown only by the views' own visibility.
     */
    @NonNull public final EmisTextView linkedProblemsErrorLabel;
    /**
     * No spinner gets an adapter, a selection or a listener here. Each AppCompatSpinner field
     * shows what the passed view already holds until the caller sets it up.
     */
    @NonNull public final AppCompatSpinner inboundReferralLocationSpinner;
    @NonNull public final LinearLayout carePathwayContainer;
    @NonNull public final LinearLayout episodeTitleContainer;
    @NonNull public final LinearLayout footerRowThree;
    @NonNull public final LinearLayout footerRowFour;
    @NonNull public final AppCompatSpinner inboundReferralTimeSpinner;
    @NonNull public final EmisEditText valueInput;
    @NonNull public final EmisTextView linkedProblemsInputInfo;
    @NonNull public final LinearLayout inboundReferralTimeOfDayChildContainer;
    @NonNull public final EmisTextView typeLabel;
    @NonNull public final EmisTextView nhsPrivateError;
    @NonNull public final EmisTextView preferenceVal;
    @NonNull public final EmisTextView referralDateTimeVal;
    @NonNull public final LinearLayout extraRowOne;
    @NonNull public final EmisTextView endLabel;
    @NonNull public final LinearLayout linkedProblemsOfflineInputContainer;
    @NonNull public final LinearLayout extraRowThree;
    @NonNull public final LinearLayout reasonRow;
    @NonNull public final EmisTextView referralDateValue;
    @NonNull public final EmisTextView routeLabel;
    @NonNull public final RadioGroup nhsPrivateRadioGroup;
    @NonNull public final RadioButton nhsRadio;
    @NonNull public final LinearLayout durationRow;
    @NonNull public final EmisEditText otherInput;
    @NonNull public final RadioButton privateRadio;
    /**
     * headerCaption and footerCaption use the templates EmisTextView, while the other text fields
     * use the framework one. A view of one type cannot be passed where the other is expected.
     */
    @NonNull public final com.beltalia.emismobile.templates.customview.EmisTextView headerCaption;
    /**
     * referralCommentParentContainer and referralCommentVal are stored independently. Whether that
     * edit text sits inside that container is decided by the layout.
     */
    @NonNull public final EmisTextInputLayout referralCommentParentContainer;
    @NonNull public final EmisMobileTextInputEditText referralCommentVal;
    @NonNull public final LinearLayout scoreRow;
    @NonNull public final EmisTextView referralEpisodeManagementContainerHeader;
    @NonNull public final LinearLayout llLinkedProblemsContainer;
    /**
     * The made date has an error, a divider and two value texts, referralMadeDateValue and
     * referralMadeDateTimeVal. The received date has only its two value texts. Nothing here
     * formats or parses dates, so the texts show whatever the caller writes.
     */
    @NonNull public final EmisTextView referralMadeDateError;
    @NonNull public final LinearLayout llReferralLinkedProblemFreeTextContainer;
    @NonNull public final EmisTextView referralMadeDateTimeVal;
    @NonNull public final EmisTextView referralMadeDateValue;
    @NonNull public final LinearLayout llReferralOnlineLinkedProblemFreeTextContentContainer;
    @NonNull public final LinearLayout referralEpisodeManagementContainer;
    @NonNull public final EmisTextView referralReasonError;
    @NonNull public final LinearLayout referralOnlineLinkedProblemContainer;
    @NonNull public final View firstDivider;
    @NonNull public final EmisTextView referralReasonSelection;
    @NonNull public final EmisTextView rangeLabel;
    @NonNull public final LinearLayout notesRow;
    @NonNull public final EmisTextView referralReceivedDateTimeVal;
    @NonNull public final EmisTextView helpLabel;
    @NonNull public final EmisTextView referralReceivedDateValue;
    @NonNull public final LinearLayout secondRow;
    @NonNull public final EmisTextView referralTargetError;
    @NonNull public final EmisTextView referralTargetSelection;
    @NonNull public final AppCompatSpinner detailSpinner;
    @NonNull public final LinearLayout firstRow;
    @NonNull public final EmisTextView unitLabel;
    @NonNull public final EmisTextView titleLabel;
    @NonNull public final AppCompatSpinner lastSpinner;
    @NonNull public final LinearLayout summaryRow;
    @NonNull public final View referralMadeDateDivider;
    @NonNull public final EmisTextView serviceTypeError;
    @NonNull public final EmisTextView statusLabel;
    @NonNull public final EmisTextView dateLabel;
    @NonNull public final LinearLayout detailExtraRow;
    @NonNull public final EmisTextView detailLabel;
    @NonNull public final LinearLayout tailRowFive;
    @NonNull public final EmisTextView serviceTypeSelection;
    @NonNull public final EmisTextView summaryLabel;
    @NonNull public final EmisTextView lastLabelTwo;
    @NonNull public final LinearLayout alcoholRow;
    @NonNull public final LinearLayout alcoholExtraRow;
    @NonNull public final View referralReasonDivider;
    @NonNull public final EmisTextView summaryValue;
    @NonNull public final EmisTextView lastValue;
    @NonNull public final EmisTextView tailLabelThree;
    /**
     * tailRowFour and tailRowOne are EmisTextView fields. Every other field with Row in its name,
     * tailRowFive included, is a LinearLayout.
     */
    @NonNull public final EmisTextView tailRowFour;
    @NonNull public final LinearLayout reviewExtraRow;
    @NonNull public final EmisTextView tailRowOne;
    @NonNull public final RadioButton routineRadio;
    @NonNull public final LinearLayout choiceExtraRow;
    @NonNull public final EmisTextView tailValue;
    @NonNull public final AppCompatSpinner summarySpinner;
    @NonNull public final LinearLayout notesExtraRow;
    @NonNull public final View referralTargetDivider;
    @NonNull public final EmisTextView tvAddLinkedProblemFreeText;
    @NonNull public final EmisTextView altStartLabel;
    @NonNull public final EmisTextView tvFreeTextTitle;
    @NonNull public final RadioButton soonRadio;
    /**
     * ubrnMaxCharacterLimitError and ubrnVal only hold text. No length is counted or enforced in
     * this class, so the error shows only what the caller sets.
     */
    @NonNull public final EmisTextView ubrnMaxCharacterLimitError;
    @NonNull public final AppCompatSpinner tailSpinner;
    @NonNull public final EmisTextView ubrnVal;
    @NonNull public final EmisTextView urgencyContainerErrorMsg;
    @NonNull public final EmisTextView dateLabelTwo;
    @NonNull public final RadioButton twoweekwaitRadio;
    @NonNull public final com.beltalia.emismobile.templates.customview.EmisTextView footerCaption;
    /**
     * inputLayout, lastInputLayout and referralCommentParentContainer are the three
     * EmisTextInputLayout fields. Any error or hint on them is set by the caller.
     */
    @NonNull public final EmisTextInputLayout inputLayout;
    @NonNull public final EmisMobileTextInputEditText lastTextInput;
    @NonNull public final EmisTextView quantityLabel;
    @NonNull public final EmisTextView quantityValue;
    @NonNull public final LinearLayout scoreExtraRow;
    /**
     * urgencyRadioGroup is stored apart from routineRadio, soonRadio, twoweekwaitRadio and
     * urgentRadio. Checking one of those through its field acts on the view, so any exclusion
     * comes from the group in the view tree.
     */
    @NonNull public final RadioGroup urgencyRadioGroup;
    @NonNull public final RadioButton urgentRadio;
    /**
     * The seven check boxes are kept as separate fields. No grouping or mutual exclusion among
     * them is kept in this class.
     */
    @NonNull public final AppCompatCheckBox weeklyCheckboxFri;
    /**
     * Like the fields, the parameters for these boxes come in name order: Fri, Mon, Sat, Sun,
     * Thur, Tue, Wed. A Monday-first loop must pick them by name.
     */
    @NonNull public final AppCompatCheckBox weeklyCheckboxMon;
    @NonNull public final AppCompatCheckBox weeklyCheckboxSat;
    @NonNull public final AppCompatCheckBox weeklyCheckboxSun;
    @NonNull public final AppCompatCheckBox weeklyCheckboxThur;
    @NonNull public final AppCompatCheckBox weeklyCheckboxTue;
    @NonNull public final AppCompatCheckBox weeklyCheckboxWed;
    /**
     * lastInputLayout is the final constructor parameter. serviceTypeDivider, which follows it in
     * the field list, has no parameter.
     */
    @NonNull public final EmisTextInputLayout lastInputLayout;
    /**
     * serviceTypeDivider is the only field not taken as a parameter. The constructor fills it last
     * by searching _root, after every other field is set.
     */
    @NonNull public final View serviceTypeDivider;

    /**
     * Parameters are positional and many share a type. Swapping two EmisTextView, LinearLayout or
     * View arguments still compiles but wires the wrong view, so the order must match the subclass
     * call exactly.
     */
    protected FragmentInboundReferralBinding(Object _bindingComponent, View _root, EmisTextView assignedServiceError, LinearLayout actionRow, LinearLayout altExtraRow, View assignedServiceDivider, EmisTextView assignedServiceSelection, EmisTextView carePathwayCodeSelection, EmisTextView carePathwayError, EmisTextView altValue, LinearLayout altRow, View carePathwayDivider, EmisTextView clinicalTermError, EmisTextView clinicalTermSelection, LinearLayout closingRow, View clinicalTermDivider, EmisTextView closingLabelTwo, EmisTextView episodeTitleError, EmisTextView suffixLabel, RadioButton datedRadio, EmisTextView episodeTitleSelection, LinearLayout inputRow, EmisTextView fromValError, EmisTextView footerTextTwo, LinearLayout suffixRow, View episodeTitleDivider, EmisTextView footerTextThree, EmisTextView inboundReferralFromVal, EmisTextView inboundReferralToVal, View fromValDivider, EmisTextView initialRTTPeriodCodeSelection, EmisEditText commentInput, EmisTextView linkedProblemsErrorLabel, AppCompatSpinner inboundReferralLocationSpinner, LinearLayout carePathwayContainer, LinearLayout episodeTitleContainer, LinearLayout footerRowThree, LinearLayout footerRowFour, AppCompatSpinner inboundReferralTimeSpinner, EmisEditText valueInput, EmisTextView linkedProblemsInputInfo, LinearLayout inboundReferralTimeOfDayChildContainer, EmisTextView typeLabel, EmisTextView nhsPrivateError, EmisTextView preferenceVal, EmisTextView referralDateTimeVal, LinearLayout extraRowOne, EmisTextView endLabel, LinearLayout linkedProblemsOfflineInputContainer, LinearLayout extraRowThree, LinearLayout reasonRow, EmisTextView referralDateValue, EmisTextView routeLabel, RadioGroup nhsPrivateRadioGroup, RadioButton nhsRadio, LinearLayout durationRow, EmisEditText otherInput, RadioButton privateRadio, com.beltalia.emismobile.templates.customview.EmisTextView headerCaption, EmisTextInputLayout referralCommentParentContainer, EmisMobileTextInputEditText referralCommentVal, LinearLayout scoreRow, EmisTextView referralEpisodeManagementContainerHeader, LinearLayout llLinkedProblemsContainer, EmisTextView referralMadeDateError, LinearLayout llReferralLinkedProblemFreeTextContainer, EmisTextView referralMadeDateTimeVal, EmisTextView referralMadeDateValue, LinearLayout llReferralOnlineLinkedProblemFreeTextContentContainer, LinearLayout referralEpisodeManagementContainer, EmisTextView referralReasonError, LinearLayout referralOnlineLinkedProblemContainer, View firstDivider, EmisTextView referralReasonSelection, EmisTextView rangeLabel, LinearLayout notesRow, EmisTextView referralReceivedDateTimeVal, EmisTextView helpLabel, EmisTextView referralReceivedDateValue, LinearLayout secondRow, EmisTextView referralTargetError, EmisTextView referralTargetSelection, AppCompatSpinner detailSpinner, LinearLayout firstRow, EmisTextView unitLabel, EmisTextView titleLabel, AppCompatSpinner lastSpinner, LinearLayout summaryRow, View referralMadeDateDivider, EmisTextView serviceTypeError, EmisTextView statusLabel, EmisTextView dateLabel, LinearLayout detailExtraRow, EmisTextView detailLabel, LinearLayout tailRowFive, EmisTextView serviceTypeSelection, EmisTextView summaryLabel, EmisTextView lastLabelTwo, LinearLayout alcoholRow, LinearLayout alcoholExtraRow, View referralReasonDivider, EmisTextView summaryValue, EmisTextView lastValue, EmisTextView tailLabelThree, EmisTextView tailRowFour, LinearLayout reviewExtraRow, EmisTextView tailRowOne, RadioButton routineRadio, LinearLayout choiceExtraRow, EmisTextView tailValue, AppCompatSpinner summarySpinner, LinearLayout notesExtraRow, View referralTargetDivider, EmisTextView tvAddLinkedProblemFreeText, EmisTextView altStartLabel, EmisTextView tvFreeTextTitle, RadioButton soonRadio, EmisTextView ubrnMaxCharacterLimitError, AppCompatSpinner tailSpinner, EmisTextView ubrnVal, EmisTextView urgencyContainerErrorMsg, EmisTextView dateLabelTwo, RadioButton twoweekwaitRadio, com.beltalia.emismobile.templates.customview.EmisTextView footerCaption, EmisTextInputLayout inputLayout, EmisMobileTextInputEditText lastTextInput, EmisTextView quantityLabel, EmisTextView quantityValue, LinearLayout scoreExtraRow, RadioGroup urgencyRadioGroup, RadioButton urgentRadio, AppCompatCheckBox weeklyCheckboxFri, AppCompatCheckBox weeklyCheckboxMon, AppCompatCheckBox weeklyCheckboxSat, AppCompatCheckBox weeklyCheckboxSun, AppCompatCheckBox weeklyCheckboxThur, AppCompatCheckBox weeklyCheckboxTue, AppCompatCheckBox weeklyCheckboxWed, EmisTextInputLayout lastInputLayout) {
        // The 0 is the number of observable local fields passed to ViewDataBinding. With none, no
        // property change on a bound object triggers a rebind through this base.
        super(_bindingComponent, _root, 0);
        // Fields are copied in parameter order, one reference each. A view passed for two
        // parameters is accepted and ends up in both fields, so a change made through one shows
        // through the other.
        this.assignedServiceError = assignedServiceError;
        this.actionRow = actionRow;
        this.altExtraRow = altExtraRow;
        this.assignedServiceDivider = assignedServiceDivider;
        this.assignedServiceSelection = assignedServiceSelection;
        this.carePathwayCodeSelection = carePathwayCodeSelection;
        this.carePathwayError = carePathwayError;
        this.altValue = altValue;
        this.altRow = altRow;
        this.carePathwayDivider = carePathwayDivider;
        this.clinicalTermError = clinicalTermError;
        this.clinicalTermSelection = clinicalTermSelection;
        this.closingRow = closingRow;
        this.clinicalTermDivider = clinicalTermDivider;
        this.closingLabelTwo = closingLabelTwo;
        this.episodeTitleError = episodeTitleError;
        this.suffixLabel = suffixLabel;
        this.datedRadio = datedRadio;
        this.episodeTitleSelection = episodeTitleSelection;
        this.inputRow = inputRow;
        this.fromValError = fromValError;
        this.footerTextTwo = footerTextTwo;
        this.suffixRow = suffixRow;
        this.episodeTitleDivider = episodeTitleDivider;
        this.footerTextThree = footerTextThree;
        this.inboundReferralFromVal = inboundReferralFromVal;
        this.inboundReferralToVal = inboundReferralToVal;
        this.fromValDivider = fromValDivider;
        this.initialRTTPeriodCodeSelection = initialRTTPeriodCodeSelection;
        this.commentInput = commentInput;
        this.linkedProblemsErrorLabel = linkedProblemsErrorLabel;
        this.inboundReferralLocationSpinner = inboundReferralLocationSpinner;
        this.carePathwayContainer = carePathwayContainer;
        this.episodeTitleContainer = episodeTitleContainer;
        this.footerRowThree = footerRowThree;
        this.footerRowFour = footerRowFour;
        this.inboundReferralTimeSpinner = inboundReferralTimeSpinner;
        this.valueInput = valueInput;
        this.linkedProblemsInputInfo = linkedProblemsInputInfo;
        this.inboundReferralTimeOfDayChildContainer = inboundReferralTimeOfDayChildContainer;
        this.typeLabel = typeLabel;
        this.nhsPrivateError = nhsPrivateError;
        this.preferenceVal = preferenceVal;
        this.referralDateTimeVal = referralDateTimeVal;
        this.extraRowOne = extraRowOne;
        this.endLabel = endLabel;
        this.linkedProblemsOfflineInputContainer = linkedProblemsOfflineInputContainer;
        this.extraRowThree = extraRowThree;
        this.reasonRow = reasonRow;
        this.referralDateValue = referralDateValue;
        this.routeLabel = routeLabel;
        this.nhsPrivateRadioGroup = nhsPrivateRadioGroup;
        this.nhsRadio = nhsRadio;
        this.durationRow = durationRow;
        this.otherInput = otherInput;
        this.privateRadio = privateRadio;
        this.headerCaption = headerCaption;
        this.referralCommentParentContainer = referralCommentParentContainer;
        this.referralCommentVal = referralCommentVal;
        this.scoreRow = scoreRow;
        this.referralEpisodeManagementContainerHeader = referralEpisodeManagementContainerHeader;
        this.llLinkedProblemsContainer = llLinkedProblemsContainer;
        this.referralMadeDateError = referralMadeDateError;
        this.llReferralLinkedProblemFreeTextContainer = llReferralLinkedProblemFreeTextContainer;
        this.referralMadeDateTimeVal = referralMadeDateTimeVal;
        this.referralMadeDateValue = referralMadeDateValue;
        this.llReferralOnlineLinkedProblemFreeTextContentContainer = llReferralOnlineLinkedProblemFreeTextContentContainer;
        this.referralEpisodeManagementContainer = referralEpisodeManagementContainer;
        this.referralReasonError = referralReasonError;
        this.referralOnlineLinkedProblemContainer = referralOnlineLinkedProblemContainer;
        this.firstDivider = firstDivider;
        this.referralReasonSelection = referralReasonSelection;
        this.rangeLabel = rangeLabel;
        this.notesRow = notesRow;
        this.referralReceivedDateTimeVal = referralReceivedDateTimeVal;
        this.helpLabel = helpLabel;
        this.referralReceivedDateValue = referralReceivedDateValue;
        this.secondRow = secondRow;
        this.referralTargetError = referralTargetError;
        this.referralTargetSelection = referralTargetSelection;
        this.detailSpinner = detailSpinner;
        this.firstRow = firstRow;
        this.unitLabel = unitLabel;
        this.titleLabel = titleLabel;
        this.lastSpinner = lastSpinner;
        this.summaryRow = summaryRow;
        this.referralMadeDateDivider = referralMadeDateDivider;
        this.serviceTypeError = serviceTypeError;
        this.statusLabel = statusLabel;
        this.dateLabel = dateLabel;
        this.detailExtraRow = detailExtraRow;
        this.detailLabel = detailLabel;
        this.tailRowFive = tailRowFive;
        this.serviceTypeSelection = serviceTypeSelection;
        this.summaryLabel = summaryLabel;
        this.lastLabelTwo = lastLabelTwo;
        this.alcoholRow = alcoholRow;
        this.alcoholExtraRow = alcoholExtraRow;
        this.referralReasonDivider = referralReasonDivider;
        this.summaryValue = summaryValue;
        this.lastValue = lastValue;
        this.tailLabelThree = tailLabelThree;
        this.tailRowFour = tailRowFour;
        this.reviewExtraRow = reviewExtraRow;
        this.tailRowOne = tailRowOne;
        this.routineRadio = routineRadio;
        this.choiceExtraRow = choiceExtraRow;
        this.tailValue = tailValue;
        this.summarySpinner = summarySpinner;
        this.notesExtraRow = notesExtraRow;
        this.referralTargetDivider = referralTargetDivider;
        this.tvAddLinkedProblemFreeText = tvAddLinkedProblemFreeText;
        this.altStartLabel = altStartLabel;
        this.tvFreeTextTitle = tvFreeTextTitle;
        this.soonRadio = soonRadio;
        this.ubrnMaxCharacterLimitError = ubrnMaxCharacterLimitError;
        this.tailSpinner = tailSpinner;
        this.ubrnVal = ubrnVal;
        this.urgencyContainerErrorMsg = urgencyContainerErrorMsg;
        this.dateLabelTwo = dateLabelTwo;
        this.twoweekwaitRadio = twoweekwaitRadio;
        this.footerCaption = footerCaption;
        this.inputLayout = inputLayout;
        this.lastTextInput = lastTextInput;
        this.quantityLabel = quantityLabel;
        this.quantityValue = quantityValue;
        this.scoreExtraRow = scoreExtraRow;
        this.urgencyRadioGroup = urgencyRadioGroup;
        this.urgentRadio = urgentRadio;
        this.weeklyCheckboxFri = weeklyCheckboxFri;
        this.weeklyCheckboxMon = weeklyCheckboxMon;
        this.weeklyCheckboxSat = weeklyCheckboxSat;
        this.weeklyCheckboxSun = weeklyCheckboxSun;
        this.weeklyCheckboxThur = weeklyCheckboxThur;
        this.weeklyCheckboxTue = weeklyCheckboxTue;
        this.weeklyCheckboxWed = weeklyCheckboxWed;
        this.lastInputLayout = lastInputLayout;
        // findViewById searches _root and its descendants and returns the first view with this id,
        // or null when none has it. This @NonNull field can therefore hold null if the layout
        // lacks the id. _root must be non-null here, since this line calls a method on it.
        this.serviceTypeDivider = _root.findViewById(R.id.serviceTypeDivider);
    }

    /**
     * Attaching is passed as false, so the inflated view is never added to root, and root, when
     * given, only supplies layout parameters. inflateInternal hands the layout id and component to
     * the data binding library, which picks the binding class registered for that layout, so the
     * concrete class returned comes from that registration.
     */
    @NonNull
    public static FragmentInboundReferralBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root) {
        // This is the app-wide default component, which is null unless one was registered with
        // DataBindingUtil.setDefaultComponent.
        DataBindingComponent bindingComponent = DataBindingUtil.getDefaultComponent();
        // The cast throws ClassCastException if the carePlanForm layout yields a binding of
        // another class.
        return (FragmentInboundReferralBinding) ViewDataBinding.inflateInternal(inflater, CareRecordResources.Layouts.carePlanForm, root, false, bindingComponent);
    }

    /** Inflates the inbound referral form (R.layout.fragment_inbound_referral) and binds it. */
    @NonNull
    public static FragmentInboundReferralBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflating with false and adding by hand keeps view as the layout's own root even when
        // attaching; LayoutInflater with true would return root instead. With a non-null root,
        // layout parameters are still built from root, so addView places the view with its XML
        // layout attributes.
        View view = inflater.inflate(R.layout.fragment_inbound_referral, root, false);
        // With attachToRoot true but root null, the view is left detached without any error, just
        // as LayoutInflater itself would leave it.
        if (attachToRoot && root != null) {
            root.addView(view);
        }
        // The declared return type means UrgencyFormBinding must be a subtype of this class. It is
        // built directly here with the app-wide default component, not looked up through the data
        // binding library as in the two-argument overload.
        return new UrgencyFormBinding(DataBindingUtil.getDefaultComponent(), view);
    }
}
