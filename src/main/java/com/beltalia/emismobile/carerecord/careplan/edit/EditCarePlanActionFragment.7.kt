package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.EditActionReviewNotesBinding
import com.beltalia.emismobile.carerecord.binding.EditCarePlanActionBinding
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanReviewAdapter
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanLinkedDocument
import com.beltalia.emismobile.entities.CarePlanReviewNotes
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.enums.CarePlanActionEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.ViewStyles
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Screen for editing one care plan action. It acts as its own listener for the date and time
 * pickers, text changes, clicks, spinner selection and review-note callbacks.
 */
class EditCarePlanActionFragment : Fragment(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener,
    CarePlanEndListener, Consumer, Action, BaseDialogFragment.Listener {

    companion object

    private lateinit var editCarePlanActionBinding: EditCarePlanActionBinding
    private lateinit var carePlanViewModel: CarePlanViewModel
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel
    private var carePlanActions: CarePlanActions? = null
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var assignedToSpinner: AppCompatSpinner
    private lateinit var editActionReviewNotesBinding: EditActionReviewNotesBinding
    private var carePlanHelper : CarePlanReviewAdapter? = null
    private lateinit var addReviewNotesDescription: EmisMobileTextInputEditText
    private var hasChanges = false
    private var dateCreatedCalendar: Calendar? = null
    private lateinit var carePlanActionViewModel: CarePlanActionViewModel
    private var reviewNotes: List<CarePlanReviewNotes>? = null
    private var reviewNotesDateCalendar: Calendar = Calendar.getInstance()

    private fun updateLinkedDocuments(documents: List<CarePlanLinkedDocument>?)
    {
        // Stays null when there are no patient details, and null is not treated as empty below.
        var linkedDocuments: ArrayList<DocumentDetail>? = null
        careRecordActivity.patientDetails?.let {
            linkedDocuments = editCarePlanViewModel.getDocuments(it.internalId)
        }

        val selectedDocuments = carePlanActionViewModel.selectedActionLinkedDocuments
        if (selectedDocuments != null) {
            // Shows the chosen documents first. The placeholder below can still overwrite this
            // text when no documents are passed in.
            editCarePlanActionBinding.documentsText.text = CarePlanListUtils.converter.buildDisplayText(selectedDocuments).trim()
        }

        if (documents == null || documents.isEmpty()) {
            // The placeholder replaces the text only when the patient has no documents or feature
            // 20 is off. With no patient details, only the feature flag decides.
            if (linkedDocuments?.isEmpty() == true || !UserFeatureFlags.isFeature20Enabled) {
                editCarePlanActionBinding.documentsText.setTextColor(ContextCompat.getColor(careRecordActivity, CareRecordResources.ColorResources.disabledText))
                editCarePlanActionBinding.documentsText.text = getString(CareRecordResources.Strings.noLinkedDocuments)
                editCarePlanActionBinding.documentsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
        // The attach button looks active only while feature 20 is on.
        val attachmentNeededColorId = if (UserFeatureFlags.isFeature20Enabled) CareRecordResources.ColorResources.activeText else CareRecordResources.ColorResources.disabledText
        editCarePlanActionBinding.attachDocumentButton.setTextColor(ContextCompat.getColor(careRecordActivity, attachmentNeededColorId))
    }

    private fun setAssignedToVisibility(textVisibility: Int, spinnerVisibility: Int) {
        editCarePlanActionBinding.assignedToText.visibility = textVisibility
        assignedToSpinner.visibility = spinnerVisibility
    }

    private fun populateAssignedTo(item: String, selectedAction: CarePlanActions) {
        // Branches match on display text. An item that equals no displayText leaves every field
        // visibility as it was.
        when (item) {
            CarePlanActionEnum.CARER.displayText -> {
                if (selectedAction.assignedToFreeText != null) {
                    editCarePlanActionBinding.carerText.text =
                        Editable.Factory
                            .getInstance()
                            .newEditable(selectedAction.assignedToFreeText)
                }
                setFieldVisibilities(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE)
            }

            CarePlanActionEnum.FAMILY_RELATIONSHIP.displayText -> {
                // A null associate list counts as empty, so only the sixth field is shown.
                if (getPatientAssociates()?.isEmpty() != false) {
                    setFieldVisibilities(
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.VISIBLE,
                        View.GONE,
                        View.GONE
                    )
                } else {
                    setFieldVisibilities(
                        View.GONE,
                        View.GONE,
                        View.GONE,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.GONE,
                        View.GONE,
                        View.GONE
                    )
                    // There is no break here, so every matching associate is passed to setPatient
                    // and the last match is the one kept.
                    getPatientAssociates()?.forEach { associates ->
                        if (associates?.patientAssociateId == selectedAction.assignedToResponsiblePartyId?.toInt()) {
                            setPatient(associates)
                        }
                    }
                }
            }
            CarePlanActionEnum.OTHER.displayText -> {
                setFieldVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,View.VISIBLE, View.GONE)
                if(selectedAction.assignedToFreeText != null)
                {
                    editCarePlanActionBinding.otherText.text = Editable.Factory
                        .getInstance()
                        .newEditable(selectedAction.assignedToFreeText)
                }
            }

            CarePlanActionEnum.PATIENT.displayText -> {
                // For a patient assignee all eight fields are hidden.
                setFieldVisibilities(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE,  View.GONE, View.GONE, View.GONE)
            }

            CarePlanActionEnum.SERVICE.displayText -> {
                setFieldVisibilities(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE)

                // Only the first matching service is selected
                for (service in editCarePlanViewModel.services) {
                    if (service.id == selectedAction.assignedToServiceGuid) {
                        setService(service)
                        break
                    }
                }
            }

            CarePlanActionEnum.TEAM.displayText -> {
                setFieldVisibilities(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE)

                // With no team guid, setTeams is not called and any earlier team stays shown.
                selectedAction.assignedToTeamGuid?.let {
                    setTeams(getCommonViewModel().getTeam(it))
                }
            }

            CarePlanActionEnum.USER.displayText -> {
                setFieldVisibilities(View.GONE, View.GONE, View.GONE, View.GONE,  View.VISIBLE, View.GONE, View.GONE, View.VISIBLE)

                // With no user guid, setAssignedPerson is not called.
                selectedAction.assignedToUserGuid?.let {
                    setAssignedPerson(getCommonViewModel().getPersonByCode(it))
                }
            }
        }
    }

    private fun setupReviewNotesList() {
        // With no review notes, no adapter is set. The cast throws ClassCastException unless the
        // list is an ArrayList at runtime.
        reviewNotes?.let {
            carePlanHelper = CarePlanReviewAdapter(
                dateCreatedCalendar,
                it as ArrayList<CarePlanReviewNotes>,
                careRecordActivity,
                this,
                isActionEnded()
            )
            editCarePlanActionBinding.editReviewNotesLayout.itemList.adapter = carePlanHelper
        }
    }

    private fun clearReviewNotesDescription() {
        addReviewNotesDescription.text?.clear()
    }

    private fun fillReviewNote(reviewNote: CarePlanReviewNotes, assignedPerson: OrganisationPerson, assignedService: Service?) {
        reviewNote.reviewNote = editActionReviewNotesBinding.inputEdit.text.toString()
        // Locale.UK keeps the digits fixed. The result is local time with no zone offset and no
        // milliseconds.
        reviewNote.reviewNoteDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).format(reviewNotesDateCalendar.time)
        reviewNote.reviewNoteAddedByUserDisplayName = assignedPerson.displayName
        // Null when there is no session user.
        reviewNote.reviewNoteAddedByUserInRoleId = UserSessionCache.getUser()?.userInRoleId
        // With no service, the organisation name and id keep whatever values the note already had.
        assignedService?.let {
            reviewNote.reviewNoteOrganisationDisplayName = it.displayText
            reviewNote.reviewNoteOrganisationId = it.organisationId?.toLong()
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one error is shown at a time.
     * hideOptionalContainers runs first, before any check.
     */
    private fun validateInput(): Boolean {
        hideOptionalContainers()
        if (!validateTitle()) return false
        if (!validateDateCreated()) return false
        if (!validateAssignedToOther()) return false
        // Both blood pressure checks run only for blood pressure codes, and validateBloodPressure2
        // runs before validateBloodPressure.
        if (isBloodPressureCode(carePlanActionViewModel.selectedActionCode?.code?.toLong())) {
            if (!validateBloodPressure2()) return false
            if (!validateBloodPressure()) return false
        }
        if(!validateMeasurements()) return false
        // Review notes are checked only after an edit has set hasChanges.
        if (this.hasChanges) if (!validateReviewNotes()) return false
        return true
    }

    private fun validateReviewNotes(): Boolean {
        if (editActionReviewNotesBinding.addReviewNotesContainer.visibility == View.VISIBLE) {
            // Null text counts as empty, so a new note needs a description while its container is
            // shown.
            if (addReviewNotesDescription.text?.isEmpty() != false) {
                editActionReviewNotesBinding.addReviewNotesDescriptionErrorMsg.visibility = View.VISIBLE
                editActionReviewNotesBinding.addReviewNotesDescriptionErrorMsg.requestFocus()
                ViewStyles.instance.startErrorAnimation(editActionReviewNotesBinding.addReviewNotesDescriptionErrorMsg, careRecordActivity)
                return false
            }
        }
        // The first existing note whose text is empty is scrolled into view and fails validation
        // with no error message. A note whose text is null passes.
        carePlanHelper?.reviewNotes?.forEachIndexed { i, it ->
            if (it.reviewNote?.isEmpty() == true) {
                editActionReviewNotesBinding.itemList.scrollToPosition(i)
                return false
            }
        }
        return true
    }

}
