package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.LargeFormViews
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanReviewAdapter
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.enums.CarePlanActionEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.ViewStyles

/**
 * Form fragment for editing one care plan action; validation errors are shown inline and the first
 * invalid field takes focus.
 */
class EditCarePlanActionFragment :
        Fragment(),
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        TextWatcher,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        CarePlanEndListener,
        Consumer,
        Action,
        BaseDialogFragment.ResultListener2 {

    private lateinit var editCarePlanActionBinding: LargeFormViews
    private lateinit var editCarePlanViewModel: CarePlanViewModel2
    private var carePlanAction: CarePlanActions? = null
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var assignedToSpinner: AppCompatSpinner
    private lateinit var carePlanHelper: CarePlanReviewAdapter
    private var hasChanges: Boolean = false

    companion object {

    }

    /**
     * validate the bloodpressure
     */
    private fun validateBloodPressure2(): Boolean {
        editCarePlanActionBinding.layout2.requestFocus()
        editCarePlanActionBinding.frameworkText11.visibility = View.VISIBLE

        // The systolic reading comes from editText2 and the diastolic from editText1.
        val bloodPressureSystolic = editCarePlanActionBinding.editText2.text.toString()
        val bloodPressureDiastolic = editCarePlanActionBinding.editText1.text.toString()

        // Both readings are optional, but only as a pair: one filled in and the other blank fails,
        // and both blank passes at 99.
        if (bloodPressureSystolic.isEmpty() && bloodPressureDiastolic.length > 0 ||
                bloodPressureSystolic.length > 0 && bloodPressureDiastolic.isEmpty()) {
            editCarePlanActionBinding.frameworkText11.setText(
                    context?.getString(R.string.bp_error_missing_value))
            return false
        } else if (bloodPressureSystolic.length > 0 && bloodPressureDiastolic.length > 0) {

            val systolicValue = bloodPressureSystolic.toDouble()
            val diastolicValue = bloodPressureDiastolic.toDouble()
            // Without a context the limit falls back to 300; the same limit is used for both
            // readings.
            val systolicMetricValue =
                    context?.resources?.getInteger(R.integer.max_blood_pressure) ?: 300
            val diastolicMetricValue = systolicMetricValue

            // The order of checks matters: 120/130 reports the range error even if a value is also
            // over the limit.
            if (diastolicValue >= systolicValue) {
                context?.let {
                    editCarePlanActionBinding.frameworkText11.setText(
                            String.format(it.getString(R.string.bp_error_range),
                                    editCarePlanActionBinding.editText2.text,
                                    editCarePlanActionBinding.editText1.text))
                }
                return false
            } else if (systolicValue > systolicMetricValue) {
                context?.let {
                    editCarePlanActionBinding.frameworkText11.setText(
                            it.getString(R.string.bp_error_systolic_max,
                                    systolicMetricValue))
                }
                return false
            } else if (diastolicValue > diastolicMetricValue) {
                context?.let {
                    editCarePlanActionBinding.frameworkText11.setText(
                            it.getString(R.string.bp_error_diastolic_max,
                                    diastolicMetricValue))
                }
                return false
            } else {
                return true
            }
        } else {
            return true
        }
    }

    private fun validateAssignedToOther(): Boolean {
        // Free text is required only when the spinner shows the OTHER entry, matched by its
        // display text.
        if (assignedToSpinner.selectedItem.toString() == CarePlanActionEnum.OTHER.displayText) {
            return if (editCarePlanActionBinding.editActionAssignedValueOtherFreeText.text.isNullOrEmpty()) {
                ViewStyles.instance.tintTextViewBackground(editCarePlanActionBinding.editActionAssignedValueOtherFreeText,
                        R.color.validation_error, careRecordActivity)
                editCarePlanActionBinding.editActionAssignedValueOtherFreeTextError.visibility = View.VISIBLE
                editCarePlanActionBinding.editActionAssignedValueOtherFreeTextError.requestFocus()
                ViewStyles.instance
                        .startErrorAnimation(editCarePlanActionBinding.editActionAssignedValueOtherFreeTextError, careRecordActivity)

                false
            } else {
                true
            }
        }
        return true
    }

    private fun validateDateCreated(): Boolean {

        // An empty date text means no creation date has been picked.
        if (editCarePlanActionBinding.frameworkText14.text.isNullOrEmpty()) {

            ViewStyles.instance.setViewBackgroundColor(
                    editCarePlanActionBinding.editActionDateCreatedDivider,
                    R.color.validation_error,
                    careRecordActivity)
            editCarePlanActionBinding.editActionDateCreatedError.visibility = View.VISIBLE
            editCarePlanActionBinding.editActionDateCreatedError.requestFocus()
            ViewStyles.instance
                    .startErrorAnimation(editCarePlanActionBinding.editActionDateCreatedError, careRecordActivity)
            return false
        } else {
            return true
        }
    }


    private fun validateTitle(): Boolean {
        // The empty check runs first, so the duplicate lookup never sees a blank title.
        if (editCarePlanActionBinding.editActionTitleVal.text.isNullOrEmpty()) {
            ViewStyles.instance.tintTextViewBackground(editCarePlanActionBinding.editActionTitleVal,
                    R.color.validation_error, careRecordActivity)
            editCarePlanActionBinding.editActionTitleError.visibility = View.VISIBLE
            editCarePlanActionBinding.editActionTitleError.requestFocus()
            ViewStyles.instance
                    .startErrorAnimation(editCarePlanActionBinding.editActionTitleError, careRecordActivity)
            return false
        } else if (hasDuplicateTitle()) {
            ViewStyles.instance.tintTextViewBackground(editCarePlanActionBinding.editActionTitleVal,
                    R.color.validation_error, careRecordActivity)
            editCarePlanActionBinding.editActionTitleError.visibility = View.VISIBLE
            // The duplicate message overwrites the error text, which the empty branch leaves as it
            // is.
            editCarePlanActionBinding.editActionTitleError.text =
                    resources.getString(R.string.duplicate_action_title)
            editCarePlanActionBinding.editActionTitleError.requestFocus()
            ViewStyles.instance
                    .startErrorAnimation(editCarePlanActionBinding.editActionTitleError, careRecordActivity)
            return false
        } else {
            return true
        }
    }

    /**
     * Checks whether another action of the edited goal already uses the entered title.
     */
    private fun hasDuplicateTitle(): Boolean {
        val currentCarePlan = editCarePlanViewModel.localEditCarePlan
        val title = editCarePlanActionBinding.editActionTitleVal.text?.toString()
        // The server id is preferred, and the local id is used when there is none.
        var id = carePlanAction?.id
        if (id == null) {
            id = carePlanAction?.localCarePlanActionId
        }
        var carePlanActions = arrayListOf<CarePlanActions>()
        currentCarePlan?.goals?.let { goals ->
            for (goal in goals) {
                // The goal matches either the goal being edited or a goal still being added, by
                // its blank id.
                if (goal.id == editCarePlanViewModel.editCarePlanGoal ||
                        goal.blankGoalId == editCarePlanViewModel.addCarePlanGoal) {
                    // With no id, the action cannot be excluded by identity, so titles equal to
                    // its original title are skipped instead. Only this case-sensitive skip
                    // applies, while the duplicate match ignores case.
                    if (id == null) {
                        goal.actions?.let { actions ->
                            actions.forEach {
                                if (it.title.equals(title, true) && it.title != carePlanAction?.title) {
                                    return true
                                }
                            }
                            // Only the first matching goal is searched. A goal with null actions
                            // is passed over.
                            return false
                        }
                    } else {
                        goal.actions?.let {
                            it.forEach {
                                // The elvis operator binds tighter than !=, so each sibling's key
                                // is its id, or its local id when there is none. That key is
                                // compared with the edited action's key.
                                if (id != it.id ?: it.localCarePlanActionId) {
                                    carePlanActions.add(it)
                                }
                            }
                        }
                        if (carePlanActions.isNotEmpty()) {
                            carePlanActions.forEach {
                                // Case-insensitive: when editing id 5 "Walk", a sibling id 6
                                // "walk" counts as a duplicate.
                                if (it.title.equals(title, true))
                                    return true
                            }
                        }
                        return false
                    }
                }
            }
        }
        return false
    }
}
