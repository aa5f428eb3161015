package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanReviewAdapter
import com.beltalia.emismobile.carerecord.careplan.viewmodel.ActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.common.listener.DisplayItemSelectedListener
import com.beltalia.emismobile.carerecord.common.viewmodel.CommonViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.binding.EditCarePlanActionFragmentBinding
import com.beltalia.emismobile.carerecord.binding.DetailRowBinding
import com.beltalia.emismobile.carerecord.binding.CareRecordItemBinding
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanReviewNotes
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.PatientAssociates
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.TemplateHeader
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.components.TextInputActionListener
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.AppUtils
import java.util.Calendar

class EditCarePlanActionFragment : Fragment(), TextWatcher, TimePickerDialog.OnTimeSetListener,
    DatePickerDialog.OnDateSetListener, View.OnClickListener, CarePlanEndListener, AdapterView.OnItemSelectedListener,
    DisplayItemSelectedListener, TextInputActionListener, BaseDialogFragment.ResultListener
{

    companion object

    private lateinit var carePlanViewModel: CarePlanViewModel
    private val commonViewModel: CommonViewModel by lazy { CommonViewModel() }
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel

    private var carePlanAction: CarePlanActions? = null


    private lateinit var careRecordActivity: CareRecordActivity

    // Id of the view that opened the current picker, read when a choice returns to tell action
    // fields from review fields.
    private var clickedViewId: Int? = null

    private var selectedDate: Calendar? = null

    private lateinit var editCarePlanActionBinding: EditCarePlanActionFragmentBinding
    private var assignedToSpinner: AppCompatSpinner? = null

    private var measuredTargetDateView: TextView? = null
    private var editActionReviewNotesBinding: CareRecordItemBinding? = null

    private var carePlanHelper: CarePlanReviewAdapter? = null
    private var addReviewNotesDescription: EmisMobileTextInputEditText? = null
    private var addReviewNotes: Boolean = false

    private var hasChanges = false

    private var actionDetailsBinding: DetailRowBinding? = null
    private var dateCreatedCalendar: Calendar? = null

    private var organisationPerson: OrganisationPerson? = null
    private var service: Service? = null
    private lateinit var carePlanActionViewModel: ActionViewModel

    private var reviewNotes: List<CarePlanReviewNotes>? =null

    // Starts at the current time and is never null, unlike the other calendars.
    private var reviewNotesDateCalendar: Calendar = Calendar.getInstance()


    // Shared callback for every picker list. Null choice matches no branch, so only the keyboard
    // hide and setBusy take effect; a non-null choice that is not IDisplayText throws
    // ClassCastException.
    override fun onDisplayItemSelected(choice: Any?) {
        val displayItem = choice as IDisplayText?
        AppUtils.hideKeyboardDelayed(view)
        setBusy()

        if (displayItem is Service) {
            // Service lists are opened from both the action and the review field, so clickedViewId
            // picks the target. If it matches neither id, the selection is dropped.
            if (clickedViewId != null && clickedViewId!!.equals(R.id.action_service)) {
                val serviceItem = displayItem as Service
                serviceItem?.let {
                    editCarePlanActionBinding.actionServiceText.setText(it.displayText)
                    carePlanActionViewModel.state.set("selectedActionService", it)
                }
                return
            }
            if (clickedViewId != null && clickedViewId!!.equals(R.id.review_service)) {
                setService(displayItem as Service)
                return
            }
        } else if (displayItem is Teams) {
            // Teams follow the same split as Service: action_team fills the action field,
            // review_team goes to setTeams, anything else is ignored.
            if (clickedViewId != null && clickedViewId!!.equals(R.id.action_team)) {
                val teamsItem = displayItem as Teams
                teamsItem?.let {
                    editCarePlanActionBinding.actionTeamText.setText(it.displayText)
                    carePlanActionViewModel.state.set("selectedActionTeam", it)

                }
                return
            }
            if (clickedViewId != null && clickedViewId!!.equals(R.id.review_team)) {
                setTeams(displayItem as Teams)
                return
            }
        } else if (displayItem is TemplateHeader) {
            val step2Item: TemplateHeader = displayItem as TemplateHeader
            step2Item?.let {
                editCarePlanActionBinding.actionTemplateText.setText(it.displayText)
                carePlanActionViewModel.state.set("selectedActionTemplate", it)
            }
            return
        } else if (displayItem is PatientAssociates) {
            setPatient(displayItem as PatientAssociates)
            return
        } else if (displayItem is Organisations) {
            val organisationItem: Organisations = displayItem as Organisations
            organisationItem?.let {
                // Organisations show displayName here, where the other types show displayText.
                editCarePlanActionBinding.actionOrganisationText.setText(it.displayName)
                carePlanActionViewModel.state.set("selectedOrganisation", it)
            }
            return
        } else if (displayItem is OrganisationPerson) {
            setAssignedPerson(displayItem as OrganisationPerson)
            return
        } else if (displayItem is Code) {
            val code: Code = displayItem
            code?.let {
                // A code with a null or empty code string is ignored entirely, leaving the
                // previous code and its values in place.
                if (!it.code.isNullOrEmpty()) {
                    // Clear previous values
                    editCarePlanActionBinding.valueInput.text?.clear()
                    editCarePlanActionBinding.valueUnitText.text = ""
                    editCarePlanActionBinding.secondValueInput.text?.clear()
                    editCarePlanActionBinding.secondValueUnitText.text = ""

                    editCarePlanActionBinding.pairOneFirstInput.text?.clear()
                    editCarePlanActionBinding.pairOneSecondInput.text?.clear()
                    editCarePlanActionBinding.pairOneLayout.visibility = View.GONE

                    editCarePlanActionBinding.pairTwoFirstInput.text?.clear()
                    editCarePlanActionBinding.pairTwoSecondInput.text?.clear()
                    editCarePlanActionBinding.pairTwoLayout.visibility = View.GONE

                    editCarePlanActionBinding.extraValueText.text = ""
                    editCarePlanActionBinding.extraValueLayout.visibility = View.GONE

                    editCarePlanActionBinding.secondExtraValueText.text = ""
                    editCarePlanActionBinding.secondExtraValueLayout.visibility = View.GONE

                    // Panels are reset before the new code is applied; showValueEntry and
                    // showCodeDetails then decide what is visible for it.
                    setPanelVisibility(View.VISIBLE, View.GONE)

                    editCarePlanActionBinding.actionCodeText.setText(code.displayText)
                    // term is overwritten with displayText before the code is handed to the view
                    // model, so the stored term matches what the field shows.
                    code.term = code.displayText
                    carePlanActionViewModel.setSelectedActionCode(code)
                    // The header is loaded only when session patient details exist. Value entry
                    // and code details are still shown without them.
                    UserSessionCache.getPatientDetails()?.let { patient ->
                        loadCarePlanActionHeader(
                            patient.internalId,
                            this.careRecordActivity, code.code
                        )
                    }
                    showValueEntry()
                    showCodeDetails(code)
                }
            }

        }
    }

}
