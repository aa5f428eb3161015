package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Parcelable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanReviewAdapter
import com.beltalia.emismobile.carerecord.careplan.viewmodel.ActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.common.callbacks.ItemPickerListener
import com.beltalia.emismobile.carerecord.common.dialog.ClinicalTermItemPickerFragment
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.databinding.FragmentAddCarePlanActionBinding
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanEndEntity
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.CarePlanReviewNotes
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.enums.CarePlanActionEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UniqueIdProvider
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.ArrayList
import java.util.Calendar

class EditCarePlanActionFragment : Fragment(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    TextWatcher,
    View.OnClickListener,
    Action,
    CarePlanEndListener,
    AdapterView.OnItemSelectedListener, ItemPickerListener<Any>,
    BaseDialogFragment.DialogListener {

    companion object

    /**
     * View binding
     */
    private lateinit var editCarePlanActionBinding: FragmentAddCarePlanActionBinding

    /**
     * Care plan view model
     */
    private lateinit var carePlanViewModel: CarePlanViewModel

    /**
     * View model holding the selections made for the action
     */
    private lateinit var carePlanActionViewModel: ActionViewModel

    /**
     * Adapter holding the review notes of the action
     */
    private var carePlanHelper: CarePlanReviewAdapter? = null

    /**
     * View which contains the text of the review note being added
     */
    private lateinit var addReviewNotesDescription: EmisMobileTextInputEditText

    /**
     * Spinner selecting who the action is assigned to
     */
    private lateinit var assignedToSpinner: AppCompatSpinner

    /**
     * Flag to identify if review notes are to be added or
     * updated to the care plan action
     */
    private var addReviewNotes: Boolean = false

    /**
     * Instance the organisation person to attach to the review notes
     */
    private lateinit var organisationPerson: OrganisationPerson

    /**
     * Instance of the service to use as a review note
     */
    private var service: Service? = null

    /**
     * Instance of the care plan action which is filled from the user interface
     */
    private var carePlanAction: CarePlanActions? = null

    /**
     * Instance of the edit care plan view model holding the care plan being edited
     */
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel

    /**
     * Saves the form into the care plan action and closes the editor
     *
     * @param drafting - Flag if the action is saved as a draft
     * @param carePlanEndEntity - Entity used to end the care plan action.
     */
    private fun saveCarePlanAction(drafting: Boolean, carePlanEndEntity: CarePlanEndEntity?) {
        val localCarePlanBase = editCarePlanViewModel.localEditCarePlan

        //Find the current care plan action
        if (carePlanAction == null) {
            // A fresh action has neither id nor localCarePlanActionId, so the new-action block
            // further down adds it to a goal.
            carePlanAction = CarePlanActions()
        } else {
            // Re-resolves the action from the local edit copy of the care plan, so the changes
            // below land on the object that copy holds.
            carePlanAction = findAction(localCarePlanBase)
        }

        // The assigned-to fields are cleared before the spinner and the selections are applied, so
        // only the current choice survives a re-save.
        carePlanAction?.apply {

            // set the title
            title = editCarePlanActionBinding.editActionTitle.text.toString()

            //set the reason for the care plan action
            if (editCarePlanActionBinding.editActionReason.text.isNullOrEmpty().not())
                // Only a non-empty reason is written, so clearing the field keeps the reason the
                // action already had.
                reason = editCarePlanActionBinding.editActionReason.text.toString()

            // set the selected date
            dateCreated = DateTimeUtils.reformatDate(
                editCarePlanActionBinding.editActionDate.text.toString(),
                "dd-MMM-yyyy",
                "yyyy-MM-dd'T'00:00:00"
            )

            //Clear all the relative fields for assigned to relationship
            clearAssignedFields(this)

            //Set the assigned to value of the action
            updateAssignedTo(this)

            //Set the code by using the selected value
            val selectedActionCode = carePlanActionViewModel.selectedActionCode

            if (selectedActionCode != null) {
                code = selectedActionCode.code?.toLong()
                term = selectedActionCode.term
                customCode = carePlanActionViewModel.selectedActionCode
            }

            //Create the measured coded value
            measuredCoded = createMeasuredCoded()

            //if adding review notes then attach review notes
            if (addReviewNotes) {
                attachReviewNotes(this)
            }
            if (carePlanEndEntity != null) {
                // If action is end then set action as End.
                if (action == null) action = ResourceConstants.getEndLabel()
                endedActionEntity = carePlanEndEntity
            }
            carePlanActionViewModel.selectedActionService?.also {
                serviceId = it.organisationId?.toLong()
                serviceName = it.name
                serviceGuid = it.id
            }

            carePlanActionViewModel.selectedActionTemplate?.also {
                actionTemplateGuid = it.headerId
            }

            carePlanActionViewModel.selectedOrganisation?.also {
                organisationId = it.organisationId
                organisationGuid = it.guid
                organisationName = it.displayName
            }

            carePlanActionViewModel.selectedActionTeam?.also {
                teamId = it.teamId?.toLong()
                teamGuid = it.guid
                teamName = it.teamName
            }

            // register assigned to team
            carePlanActionViewModel.selectedAssignedToTeam?.also {
                // The four assigned-to blocks all write assignedToResponsiblePartyId. When several
                // selections are set, the last applied wins: team, then service, then patient
                // associate, then user.
                assignedToResponsiblePartyId = it.teamId.toString()
                assignedToTeamName = it.teamName
                assignedToTeamGuid = it.guid
            }

            // register assigned to service
            carePlanActionViewModel.selectedAssignedToService?.also {
                assignedToResponsiblePartyId = it.organisationId
                assignedToServiceGuid = it.id
                assignedToServiceName = it.displayName
            }

            // register assigned to patient associate
            carePlanActionViewModel.selectedPatientAssociate?.also {
                assignedToResponsiblePartyId = it.patientAssociateId.toString()
            }

            // The user selection is applied only when the flag is on, matching
            // clearAssignedFields, which leaves the user fields alone when it is off.
            if (UserFeatureFlags.isAssignToUserEnabled()) {
                // register assigned to user
                carePlanActionViewModel.selectedAssignedToUser?.also {
                    assignedToUserGuid = it.personId
                    assignedToUserName = it.displayName
                    assignedToResponsiblePartyId = it.userInRoleId.toString()
                }
            }

            // This runs after every assignment above, so the fields it nulls end up null whatever
            // was set earlier.
            clearOptionalFields(this)

            //Set if the action as been saved
            drafted = drafting
        }

        // saving linked documents
        carePlanActionViewModel.selectedActionLinkedDocuments?.also {
            carePlanAction?.also { cpa ->
                cpa.linkedDocuments = CarePlanListUtils.toLinkedDocuments(it)
            }
        }

        // For new Action, add details for New Action.
        if (carePlanAction?.id == null && carePlanAction?.localCarePlanActionId == null) {
            carePlanAction?.localCarePlanActionId = UniqueIdProvider.getUniqueId()
            // With no cached user, these ids are left null.
            carePlanAction?.addedByUserInRoleId = UserSessionCache.getUser()?.userInRoleId?.toLong()
            carePlanAction?.addedByUserDisplayedName = organisationPerson.displayName
            carePlanAction?.addedByUserInRoleGuid = UserSessionCache.getUser()?.session?.userInRoleId
            carePlanAction?.action = ResourceConstants.getNewLabel()

            // add this new CarePlanAction to the selected CarePlanGoals in the CarePlanBase in EditCarePlanViewModel
            addActionToGoal(carePlanAction, localCarePlanBase)
        }
        // Writes back the base that the steps above modified, before the goal items are marked and
        // the editor closes.
        editCarePlanViewModel.localEditCarePlan = localCarePlanBase

        editCarePlanViewModel.markOriginalGoalItemsModifiedAndSaved()
        closeEditor()
    }

    /**
     * Adds a new action to the goal being edited or added.
     */
    private fun addActionToGoal(
        carePlanAction: CarePlanActions?,
        carePlanBase: CarePlanBase?
    ) {
        val editCarePlanGoal: String? = editCarePlanViewModel.getEditCarePlanGoal()
        val addCarePlanGoal: String? = editCarePlanViewModel.getAddCarePlanGoal()
        // Nothing is added unless there is a base and either an edit goal id or an add goal id.
        if (carePlanBase != null && (editCarePlanGoal != null || addCarePlanGoal != null)) {
            // A goal matches on its id for an edited goal or on blankGoalId for a newly added one.
            // get(0) expects at least one match and throws on an empty result.
            val selectedCarePlanGoal = carePlanBase.goals?.filter { goal: CarePlanGoals ->
                goal.id == editCarePlanGoal || goal.blankGoalId == addCarePlanGoal
            }?.get(0)

            carePlanAction?.also {
                // A null or empty list is replaced with a new ArrayList before the add.
                if (selectedCarePlanGoal?.actions.isNullOrEmpty()) {
                    selectedCarePlanGoal?.actions = ArrayList()
                }
                selectedCarePlanGoal?.actions?.add(it)
            }
        }
    }

    /**
     * Helper method to attach review to to care plan action
     */
    private fun attachReviewNotes(carePlanActions: CarePlanActions) {
        // With no adapter, this starts from an empty list. If the adapter returns null notes, the
        // new note is dropped and actionReviewNotes becomes null.
        val reviewNotesList = if (carePlanHelper != null) carePlanHelper?.reviewNotes else ArrayList<CarePlanReviewNotes>()

        // A blank description adds no note, but the existing notes are still assigned back to the
        // action.
        if (addReviewNotesDescription.text.isNullOrEmpty().not()) {
            //Create the new review note to be added
            val carePlanReviewNotes = CarePlanReviewNotes()
            fillReviewNote(carePlanReviewNotes, organisationPerson, service)
            reviewNotesList?.add(carePlanReviewNotes)
        }

        // Update the care plan action with all review notes
        carePlanActions.actionReviewNotes = reviewNotesList
    }

    /**
     * Method to update the assignned to relationship
     */
    private fun updateAssignedTo(carePlanActions: CarePlanActions) {
        // && binds tighter than ||. The update is skipped only when the stored assignment is USER
        // and assign-to-user is off, which keeps that assignment unchanged. The condition reads
        // the field, not the parameter; from saveCarePlanAction both are the same object.
        if (carePlanAction?.assignedTo != null && carePlanAction?.assignedTo != CarePlanActionEnum.USER.apiValue ||
            carePlanAction?.assignedTo == null || UserFeatureFlags.isAssignToUserEnabled()
        ) {
            // The spinner position maps straight to an enum index, so the spinner entries must
            // stay in CarePlanActionEnum order.
            carePlanActions.assignedTo =
                CarePlanActionEnum.getApiValueByIndex(assignedToSpinner.selectedItemPosition)
            // Set the specific assigned to binding object when the assigned value is set
            if (editCarePlanActionBinding.editActionAssignedValueOtherFreeText.visibility == View.VISIBLE &&
                editCarePlanActionBinding.editActionAssignedValueOtherFreeText.text != null)
                carePlanActions.assignedToFreeText =
                    editCarePlanActionBinding.editActionAssignedValueOtherFreeText.text.toString()
            // If both free-text fields are visible, the carer text overwrites the other text.
            if (editCarePlanActionBinding.editActionAssignedValueCarerFreeText.visibility == View.VISIBLE &&
                editCarePlanActionBinding.editActionAssignedValueCarerFreeText.text != null)
                carePlanActions.assignedToFreeText =
                    editCarePlanActionBinding.editActionAssignedValueCarerFreeText.text.toString()
        }
    }

    /**
     * Clear all the assigned too fields if not used for teams, services or patient associate relationship
     */
    private fun clearAssignedFields(carePlanActions: CarePlanActions) {
        carePlanActions.assignedToFreeText = null
        carePlanActions.assignedToServiceName = null
        carePlanActions.assignedToServiceGuid = null
        carePlanActions.assignedToResponsiblePartyId = null
        carePlanActions.assignedToTeamName = null
        carePlanActions.assignedToTeamGuid = null
        // User fields are cleared only when the flag is on, so user assignments made earlier
        // survive while it is off.
        if (UserFeatureFlags.isAssignToUserEnabled()) {
            carePlanActions.assignedToUserGuid = null
            carePlanActions.assignedToUserName = null
        }
    }

    /**
     * Clear all optional fields
     */
    private fun clearOptionalFields(carePlanActions: CarePlanActions) {
        carePlanActions.expanded = null
        carePlanActions.assignedToTeamName = null
        carePlanActions.patientAssociate = null
        carePlanActions.assignedToServiceName = null
        carePlanActions.measuredValue = null
        carePlanActions.measuredValue2 = null
        carePlanActions.measuredValueTargetDate = null
    }

    /**
     * Show the consultation type picker
     *
     * @param templateList - List of the items to be selected.
     * @param pickerType The type of picker being launched
     */
    private fun showConsultationTypePicker(
        templateList: ArrayList<Parcelable>,
        pickerType: ItemPickerType
    ) {
        val fragment = ItemPickerDialog.newSingleSelectInstance(
            templateList,
            null,
            pickerType
        )
        // Picker results come back through this fragment's ItemPickerListener.
        fragment.listener = this
        // Each picker is shown on the child fragment manager under its own tag.
        fragment.show(childFragmentManager, "Consultation_Type")
    }

    /**
     * Show edit action picker
     *
     * @param templateList  List of items which can be selected
     * @param editActionCode  The type of picker being launched
     */
    private fun showEditActionPicker(
        templateList: ArrayList<Parcelable>,
        editActionCode: ItemPickerType
    ) {
        val fragment = ClinicalTermItemPickerFragment.newInstance(
            templateList,
            null,
            editActionCode
        )
        fragment.listener = this
        fragment.show(childFragmentManager, "edit_action")
    }

    /**
     * Show DatePickerFragment for the selected target date
     *
     * @param customDate     custom date if it is defined
     * @param minimumDate    Minimum date for the DatePickerFragment,
     * @param maximumDate    Maximum date for the DatePickerFragment
     */
    private fun showDatePicker(
        customDate: Calendar?,
        minimumDate: Calendar?,
        maximumDate: Calendar?
    ) {
        val newDatePicker = DatePickerFragment.newInstance(
            customDate,
            minimumDate,
            maximumDate
        )
        newDatePicker.show(childFragmentManager, "DatePicker")
    }
}
