package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.LargeFormViews
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.viewmodel.ActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanEndEntity
import com.beltalia.emismobile.entities.careplan.MeasuredCoded
import com.beltalia.emismobile.entities.enums.EndCarePlanEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils

class EditCarePlanActionFragment : Fragment(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TextWatcher,
    View.OnClickListener, AdapterView.OnItemSelectedListener, CarePlanEndListener, Consumer<Any>, Action,
    BaseDialogFragment.ResultListener2 {

    companion object

    /**
     * When null, values are read from the form fields instead of from a saved action.
     */
    private var carePlanAction: CarePlanActions? = null
    private lateinit var carePlanViewModel: CarePlanViewModel
    private lateinit var carePlanActionViewModel: ActionViewModel
    private lateinit var editCarePlanActionBinding: LargeFormViews
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var editActionMeasuredTargetDate: TextView

    // Measured fields are only recoloured for numeric actions
    private fun setMeasuredFieldsTextColor(color: Int) {
        if (carePlanAction?.numeric == true) {
            // The title always keeps the default text colour, whatever colour is passed in.
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredTitleText, CareRecordResources.color.defaultText)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel1, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.frameworkEditText2, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel2, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel3, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel4, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.editText2, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.editText1, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel5, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel6, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel7, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.frameworkEditText1, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel8, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.editText3, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.editText4, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel9, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel10, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.measuredLabel11, color)
            AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.frameworkText34, color)
        }
    }

    private fun setActionFieldsTextColor(color: Int) {
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText1, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText2, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText3, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText4, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText5, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText6, color)
        AppUtils.setTextColor(careRecordActivity, editCarePlanActionBinding.actionFieldText7, color)
    }

    // Recursively enables or disables a view and its children, skipping the always-enabled view
    private fun setViewAndChildrenEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            try {
                for (child in view.children) {
                    // The always-enabled view and everything under it are left untouched, though a
                    // root passed in directly is still set.
                    if (child != editCarePlanActionBinding.alwaysEnabledView) {
                        setViewAndChildrenEnabled(child, enabled)
                    }
                }
                return
            } catch (e: Exception) {
                e.printStackTrace()
                AnalyticsHelper.logException(e)
                return
            }
        }
    }

    private fun showNotesDialog() {
        val endCarePlanDialog = EndCarePlanDialog.newInstance(
            EndCarePlanEnum.ACTION.getDisplayText(),
            if (carePlanAction != null) {
                // An existing action must have a title here, or the !! throws.
                carePlanAction?.title!!
            } else {
                // With no saved action, the title and creation date come from what has been typed
                // into the form so far.
                editCarePlanActionBinding.textInput4.text.toString()
            },
            if (carePlanAction != null) {
                carePlanAction?.dateCreated
            } else {
                // The creation date shown as dd-MMM-yyyy is converted to the same form used for
                // saved actions.
                DateTimeUtils.reformatDate(editCarePlanActionBinding.frameworkText14.text.toString(), "dd-MMM-yyyy", "yyyy-MM-dd'T'HH:mm:ss")
            }
        )
        endCarePlanDialog.setOnCarePlanChildEndListener(this)
        endCarePlanDialog.show(childFragmentManager, "Appointment_Notes")
    }

    override fun onCarePlanEnded(carePlanEndEntity: CarePlanEndEntity) {
        // Ending goes through the normal save path, with the end details passed along.
        saveCarePlanAction(false, carePlanEndEntity)
    }

    /* ===== Measured coded value builder ===== */

    private fun createMeasuredCoded(): MeasuredCoded? {
        // The selected code's flag wins over the saved action's flag. If neither is available this
        // stays null.
        val isNumericCoded = carePlanActionViewModel.getSelectedActionCode()?.numeric ?: carePlanAction?.numeric
        // A null code is passed on as null rather than converted.
        val isBloodPressure = isBloodPressureCode(carePlanActionViewModel.getSelectedActionCode()?.code?.toLong())
        var numericValue: Double? = null
        var bpDiastol: Double? = null
        var bpSystol: Double? = null
        var rate: Double? = null
        var ecg: Double? = null
        var bloodOxygenBpr: Double? = null
        var temperature: Double? = null
        // The blood-pressure check comes first, so a blood-pressure code reads only the four
        // blood-pressure fields even if it is also flagged numeric, leaving rate and numericValue
        // null.
        if (isBloodPressure) {
            temperature = if (editCarePlanActionBinding.editText3.text?.isNotEmpty() == true) editCarePlanActionBinding.editText3.text.toString()
                .toDouble() else null
            bloodOxygenBpr = if (editCarePlanActionBinding.editText1.text?.isNotEmpty() == true) editCarePlanActionBinding.editText1.text.toString()
                .toDouble() else null
            bpDiastol = if (editCarePlanActionBinding.editText4.text?.isNotEmpty() == true) editCarePlanActionBinding.editText4.text.toString()
                .toDouble() else null
            bpSystol = if (editCarePlanActionBinding.editText2.text?.isNotEmpty() == true) editCarePlanActionBinding.editText2.text.toString()
                .toDouble() else null
        } else if (isNumericCoded == true) {
            rate =
                if (editCarePlanActionBinding.frameworkEditText2.text?.isNotEmpty() == true) editCarePlanActionBinding.frameworkEditText2.text.toString()
                    .toDouble() else null
            numericValue =
                if (editCarePlanActionBinding.frameworkEditText1.text?.isNotEmpty() == true) editCarePlanActionBinding.frameworkEditText1.text.toString()
                    .toDouble() else null
        }
        // The display pattern dd-MMM-yyyy is rearranged into yyyy-MM-dd'T'HH:mm:ss, so the day,
        // month and year of 05-Mar-2024 come out as 2024-03-05 in front of the time part.
        val effectiveDate = DateTimeUtils.reformatDate(
            editCarePlanActionBinding.frameworkText34.text.toString(),
            "dd-MMM-yyyy",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        val targetDate = DateTimeUtils.reformatDate(
            editActionMeasuredTargetDate.text.toString(),
            "dd-MMM-yyyy",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        // A null numeric flag yields null even for a blood-pressure code, and a code that is
        // neither numeric nor blood pressure also yields null. The dates above are still parsed in
        // those cases.
        return if (isNumericCoded != null && (isNumericCoded || isBloodPressure))
            MeasuredCoded(
                temperature,
                bloodOxygenBpr,
                numericValue,
                effectiveDate,
                bpDiastol,
                bpSystol,
                targetDate,
                rate
            )
        else null
    }
}
