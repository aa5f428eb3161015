/*
 * Renders a care plan as a RecyclerView list with one row per goal. Each row is a vertical layout
 * that every bind fills with an inflated goal panel, then one panel for each target of that goal,
 * then one for each of its actions. onCreateViewHolder only creates the outer GoalsLayoutHolder.
 * onBindViewHolder inflates the nested views, wraps them in GoalViewHolder, TargetViewHolder and
 * ActionViewHolder to look up their widgets, and fills them through shared helpers for dates,
 * review notes, linked problems and documents, measurements and previous values. Row visibility is
 * settled last by bindGoalFields, bindTargetFields and bindActionFields, which apply the care plan
 * configuration that init reads once from UserSessionCache. Expand arrows flip an expanded flag
 * stored on the goal, target or action entity and pass it to applyExpandedState.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.view.ValueHistoryFragment
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.CarePlanLinkedDocument
import com.beltalia.emismobile.entities.CarePlanLinkedProblem
import com.beltalia.emismobile.entities.CarePlanReviewNotes
import com.beltalia.emismobile.entities.CarePlanTargets
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.config.CarePlanDisplayedField
import com.beltalia.emismobile.entities.enums.CarePlanActionEnum
import com.beltalia.emismobile.entities.enums.CarePlanConfigEnum
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.text.DecimalFormat
import java.util.Locale

/**
 * The adapter changes the goal entities it is given: each bind and each arrow tap writes their
 * expanded flag. sectionId is passed to CareRecordCache.getValueEntries as its first argument when
 * previous values are looked up. careRecordActivity is used as the context for inflating views and
 * for creating TextViews and LinearLayouts. It also supplies strings and colours and hosts the
 * history fragment.
 */
class CarePlanAdapter(
    private val careRecordActivity: CareRecordActivity,
    private val carePlanGoals: List<CarePlanGoals>,
    private val sectionId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These lists are adapter fields, reset on each bind and filled when the goal has a non-null
     * linked-problem list. They hold the problems grouped by status for the goal currently being
     * bound.
     */
    private var completedProblems: ArrayList<CarePlanLinkedProblem>? = null
    private var pendingProblems: ArrayList<CarePlanLinkedProblem>? = null
    private var otherProblems: ArrayList<CarePlanLinkedProblem>? = null
    /**
     * The only use of templateHelper is the getTemplateDetail lookup by action template GUID; the
     * returned name fills the action's template row.
     */
    private val templateHelper = GsonProvider.create()
    /**
     * Each of the three field lists stays null when UserSessionCache had no care plan config when
     * the adapter was built. In that case bindTargetFields, bindGoalFields and bindActionFields do
     * nothing, and every row keeps the visibility it was given earlier in the bind.
     */
    private var targetFields: List<CarePlanDisplayedField>? = null
    private var goalFields: List<CarePlanDisplayedField>? = null
    private var actionFields: List<CarePlanDisplayedField>? = null

    /**
     * The config is read only here, so a later change to the cached config does not reach an
     * adapter that already exists. Fields are split by their displaySection. Targets match a
     * localized string resource, while goals and actions match ResourceConstants labels. A field
     * whose section matches none of the three is not kept.
     */
    init {
        val config = UserSessionCache.carePlanConfig
        if (config != null) {
            targetFields = config.carePlanDisplayedFields.filter { carePlanDisplayedField: CarePlanDisplayedField ->
                carePlanDisplayedField.displaySection ==
                    AppUtils.getStringResource(CareRecordResources.Strings.targets)
            }
            goalFields = config.carePlanDisplayedFields.filter { carePlanDisplayedField: CarePlanDisplayedField ->
                carePlanDisplayedField.displaySection == ResourceConstants.goalsLabel
            }
            actionFields = config.carePlanDisplayedFields.filter { carePlanDisplayedField: CarePlanDisplayedField ->
                carePlanDisplayedField.displaySection == ResourceConstants.actionsLabel
            }
        }
    }

    /**
     * The view type argument is ignored because every row has the same shape. Passing the parent
     * with attachToRoot false gives the row layout params for that parent and leaves it to
     * RecyclerView to attach the view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            CareRecordResources.LayoutIds.care_plan_goals_list,
            parent, false
        ) as ViewGroup
        return GoalsLayoutHolder(view)
    }

    /**
     * Everything inside the row is rebuilt from scratch on each bind: one goal view plus one
     * inflated view per non-null target and per non-null action. The work therefore grows with the
     * goal's children. The order of steps matters. Content is bound first, then the
     * configuration-driven visibility helpers run, and only then is each panel added to
     * goalsLayout.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        run {

            // This cast holds because onCreateViewHolder only ever returns a GoalsLayoutHolder.
            val goalsLayoutHolder = holder as GoalsLayoutHolder
            val inflater = LayoutInflater.from(careRecordActivity)
            // The view is inflated with a null root, so the layout_ attributes on the item's root
            // element are not applied. The view is attached later through addView on goalsLayout.
            val goalView =
                inflater.inflate(CareRecordResources.LayoutIds.care_plan_goal_item, null)
            val goalViewHolder = GoalViewHolder(goalView)
            // Setting the flag to true on every bind means any toggle the user made is lost when
            // the row is rebound. Targets and actions are reset the same way below.
            carePlanGoals[position].expanded = true
            goalViewHolder.goal = carePlanGoals[position]
            val linkedProblems = goalViewHolder.goal.goalsLinkedProblems
            // The three shared lists are cleared before classification so that a goal with a null
            // linked-problem list cannot show the previous goal's problems. Null also tells this
            // goal apart from one whose list was present but empty.
            completedProblems = null
            pendingProblems = null
            otherProblems = null
            if (linkedProblems != null) {
                completedProblems = ArrayList()
                pendingProblems = ArrayList()
                otherProblems = ArrayList()
                // Problems are sorted by exact, case-sensitive status. activeLabel goes to
                // completedProblems, pastLabel to pendingProblems and healthAdminLabel to
                // otherProblems. Any other status, null included, is not shown. For example, a
                // list holding one active problem and one with an unrecognised status ends with a
                // single entry in completedProblems.
                for (linkedProblem in linkedProblems) {
                    if (linkedProblem == null) {
                        // null entries are skipped
                    } else if (linkedProblem.status == ResourceConstants.activeLabel) {
                        completedProblems?.add(linkedProblem)
                    } else if (linkedProblem.status == ResourceConstants.pastLabel) {
                        pendingProblems?.add(linkedProblem)
                    } else if (linkedProblem.status == ResourceConstants.healthAdminLabel) {
                        otherProblems?.add(linkedProblem)
                    }
                }
            }
            goalViewHolder.titleText.text = goalViewHolder.goal.title
            goalViewHolder.expandedTitle.text = goalViewHolder.goal.title
            goalViewHolder.reasonText.text = goalViewHolder.goal.reason
            goalViewHolder.termText.text = goalViewHolder.goal.term
            val linkedDocumentsToBind = goalViewHolder.goal.goalsLinkedDocs
            // These arguments map onto bindLinkedDocuments's parameters. documentsLayoutTop
            // receives one label per document, problemsLabel takes the empty-state title role, and
            // documentsLayout is the container that gets made visible. problemsLabel is looked up
            // by the same id as noProblemsLabel, so the linked-problem step below sets that view's
            // visibility again after this call.
            bindLinkedDocuments(
                linkedDocumentsToBind,
                goalViewHolder.documentsLayoutTop, goalViewHolder.problemsLabel, goalViewHolder.documentsLayout,
                goalViewHolder.documentsDivider
            )

            //configure the row that holds all of the keywords for problems
            val problemsRow = goalViewHolder.problemsLayout
            val noProblemsLabel = goalViewHolder.noProblemsLabel
            // The panel and its divider are forced visible here. bindGoalFields, which runs near
            // the end of the bind, may hide the panel again depending on the configuration and
            // whether the goal has linked problems.
            goalViewHolder.problemsPanel.visibility = View.VISIBLE
            goalViewHolder.problemsDivider.visibility = View.VISIBLE
            // All three lists empty covers two cases: the goal had no linked-problem list, or
            // every entry was null or had a status outside the three recognised labels. For
            // example, two problems with null status leave all three lists empty, so only the
            // no-problems label shows.
            if (completedProblems.isNullOrEmpty() && pendingProblems.isNullOrEmpty() && otherProblems.isNullOrEmpty()
            ) {
                noProblemsLabel.visibility = View.VISIBLE
                problemsRow.visibility = View.GONE
            } else {
                noProblemsLabel.visibility = View.GONE
                problemsRow.visibility = View.VISIBLE
                //create a new line as defined by the layout we've inflated for each group of linked problems, and add it as a child of the problems row
                addLinkedProblems(completedProblems, problemsRow)
                addLinkedProblems(pendingProblems, problemsRow)
                addLinkedProblems(otherProblems, problemsRow)
            }
            // The creation date is reformatted from the ISO-style stored pattern to
            // day-month-year. The added-by text is written only when non-empty; otherwise the text
            // from the freshly inflated layout stays.
            setFormattedDate(goalViewHolder.dateCreatedText, goalViewHolder.goal.dateCreated)
            setTextIfNotEmpty(
                goalViewHolder.addedByText,
                goalViewHolder.goal.addedByUserDisplayedName
            )
            goalViewHolder.serviceText.text = goalViewHolder.goal.serviceName
            goalViewHolder.teamText.text = goalViewHolder.goal.teamName
            // reviewDate is expected in the "yyyy-MM-dd'T'HH:mm:ss" pattern, where 'T' is a
            // literal separator. It is shown as "dd-MMM-yyyy", with a short month name.
            goalViewHolder.reviewDateText.text = DateTimeUtils.reformatDate(
                goalViewHolder.goal.reviewDate,
                "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
            )
            // When patientAgrees is null the text view keeps its layout text. True shows the yes
            // string and false shows the no string.
            if (goalViewHolder.goal.patientAgrees != null) {
                val patientAgrees = goalViewHolder.goal.patientAgrees
                goalViewHolder.patientAgreesText.text =
                    careRecordActivity.getString(if ((patientAgrees)!!) CareRecordResources.Strings.yes else CareRecordResources.Strings.no)
            }
            goalViewHolder.prioritiesText.text = goalViewHolder.goal.cliniciansPriority
            goalViewHolder.organisationText.text = goalViewHolder.goal.organisationName
            // Review notes are joined into one styled text by bindReviewNotes. If the goal has no
            // notes, the view keeps its layout text.
            bindReviewNotes(goalViewHolder.reviewNotesText, goalViewHolder.goal.goalReviewNotes)
            setFormattedDate(goalViewHolder.dateCreatedText, goalViewHolder.goal.dateCreated)
            setTextIfNotEmpty(
                goalViewHolder.addedByText,
                goalViewHolder.goal.addedByUserDisplayedName
            )
            // The listener captures this goal's holder, so a tap flips the expanded flag on this
            // goal entity only and then redraws its extended properties container and arrow.
            goalViewHolder.expandArrow.setOnClickListener { toggleGoalExpanded(goalViewHolder, it) }

            //check if the goal has been ended, which requires extra "end" details to be displayed
            if (goalViewHolder.goal.status.equals(ResourceConstants.endedStatus, ignoreCase = false)
                || goalViewHolder.goal.action == ResourceConstants.endLabel
            ) {
                // This branch is reached when the status equals endedStatus exactly (ignoreCase is
                // false) or when action equals endLabel; either one alone is enough.
                goalViewHolder.endedContainer.visibility = View.VISIBLE
                goalViewHolder.endedDivider.visibility = View.VISIBLE
                // When the sync version is supported, end details come from the nested
                // endedGoalEntity through safe calls, so a null entity writes null (empty) text
                // into every ended field. Otherwise the flat ended* fields on the goal are used.
                // Both paths prefer the free-text other outcome or reason when it is non-empty: an
                // empty otherOutcome with outcomeDescription present shows the description.
                if (UserFeatureFlags.isSyncVersionSupported()) {
                    val goalEnded = goalViewHolder.goal.endedGoalEntity
                    val endedOutcome = if (goalEnded?.otherOutcome.isNullOrEmpty()) goalEnded?.outcomeDescription else goalEnded?.otherOutcome
                    goalViewHolder.endedOutcomeText.text = endedOutcome
                    val endedReason = if (goalEnded?.otherReason.isNullOrEmpty()) goalEnded?.reasonDescription else goalEnded?.otherReason
                    goalViewHolder.endedReasonText.text = endedReason
                    goalViewHolder.endedDateText.text = DateTimeUtils.reformatDate(
                        goalEnded?.endedDateTime,
                        "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
                    )
                    goalViewHolder.endedNotesText.text = goalEnded?.notes
                } else {
                    val endedOutcome = if (goalViewHolder.goal.endedOtherOutcome.isNullOrEmpty()) goalViewHolder.goal.endedOutcomeDescription else goalViewHolder.goal.endedOtherOutcome
                    goalViewHolder.endedOutcomeText.text = endedOutcome
                    val endedReason = if (goalViewHolder.goal.endedOtherReason.isNullOrEmpty()) goalViewHolder.goal.endedReasonDescription else goalViewHolder.goal.endedOtherReason
                    goalViewHolder.endedReasonText.text = endedReason
                    goalViewHolder.endedDateText.text = DateTimeUtils.reformatDate(
                        goalViewHolder.goal.endDate,
                        "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
                    )
                    goalViewHolder.endedNotesText.text = goalViewHolder.goal.endedNotes
                }
            } else {
                //goal hasn't been ended
                goalViewHolder.endedContainer.visibility = View.GONE
                goalViewHolder.endedDivider.visibility = View.GONE
            }
            // This runs after every panel has had its visibility set, so configuration decisions
            // override the VISIBLE settings made earlier. Examples are the problems panel and the
            // documents container.
            bindGoalFields(goalViewHolder)
            // A recycled row's goalsLayout still holds the previous goal's panels. Clearing it
            // before adding stops panels from stacking across binds. After this the layout holds
            // the goal panel first, with targets and then actions appended below.
            goalsLayoutHolder.goalsLayout.removeAllViews()
            goalsLayoutHolder.goalsLayout.addView(goalView)
            val targetsForGoal = carePlanGoals[position].targets
            // Null target entries are skipped. Each remaining target is marked expanded and gets
            // its own inflated view and holder.
            if (targetsForGoal != null) for (target in targetsForGoal) {
                if (target == null) continue
                target.expanded = true
                val targetView =
                    inflater.inflate(CareRecordResources.LayoutIds.care_plan_target_item, null)
                val targetViewHolder = TargetViewHolder(targetView)
                targetViewHolder.target = target
                targetViewHolder.titleText.text = target.title
                targetViewHolder.expandedTitle.text = target.title
                targetViewHolder.reasonText.text = target.reason
                targetViewHolder.termText.text = target.term
                targetViewHolder.organisationText.text = target.organisationName
                targetViewHolder.serviceText.text = target.serviceName
                targetViewHolder.teamText.text = target.teamName
                val linkedDocuments = target.linkedDocuments
                bindLinkedDocuments(
                    linkedDocuments,
                    targetViewHolder.linkedDocumentsRow,
                    targetViewHolder.linkedDocumentsTitle, targetViewHolder.linkedDocumentsContainer, goalViewHolder.documentsDivider
                )
                //decide whether or not we show numeric parts of the UI
                if (UserFeatureFlags.isNumericCarePlanEnabled() && target.numeric == true) {
                    targetViewHolder.numericRow.visibility = View.VISIBLE
                    targetViewHolder.measuredDateRow.visibility = View.VISIBLE
                    targetViewHolder.numericDivider.visibility = View.VISIBLE
                    targetViewHolder.measuredDateDivider.visibility = View.VISIBLE
                    val measurement =
                        formatMeasurement(target.measuredValue, target.measuredValue2)
                    val units = if (target.units == null) "" else target.units
                    if (measurement.isNotEmpty()) targetViewHolder.measuredValueText.text =
                        "$measurement $units"
                    targetViewHolder.measuredDateText.text =
                        DateTimeUtils.reformatDate(
                            target.measuredValueTargetDate,
                            "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
                        )
                } else {
                    targetViewHolder.numericRow.visibility = View.GONE
                    targetViewHolder.measuredDateRow.visibility = View.GONE
                    targetViewHolder.numericDivider.visibility = View.GONE
                    targetViewHolder.measuredDateDivider.visibility = View.GONE
                }
                // previousTitleText holds the tv_target_added_by view, so this shows the target's
                // added-by name when it is non-empty.
                setFormattedDate(targetViewHolder.dateCreatedText, target.dateCreated)
                setTextIfNotEmpty(
                    targetViewHolder.previousTitleText,
                    target.addedByUserDisplayedName
                )
                bindReviewNotes(targetViewHolder.reviewNotesText, target.targetReviewNotes)
                // The code is converted to a string for comparison with value entry codes.
                // sectionId is passed as the first argument, which bindPreviousValue forwards to
                // the cache lookup.
                bindPreviousValue(
                    sectionId, careRecordActivity, target.code.toString(),
                    targetViewHolder.previousLabel,
                    targetViewHolder.previousContainer, targetViewHolder.previousValueText
                )
                targetViewHolder.expandArrow.setOnClickListener {
                    toggleTargetExpanded(
                        targetViewHolder,
                        it
                    )
                }

                //Ended section
                if (target.status.equals(ResourceConstants.endedStatus, ignoreCase = false)
                    || target.action == ResourceConstants.endLabel
                ) {
                    // This uses the same ended test and the same two sources for end details as
                    // the goal panel. Here endedRow is a TextView found by the shared
                    // tv_ended_divider id.
                    targetViewHolder.endedContainer.visibility = View.VISIBLE
                    targetViewHolder.endedRow.visibility = View.VISIBLE
                    if (UserFeatureFlags.isSyncVersionSupported()) {
                        val targetEnded = target.endedTargetEntity
                        val endedOutcome = if (targetEnded?.otherOutcome.isNullOrEmpty()) targetEnded?.outcomeDescription else targetEnded?.otherOutcome
                        targetViewHolder.endedOutcomeText.text = endedOutcome
                        val endedReason = if (targetEnded?.otherReason.isNullOrEmpty()) targetEnded?.reasonDescription else targetEnded?.otherReason
                        targetViewHolder.endedReasonText.text = endedReason
                        targetViewHolder.endedDateText.text = DateTimeUtils.reformatDate(
                            targetEnded?.endedDateTime,
                            "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
                        )
                        targetViewHolder.endedNotesText.text = targetEnded?.notes
                    } else {
                        val endedOutcome = if (target.endedOtherOutcome.isNullOrEmpty()) target.endedOutcomeDescription else target.endedOtherOutcome
                        targetViewHolder.endedOutcomeText.text = endedOutcome
                        val endedReason = if (target.endedOtherReason.isNullOrEmpty()) target.endedReasonDescription else target.endedOtherReason
                        targetViewHolder.endedReasonText.text = endedReason
                        targetViewHolder.endedDateText.text = DateTimeUtils.reformatDate(
                            target.endDate,
                            "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
                        )
                        targetViewHolder.endedNotesText.text = target.endedNotes
                    }
                } else {
                    targetViewHolder.endedContainer.visibility = View.GONE
                    targetViewHolder.endedRow.visibility = View.GONE
                }
                //End ended section
                bindTargetFields(targetViewHolder)
                // Target panels are appended after the goal panel in the order of the targets
                // list.
                goalsLayoutHolder.goalsLayout.addView(targetView)
            }
            val actions = carePlanGoals[position].actions
            // Null action entries are skipped. Each remaining action is marked expanded and built
            // the same way as a target, with extra fields for its template and assignee.
            if (actions != null) for (action in actions) {
                if (action == null) continue
                action.expanded = true
                val actionView =
                    inflater.inflate(CareRecordResources.LayoutIds.care_plan_action_item, null)
                val actionViewHolder = ActionViewHolder(actionView)
                actionViewHolder.action = action
                // The template name is written only when the action has a template GUID. A lookup
                // that finds nothing sets null text, which the TextView shows as empty.
                val actionTemplateGuid = action.actionTemplateGuid
                if (actionTemplateGuid != null) {
                    val template = templateHelper
                        .getTemplateDetail(actionTemplateGuid)
                    actionViewHolder.templateNameText.text = template?.name
                }
                actionViewHolder.titleText.text = action.title
                actionViewHolder.expandedTitle.text = action.title
                actionViewHolder.reasonText.text = action.reason
                actionViewHolder.termText.text = action.term
                actionViewHolder.organisationText.text = action.organisationName
                actionViewHolder.serviceText.text = action.serviceName
                actionViewHolder.teamText.text = action.teamName

                //set the "Assigned To" field on the action:
                //first we put the category, e.g. "User"
                //then on a new line, we put the responsible user/team/service etc
                //and finally we concatenate the two parts together and make them into a spannable so we can bild and non-bold
                val assignedToCategory: String? = action.assignedTo
                // responsibleUser starts empty. It stays empty for NOT_ASSIGNED, for an
                // unrecognised category, and for a family relationship without a patient
                // associate.
                var displayValue: String? = null
                var responsibleUser: String = ""
                var spannableAssignedTo: SpannableString
                if (assignedToCategory != null) {
                    // The category chooses the source of the second line. Carer and other use the
                    // free text, service uses the service name, team the team name, and user the
                    // user name. A family relationship becomes the associate's display name and
                    // relationship joined by a hyphen. Every source falls back to "" when null.
                    if (assignedToCategory == CarePlanActionEnum.CARER.apiValue || assignedToCategory == CarePlanActionEnum.OTHER.apiValue) {
                        responsibleUser = action.assignedToFreeText ?: ""
                    } else if (assignedToCategory == CarePlanActionEnum.SERVICE.apiValue) {
                        responsibleUser = action.assignedServiceName ?: ""
                    } else if (assignedToCategory == CarePlanActionEnum.TEAM.apiValue) {
                        responsibleUser = action.assignedTeamName ?: ""
                    } else if (assignedToCategory == CarePlanActionEnum.USER.apiValue) {
                        responsibleUser = action.assignedToUserName ?: ""
                    } else if (assignedToCategory == CarePlanActionEnum.FAMILY_RELATIONSHIP.apiValue) {
                        val associate = action.patientAssociate
                        if (associate != null) responsibleUser =
                            associate.displayName + "-" + associate.relationshipToPatient
                    } else if (assignedToCategory == CarePlanActionEnum.NOT_ASSIGNED.apiValue) {
                        responsibleUser = ""
                    }
                    // The first line is the raw category value. Only NOT_ASSIGNED and
                    // FAMILY_RELATIONSHIP are swapped for localized string resources.
                    displayValue = assignedToCategory.toString()
                    if (assignedToCategory == CarePlanActionEnum.NOT_ASSIGNED.apiValue) displayValue =
                        AppUtils.getStringResource(CareRecordResources.Strings.not_assigned)
                    if (assignedToCategory == CarePlanActionEnum.FAMILY_RELATIONSHIP.apiValue) displayValue =
                        AppUtils.getStringResource(CareRecordResources.Strings.family_relationship)
                    // The text is laid out as category, two newlines, then assignee. The bold span
                    // covers just the category. The normal span starts after the two newline
                    // characters. For example, a four-character category with a six-character
                    // assignee gets bold over 0..4 and normal over 6..12. No normal span is added
                    // when the assignee is empty. If assignedTo is null, the view keeps its layout
                    // text.
                    spannableAssignedTo = SpannableString("$displayValue\n\n$responsibleUser")
                    if (!displayValue.isNullOrEmpty()) {
                        spannableAssignedTo.setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            displayValue.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        if (responsibleUser.isNotEmpty()) spannableAssignedTo.setSpan(
                            StyleSpan(Typeface.NORMAL),
                            displayValue.length + 2,
                            displayValue.length + 2 + responsibleUser.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    actionViewHolder.assignedToText.text = spannableAssignedTo
                }

                //Linked documents
                val linkedDocuments = action.linkedDocuments
                // For actions, linkedDocumentsLayout (the ll_action_linked_documents view)
                // receives the document labels. linkedDocumentsRow is the container made visible,
                // and it is the same view that bindActionFields later shows or hides for the
                // LINKED_DOCUMENTS field.
                bindLinkedDocuments(
                    linkedDocuments,
                    actionViewHolder.linkedDocumentsLayout,
                    actionViewHolder.linkedDocumentsTitle,
                    actionViewHolder.linkedDocumentsRow,
                    actionViewHolder.linkedDocumentsDivider
                )

                //decide whether or not we show numeric parts of the UI
                if (UserFeatureFlags.isNumericCarePlanEnabled() && action.numeric) {
                    actionViewHolder.numericRow.visibility = View.VISIBLE
                    actionViewHolder.measuredDateRow.visibility = View.VISIBLE
                    actionViewHolder.numericDivider.visibility = View.VISIBLE
                    actionViewHolder.measuredDateDivider.visibility = View.VISIBLE
                    // Unlike the target path, the measured value text is always written here. An
                    // empty measurement with units "mmHg" shows " mmHg", and with null units it
                    // shows a single space.
                    val measurement =
                        formatMeasurement(action.measuredValue, action.measuredValue2)
                    val units = if (action.units == null) "" else action.units
                    actionViewHolder.measuredValueText.text = "$measurement $units"
                    actionViewHolder.measuredDateText.text =
                        DateTimeUtils.reformatDate(
                            action.measuredValueTargetDate,
                            "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
                        )
                } else {
                    actionViewHolder.numericRow.visibility = View.GONE
                    actionViewHolder.measuredDateRow.visibility = View.GONE
                    actionViewHolder.numericDivider.visibility = View.GONE
                    actionViewHolder.measuredDateDivider.visibility = View.GONE
                }
                setFormattedDate(actionViewHolder.dateCreatedText, action.dateCreated)
                setTextIfNotEmpty(actionViewHolder.addedByText, action.addedByUserDisplayedName)
                bindReviewNotes(actionViewHolder.reviewNotesText, action.actionReviewNotes)
                // This looks up the previous value the same way as for targets, using the action
                // code as text. The shared tv_view_previous and ll_view_previous ids resolve
                // inside the action's own view.
                bindPreviousValue(
                    sectionId, careRecordActivity, action.code.toString(),
                    actionViewHolder.previousLabel,
                    actionViewHolder.previousContainer, actionViewHolder.previousValueText
                )
                actionViewHolder.expandArrow.setOnClickListener {
                    toggleActionExpanded(
                        actionViewHolder,
                        it
                    )
                }
                // The ended test and the choice between nested ended entity and flat ended fields
                // mirror the goal and target panels.
                if (action.status.equals(ResourceConstants.endedStatus, ignoreCase = false)
                    || action.action == ResourceConstants.endLabel
                ) {
                    actionViewHolder.endedContainer.visibility = View.VISIBLE
                    actionViewHolder.endedRow.visibility = View.VISIBLE
                    if (UserFeatureFlags.isSyncVersionSupported()) {
                        val actionEnded = action.endedActionEntity
                        val endedOutcome = if (actionEnded?.otherOutcome.isNullOrEmpty()) actionEnded?.outcomeDescription else actionEnded?.otherOutcome
                        actionViewHolder.endedOutcomeText.text = endedOutcome
                        val endedReason = if (actionEnded?.otherReason.isNullOrEmpty()) actionEnded?.reasonDescription else actionEnded?.otherReason
                        actionViewHolder.endedReasonText.text = endedReason
                        actionViewHolder.endedDateText.text = DateTimeUtils.reformatDate(
                            actionEnded?.endedDateTime,
                            "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
                        )
                        actionViewHolder.endedNotesText.text = actionEnded?.notes
                    } else {
                        val endedOutcome = if (action.endedOtherOutcome.isNullOrEmpty()) action.endedOutcomeDescription else action.endedOtherOutcome
                        actionViewHolder.endedOutcomeText.text = endedOutcome
                        val endedReason = if (action.endedOtherReason.isNullOrEmpty()) action.endedReasonDescription else action.endedOtherReason
                        actionViewHolder.endedReasonText.text = endedReason
                        actionViewHolder.endedDateText.text = DateTimeUtils.reformatDate(
                            action.endDate,
                            "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"
                        )
                        actionViewHolder.endedNotesText.text = action.endedNotes
                    }
                } else {
                    actionViewHolder.endedContainer.visibility = View.GONE
                    actionViewHolder.endedRow.visibility = View.GONE
                }
                // Configuration visibility is applied before the action view is attached, after
                // every content field has been set.
                bindActionFields(actionViewHolder)
                goalsLayoutHolder.goalsLayout.addView(actionView)
            }
            return
        }
    }

    /**
     * One RecyclerView row per goal; targets and actions live inside that goal's row and do not
     * count as items.
     */
    override fun getItemCount(): Int {
        return carePlanGoals.size
    }

    /**
     * Bind sets expanded to true, so the first tap makes it false. applyExpandedState(false) then
     * shows the extended container and turns the arrow upside down, and a second tap reverses
     * both.
     */
    private fun toggleGoalExpanded(goalViewHolder: GoalViewHolder, view: View) {
        goalViewHolder.goal.expanded = !(goalViewHolder.goal.expanded)
        applyExpandedState(
            goalViewHolder.goal.expanded, goalViewHolder.extendedPropertiesContainer,
            goalViewHolder.expandArrow, careRecordActivity
        )
    }

    /**
     * A null expanded flag counts as collapsed-from-nothing and becomes true; otherwise the flag
     * is flipped. The nullable check on the second line passes false for a null flag, although
     * after the update above the flag is always set.
     */
    private fun toggleTargetExpanded(targetViewHolder: TargetViewHolder, view: View) {
        if (targetViewHolder.target.expanded != null) {
            targetViewHolder.target.expanded = !(targetViewHolder.target.expanded)!!
        } else targetViewHolder.target.expanded = true
        applyExpandedState(
            (if (targetViewHolder.target.expanded == null) false else targetViewHolder.target.expanded)!!,
            targetViewHolder.extendedPropertiesContainer, targetViewHolder.expandArrow, careRecordActivity
        )
    }

    /**
     * This is the same toggle rule as for targets, applied to the action entity, whose flag is
     * also nullable.
     */
    private fun toggleActionExpanded(actionViewHolder: ActionViewHolder, view: View) {
        if (actionViewHolder.action.expanded != null) {
            actionViewHolder.action.expanded = !(actionViewHolder.action.expanded)!!
        } else actionViewHolder.action.expanded = true
        applyExpandedState(
            (if (actionViewHolder.action.expanded == null) false else actionViewHolder.action.expanded)!!,
            actionViewHolder.extendedPropertiesContainer, actionViewHolder.expandArrow, careRecordActivity
        )
    }

    /**
     * Built only inside onBindViewHolder to group widget lookups for one inflated target view;
     * RecyclerView never receives this holder. Several row properties are bound to ids with other
     * names, as listed in bindTargetFields.
     */
    class TargetViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val expandArrow: ImageView
        val extendedPropertiesContainer: LinearLayout
        val titleText: TextView
        val expandedTitle: TextView
        val reasonText: TextView
        val termText: TextView
        val dateCreatedText: TextView
        val organisationText: TextView
        val serviceText: TextView
        val teamText: TextView
        val measuredValueText: TextView
        val numericRow: LinearLayout
        val numericDivider: View
        val measuredDateText: TextView
        val measuredDateRow: LinearLayout
        val measuredDateDivider: View
        val linkedDocumentsRow: LinearLayout
        val linkedDocumentsContainer: LinearLayout
        val linkedDocumentsTitle: TextView
        val reviewNotesText: TextView
        /**
         * Must be assigned before toggleTargetExpanded or bindTargetFields read it.
         * onBindViewHolder sets it straight after constructing the holder.
         */
        lateinit var target: CarePlanTargets
        var previousLabel: TextView
        var previousValueText: TextView
        var previousContainer: LinearLayout
        var endedContainer: LinearLayout
        var endedOutcomeText: TextView
        var endedReasonText: TextView
        var endedDateText: TextView
        var endedNotesText: TextView
        var endedRow: TextView
        var outcomeRow: LinearLayout
        var reasonRow: LinearLayout
        var endedDateRow: LinearLayout
        var endedNotesRow: LinearLayout
        var titleRow: LinearLayout
        var descriptionRow: LinearLayout
        var codeRow: LinearLayout
        var createdRow: LinearLayout
        var previousTitleText: TextView

        /**
         * TargetViewHolder - ViewHolder class for targets recycler
         *
         * @param v - Target view
         */
        init {
            expandArrow = v.findViewById(CareRecordResources.ViewIds.tv_goal_care_plan_target_expand_down_arrow)
            extendedPropertiesContainer = v.findViewById(CareRecordResources.ViewIds.care_plan_goal_header_extended_properties_container)
            titleText = v.findViewById(CareRecordResources.ViewIds.tv_target_title)
            expandedTitle = v.findViewById(CareRecordResources.ViewIds.tv_target_expanded_title)
            reasonText = v.findViewById(CareRecordResources.ViewIds.tv_target_reason)
            termText = v.findViewById(CareRecordResources.ViewIds.tv_target_term)
            dateCreatedText = v.findViewById(CareRecordResources.ViewIds.tv_target_date_created)
            organisationText = v.findViewById(CareRecordResources.ViewIds.tv_target_organisation)
            serviceText = v.findViewById(CareRecordResources.ViewIds.tv_target_service)
            teamText = v.findViewById(CareRecordResources.ViewIds.tv_target_team)
            measuredValueText = v.findViewById(CareRecordResources.ViewIds.tv_target_measured_value)
            numericRow = v.findViewById(CareRecordResources.ViewIds.target_numeric_container)
            numericDivider = v.findViewById(CareRecordResources.ViewIds.target_numeric_divider)
            measuredDateText = v.findViewById(CareRecordResources.ViewIds.tv_target_measured_date)
            measuredDateRow = v.findViewById(CareRecordResources.ViewIds.target_measured_date_container)
            measuredDateDivider = v.findViewById(CareRecordResources.ViewIds.target_measured_date_divider)
            linkedDocumentsRow = v.findViewById(CareRecordResources.ViewIds.ll_target_linked_documents)
            linkedDocumentsContainer = v.findViewById(CareRecordResources.ViewIds.target_linked_documents_container)
            linkedDocumentsTitle = v.findViewById(CareRecordResources.ViewIds.tv_target_no_linked_documents)
            reviewNotesText = v.findViewById(CareRecordResources.ViewIds.tv_target_review_notes)
            previousLabel = v.findViewById(CareRecordResources.ViewIds.tv_view_previous)
            previousValueText = v.findViewById(CareRecordResources.ViewIds.tv_view_previous_value)
            previousContainer = v.findViewById(CareRecordResources.ViewIds.ll_view_previous)
            endedContainer = v.findViewById(CareRecordResources.ViewIds.care_plan_ended_target_properties_container)
            endedOutcomeText = v.findViewById(CareRecordResources.ViewIds.tv_target_ended_outcome)
            endedReasonText = v.findViewById(CareRecordResources.ViewIds.tv_target_ended_reason)
            endedDateText = v.findViewById(CareRecordResources.ViewIds.tv_target_ended_date)
            endedNotesText = v.findViewById(CareRecordResources.ViewIds.tv_target_ended_notes)
            endedRow = v.findViewById(CareRecordResources.ViewIds.tv_ended_divider)
            outcomeRow = v.findViewById(CareRecordResources.ViewIds.view_target_title_container)
            reasonRow = v.findViewById(CareRecordResources.ViewIds.view_target_description_container)
            endedDateRow = v.findViewById(CareRecordResources.ViewIds.view_target_code_container)
            endedNotesRow = v.findViewById(CareRecordResources.ViewIds.view_target_created_container)
            titleRow = v.findViewById(CareRecordResources.ViewIds.view_target_organisation_container)
            descriptionRow = v.findViewById(CareRecordResources.ViewIds.view_target_service_container)
            codeRow = v.findViewById(CareRecordResources.ViewIds.view_target_team_container)
            createdRow = v.findViewById(CareRecordResources.ViewIds.view_target_added_by_container)
            previousTitleText = v.findViewById(CareRecordResources.ViewIds.tv_target_added_by)

            //initially set the expansion arrow to right-way-up
            expandArrow.setImageDrawable(
                ContextCompat.getDrawable(
                    v.context, CareRecordResources
                        .DrawableIds.ic_expand_arrow
                )
            )
        }
    }

    /**
     * Built only inside onBindViewHolder to group widget lookups for one inflated action view, and
     * never handed to RecyclerView. Its row properties match container ids of the same name, and
     * bindActionFields uses them.
     */
    class ActionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val expandArrow: ImageView
        val extendedPropertiesContainer: LinearLayout
        val titleText: TextView
        val expandedTitle: TextView
        val reasonText: TextView
        val termText: TextView
        val dateCreatedText: TextView
        val addedByText: TextView
        val organisationText: TextView
        val serviceText: TextView
        val teamText: TextView
        val assignedToText: TextView
        val templateNameText: TextView
        val measuredValueText: TextView
        val numericRow: LinearLayout
        val numericDivider: View
        val measuredDateText: TextView
        val measuredDateRow: LinearLayout
        val measuredDateDivider: View
        val reviewNotesText: TextView
        val previousLabel: TextView
        val previousValueText: TextView
        val previousContainer: LinearLayout
        val linkedDocumentsLayout: LinearLayout
        val linkedDocumentsRow: LinearLayout
        val linkedDocumentsDivider: View
        val linkedDocumentsTitle: TextView
        val endedContainer: LinearLayout
        val endedOutcomeText: TextView
        val endedReasonText: TextView
        val endedDateText: TextView
        val endedNotesText: TextView
        /**
         * Set by onBindViewHolder straight after construction; toggleActionExpanded and
         * bindActionFields read it, so it must be in place first.
         */
        lateinit var action: CarePlanActions
        var endedRow: TextView
        var titleRow: LinearLayout
        var descriptionRow: LinearLayout
        var codeRow: LinearLayout
        var createdRow: LinearLayout
        var organisationRow: LinearLayout
        var serviceRow: LinearLayout
        var teamRow: LinearLayout
        var assignedToRow: LinearLayout
        var templateRow: LinearLayout
        var addedByRow: LinearLayout

        /**
         * ActionViewHolder - ViewHolder class for actions recycler
         *
         * @param v - Action view
         */
        init {
            expandArrow = v.findViewById(CareRecordResources.ViewIds.tv_goal_care_plan_action_expand_down_arrow)
            extendedPropertiesContainer = v.findViewById(CareRecordResources.ViewIds.care_plan_goal_header_extended_properties_container)
            titleText = v.findViewById(CareRecordResources.ViewIds.tv_action_title)
            expandedTitle = v.findViewById(CareRecordResources.ViewIds.tv_action_expanded_title)
            reasonText = v.findViewById(CareRecordResources.ViewIds.tv_action_reason)
            termText = v.findViewById(CareRecordResources.ViewIds.tv_action_term)
            dateCreatedText = v.findViewById(CareRecordResources.ViewIds.tv_action_date_created)
            addedByText = v.findViewById(CareRecordResources.ViewIds.tv_action_added_by)
            organisationText = v.findViewById(CareRecordResources.ViewIds.tv_action_organisation)
            serviceText = v.findViewById(CareRecordResources.ViewIds.tv_action_service)
            teamText = v.findViewById(CareRecordResources.ViewIds.tv_action_team)
            assignedToText = v.findViewById(CareRecordResources.ViewIds.tv_action_assigned_to)
            templateNameText = v.findViewById(CareRecordResources.ViewIds.tv_action_template)
            measuredValueText = v.findViewById(CareRecordResources.ViewIds.tv_action_measured_value)
            numericRow = v.findViewById(CareRecordResources.ViewIds.action_numeric_container)
            numericDivider = v.findViewById(CareRecordResources.ViewIds.action_numeric_divider)
            measuredDateText = v.findViewById(CareRecordResources.ViewIds.tv_action_measured_date)
            measuredDateRow = v.findViewById(CareRecordResources.ViewIds.action_measured_date_container)
            measuredDateDivider = v.findViewById(CareRecordResources.ViewIds.action_measured_date_divider)
            reviewNotesText = v.findViewById(CareRecordResources.ViewIds.tv_action_review_notes)
            previousLabel = v.findViewById(CareRecordResources.ViewIds.tv_view_previous)
            previousValueText = v.findViewById(CareRecordResources.ViewIds.tv_view_previous_value)
            previousContainer = v.findViewById(CareRecordResources.ViewIds.ll_view_previous)
            linkedDocumentsLayout = v.findViewById(CareRecordResources.ViewIds.ll_action_linked_documents)
            linkedDocumentsRow = v.findViewById(CareRecordResources.ViewIds.action_linked_documents_container)
            linkedDocumentsDivider = v.findViewById(CareRecordResources.ViewIds.action_linked_documents_divider)
            linkedDocumentsTitle = v.findViewById(CareRecordResources.ViewIds.tv_action_no_linked_documents)
            endedContainer = v.findViewById(CareRecordResources.ViewIds.care_plan_ended_action_properties_container)
            endedOutcomeText = v.findViewById(CareRecordResources.ViewIds.tv_action_ended_outcome)
            endedReasonText = v.findViewById(CareRecordResources.ViewIds.tv_action_ended_reason)
            endedDateText = v.findViewById(CareRecordResources.ViewIds.tv_action_ended_date)
            endedNotesText = v.findViewById(CareRecordResources.ViewIds.tv_action_ended_notes)
            endedRow = v.findViewById(CareRecordResources.ViewIds.tv_ended_divider)
            titleRow = v.findViewById(CareRecordResources.ViewIds.view_action_title_container)
            descriptionRow = v.findViewById(CareRecordResources.ViewIds.view_action_description_container)
            codeRow = v.findViewById(CareRecordResources.ViewIds.view_action_code_container)
            createdRow = v.findViewById(CareRecordResources.ViewIds.view_action_created_container)
            organisationRow = v.findViewById(CareRecordResources.ViewIds.view_action_organisation_container)
            serviceRow = v.findViewById(CareRecordResources.ViewIds.view_action_service_container)
            teamRow = v.findViewById(CareRecordResources.ViewIds.view_action_team_container)
            assignedToRow = v.findViewById(CareRecordResources.ViewIds.view_action_assigned_to_container)
            templateRow = v.findViewById(CareRecordResources.ViewIds.view_action_template_container)
            addedByRow = v.findViewById(CareRecordResources.ViewIds.view_action_added_by_container)

            //initially set the expansion arrow to right-way-up
            expandArrow.setImageDrawable(
                ContextCompat.getDrawable(
                    v.context, CareRecordResources
                        .DrawableIds.ic_expand_arrow
                )
            )
        }
    }

    /**
     * Built only inside onBindViewHolder around the freshly inflated goal view. Its widgets are
     * filled directly in the bind and then adjusted by bindGoalFields.
     */
    class GoalViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val expandArrow: ImageView
        val extendedPropertiesContainer: LinearLayout
        val titleText: TextView
        val expandedTitle: TextView
        val reasonText: TextView
        val termText: TextView
        val problemsLayout: LinearLayout
        val documentsLayoutTop: LinearLayout
        val noProblemsLabel: TextView
        val problemsLabel: TextView
        val problemsPanel: LinearLayout
        val problemsDivider: View
        val documentsLayout: LinearLayout
        val documentsDivider: View
        val dateCreatedText: TextView
        val organisationText: TextView
        val serviceText: TextView
        val teamText: TextView
        val reviewDateText: TextView
        val patientAgreesText: TextView
        val prioritiesText: TextView
        val reviewNotesText: TextView
        val endedContainer: LinearLayout
        val endedOutcomeText: TextView
        val endedReasonText: TextView
        val endedDateText: TextView
        val endedNotesText: TextView
        val endedDivider: TextView
        val patientAgreesRow: LinearLayout
        val prioritiesRow: LinearLayout
        val organisationRow: LinearLayout
        val teamRow: LinearLayout
        val serviceRow: LinearLayout
        val reviewNotesRow: LinearLayout
        /**
         * Set from carePlanGoals at the bound position before any field is read, because every
         * later goal step goes through this property.
         */
        lateinit var goal: CarePlanGoals
        var addedByRow: LinearLayout
        var addedByText: TextView

        /**
         * GoalViewHolder - ViewHolder class for goals recycler
         *
         * @param v - Goal view
         */
        init {
            val context = v.context
            expandArrow = v.findViewById(CareRecordResources.ViewIds.tv_goal_care_plan_expand_down_arrow)
            extendedPropertiesContainer = v.findViewById(CareRecordResources.ViewIds.care_plan_goal_header_extended_properties_container)
            titleText = v.findViewById(CareRecordResources.ViewIds.tv_goal_title)
            expandedTitle = v.findViewById(CareRecordResources.ViewIds.tv_goal_expanded_title)
            reasonText = v.findViewById(CareRecordResources.ViewIds.tv_goal_reason)
            termText = v.findViewById(CareRecordResources.ViewIds.tv_goal_term)
            problemsLayout = v.findViewById(CareRecordResources.ViewIds.ll_goal_linked_problems)
            documentsLayoutTop = v.findViewById(CareRecordResources.ViewIds.ll_goal_linked_documents)
            noProblemsLabel = v.findViewById(CareRecordResources.ViewIds.tv_no_linked_problems)
            // Found by the same id as noProblemsLabel, so both properties refer to one view.
            problemsLabel = v.findViewById(CareRecordResources.ViewIds.tv_no_linked_problems)
            problemsPanel = v.findViewById(CareRecordResources.ViewIds.linked_problems_container)
            problemsDivider = v.findViewById(CareRecordResources.ViewIds.linked_problems_divider)
            documentsLayout = v.findViewById(CareRecordResources.ViewIds.linked_documents_container)
            documentsDivider = v.findViewById(CareRecordResources.ViewIds.linked_documents_divider)
            dateCreatedText = v.findViewById(CareRecordResources.ViewIds.tv_goal_date_created)
            organisationText = v.findViewById(CareRecordResources.ViewIds.tv_goal_organisation)
            serviceText = v.findViewById(CareRecordResources.ViewIds.tv_goal_service)
            teamText = v.findViewById(CareRecordResources.ViewIds.tv_goal_team)
            reviewDateText = v.findViewById(CareRecordResources.ViewIds.tv_goal_review_date)
            patientAgreesText = v.findViewById(CareRecordResources.ViewIds.tv_goal_patient_agrees)
            prioritiesText = v.findViewById(CareRecordResources.ViewIds.tv_goal_priority)
            reviewNotesText = v.findViewById(CareRecordResources.ViewIds.tv_goal_review_notes)
            endedContainer = v.findViewById(CareRecordResources.ViewIds.care_plan_ended_goal_properties_container)
            endedOutcomeText = v.findViewById(CareRecordResources.ViewIds.tv_goal_ended_outcome)
            endedReasonText = v.findViewById(CareRecordResources.ViewIds.tv_goal_ended_reason)
            endedDateText = v.findViewById(CareRecordResources.ViewIds.tv_goal_ended_date)
            endedNotesText = v.findViewById(CareRecordResources.ViewIds.tv_goal_ended_notes)
            endedDivider = v.findViewById(CareRecordResources.ViewIds.tv_ended_divider)
            patientAgreesRow = v.findViewById(CareRecordResources.ViewIds.view_goal_patient_agrees_container)
            prioritiesRow = v.findViewById(CareRecordResources.ViewIds.view_goal_priority_container)
            organisationRow = v.findViewById(CareRecordResources.ViewIds.view_goal_organisation_container)
            teamRow = v.findViewById(CareRecordResources.ViewIds.view_goal_team_container)
            serviceRow = v.findViewById(CareRecordResources.ViewIds.view_goal_service_container)
            reviewNotesRow = v.findViewById(CareRecordResources.ViewIds.view_goal_review_notes_container)
            addedByRow = v.findViewById(CareRecordResources.ViewIds.view_goal_added_by_container)
            addedByText = v.findViewById(CareRecordResources.ViewIds.tv_goal_added_by)

            //initially set the expansion arrow to right-way-up
            expandArrow.setImageDrawable(
                ContextCompat.getDrawable(
                    context, CareRecordResources
                        .DrawableIds.ic_expand_arrow
                )
            )
        }
    }

    /**
     * The only holder RecyclerView creates and recycles. Its goalsLayout is emptied and refilled
     * with newly inflated panels on every bind.
     */
    class GoalsLayoutHolder(v: View) : RecyclerView.ViewHolder(v) {
        val goalsLayout: LinearLayout

        /**
         * GoalsLayoutHolder - ViewHolder class for the master goals recycler
         *
         * @param v - Goals View
         */
        init {
            goalsLayout = v.findViewById(CareRecordResources.ViewIds.care_plan_goals_layout)
        }
    }

    /**
     * Opens the value history for one entry by showing a ValueHistoryFragment in the activity's
     * fragment container under the tag "CareRecordHistory".
     */
    private fun openCareRecordHistory(valueEntry: ValueEntry) {
        val valueHistoryFragment = ValueHistoryFragment.newInstance(valueEntry)
        careRecordActivity.showFragment(
            CareRecordResources.ViewIds.fragment_container,
            valueHistoryFragment,
            "CareRecordHistory",
            true
        )
    }

    /**
     * Binds a string with details of the most recent Value Entry for the field with the supplied
     * code.
     *
     * @param patientId ID of the patient whose Care Record is to be displayed
     * @param activity Activity context
     * @param code Code for the field to show previous value of
     * @param previousLabel "previous" label
     * @param previousContainer container for the previous value
     * @param previousValueText View to set text against
     */
    private fun bindPreviousValue(
        patientId: Int,
        activity: CareRecordActivity,
        code: String,
        previousLabel: TextView,
        previousContainer: LinearLayout,
        previousValueText: TextView
    ) {
        // sectionId arrives here as patientId. The second argument is the negation of the
        // activity's showSharedData flag.
        val valueEntries = CareRecordCache.getValueEntries(
            patientId,
            !activity.showSharedData
        )
        if (!valueEntries.isNullOrEmpty()) {
            for (valueEntry in valueEntries) {
                // Only the first entry whose code matches is used, and the loop stops there. An
                // entry with a non-null children list shows the previous label only when that list
                // has items, and wires it to open the history. This branch returns before the
                // inline value is ever shown.
                if (valueEntry.code == code) {
                    if (valueEntry.children != null) {
                        previousLabel.visibility =
                            if (valueEntry.children!!.size > 0) View.VISIBLE else View.GONE
                        previousLabel.setOnClickListener {
                            openCareRecordHistory(valueEntry)
                        }
                        break
                    }
                    // An entry without children shows its value inline instead. For a value "72",
                    // units "bpm" and a stored date d, the text reads " 72 bpm (d)", with the date
                    // left in its stored form.
                    previousContainer.visibility = View.VISIBLE
                    previousValueText.text =
                        " " + valueEntry.value + " " + valueEntry.units + " (" +
                        valueEntry.date + ")"
                    break
                }
            }
        }
    }

    /**
     * This turns one or two optional readings into text such as "120 / 80". A zero reading counts
     * as absent. For example, 120.0 and 80.0 give "120 / 80", 120.0 with null gives "120 ", 0.0
     * and 80.0 give "/ 80", and a null first value gives "" whatever the second value is.
     */
    private fun formatMeasurement(firstValue: Double?, secondValue: Double?): String {
        var measurement: String = ""
        if (firstValue != null) {
            // The "#" pattern drops all fraction digits, rounding half-even by default, so 72.5
            // becomes "72" and 73.5 becomes "74". It adds no grouping separators. Converting with
            // toInt throws NumberFormatException for readings outside the Int range.
            val df = DecimalFormat("#")
            var nFirstValue = df.format(firstValue).toInt()
            // A non-zero first value is followed by a space. That space is why the combined form
            // reads "120 / 80" rather than "120/ 80".
            measurement =
                if (nFirstValue == 0) measurement else "$nFirstValue "
            if (secondValue != null) {
                val nSecondValue =
                    df.format(secondValue).toInt()
                measurement =
                    if (nSecondValue == 0) measurement else "$measurement/ $nSecondValue"
            }
        }
        return measurement
    }

    /**
     * A true flag hides the container and resets the arrow's rotation, while false shows the
     * container and turns the arrow upside down. The drawable is set again each time before the
     * rotation is applied.
     */
    private fun applyExpandedState(
        expanded: Boolean, container: LinearLayout, arrow: ImageView,
        activity: CareRecordActivity
    ) {
        container.visibility = if (expanded) View.GONE else View.VISIBLE
        arrow.setImageDrawable(
            ContextCompat.getDrawable(
                activity,
                CareRecordResources.DrawableIds.ic_expand_arrow
            )
        )
        if (expanded) AppUtils.resetImageRotation(arrow) else AppUtils.rotateImageUpsideDown(
            arrow
        )
    }

    //format the date from a record
    private fun setFormattedDate(dateView: TextView, date: String?) {
        // The stored value is read with a literal 'T' between date and time, and the view shows
        // only "dd-MMM-yyyy".
        dateView.text = DateTimeUtils.reformatDate(
            date,
            "yyyy-MM-dd'T'HH:mm:ss",
            "dd-MMM-yyyy"
        )
    }

    /**
     * Each note adds a bold date (the part before 'T'), a lowercased "at" label with a bold
     * organisation, a "by" label with a bold user name, and then the note text on its own lines.
     * Any part whose source is null or empty is skipped. Entries must be non-null, since the !!
     * throws on a null entry. A null or empty list leaves the view's text unchanged.
     */
    private fun bindReviewNotes(
        notesTextView: TextView,
        reviewNotes: List<CarePlanReviewNotes?>?
    ) {
        if (!reviewNotes.isNullOrEmpty()) {
            val notes = SpannableStringBuilder()
            for (reviewNote in reviewNotes) {
                //date
                if (!reviewNote!!.reviewNoteDate.isNullOrEmpty()) {
                    notes.append(careRecordActivity.getString(CareRecordResources.Strings.created_on) + " ")
                    // Kotlin evaluates arguments left to right, so the start is the builder length
                    // before the append and the end is its length after. The bold span therefore
                    // covers exactly the appended text. For example, with 11 characters already
                    // present and an 11-character date segment appended, the span is 11..22.
                    notes.setSpan(
                        StyleSpan(Typeface.BOLD), notes.length,
                        notes.append(
                            "${reviewNote.reviewNoteDate?.substringBefore('T')} "
                        ).length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } //organisation
                if (!reviewNote.reviewNoteOrganisationDisplayName.isNullOrEmpty()) {
                    val organisationLabel =
                        careRecordActivity.getString(CareRecordResources.Strings.at)
                    // The "at" string is lowercased with the device's default locale so it reads
                    // as a joining word mid-sentence.
                    val organisationLabelLowerCased: String = organisationLabel.lowercase(Locale.getDefault())
                    notes.append(
                        organisationLabelLowerCased + " "
                    )
                    notes.setSpan(
                        StyleSpan(Typeface.BOLD), notes.length,
                        notes.append(reviewNote.reviewNoteOrganisationDisplayName + " ")
                            .length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } //by user
                if (!reviewNote.reviewNoteAddedByUserDisplayName.isNullOrEmpty()) {
                    notes.append(careRecordActivity.getString(CareRecordResources.Strings.by) + " ")
                    // The user name is appended without a trailing space. The note text that may
                    // follow starts with its own newline, so the two do not run together.
                    notes.setSpan(
                        StyleSpan(Typeface.BOLD), notes.length,
                        notes.append(
                            reviewNote.reviewNoteAddedByUserDisplayName
                                as CharSequence?
                        ).length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } //review note
                // Note text gets a newline before it and a blank line after, so the next note's
                // date line starts on a new paragraph.
                if (!reviewNote.reviewNote.isNullOrEmpty()) {
                    notes.append("\n" + reviewNote.reviewNote + "\n\n")
                }
            }
            // trim drops the trailing blank lines left by the last note. On a
            // SpannableStringBuilder the trimmed sub-sequence keeps the bold spans.
            notesTextView.text = if (notes.isEmpty()) "" else notes.trim()
        }
    }

    /**
     * Each problem becomes a horizontal line holding its display name in the link colour, followed
     * by its status in parentheses. The status label stays empty when the status is null or empty.
     * Padding values are in pixels, so the gap looks different across screen densities.
     */
    private fun addLinkedProblems(
        problemsToAdd: ArrayList<CarePlanLinkedProblem>?,
        rowToAddTo: LinearLayout
    ) {
        if (problemsToAdd != null) {
            for (problem in problemsToAdd) {
                val newLabel = TextView(careRecordActivity)
                val newKeyword = TextView(careRecordActivity)
                newLabel.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                newKeyword.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                if (!problem.status.isNullOrEmpty()) {
                    newLabel.text = " (" + problem.status + ")"
                }
                newKeyword.text = problem.displayName
                newLabel.setPadding(0, 5, 0, 5)
                newKeyword.setPadding(10, 5, 0, 5)
                newKeyword.setTextColor(
                    ContextCompat.getColor(
                        careRecordActivity,
                        CareRecordResources.ColorResources.care_plan_link_text
                    )
                )
                val someLayout = LinearLayout(careRecordActivity)
                someLayout.orientation = LinearLayout.HORIZONTAL
                someLayout.addView(newKeyword)
                someLayout.addView(newLabel)
                rowToAddTo.addView(someLayout)
            }
        }
    }

    /**
     * The container and divider are always made visible first. A non-empty list hides the
     * empty-state title, shows the row, and appends one coloured label per document; a null or
     * empty list does the opposite. Labels are appended without clearing, which works because
     * every caller passes views inflated in the same bind. Entries must be non-null, since the !!
     * throws on a null document.
     */
    private fun bindLinkedDocuments(
        linkedDocuments: List<CarePlanLinkedDocument?>?,
        linkedDocumentsRow: LinearLayout,
        linkedDocumentsTitle: TextView,
        linkedDocumentsContainer: LinearLayout,
        documentsDivider: View
    ) {
        //display the row for documents
        linkedDocumentsContainer.visibility = View.VISIBLE
        documentsDivider.visibility = View.VISIBLE

        //attach the linked documents to the linked documents row
        if (!linkedDocuments.isNullOrEmpty()) {
            linkedDocumentsTitle.visibility = View.GONE
            linkedDocumentsRow.visibility = View.VISIBLE
            for (linkedDocument in linkedDocuments) {
                val newLabel = TextView(careRecordActivity)
                newLabel.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                newLabel.text = linkedDocument!!.documentTitle
                newLabel.setPadding(15, 5, 15, 5)
                newLabel.setTextColor(
                    ContextCompat.getColor(
                        careRecordActivity,
                        CareRecordResources.ColorResources.care_plan_link_text
                    )
                )
                val someLayout = LinearLayout(careRecordActivity)
                someLayout.orientation = LinearLayout.HORIZONTAL
                someLayout.addView(newLabel)
                linkedDocumentsRow.addView(someLayout)
            }
        } else {
            linkedDocumentsTitle.visibility = View.VISIBLE
            linkedDocumentsRow.visibility = View.GONE
        }
    }

    /**
     * Sets the visibility of rows within the goals care plan display depending on the care plan
     * configuration.
     *
     * @param goalViewHolder [GoalViewHolder] Contains the goal's UI components
     */
    private fun bindGoalFields(goalViewHolder: GoalViewHolder) {
        // Every configured goal field is matched against a ResourceConstants label, and a field
        // with no match is ignored. Each match passes the config's isAvailable together with a
        // presence check on the goal's own data. For priority, a null cliniciansPriority counts as
        // present, since only the notApplicableLabel value counts as absent.
        val goal = goalViewHolder.goal
        if (goalFields != null) {
            for (field in goalFields!!) {
                val displayValue = field.displayValue
                val isAvailable = field.isAvailable
                // Added-by passes null as the data flag, so the configuration alone decides
                // whether the row shows.
                if (displayValue == ResourceConstants.addedByLabel) setVisibilityFlag(
                    isAvailable,
                    null,
                    goalViewHolder.addedByRow
                ) else if (displayValue == ResourceConstants.goalConsentQuestionLabel) setVisibilityFlag(
                    isAvailable,
                    goal.patientAgrees,
                    goalViewHolder.patientAgreesRow
                ) else if (displayValue == ResourceConstants.priorityLabel) setVisibilityFlag(
                    isAvailable, goal.cliniciansPriority != ResourceConstants.notApplicableLabel,
                    goalViewHolder.prioritiesRow
                ) else if (displayValue == ResourceConstants.organisationLabel) setVisibilityFlag(
                    isAvailable,
                    !goal.organisationName.isNullOrEmpty(), goalViewHolder.organisationRow
                ) else if (displayValue == ResourceConstants.teamLabel) setVisibilityFlag(
                    isAvailable, !goal.teamName.isNullOrEmpty(), goalViewHolder.teamRow
                ) else if (displayValue == ResourceConstants.serviceLabel) setVisibilityFlag(
                    isAvailable, !goal.serviceName.isNullOrEmpty(),
                    goalViewHolder.serviceRow
                ) else if (displayValue == ResourceConstants.goalReviewNotesLabel) setVisibilityFlag(
                    isAvailable, !goal.goalReviewNotes.isNullOrEmpty(),
                    goalViewHolder.reviewNotesRow
                ) else if (displayValue == ResourceConstants.linkedDocumentsLabel) setVisibilityFlag(
                    isAvailable, !goal.goalsLinkedDocs.isNullOrEmpty(),
                    goalViewHolder.documentsLayout
                ) else if (displayValue == ResourceConstants.linkedProblemsLabel) setVisibilityFlag(
                    isAvailable, !goal.goalsLinkedProblems.isNullOrEmpty(),
                    goalViewHolder.problemsPanel
                )
            }
        }
    }

    /**
     * Apply the supplied visibility flags to show or hide a view or UI component.
     *
     * @param showFromConfig [Boolean] Flag set by the care plan configuration.
     * @param showFromDb [Boolean] Flag set by each individual care plan entity.
     * @param view [View] View or UI component which will be shown or hidden.
     */
    private fun setVisibilityFlag(showFromConfig: Boolean, showFromDb: Boolean?, view: View) {
        // The view is hidden only when the config does not require it and the data flag is null or
        // false. For example, (false, null) and (false, false) hide it, (false, true) shows it,
        // and isAvailable true shows it whatever the data says.
        view.visibility = if (!showFromConfig && (showFromDb == null || !showFromDb)) View.GONE else View.VISIBLE
    }

    /**
     * Set the display of the widgets which are shown for targets
     *
     * @param targetViewHolder Widgets for the Target display panel
     */
    private fun bindTargetFields(targetViewHolder: TargetViewHolder) {
        // Row properties are bound to containers with other names. outcomeRow is the title
        // container, reasonRow the description, endedDateRow the code, endedNotesRow the created
        // date, titleRow the organisation, descriptionRow the service, codeRow the team and
        // createdRow the added-by container. All checks use the text already written into the
        // widgets, so this must run after they are filled.
        val target = targetViewHolder.target
        if (targetFields != null) {
            for (field in targetFields!!) {
                val isAvailable = field.isAvailable
                val displayValue = field.displayValue
                // Config values are compared with localized string resources fetched on each loop
                // pass. The code and linked-documents cases only match when isAvailable is false.
                // Added-by passes an empty value, so its row hides whenever the config does not
                // require it.
                if (displayValue == careRecordActivity.resources.getString(CareRecordResources.Strings.target_title)) hideIfEmpty(
                    isAvailable,
                    targetViewHolder.expandedTitle.text, targetViewHolder.outcomeRow
                ) else if (displayValue == careRecordActivity.resources.getString(CareRecordResources.Strings.target_description)) hideIfEmpty(
                    isAvailable,
                    targetViewHolder.reasonText.text, targetViewHolder.reasonRow
                ) else if (displayValue == careRecordActivity.resources.getString(CareRecordResources.Strings.target_code) && !isAvailable) hideIfEmpty(
                    isAvailable,
                    targetViewHolder.termText.text, targetViewHolder.endedDateRow
                ) else if (displayValue == careRecordActivity.resources.getString(CareRecordResources.Strings.target_linked_documents) && !isAvailable) {
                    // Only an empty, non-null document list hides the container. A null list gives
                    // a null count, which is not equal to 0, so the container stays visible.
                    val numDocs = target.linkedDocuments?.size
                    if (numDocs == 0) targetViewHolder.linkedDocumentsContainer.visibility =
                        View.GONE
                } else if (displayValue == careRecordActivity.resources.getString(CareRecordResources.Strings.target_date_created)) hideIfEmpty(
                    isAvailable,
                    targetViewHolder.dateCreatedText.text, targetViewHolder.endedNotesRow
                ) else if (displayValue == careRecordActivity.resources.getString(CareRecordResources.Strings.target_added_by)) hideIfEmpty(
                    isAvailable, "", targetViewHolder.createdRow
                ) else if (displayValue == careRecordActivity.resources.getString(CareRecordResources.Strings.target_organisation)) hideIfEmpty(
                    isAvailable,
                    targetViewHolder.organisationText.text, targetViewHolder.titleRow
                ) else if (displayValue == careRecordActivity.resources.getString(CareRecordResources.Strings.target_service)) hideIfEmpty(
                    isAvailable,
                    targetViewHolder.serviceText.text, targetViewHolder.descriptionRow
                ) else if (displayValue == careRecordActivity.resources.getString(CareRecordResources.Strings.target_team)
                ) hideIfEmpty(
                    isAvailable,
                    targetViewHolder.teamText.text, targetViewHolder.codeRow
                )
            }
        }
    }

    /**
     * Set the display of the widgets which are shown for actions
     *
     * @param actionViewHolder Widgets for the action display panel
     */
    private fun bindActionFields(actionViewHolder: ActionViewHolder) {
        // Config values are matched against CarePlanConfigEnum API values, and unmatched values
        // are ignored. Organisation, service and team are judged present by their GUIDs rather
        // than by the names shown in the rows. A null assignedTo counts as assigned, since only
        // the NOT_ASSIGNED value fails the comparison.
        val action = actionViewHolder.action
        if (actionFields != null) {
            for (field in actionFields!!) {
                val displayValue = field.displayValue
                val isAvailable = field.isAvailable
                when (displayValue) {
                    CarePlanConfigEnum.ACTION_TITLE.apiValue -> setVisibilityFlag(
                        isAvailable,
                        !action.title.isNullOrEmpty(), actionViewHolder.titleRow
                    )
                    CarePlanConfigEnum.DESCRIPTION.apiValue -> setVisibilityFlag(
                        isAvailable, !action.reason.isNullOrEmpty(), actionViewHolder.descriptionRow
                    )
                    CarePlanConfigEnum.CODE.apiValue -> setVisibilityFlag(
                        isAvailable, !action.term.isNullOrEmpty(), actionViewHolder.codeRow
                    )
                    CarePlanConfigEnum.LINKED_DOCUMENTS.apiValue -> setVisibilityFlag(
                        isAvailable,
                        !action.linkedDocuments.isNullOrEmpty(), actionViewHolder.linkedDocumentsRow
                    )
                    CarePlanConfigEnum.DATE_CREATED.apiValue -> setVisibilityFlag(
                        isAvailable, !action.dateCreated.isNullOrEmpty(), actionViewHolder.createdRow
                    )
                    CarePlanConfigEnum.ADDED_BY.apiValue -> setVisibilityFlag(
                        isAvailable,
                        null, actionViewHolder.addedByRow
                    )
                    CarePlanConfigEnum.ORGANISATION.apiValue -> setVisibilityFlag(
                        isAvailable,
                        !action.organisationGuid.isNullOrEmpty(), actionViewHolder.organisationRow
                    )
                    CarePlanConfigEnum.SERVICE.apiValue -> setVisibilityFlag(
                        isAvailable, !action.serviceGuid.isNullOrEmpty(), actionViewHolder.serviceRow
                    )
                    CarePlanConfigEnum.TEAM.apiValue -> setVisibilityFlag(
                        isAvailable, !action.teamGuid.isNullOrEmpty(), actionViewHolder.teamRow
                    )
                    CarePlanConfigEnum.ASSIGNED_TO.apiValue -> setVisibilityFlag(
                        isAvailable,
                        action.assignedTo != CarePlanActionEnum.NOT_ASSIGNED.apiValue,
                        actionViewHolder.assignedToRow
                    )
                    CarePlanConfigEnum.ACTION_TEMPLATE.apiValue -> setVisibilityFlag(
                        isAvailable,
                        !action.actionTemplateGuid.isNullOrEmpty(), actionViewHolder.templateRow
                    )
                }
            }
        }
    }

    /**
     * Sets the visibility of a field's row to GONE if its value is empty and the configuration
     * does not require it to be shown
     *
     * @param isAvailable Configuration flag; when set the row is never hidden
     * @param value The value(s) of the fields
     * @param rowHolder [LinearLayout] Layout of item which should be hidden
     */
    private fun hideIfEmpty(
        isAvailable: Boolean, value: CharSequence?, rowHolder: LinearLayout
    ) {
        // This never sets a row to VISIBLE, so a row hidden earlier stays hidden. A null value
        // leaves the row untouched.
        if (value != null) {
            if (value.isEmpty() && !isAvailable) {
                rowHolder.visibility = View.GONE
            }
        }
    }

    /**
     * Display a value in a [TextView] only if data is present for it
     *
     * @param textView [TextView] Text view
     * @param value [String] Value to set in the textview
     */
    private fun setTextIfNotEmpty(textView: TextView, value: String?) {
        // When the value is null or empty the view keeps whatever text it had; on a freshly
        // inflated view that is the layout's own text.
        if (value != null && value.isNotEmpty()) {
            textView.text = value
        }
    }
}
