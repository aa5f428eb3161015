/*
 * A dialog that collects an outcome, a reason, optional "other" free text, notes and an end date,
 * then ends either a whole care plan or one of its child items. The chosen type comes in through
 * the arguments. onViewCreated loads the outcome and reason lists. Clicks on the two value fields
 * open an ItemPickerDialog, which calls back into accept(). accept() stores the pick in the parent
 * fragment's EditCarePlanViewModel and shows or hides the matching "other" input. Confirming
 * validates the fields in order and builds a CarePlanEndEntity. It then either stamps and stores
 * the whole plan locally or hands the entity to a listener for a child item.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.DatePicker
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CarePlanFragmentBinding

import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanEndEntity
import com.beltalia.emismobile.entities.CarePlanOutcome
import com.beltalia.emismobile.entities.CarePlanReason
import com.beltalia.emismobile.entities.CarePlanResourceDefinition
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.careplan.LocalEndCarePlan
import com.beltalia.emismobile.entities.enums.EndCarePlanEnum
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Calendar

class EndCarePlanDialog : BaseDialogFragment(), DatePickerDialog.OnDateSetListener, View.OnClickListener, Consumer<Any> {
    /**
     * Compared against EndCarePlanEnum display texts to pick the header, the label visibility and
     * whether confirming ends the whole plan or only a child item; a saved-state value replaces
     * the argument value after recreation.
     */
    @JvmField var carePlanType: String? = null
    @JvmField var title: String? = null
    private var carePlanBase: CarePlanBase? = null
    private var carePlanResourceDefinition: CarePlanResourceDefinition? = null
    /**
     * Starts at the current moment; onDateSet only overwrites year, month and day, so the time of
     * day kept here ends up in endedDateTime on confirm.
     */
    @JvmField var calendar: Calendar = Calendar.getInstance()

    /**
     * Picker sources filled in onViewCreated; a null list means its field's click opens nothing.
     */
    private var reasons: List<CarePlanReason>? = null
    private var outcomes: List<CarePlanOutcome>? = null

    /**
     * Assigned in onAttach by casting the host context, so the dialog must be attached to a
     * CareRecordActivity or the cast throws.
     */
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel
    private lateinit var carePlanSharedViewModel: CarePlanViewModel
    private lateinit var careRecordDetailsDataAccess: CareRecordStore
    private lateinit var binding: CarePlanFragmentBinding

    @JvmField var createdDate: String? = null

    /**
     * Maps the type to an "end" label; CARE_PLAN and any unrecognised type both fall through to
     * the generic end_care_plan string.
     */
    private fun getHeaderTitle(): String {
        return when {
            carePlanType == EndCarePlanEnum.GOAL.displayText -> careRecordActivity.getString(R.string.end_goal)
            carePlanType == EndCarePlanEnum.ACTION.displayText -> careRecordActivity.getString(R.string.end_action)
            carePlanType == EndCarePlanEnum.TARGET.displayText -> careRecordActivity.getString(R.string.end_target)
            else -> careRecordActivity.getString(R.string.end_care_plan)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate so the store exists before onViewCreated reads the resource
        // definition and fallback lists from it.
        careRecordDetailsDataAccess = GsonProvider.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Every later method reads this lateinit binding, so it must be inflated before
        // onViewCreated, accept or onClick run.
        binding = CarePlanFragmentBinding.inflate(layoutInflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.run {
            // Tablets get AppUtils' dialog width, phones the full screen width in pixels; the
            // height always comes from AppUtils.getDialogHeight.
            val width = if (AppUtils.isTablet()) {
                AppUtils.getDialogWidth(this)
            } else {
                this.resources.displayMetrics.widthPixels
            }
            val height = AppUtils.getDialogHeight(this)
            dialog?.run {
                AppUtils.setWindowWidth(this@EndCarePlanDialog.view, this.window, WindowManager.LayoutParams.WRAP_CONTENT, width)
                AppUtils.setWindowHeight(this@EndCarePlanDialog.view, this.window, height)
            }
        }

        // Scoped to the activity, so it shares the care plan state written by other screens of the
        // same activity.
        carePlanSharedViewModel = ViewModelProvider(careRecordActivity).get(CarePlanViewModel::class.java)

        // Scoped to the parent fragment, so the dialog must be shown as a child fragment; the
        // selections stored there by accept() outlive this dialog's view.
        editCarePlanViewModel = parentFragment?.let {
            ViewModelProvider(it).get(EditCarePlanViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        carePlanType = arguments?.getString(KEY_CARE_PLAN_TYPE)
        title = arguments?.getString(KEY_CARE_PLAN_TITLE)
        createdDate = arguments?.getString(KEY_CARE_PLAN_CREATED_DATE)
        // If no plan is in the shared state, the resource definition lookup is skipped and both
        // lists come from the store fallback.
        carePlanBase = carePlanSharedViewModel.carePlanState.value?.carePlanBase
        carePlanBase?.carePlanMasterGuid?.let {
            carePlanResourceDefinition = careRecordDetailsDataAccess.getCarePlanResourceDefinition(it)
        }

        // Fall back to the stored lists when the plan's resource definition has none
        val reasons = if (carePlanResourceDefinition?.carePlanReasons.isNullOrEmpty()) {
            // filterNotNull drops null entries; if the store itself returns null, reasons stays
            // null and the reason picker never opens.
            careRecordDetailsDataAccess.getCarePlanReasons()?.filterNotNull()
        } else {
            carePlanResourceDefinition?.carePlanReasons
        }
        this@EndCarePlanDialog.reasons = reasons

        val outcomes = if (carePlanResourceDefinition?.carePlanOutcomes.isNullOrEmpty()) {
            careRecordDetailsDataAccess.getCarePlanOutcomes()?.filterNotNull()
        } else {
            carePlanResourceDefinition?.carePlanOutcomes
        }

        this@EndCarePlanDialog.outcomes = outcomes

        // The type label shows only for CARE_PLAN and GOAL and is hidden for every other type; the
        // GOAL branch uses getText, which keeps any styling in the string resource.
        when {
            carePlanType == EndCarePlanEnum.CARE_PLAN.displayText -> {
                setTypeLabelVisibility(View.VISIBLE)
                binding.titleText.text = careRecordActivity.getString(R.string.end_care_plan_message)
            }
            carePlanType == EndCarePlanEnum.GOAL.displayText -> {
                setTypeLabelVisibility(View.VISIBLE)
                binding.titleText.text = careRecordActivity.getText(R.string.end_goal_message)
            }
            else -> setTypeLabelVisibility(View.GONE)
        }

        // The same header text is set on valueText and subtitleText; valueText is also the confirm
        // button wired below.
        binding.valueText.text = getHeaderTitle()
        binding.subtitleText.text = getHeaderTitle()
        binding.carePlan = carePlanBase
        binding.viewModel = this@EndCarePlanDialog

        // The two "other" layouts depend on earlier picks, so their visibility is put back from
        // the Bundle; the saved type and title replace the values just read from the arguments.
        savedInstanceState?.run {
            binding.headerLayout.visibility = this.getInt(KEY_OTHER_OUTCOME_LAYOUT)
            binding.contentLayout.visibility = this.getInt(KEY_OTHER_REASON_LAYOUT)
            carePlanType = this.getString(KEY_CARE_PLAN_TYPE_OUT_STATE)
            title = this.getString(KEY_CARE_PLAN_TITLE_OUT_STATE)
        }
        binding.valueText.setOnClickListener(this@EndCarePlanDialog)
        binding.tvCarePlanOutcomeValue.setOnClickListener(this@EndCarePlanDialog)
        binding.tvCarePlanReasonValue.setOnClickListener(this@EndCarePlanDialog)
    }

    private fun setTypeLabelVisibility(visibility: Int) {
        binding.titleText.visibility = visibility
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        with(binding) {
            // These keys are distinct from the argument keys, so a restore in onViewCreated
            // overrides the arguments rather than clashing with them.
            outState.putInt(EndCarePlanDialog.KEY_OTHER_OUTCOME_LAYOUT, headerLayout.visibility)
            outState.putInt(EndCarePlanDialog.KEY_OTHER_REASON_LAYOUT, contentLayout.visibility)
            outState.putString(EndCarePlanDialog.KEY_CARE_PLAN_TYPE_OUT_STATE, carePlanType)
            outState.putString(EndCarePlanDialog.KEY_CARE_PLAN_TITLE_OUT_STATE, title)
        }
    }

    override fun accept(item: Any?) {
        // Called by ItemPickerDialog with the picked item; null and anything that is not an
        // IDisplayText are ignored.
        item?.takeIf { it is IDisplayText }?.run {
            AppUtils.hideKeyboardDelayed(view)
            val text = AppUtils.getValidOrEmpty((this as IDisplayText).displayText)
            when (this) {
                is CarePlanOutcome -> {
                    editCarePlanViewModel.state[KEY_SELECTED_CARE_PLAN_OUTCOME] = this
                    binding.tvCarePlanOutcomeValue.text = text
                    // The match is case-sensitive (ignoreCase false). An outcome whose text
                    // contains the "other" string shows headerLayout. Any other pick clears
                    // searchInput and hides it, so earlier free text is not sent on confirm.
                    if (text?.contains(getString(R.string.other), false) == true) {
                        binding.headerLayout.visibility = View.VISIBLE
                    } else {
                        binding.searchInput.text = null
                        binding.headerLayout.visibility = View.GONE
                    }
                }

                is CarePlanReason -> {
                    editCarePlanViewModel.state[KEY_SELECTED_CARE_PLAN_REASON] = this
                    binding.tvCarePlanReasonValue.text = text
                    // Same rule as outcomes: picking an "other" reason reveals contentLayout, and
                    // any other pick empties descriptionInput and hides it.
                    if (text?.contains(getString(R.string.other), false) == true) {
                        binding.contentLayout.visibility = View.VISIBLE
                    } else {
                        binding.descriptionInput.text = null
                        binding.contentLayout.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The month arrives 0-based, matching Calendar.MONTH; for example, picking March passes 2.
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // Only the display uses dd-MMM-yyyy; the saved value is re-formatted from calendar on
        // confirm.
        binding.goalText.text = DateTimeUtils.formatDate(calendar.time, "dd-MMM-yyyy")
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvCarePlanOutcomeValue ->
                outcomes?.let {
                    // The picker takes an ArrayList; the cast checks only the ArrayList class at
                    // runtime, not the element type.
                    ItemPickerDialog.newSingleSelectInstance(it as java.util.ArrayList<CarePlanOutcome>, null, ItemPickerType.CarePlanOutcome).apply {
                        listener = this@EndCarePlanDialog
                    }.show(childFragmentManager, TAG_REFERRAL_TARGET)
                }

            R.id.tvCarePlanReasonValue ->
                reasons?.let {
                    ItemPickerDialog.newSingleSelectInstance(it as java.util.ArrayList<CarePlanReason>, null, ItemPickerType.CarePlanReasons).apply {
                        listener = this@EndCarePlanDialog
                    }.show(childFragmentManager, TAG_REFERRAL_TARGET)
                }

            R.id.valueText -> {
                // Each field is checked only when all previous ones are valid
                var showOutcome = true
                var showReason = true

                if (binding.tvCarePlanOutcomeValue.text.isEmpty()) {
                    showOutcome = false
                    binding.outcomeText.visibility = View.VISIBLE
                    binding.tvCarePlanOutcomeValue.requestFocus()
                } else {
                    binding.outcomeText.visibility = View.GONE
                }

                if (showOutcome) {
                    // The free-text outcome is required only while headerLayout is visible, that
                    // is, after an "other" outcome was picked.
                    if (binding.searchInput.text.isEmpty() && binding.headerLayout.visibility == View.VISIBLE) {
                        showOutcome = false
                        binding.targetText.visibility = View.VISIBLE
                        binding.searchInput.requestFocus()
                    } else {
                        binding.targetText.visibility = View.GONE
                    }
                }

                if (showOutcome) {
                    if (binding.tvCarePlanReasonValue.text.isEmpty()) {
                        showReason = false
                        binding.footerText.visibility = View.VISIBLE
                        binding.tvCarePlanReasonValue.requestFocus()
                    } else {
                        binding.footerText.visibility = View.GONE
                    }
                }

                if (showOutcome && showReason) {
                    // Likewise, the free-text reason is required only while contentLayout is
                    // visible after an "other" reason pick.
                    if (binding.descriptionInput.text.isEmpty() && binding.contentLayout.visibility == View.VISIBLE) {
                        showReason = false
                        binding.actionText.visibility = View.VISIBLE
                        binding.descriptionInput.requestFocus()
                    } else {
                        binding.actionText.visibility = View.GONE
                    }
                }

                if (showOutcome && showReason) {
                    val endCarePlan = CarePlanEndEntity().apply {
                        // Stored with a date-and-time pattern, unlike the dd-MMM-yyyy display in
                        // goalText.
                        endedDateTime = DateTimeUtils.formatDate(calendar.time, "yyyy-MM-dd'T'HH:mm:ss")
                        // The ids come from the selections accept() stored in the view model
                        // state; a missing selection yields null.
                        outcomeId = editCarePlanViewModel.getSelectedCarePlanOutcome()?.newOutcomeId
                        reasonNotMetId = editCarePlanViewModel.getSelectedCarePlanReason()?.newReasonId
                        notes = binding.notesInput.text.toString()
                    }

                    // Free text is copied only when non-empty, while the picked item's description
                    // is always copied and may be null.
                    if (!binding.searchInput.text.isNullOrEmpty())
                        endCarePlan.otherOutcome = binding.searchInput.text.toString()
                    endCarePlan.outcomeDescription = editCarePlanViewModel.getSelectedCarePlanOutcome()?.description

                    if (!binding.descriptionInput.text.isNullOrEmpty())
                        endCarePlan.otherReason = binding.descriptionInput.text.toString()
                    endCarePlan.reasonDescription = editCarePlanViewModel.getSelectedCarePlanReason()?.description

                    if (carePlanType == EndCarePlanEnum.CARE_PLAN.displayText) {
                        // One CarePlanEndEntity instance is shared by the plan, every goal, and
                        // each goal's actions and targets, all marked with the end label.
                        carePlanBase?.let { carePlan ->
                            carePlan.action = ResourceConstants.endLabel
                            carePlan.endedCarePlanEntity = endCarePlan
                            carePlan.goals?.forEach { carePlanGoals ->
                                carePlanGoals.action = ResourceConstants.endLabel
                                carePlanGoals.endedGoalEntity = endCarePlan
                                carePlanGoals.actions?.forEach { carePlanActions ->
                                    carePlanActions.action = ResourceConstants.endLabel
                                    carePlanActions.endedActionEntity = endCarePlan
                                }
                                carePlanGoals.targets?.forEach { carePlanTargets ->
                                    carePlanTargets.action = ResourceConstants.endLabel
                                    carePlanTargets.endedTargetEntity = endCarePlan
                                }
                            }
                        }

                        // The stored reason is the free-text description when filled, else the
                        // picked reason label; the outcome is always the picked label.
                        val reason = if (binding.descriptionInput.text.isNullOrEmpty())
                            binding.tvCarePlanReasonValue.text.toString()
                        else binding.descriptionInput.text.toString()
                        val outcome = binding.tvCarePlanOutcomeValue.text?.toString()
                        carePlanBase?.updatedByUserInRoleId = UserSessionCache.getUser()?.userInRoleId.toString()
                        // Built only when the activity has a slot and a user is cached; otherwise
                        // nothing is stored, but the pager is still refreshed and the dialog
                        // dismissed. The plan is serialised after the stamping above, so its JSON
                        // carries the end entities.
                        val localEndCarePlan = careRecordActivity.slot?.let { slot ->
                            UserSessionCache.getUser()?.let { user ->
                                LocalEndCarePlan(slot.slotId,
                                        carePlanBase?.patientId,
                                        UserSessionCache.patient?.id,
                                        carePlanBase?.guid,
                                        carePlanBase?.name,
                                        binding.notesInput.text.toString(),
                                        reason,
                                        outcome,
                                        JsonUtils.toJson(carePlanBase),
                                        user.userId,
                                        false,
                                        null)
                            }
                        }
                        localEndCarePlan?.run {
                            careRecordDetailsDataAccess.endCarePlan(this)
                        }

                        (careRecordActivity.supportFragmentManager.findFragmentByTag(TAG_CARE_RECORD_PAGER) as CareRecordPagerFragment).run {
                            refreshChildFragments()
                            syncSlotCount()
                            careRecordActivity.replaceFragment(this)
                        }
                        dismiss()
                    } else {
                        val thisParentFragment = parentFragment
                        // An explicitly set listener wins; otherwise the parent fragment is used
                        // if it implements the interface. With neither, the entity is dropped
                        // after dismissing.
                        if (onCarePlanChildEndListener == null && thisParentFragment is OnCarePlanChildEndListener) onCarePlanChildEndListener = thisParentFragment
                        dismiss()
                        onCarePlanChildEndListener?.onCarePlanEnded(endCarePlan)
                    }
                }
            }
        }
    }

    /**
     * Held only in this field, not in the Bundle, so a recreated dialog relies on the
     * parent-fragment fallback in onClick.
     */
    private var onCarePlanChildEndListener: OnCarePlanChildEndListener? = null

    fun setOnCarePlanChildEndListener(onCarePlanChildEndListener: OnCarePlanChildEndListener) {
        this.onCarePlanChildEndListener = onCarePlanChildEndListener
    }

    companion object {
        private const val KEY_CARE_PLAN_TYPE_OUT_STATE = "carePlanTypeOutState"
        private const val KEY_CARE_PLAN_TITLE_OUT_STATE = "titleOutState"
        private const val KEY_OTHER_OUTCOME_LAYOUT = "OtherOutcomeLayout"
        private const val KEY_OTHER_REASON_LAYOUT = "OtherReasonLayout"
        private const val KEY_CARE_PLAN_TYPE = "carePlanType"
        private const val KEY_CARE_PLAN_TITLE = "title"
        private const val KEY_CARE_PLAN_CREATED_DATE = "createdDate"
        private const val KEY_SELECTED_CARE_PLAN_OUTCOME = "selectedCarePlanOutcomeKey"
        private const val KEY_SELECTED_CARE_PLAN_REASON = "selectedCarePlanReasonKey"
        private const val TAG_REFERRAL_TARGET = "Referral_Target"
        private const val TAG_CARE_RECORD_PAGER = "care_record_pager"

        /**
         * Packs the arguments read in onViewCreated; title and createdDate may be null, while the
         * type is required.
         */
        fun newInstance(carePlanType: String, title: String?, createdDate: String?): EndCarePlanDialog {
            val f = EndCarePlanDialog()
            val args = Bundle()
            args.putString(KEY_CARE_PLAN_TYPE, carePlanType)
            args.putString(KEY_CARE_PLAN_CREATED_DATE, createdDate)
            args.putString(KEY_CARE_PLAN_TITLE, title)
            f.arguments = args
            return f
        }
    }
}
