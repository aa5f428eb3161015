package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.DetailRowBinding
import com.beltalia.emismobile.carerecord.binding.LargeFormViews
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanReviewAdapter
import com.beltalia.emismobile.carerecord.careplan.view.CarePlanUtils
import com.beltalia.emismobile.carerecord.careplan.viewmodel.ActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanReviewNotes
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.PatientAssociates
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.enums.BloodPressureCodesEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import java.util.Calendar

class EditCarePlanActionFragment :
    Fragment(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    TextWatcher,
    View.OnClickListener,
    AdapterView.OnItemSelectedListener,
    CarePlanEndListener,
    Consumer<Any>,
    Action, BaseDialogFragment.ResultListener2 {
    companion object {
        private const val CARE_PLAN_FRAGMENT_ID = "Care_Plan_Fragment"

        private fun setDateText(tv: TextView, calendar: Calendar) {
            tv.text = DateTimeUtils.formatDate(calendar.time, "dd-MMM-yyyy")
        }
        private fun isBloodPressureCode(l: Long?) : Boolean {

            return BloodPressureCodesEnum.containsValue(l)
        }
    }

    private lateinit var actionDetailsBinding: DetailRowBinding
    private var reviewNotes : List<CarePlanReviewNotes>? = null
    private var carePlanHelper: CarePlanReviewAdapter? = null
    private lateinit var assignedToSpinner: AppCompatSpinner
    private lateinit var editCarePlanActionBinding: LargeFormViews
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var editCarePlanViewModel: CarePlanViewModel2
    private lateinit var carePlanActionViewModel: ActionViewModel
    private var carePlanAction: CarePlanActions? = null

    private fun hideKeyboard() {
        // Focus is cleared as well, so the text inputs no longer hold focus once the keyboard is
        // hidden.
        careRecordActivity.hideKeyboard(view)
        clearFocus()
    }

    private fun clearFocus() {
        editCarePlanActionBinding.materialTextInput4.clearFocus()
        editCarePlanActionBinding.materialTextInput3.clearFocus()
        editCarePlanActionBinding.tilEditNotes.clearFocus()
        editCarePlanActionBinding.tilEditTitle.clearFocus()
    }

    private fun setTeams(team: Teams?) {
        // A null team is ignored and the previous selection and text stay as they are; the same
        // applies to service, person and patient.
        if(team != null) {
            editCarePlanActionBinding.carePlanActionTeamsSelectText.text = team.displayText
            carePlanActionViewModel.setSelectedAssignedToTeam(team)
        }
    }
    private fun setService(service: Service?) {
        if(service != null) {
            editCarePlanActionBinding.carePlanActionServiceSelectText.text = service.displayText
            carePlanActionViewModel.setSelectedAssignedToService(service)
        }
    }

    private fun setAssignedPerson(person: OrganisationPerson?) {
        if(person != null) {
            editCarePlanActionBinding.editCarePlanAssignedPersonSelectText.text = person.displayText
            carePlanActionViewModel.setSelectedAssignedToUser(person)
        }
    }

    // Looks up the action being edited inside the goal that is being edited or newly added.
    private fun findAction(plan: CarePlanBase? ): CarePlanActions? {
        val currentGoalId = editCarePlanViewModel.editCarePlanGoal
        val addNewGoalId = editCarePlanViewModel.addCarePlanGoal
        val currentActionId = editCarePlanViewModel.editCarePlanActionPosition
        // Returns null when there is no plan, or when neither an edited nor a newly added goal is
        // selected.
        if (plan != null && (currentGoalId != null || addNewGoalId != null)) {
            val goal = plan.goals?.filter { goal ->
                (goal.id != null && goal.id == currentGoalId) || (goal.blankGoalId != null && goal.blankGoalId == addNewGoalId )
            }?.get(0)
            if (goal != null && currentActionId != null)
            {
                // Goals match on server id or on blankGoalId, and actions on id or
                // localCarePlanActionId, so items not yet saved can still be found. get(0) expects
                // at least one match and throws IndexOutOfBoundsException on an empty result
                // instead of returning null.
                goal.actions?.filter { action -> action.id == currentActionId || action.localCarePlanActionId == currentActionId }?.get(0)?.also { action ->
                    return action
                }
            }
        }
        return null
    }

    private fun setPatient(patient: PatientAssociates? ) {
        if (patient != null) {
            // For example "Jane Doe - Mother".
            val text = patient.displayName + " - " + patient.relationshipToPatient
            editCarePlanActionBinding.editCarePlanPatientSelectedText.text = text
            carePlanActionViewModel.setSelectedPatientAssociate(patient)
        }
    }

    private fun setFieldVisibilities(
        noteGroup: Int,
        rowTeam: Int,
        rowService: Int,
        rowPatient: Int,
        rowDivider: Int,
        goalTitle: Int,
        rowNotes: Int,
        rowPerson: Int
    ) {
        editCarePlanActionBinding.actionNoteGroup.visibility = noteGroup
        editCarePlanActionBinding.carePlanActionTeamsSelectText.visibility = rowTeam
        editCarePlanActionBinding.carePlanActionServiceSelectText.visibility = rowService
        editCarePlanActionBinding.editCarePlanPatientSelectedText.visibility = rowPatient
        editCarePlanActionBinding.carePlanEditActionDividerView.visibility = rowDivider
        editCarePlanActionBinding.editCarePlanTv.visibility = goalTitle
        editCarePlanActionBinding.actionNotesRow.visibility = rowNotes
        // The clear-dropdown link is always hidden, whatever the arguments.
        editCarePlanActionBinding.tvEditCarePlanLinkClearDropDown.visibility = View.GONE
        editCarePlanActionBinding.editCarePlanAssignedPersonSelectText.visibility = rowPerson
    }

    private fun closeEditor() {
        // Resets the add-review state before leaving, so reopening does not start in review mode.
        editCarePlanViewModel.setAddReviewButtonClicked(false)
        careRecordActivity.scrollToTop()
        careRecordActivity.supportFragmentManager.b(null)
        clearSaveState()
    }

    private fun showDialog(title: String, infoText: String, positiveText: String, negativeText: String?, requestCode: Int) {
        // Reuses a dialog already shown under this tag, for example after recreation, and only
        // re-attaches the listener. This avoids stacking a second copy.
        var dialog = childFragmentManager.findFragmentByTag(CARE_PLAN_FRAGMENT_ID)
            .also { fragment ->
                if (fragment != null) {
                    (fragment as AlertDialogFragment).subListener = this
                }
            } as AlertDialogFragment?
        if (dialog == null) {
            dialog = AlertDialogFragment.newInstance(title, infoText, positiveText, null, negativeText, requestCode)
            dialog.show(childFragmentManager, CARE_PLAN_FRAGMENT_ID)
            // The dialog cannot be dismissed by back or outside touch, so one of its buttons must
            // be chosen.
            dialog.isCancelable = false
            dialog.subListener = this
        }
    }

    private fun submitAction(index : Int, activity: CareRecordActivity, prevTitle: String) {
        // The value entry is editable only when the activity is not read-only.
        editCarePlanViewModel.setLoadedValueEntry(CarePlanUtils.findValueEntry(index, !activity.isReadOnly, prevTitle))
    }

    private fun showValueEntry() {
        val valueEntry = editCarePlanViewModel.loadedValueEntry
        if (valueEntry != null) {
            // A non-null children list shows a generic label, hidden when the list is empty.
            // Otherwise the single reading is shown, e.g. value 5.0 and units "mmol/L" give "
            // <prefix> 5.0 mmol/L (<date>)".
            if (valueEntry.children != null) {
                editCarePlanActionBinding.tvEditCarePlanGoalValue.text = resources.getString(CareRecordResources.Strings.valueEntryChildren)
                editCarePlanActionBinding.tvEditCarePlanGoalValue.visibility = if (valueEntry.children!!.isNotEmpty()) { View.VISIBLE } else View.GONE
            } else {
                editCarePlanActionBinding.tvEditCarePlanGoalValue.visibility = View.VISIBLE
                // Removes any click handler left on this reused view, so a single reading is not
                // clickable.
                editCarePlanActionBinding.tvEditCarePlanGoalValue.setOnClickListener(null)
                var string = " " + resources.getString(CareRecordResources.Strings.valueEntryPrefix)+ " "
                string += valueEntry.value.toString() + " " + valueEntry.units + " (" + valueEntry.date+ ")"
                editCarePlanActionBinding.tvEditCarePlanGoalValue.text = string
            }
        } else {
            editCarePlanActionBinding.tvEditCarePlanGoalValue.visibility = View.GONE
        }
    }

    private fun setBusy() {
        editCarePlanViewModel.setGoalItemsEdited(true)
    }
    fun refreshEditPager(){
        // The non-null cast throws if no fragment is registered under "care_plan_pager_edit" or it
        // has another type.
        val fragment = careRecordActivity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit") as EditCarePlanPagerFragment
        fragment.submitCarePlan()
    }
    private fun clearSaveState() {
        // Sets the edited flag to null rather than false, unlike setBusy, which sets it to true.
        editCarePlanViewModel.setGoalItemsEdited(null)
    }
    private fun bindSpinnerListener() {
        // Selection changes arrive in this fragment's onItemSelected callbacks.
        assignedToSpinner.onItemSelectedListener = this
    }

    private fun isActionEnded(): Boolean {
        // An action counts as ended only when its ended entity carries an outcomeId; the entity
        // alone is not enough.
        carePlanAction?.let { action ->
            return action.endedActionEntity != null && action.endedActionEntity!!.outcomeId != null
        }
        return false
    }

    private fun setFontSize(size: Int) {
        // Only the two material text inputs are resized; other fields keep their size.
        AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.materialTextInput4, size)
        AppUtils.setTextAppearanceCompat(careRecordActivity, editCarePlanActionBinding.materialTextInput3, size)
    }
}
