package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.View
import android.widget.AdapterView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.CareRecordItemBinding
import com.beltalia.emismobile.carerecord.binding.LargeFormViews
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.viewmodel.ActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.enums.CarePlanActionEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import java.util.Calendar
import java.util.Locale

class EditCarePlanActionFragment : Fragment(), DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, TextWatcher,
        View.OnClickListener, AdapterView.OnItemSelectedListener, CarePlanEndListener,
        Consumer<Any>, Action, BaseDialogFragment.ResultListener2 {

    companion object

    private lateinit var editCarePlanActionBinding: LargeFormViews
    private var editCarePlanViewModel: CarePlanViewModel2? = null
    private var carePlanAction: CarePlanActions? = null

    //Review Notes
    private lateinit var editActionReviewNotesBinding: CareRecordItemBinding
    private var carePlanActionViewModel: ActionViewModel? = null
    //Review Notes
    private var reviewNotesDateCalendar: Calendar = Calendar.getInstance()

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Mark the form busy only when the selection differs from the current assignee
        val currentValue = carePlanAction?.assignedTo

        // Compares the API value for the new position with the stored assignee, so setBusy() runs
        // only on a real change. It runs before the parent null check.
        if (currentValue != CarePlanActionEnum.getApiValueByIndex(position)) {
            setBusy()
        }

        AppUtils.hideKeyboardDelayed(view)

        //clear focus
        clearFocus()

        if (parent == null) {
            return
        }

        when (parent.id) {

            // Branches match on the spinner item's display text. Text that matches no branch
            // leaves the fields and visibilities unchanged.
            CareRecordResources.ViewIds.nv -> {

                val spinnerValue = parent.getItemAtPosition(position).toString()

                when (spinnerValue) {


                    CarePlanActionEnum.NOT_ASSIGNED.displayText -> {

                        clearInputFields()

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()
                        // The visibility values are View.VISIBLE (0) and View.GONE (8). Each
                        // branch shows at most the slots its assignee type needs.
                        setFieldVisibilities(8, 8, 8, 8, 8, 8, 8, 8)
                        return
                    }

                    CarePlanActionEnum.CARER.displayText -> {

                        clearInputFields()

                        editCarePlanActionBinding.textInput2.text?.clear()
                        // Carer keeps textInput1 and shows only the first slot.
                        setFieldVisibilities(0, 8, 8, 8, 8, 8, 8, 8)
                        return
                    }

                    // Family relationship skips clearInputFields() so that frameworkText5
                    // survives. Service, team and user likewise keep their own field (6, 7 and 9)
                    // and clear the rest.
                    CarePlanActionEnum.FAMILY_RELATIONSHIP.displayText -> {

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()

                        editCarePlanActionBinding.frameworkText6.text = ""
                        editCarePlanActionBinding.frameworkText7.text = ""
                        editCarePlanActionBinding.frameworkText9.text = ""

                        // With known associates, slots 4 and 5 are shown. Otherwise only slot 6 is
                        // shown.
                        if (!getPatientAssociates().isNullOrEmpty()) {
                            setFieldVisibilities(8, 8, 8, 0, 0, 8, 8, 8)
                            return
                        } else {
                            setFieldVisibilities(8, 8, 8, 8, 8, 0, 8, 8)
                            return
                        }
                    }

                    CarePlanActionEnum.OTHER.displayText -> {

                        clearInputFields()

                        editCarePlanActionBinding.textInput1.text?.clear()
                        // Other keeps textInput2 and shows only slot 7.
                        setFieldVisibilities(8, 8, 8, 8, 8, 8, 0, 8)
                        return
                    }

                    CarePlanActionEnum.PATIENT.displayText -> {

                        clearInputFields()

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()
                        setFieldVisibilities(8, 8, 8, 8, 8, 8, 8, 8)
                        return
                    }

                    CarePlanActionEnum.SERVICE.displayText -> {

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()

                        editCarePlanActionBinding.frameworkText5.text = ""
                        editCarePlanActionBinding.frameworkText7.text = ""
                        editCarePlanActionBinding.frameworkText9.text = ""

                        setFieldVisibilities(8, 8, 0, 8, 0, 8, 8, 8)
                        return
                    }

                    CarePlanActionEnum.TEAM.displayText -> {

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()

                        editCarePlanActionBinding.frameworkText5.text = ""
                        editCarePlanActionBinding.frameworkText6.text = ""
                        editCarePlanActionBinding.frameworkText9.text = ""

                        setFieldVisibilities(8, 0, 8, 8, 0, 8, 8, 8)
                        return
                    }

                    CarePlanActionEnum.USER.displayText -> {

                        editCarePlanActionBinding.textInput2.text?.clear()
                        editCarePlanActionBinding.textInput1.text?.clear()

                        editCarePlanActionBinding.frameworkText5.text = ""
                        editCarePlanActionBinding.frameworkText6.text = ""
                        editCarePlanActionBinding.frameworkText7.text = ""

                        setFieldVisibilities(8, 8, 8, 8, 0, 8, 8, 0)
                        return
                    }
                }
            }
        }
    }

    /**
     * Clears the four assignee text fields. The text inputs are cleared separately by each branch.
     */
    private fun clearInputFields() {

        editCarePlanActionBinding.frameworkText5.text = ""
        editCarePlanActionBinding.frameworkText6.text = ""
        editCarePlanActionBinding.frameworkText7.text = ""
        editCarePlanActionBinding.frameworkText9.text = ""
    }

    override fun onTimeSet(picker: TimePicker?, hourOfDay: Int, minute: Int) {

        // Hours and Mins limiting for current date and current time
        val currentTime = Calendar.getInstance()
        val hours = currentTime.get(Calendar.HOUR_OF_DAY)
        val mins = currentTime.get(Calendar.MINUTE)
        // A time later than now is rejected only when the chosen date is today; the error text is
        // shown and the calendar keeps its old time. With the clock at 14:30, picking 14:31 is
        // rejected and 14:30 is accepted.
        if (DateUtils.isToday(reviewNotesDateCalendar.getTime().time) && (hourOfDay > hours || (hourOfDay == hours && minute > mins))) {
            editActionReviewNotesBinding.totalText.visibility = View.VISIBLE
            return
        }

        // Mutates the same Calendar instance in place; seconds and milliseconds keep whatever
        // value they already had.
        reviewNotesDateCalendar = reviewNotesDateCalendar.apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
        }
        editActionReviewNotesBinding.totalText.visibility = View.GONE
        // Zero-padded 24-hour text, so 9 and 5 show as "09:05".
        editActionReviewNotesBinding.timeText.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
    }
}
