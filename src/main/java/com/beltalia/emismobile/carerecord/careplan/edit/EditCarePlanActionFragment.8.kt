package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.LargeFormViews
import com.beltalia.emismobile.carerecord.careplan.viewmodel.ActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.ViewStyles

class EditCarePlanActionFragment : Fragment(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    TextWatcher,
    View.OnClickListener,
    AdapterView.OnItemSelectedListener,
    CarePlanEndListener,
    Consumer<Any>,
    Action, BaseDialogFragment.ResultListener2 {

    /**
     * Being lateinit, accessing this before it is assigned throws
     * UninitializedPropertyAccessException; both validators read it.
     */
    private lateinit var editCarePlanActionBinding: LargeFormViews

    private lateinit var editActionMeasuredTargetDate: TextView

    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var carePlanActionViewModel: ActionViewModel
    private var editCarePlanViewModel : CarePlanViewModel2? = null

    private fun validateMeasurements(): Boolean {
        // Get user input for the range
        val diastolicText = editCarePlanActionBinding.editText2.text.toString()
        val systolicText = editCarePlanActionBinding.editText1.text.toString()
        val systolicTargetTxt = editCarePlanActionBinding.editText4.text.toString()
        val diastolicTargetTxt = editCarePlanActionBinding.editText3.text.toString()

        // Null when the action has no code.
        val actionCode = carePlanActionViewModel.actionCode?.code?.toLong()

        // Checks run in order and return at the first failure, so only one error is shown per
        // attempt.
        if (isBloodPressureCode(actionCode)) {
            // Once the new date is set, both values of each pair must be entered
            if (!editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && diastolicText.isEmpty() ||
                !editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && systolicText.isEmpty()) {
                // With no context the message is not set, but validation still fails.
                context?.let {
                    showError(
                        editCarePlanActionBinding.editActionBpError,
                        it.getString(R.string.bp_error_both_values_must_be_entered)
                    )
                }
                return false
            }
            // A complete current pair with no target date marks the target-date divider and error.
            if (diastolicText.isNotEmpty() && systolicText.isNotEmpty() && editActionMeasuredTargetDate.text.isNullOrEmpty()) {
                showErrorWithDivider(
                    editCarePlanActionBinding.editActionMeasuredTargetDateDivider,
                    editCarePlanActionBinding.editActionMeasuredTargetDateError
                )
                return false
            }
            // Once the new date is set, both new target values are required.
            if (!editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && systolicTargetTxt.isEmpty() ||
                !editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && diastolicTargetTxt.isEmpty()) {
                context?.let {
                    showError(
                        editCarePlanActionBinding.editActionNewBpError,
                        it.getString(R.string.bp_error_both_values_must_be_entered)
                    )
                }
                return false
            }
            // A complete target pair needs the new date as well.
            if (systolicTargetTxt.isNotEmpty() && diastolicTargetTxt.isNotEmpty() &&
                editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty()) {
                showErrorWithDivider(
                    editCarePlanActionBinding.editActionMeasuredNewDateDivider,
                    editCarePlanActionBinding.editActionMeasuredNewDateError
                )
                return false
            }
            return true
        } else if (!editActionMeasuredTargetDate.text.isNullOrEmpty() && editCarePlanActionBinding.editActionTvMeasuredTargetValue.text.isEmpty()) {
            context?.let {
                showError(
                    editCarePlanActionBinding.editActionBpError,
                    it.getString(R.string.provide_value_error_message)
                )
            }
            return false
        } else if (!editCarePlanActionBinding.editActionTvMeasuredTargetValue.text.isNullOrEmpty() && editActionMeasuredTargetDate.text.isNullOrEmpty()) {
            showErrorWithDivider(
                editCarePlanActionBinding.editActionMeasuredTargetDateDivider,
                editCarePlanActionBinding.editActionMeasuredTargetDateError
            )
            return false
        } else if (!editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty() && editCarePlanActionBinding.actionTvMeasuredNewValue.text.isEmpty()) {
            context?.let {
                showError(
                    editCarePlanActionBinding.editActionNewBpError,
                    it.getString(R.string.provide_value_error_message)
                )
            }
            return false
        } else if (!editCarePlanActionBinding.actionTvMeasuredNewValue.text.isNullOrEmpty() && editCarePlanActionBinding.frameworkText34.text.isNullOrEmpty()) {
            showErrorWithDivider(
                editCarePlanActionBinding.editActionMeasuredNewDateDivider,
                editCarePlanActionBinding.editActionMeasuredNewDateError
            )
            return false
        }
        return true
    }


    /**
     * The field is made visible and focused before the animation starts on it.
     */
    private fun showError(textView: TextView, errorMessage: String) {
        textView.apply {
            visibility = View.VISIBLE
            text = errorMessage
            requestFocus()
        }
        ViewStyles.startErrorAnimation(textView, careRecordActivity)
    }

    /**
     * The divider is recoloured, but the error text keeps its existing message.
     */
    private fun showErrorWithDivider(divider: View, errorText: TextView) {
        ViewStyles.setViewBackgroundColor(
            divider,
            R.color.error_color,
            careRecordActivity
        )

        errorText.apply {
            visibility = View.VISIBLE
            requestFocus()
        }

        ViewStyles.startErrorAnimation(errorText, careRecordActivity)
    }

    private fun validateBloodPressure(): Boolean {
        editCarePlanActionBinding.frameworkText1.requestFocus()
        editCarePlanActionBinding.editActionNewBpError.visibility = View.VISIBLE
        // Get user input for the range
        val systolicText = editCarePlanActionBinding.editText4.text.toString()
        val diastolicText = editCarePlanActionBinding.editText3.text.toString()

        // Both fields empty falls through to the final branch and passes.
        return when {
            // If only one of the values is entered, show the error message
            systolicText.isEmpty() && diastolicText.isNotEmpty() || systolicText.isNotEmpty() && diastolicText.isEmpty() -> {
                editCarePlanActionBinding.editActionNewBpError.text =
                    context?.getString(R.string.bp_error_both_values_must_be_entered)
                false // Validation failed
            }

            // If neither are empty, check for logical correctness
            systolicText.isNotEmpty() && diastolicText.isNotEmpty() -> {
                val systolic = systolicText.toDouble()
                val diastolic = diastolicText.toDouble()

                // Falls back to 300 when there is no context to read the resource from.
                val maximumSystolic =
                    context?.resources?.getInteger(R.integer.bp_max_value) ?: 300

                when {
                    // Equal values fail, so 80/80 is rejected. This runs before the maximum
                    // checks, so 350/400 reports the range error rather than the systolic maximum.
                    diastolic >= systolic -> {
                        context?.let {
                            editCarePlanActionBinding.editActionNewBpError.text = String.format(
                                it.getString(R.string.bp_error_range),
                                editCarePlanActionBinding.editText4.text,
                                editCarePlanActionBinding.editText3.text
                            )
                        }
                        return false // Validation failed
                    }

                    // The limit is exclusive: 300 passes and 301 fails with the default.
                    systolic > maximumSystolic -> {
                        context?.let {
                            editCarePlanActionBinding.editActionNewBpError.text =
                                it.getString(R.string.bp_error_systolic_max, maximumSystolic)
                        }
                        return false // Validation failed
                    }

                    // Diastolic is held to the same limit as systolic.
                    diastolic > maximumSystolic -> {
                        context?.let {
                            editCarePlanActionBinding.editActionNewBpError.text =
                                it.getString(R.string.bp_error_diastolic_max, maximumSystolic)
                        }
                        return false // Validation failed
                    }

                    // All conditions passed, validation successful
                    else -> return true
                }
            }

            else -> true
        }
    }


    companion object {

    }
}
