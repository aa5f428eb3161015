package com.beltalia.emismobile.carerecord.careplan.edit

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Parcelable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.book.TimePickerFragment
import com.beltalia.emismobile.carerecord.binding.CareRecordItemBinding
import com.beltalia.emismobile.carerecord.binding.DetailRowBinding
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanEndListener
import com.beltalia.emismobile.carerecord.careplan.viewmodel.ActionViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.documents.DocumentsDialogFragment
import com.beltalia.emismobile.carerecord.history.view.ValueHistoryFragment
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanReviewNotes
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import java.util.Calendar

/**
 * Every click in the screen goes through onClick, which switches on the id of the clicked view.
 */
class EditCarePlanActionFragment : Fragment(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener, CarePlanEndListener, Consumer<Any>, Action, BaseDialogFragment.ResultListener2 {
	private lateinit var carePlanActionViewModel: ActionViewModel
	private lateinit var editCarePlanViewModel: CarePlanViewModel2
	private lateinit var careRecordActivity: CareRecordActivity

	private lateinit var editActionReviewNotesBinding: CareRecordItemBinding
	private lateinit var actionDetailsBinding: DetailRowBinding

	private var carePlanAction: CarePlanActions? = null
	private var clickedViewId: Int? = null

	private var reviewNotes: MutableList<CarePlanReviewNotes>? = null
	private var dateCreatedCalendar: Calendar? = null
	private var hasChanges: Boolean = false

	private lateinit var organisationPerson: OrganisationPerson
	private var service: Service? = null

	companion object

	override fun onClick(view: View?) {
		// Kept in a field rather than a local; the when below switches on it, and a null view
		// matches no branch.
		clickedViewId = view?.id
		hideKeyboard()

		when (clickedViewId) {
			R.id.delete_action -> {
				val title = AppUtils.getStringResource(R.string.delete_action_title)
				val message = getString(R.string.delete_action_body, carePlanAction?.title)

				val positive = AppUtils.getStringResource(R.string.delete)
				val negative = AppUtils.getStringResource(R.string.cancel)

				showDialog(title, message, positive, negative, RequestCode.REQ_CODE_DELETE_ACTION.value)
			}
			R.id.add_review_note -> {
				// Set before the text check, so an attempt to add an empty note still counts as a
				// change.
				hasChanges = true

				editCarePlanViewModel.setAddReviewButtonClicked(true)

				val person = organisationPerson
				val currentService = service

				// The add below casts to ArrayList; mutableListOf() returns one on the JVM.
				if (reviewNotes == null) {
					reviewNotes = mutableListOf()
				}

				val reviewNotesValue = CarePlanReviewNotes()

				// An empty note is never added; statusText is shown in its place.
				if (!editActionReviewNotesBinding.inputEdit.text.isNullOrEmpty()) {
					fillReviewNote(reviewNotesValue, person, currentService)
					(reviewNotes as ArrayList<CarePlanReviewNotes>).add(reviewNotesValue)

					// The updated list is stored under this key before the list view is rebuilt.
					carePlanActionViewModel.state.set("selectedActionReviewNotes", reviewNotes)

					setupReviewNotesList()
					editActionReviewNotesBinding.noteText.visibility = View.GONE

				} else {
					editActionReviewNotesBinding.statusText.visibility = View.VISIBLE
				}

				// Runs in both branches, so the add-note form stays open after an empty attempt.
				editActionReviewNotesBinding.subtitleText.isClickable = false
				editActionReviewNotesBinding.infoContainer.visibility = View.VISIBLE


				// The text is cleared first, then the header is refilled with the current person,
				// service and time.
				clearReviewNotesDescription()

				val notePerson = organisationPerson
				val noteService = service

				editActionReviewNotesBinding.countText.text = notePerson.displayName

				// With no service, dateText keeps whatever it showed before.
				if (noteService != null) {
					editActionReviewNotesBinding.dateText.text = noteService.displayText
				}

				var currentTime = Calendar.getInstance().time
				// The pattern gives a two-digit day, a short month name and a four-digit year;
				// timeText below uses a 24-hour clock.
				editActionReviewNotesBinding.titleText.text = DateTimeUtils.formatDate(currentTime, "dd-MMM-yyyy")

				currentTime = Calendar.getInstance().time
				editActionReviewNotesBinding.timeText.text = DateTimeUtils.formatDate(currentTime, "HH:mm")
			}
			R.id.review_note_date -> {
				val maxDate = Calendar.getInstance()
				// Opens on today, with dateCreatedCalendar and today as the other two bounds;
				// dateCreatedCalendar may be null.
				showDatePicker(Calendar.getInstance(), dateCreatedCalendar, maxDate)
			}
			R.id.review_note_time -> {
				val currentTime = Calendar.getInstance()
				TimePickerFragment.newInstance(currentTime).show(childFragmentManager, "TimePicker")
			}
			R.id.cancel_review_note -> {
				clearReviewNotesDescription()

				editActionReviewNotesBinding.subtitleText.isClickable = true
				editActionReviewNotesBinding.infoContainer.visibility = View.GONE
			}

			R.id.complete_action ->// Without the care plan's resource definition, warn before going on
			{
				if (areInputFieldsValid()) {
					val localDocument = editCarePlanViewModel.getLocalEditCarePlan()

					val masterId = localDocument?.carePlanMasterGuid
					var isUpdateDocument = false

					// The confirmation dialog opens only when the master guid is set and a
					// resource definition exists for it. Otherwise the warning dialog is shown
					// under its own request code.
					if (!masterId.isNullOrEmpty()) {
						val definitionsXml = editCarePlanViewModel.getCarePlanResourceDefinition(masterId)
						if (definitionsXml != null) {
							isUpdateDocument = true
						}
					}

					if (isUpdateDocument) {
						showNotesDialog()
					} else {
						val safetountryMessage = careRecordActivity.getString(R.string.care_plan_resource_error_title)
						val messageDialog = this.getString(R.string.care_plan_resource_warning_msg, resources.getString(R.string.action_lower))
						val negative = careRecordActivity.getString(R.string.yes_continue)
						val positive = careRecordActivity.getString(R.string.no_cancel)

						showDialog(safetountryMessage, messageDialog, negative, positive, RequestCode.REQ_CODE_END_CARE_PLAN_WARNING_DIALOG.value)
					}
				}
			}
			R.id.organisations_layout -> {
				val organisations = editCarePlanViewModel.getOrganisations()
				// The picker takes an ArrayList, and this cast fails at runtime if another List
				// type comes back.
				showEditActionPicker(organisations as ArrayList<out Parcelable>, ItemPickerType.Organisations)
			}
			R.id.code_layout -> {
				val patient = UserSessionCache.getPatient()
				// With no patient in the session cache, this click does nothing.
				if (patient != null) {
					val codes = editCarePlanViewModel.getCodes()
					showEditActionPicker(codes as ArrayList<out Parcelable>, ItemPickerType.Code)
				}
			}
			R.id.organisation_person_layout -> {
				// initialState must hold a CareRecordStore, or this cast throws.
				val persons = (carePlanActionViewModel.initialState.get() as CareRecordStore).getPersons()
				showEditActionPicker(persons as ArrayList<out Parcelable>, ItemPickerType.OrganisationPerson)
			}
			R.id.linked_documents_layout -> {
				val patient = careRecordActivity.patientDetails

				// Without patient details or their documents, no dialog opens.
				val patientDocuments = patient?.let { editCarePlanViewModel.getDocuments(it.internalId) }
				if (patientDocuments != null) {
					val documents = carePlanActionViewModel.getSelectedActionLinkedDocuments()
					// matchProblems is given the patient's documents and the ones already linked;
					// its result fills the unlinked list.
					val unLinkedDocuments = CarePlanListUtils.converter.matchProblems(patientDocuments, documents ?: ArrayList()) as ArrayList<out Parcelable>
					val linkedDocuments = carePlanActionViewModel.getSelectedActionLinkedDocuments() as ArrayList<out Parcelable>?
					DocumentsDialogFragment.Factory.newInstance(unLinkedDocuments, linkedDocuments ?: ArrayList()).show(childFragmentManager, "TimePicker")
				}
			}
			R.id.action_save -> {
				careRecordActivity.hideKeyboard(view)

				if (areInputFieldsValid()) {
					// Nothing is saved unless areInputFieldsValid passes.
					saveCarePlanAction(false, null)
				}
			}
			R.id.patient_associate_layout -> {
				val patientAssociates = getPatientAssociates()
				if (patientAssociates != null) {
					showConsultationTypePicker(patientAssociates as ArrayList<out Parcelable>, ItemPickerType.PatientAssociate)
				}
			}
			R.id.target_team_layout -> {
				val mTeams = editCarePlanViewModel.getTeams()
				showEditActionPicker(mTeams as ArrayList<out Parcelable>, ItemPickerType.TargetTeams)
			}
			R.id.responsible_service_layout -> {
				val mService = editCarePlanViewModel.getServices()
				showEditActionPicker(mService as ArrayList<out Parcelable>, ItemPickerType.ResponsibleService)
			}
			R.id.measured_new_value_date -> {
				val maxDate = Calendar.getInstance()

				// Falls back to today when nothing has been stored under this key.
				val newValueDateCal = editCarePlanViewModel.state.get<Calendar>("selectedActionMeasuredNewValueDate_Calendar") ?: Calendar.getInstance()

				showDatePicker(newValueDateCal, null, maxDate)
			}
			R.id.measured_target_date -> {
				val maxDate = Calendar.getInstance()
				val targetDateCal = editCarePlanViewModel.state.get<Calendar>("selectedActionMeasuredTargetDate") ?: Calendar.getInstance()

				// Unlike the other date fields, today goes in the second bound position and the
				// third is null.
				showDatePicker(targetDateCal, maxDate, null)
			}
			R.id.template_layout -> {
				val templateHeaders = editCarePlanViewModel.getStore().getTemplateHeaders()
				showConsultationTypePicker(templateHeaders as ArrayList<out Parcelable>, ItemPickerType.TemplateHeader)
			}
			// Has the same effect as the target_team_layout branch.
			R.id.target_team_value -> {
				val mTeams = editCarePlanViewModel.getTeams()
				showEditActionPicker(mTeams as ArrayList<out Parcelable>, ItemPickerType.TargetTeams)
			}
			// Has the same effect as the responsible_service_layout branch.
			R.id.responsible_service_value -> {
				val mService = editCarePlanViewModel.getServices()
				showEditActionPicker(mService as ArrayList<out Parcelable>, ItemPickerType.ResponsibleService)
			}
			R.id.date_created -> {
				val maxDate = Calendar.getInstance()

				val dateCreatedCal = editCarePlanViewModel.state.get<Calendar>("selectedActionDateCreatedCalendar") ?: Calendar.getInstance()

				showDatePicker(dateCreatedCal, null, maxDate)
			}
			R.id.value_history -> {
				val selectedValueEntry = editCarePlanViewModel.getLoadedValueEntry()
				// Value history opens only once a value entry is loaded.
				if (selectedValueEntry != null) {
					val fragment = ValueHistoryFragment.ValueHistoryFactory.newInstance(selectedValueEntry)
					careRecordActivity.replaceFragment(R.id.fragment_container, fragment, "CareRecordHistory", true)
				}
			}
		}
	}
}
