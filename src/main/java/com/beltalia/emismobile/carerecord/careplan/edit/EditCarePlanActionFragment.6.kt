package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CareRecordItemBinding
import com.beltalia.emismobile.carerecord.binding.LargeFormViews
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.view.CarePlanUtils
import com.beltalia.emismobile.carerecord.careplan.viewmodel.ActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.PatientAssociates
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseResults
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.ViewStyles
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.Calendar

class EditCarePlanActionFragment : Fragment(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    TextWatcher,
    View.OnClickListener,
    AdapterView.OnItemSelectedListener,
    CarePlanEndListener,
    Consumer,
    Action,
    BaseResults.ResultListener2 {

    private lateinit var editCarePlanActionBinding: LargeFormViews
    private lateinit var carePlanViewModel: CarePlanViewModel
    private lateinit var editCarePlanViewModel: CarePlanViewModel2
    private var carePlanAction: CarePlanActions? = null
    private lateinit var careRecordActivity: CareRecordActivity
    private var clickedViewId: Int? = null
    /**
     * Holds the last picked date for whichever field was edited, so it is shared across all date
     * fields.
     */
    private var selectedDate: Calendar? = null
    private lateinit var editActionMeasuredTargetDate: TextView
    private lateinit var editActionReviewNotesBinding: CareRecordItemBinding
    private var dateCreatedCalendar: Calendar? = null
    private lateinit var carePlanActionViewModel: ActionViewModel
    /**
     * Defaults to the current date and time until a review date is picked.
     */
    private var reviewNotesDateCalendar: Calendar = Calendar.getInstance()

    /**
     * Dispatches by request code and result code. Results other than OK are ignored, except the
     * discard dialog's result code 1.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_CODE_DELETE_ACTION.value && resultCode == Activity.RESULT_OK) {
            // The view model is touched only while the fragment is attached, but the editor is
            // closed either way.
            if (isAdded) {
                val carePlanBase = editCarePlanViewModel.localEditCarePlan
                val carePlanActions = findAction(carePlanBase)

                if (carePlanActions != null) {
                    val action = carePlanActions.action

                    // An action labelled new is removed from its goal outright. Any other action
                    // is kept, marked with the delete label and taken out of drafts, so the
                    // deletion itself is recorded in the edited plan.
                    if (action == ResourceConstants.newLabel) {
                        val goalId = editCarePlanViewModel.editCarePlanGoal
                        val blankGoalId = editCarePlanViewModel.addCarePlanGoal

                        // Matching needs a real goal id or a blank-goal id. If both are null or
                        // empty, nothing is removed from any goal.
                        if (carePlanBase != null && !(goalId.isNullOrEmpty() && blankGoalId.isNullOrEmpty())) {
                            val matchingGoals = carePlanBase.goals?.filter { it.id == goalId || it.blankGoalId == blankGoalId }
                            matchingGoals?.get(0)?.actions?.remove(carePlanActions)
                        }
                        editCarePlanViewModel.localEditCarePlan = carePlanBase
                    } else {
                        carePlanActions.action = ResourceConstants.deleteLabel
                        carePlanActions.drafted = false
                        clearOptionalFields(carePlanActions)
                        editCarePlanViewModel.localEditCarePlan = carePlanBase
                    }
                }
                // Runs after either branch, and also when no matching action was found.
                editCarePlanViewModel.markOriginalGoalItemsModifiedAndSaved()
            }
            closeEditor()
        } else if (requestCode == RequestCode.REQ_CODE_LINKED_DOCUMENTS.value
            && resultCode == Activity.RESULT_OK
        ) {
            if (data != null) {
                val bundle = data.extras
                val linkedDocuments = bundle?.getParcelableArrayList<DocumentDetail>("selectedDocuments")
                val list: MutableList<DocumentDetail> = ArrayList()

                // A missing or empty selection still produces an empty list, which replaces any
                // previously linked documents and blanks the displayed text.
                if (linkedDocuments != null && linkedDocuments.isNotEmpty()) {
                    for (documents in linkedDocuments) {
                        val myDoc = documents.copy()
                        // Each selected document is flagged as downloaded before it is stored on
                        // the action.
                        myDoc.isDownloaded = true
                        list.add(myDoc)
                    }
                }
                carePlanActionViewModel.selectedActionLinkedDocuments = list
                editCarePlanActionBinding.editActionLinkedDocumentsValue.text =
                    CarePlanListUtils.buildDisplayText(list).trim()
                editCarePlanViewModel.markCarePlanDetailEdited()
            }
        } else if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_OK) {
            // Exit without saving the draft
            closeEditor()
        } else if (requestCode == RequestCode.REQ_CODE_DISCARD.value
            && resultCode == 1
        ) {
            // Save the action as a draft
            saveCarePlanAction(true, null)
        } else if (requestCode == RequestCode.REQ_CODE_END_CARE_PLAN_WARNING_DIALOG.value
            && resultCode == Activity.RESULT_OK
        ) {
            // Reach here after warning dialogue is confirmed
            showNotesDialog()
        }
    }

    /**
     * clickedViewId, set before the picker opened, decides which field receives the date. The
     * month is zero-based, so picking 5 March gives month 2.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        setBusy()
        selectedDate = CarePlanUtils.createCalendar(year, month, dayOfMonth)
        when (clickedViewId) {
            R.id.edit_action_date_created_value -> {
                if (selectedDate != null) {
                    dateCreatedCalendar = selectedDate
                    setDateText(editCarePlanActionBinding.editActionDateCreatedValue, selectedDate!!)
                    editCarePlanViewModel.state["selectedActionDateCreatedCalendar"] = selectedDate
                }
                // The error is hidden even when no calendar could be built. The measured target
                // date below clears its error only for a non-null date.
                editCarePlanActionBinding.editActionDateCreatedError.visibility = View.GONE
            }

            R.id.edit_action_measured_target_date -> if (selectedDate != null) {
                setDateText(editActionMeasuredTargetDate, selectedDate!!)
                editCarePlanViewModel.state["selectedActionMeasuredTargetDate"] = selectedDate
                editCarePlanActionBinding.editActionMeasuredTargetDateError.visibility = View.GONE
                ViewStyles.setViewBackgroundColor(
                    editCarePlanActionBinding.editActionMeasuredTargetDateDivider,
                    R.color.divider,
                    careRecordActivity
                )
            }

            R.id.edit_action_tv_measured_new_date -> {
                if (selectedDate != null) {
                    setDateText(editCarePlanActionBinding.editActionTvMeasuredNewDate, selectedDate!!)
                    editCarePlanViewModel.state["selectedActionMeasuredNewValueDate_Calendar"] = selectedDate
                }
                editCarePlanActionBinding.editActionMeasuredNewDateError.visibility = View.GONE
                ViewStyles.setViewBackgroundColor(
                    editCarePlanActionBinding.editActionMeasuredNewDateDivider,
                    R.color.divider,
                    careRecordActivity
                )
            }

            // Only the date fields of the existing calendar are overwritten, so its time of day is
            // kept. This date is not written to the view model state.
            R.id.add_review_date -> {
                reviewNotesDateCalendar[Calendar.YEAR] = year
                reviewNotesDateCalendar[Calendar.MONTH] = month
                reviewNotesDateCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                setDateText(editActionReviewNotesBinding.addReviewDate, reviewNotesDateCalendar)
            }

            else -> return
        }
    }

    /**
     * Parsed afresh from the session's JSON on every read. It is null when the session has no
     * patient details or no associates.
     */
    private val patientAssociates: List<PatientAssociates>?
        get() {
            var accountAssociates: List<PatientAssociates>? = null

            if (UserSessionCache.patientDetails?.patientAssociates != null) {
                accountAssociates =
                    JsonUtils.fromJson(
                        UserSessionCache.patientDetails?.patientAssociates.toString(),
                        object : TypeToken<List<PatientAssociates?>?>() {}.type
                    )
            }
            return accountAssociates
        }

    private fun updateTitle() {
        // Any menu option not listed here leaves the action bar title empty.
        val title = when (editCarePlanViewModel.selectedCarePlanMenuOption) {
            ResourceConstants.newLabel -> resources.getString(R.string.new_care_plan_title)
            ResourceConstants.editLabel -> resources.getString(R.string.edit_care_plan_title)
            ResourceConstants.activateLabel -> resources.getString(R.string.activate_care_plan)
            ResourceConstants.reviewLabel -> resources.getString(R.string.review_care_plan_title)
            else -> ""
        }

        AppUtils.setActionBarTitle(careRecordActivity.delegate.supportActionBar, title)
    }

    /**
     * Both arguments are View visibility constants (VISIBLE, INVISIBLE or GONE), applied to the
     * primary and secondary panels in that order.
     */
    private fun setPanelVisibility(panel1Visibility: Int, panel2Visibility: Int) {
        editCarePlanActionBinding.editActionPrimaryPanel.visibility = panel1Visibility
        editCarePlanActionBinding.editActionSecondaryPanel.visibility = panel2Visibility
    }

    companion object {
    }
}
