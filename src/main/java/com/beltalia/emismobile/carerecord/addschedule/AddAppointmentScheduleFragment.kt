/*
 * Shows a form for creating or editing a local patient schedule and writes the result back to the
 * care record store. onCreate loads the lookup lists (slot types, locations, services, templates
 * and closed care episodes), puts prompt entries at index 0 and decides between edit and create
 * mode from the arguments. onViewCreated binds the views, attaches the spinner adapters and, in
 * edit mode, selects the stored values. The Done action checks the fields in a fixed order, then
 * writes the form into localPatientSchedules through buildSchedule and saveSchedule, or first asks
 * for confirmation in an AlertDialogFragment whose answer arrives in onResult. Back and cancel
 * compare the form with the backing schedule and offer to discard or save as draft. mClickedDate
 * and selectedAppointDate hold the predicted date, which calculatePredictedScheduleDate fills from
 * the recurrence rule and the date picker can overwrite.
 */
package com.beltalia.emismobile.carerecord.addschedule

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.LocationSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.common.util.EntityFactory
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.databinding.FragmentAddAppointmentScheduleBinding
import com.beltalia.emismobile.carerecord.adapter.CareEpisodeAdapter
import com.beltalia.emismobile.carerecord.adapter.ScheduleServiceAdapter
import com.beltalia.emismobile.carerecord.adapter.SlotTypeAdapter
import com.beltalia.emismobile.carerecord.adapter.TimeBandAdapter
import com.beltalia.emismobile.carerecord.model.TextItem
import com.beltalia.emismobile.carerecord.recurrence.RecurrenceCalculator
import com.beltalia.emismobile.carerecord.recurrence.TimeBand
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.CareEpisode
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.PatientOutcomeParams
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.RecurrencePattern
import com.beltalia.emismobile.entities.ScheduleTemplate
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.SlotType
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.entities.enums.PatientOutcomeEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.SessionStore
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisEditText
import com.beltalia.emismobile.framework.view.EmisTextView
import com.google.gson.JsonObject
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The fragment is its own listener for date picks, clicks, spinner selections, radio changes,
 * template picks (Consumer), the Action callback and dialog results, so all of these handlers
 * share the same fields. Create it through newInstance, because onCreate calls requireArguments
 * and throws when no arguments bundle is set.
 */
class AddAppointmentScheduleFragment : Fragment(), DatePickerDialog.OnDateSetListener, View.OnClickListener,
    AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, Consumer<IDisplayText>, Action,
    BaseDialogFragment.DialogResultListener {

    /**
     * Holds the schedule being edited, or a new one made in onCreate. buildSchedule changes this
     * same object in place and returns it, and the change checks compare the form against its
     * stored values.
     */
    private var localPatientSchedules: LocalPatientSchedule? = null
    /**
     * Holds the templates offered in the picker. In edit mode, when the schedule has a recurrence
     * rule but no template, onCreate appends one extra item built from that rule.
     */
    private var scheduleTemplateList: ArrayList<TextItem>? = null
    /**
     * Holds the current template choice. A custom template has an empty key and selected set to
     * true. label carries the recurrence rule JSON, which calculatePredictedScheduleDate prefers
     * over the schedule's stored rule.
     */
    private var selectedTemplate: TextItem? = null
    private var saveButtonClicked: Boolean = false
    /**
     * Read from the arguments. When true, saves insert instead of update, a successful save is
     * handed to the activity's onLocalSchedule, and templates are marked isPreDefined.
     */
    private var isPreDefinedSchedules = false
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already use it.
     */
    private var addAppointmentScheduleActivity: CareRecordActivity? = null
    private var mScheduleDate: EditText? = null
    private var mScheduleEndDate: EditText? = null
    /**
     * Holds the id of the last clicked view. onDateSet reads it to decide whether the picked date
     * belongs to the start date or to the predicted date.
     */
    private var mClickedViewId = 0
    /**
     * Holds the schedule start date shown in mScheduleDate. The date picker changes only its year,
     * month and day.
     */
    private var mVisitDate: Calendar? = null
    /**
     * Holds the predicted date. calculatePredictedScheduleDate replaces it with the calculator's
     * result, which may be null, so onClick recreates it before opening the picker.
     */
    private var mClickedDate: Calendar? = null
    /**
     * Holds the start date in "yyyy-MM-dd'T'HH:mm:ss". buildSchedule saves it as startDate, and
     * hasDataSaved compares it with startDate to detect an edit.
     */
    private var selectedScheduleDate: String? = null
    /**
     * Holds the predicted date in the same ISO pattern. It starts empty and is set by
     * calculatePredictedScheduleDate, by updateEndDate, or by onCreate from a stored predicted
     * date.
     */
    private var selectedAppointDate: String? = ""
    private var mCareEpisodeSpinner: AppCompatSpinner? = null
    private var mTimeBandSpinner: AppCompatSpinner? = null
    private var mSlotTypesSpinner: AppCompatSpinner? = null
    private var mLocationSpinner: AppCompatSpinner? = null
    private var mScheduleReferencedSpinner: AppCompatSpinner? = null
    private var mSearchTemplatesEditText: TextInputEditText? = null
    /**
     * Holds every TimeBand value in declaration order. The time band spinner's position indexes
     * straight into this array, and there is no prompt entry.
     */
    private var timeBands: Array<TimeBand>? = null
    /**
     * Holds the slot types. onViewCreated puts a prompt at index 0, so position 0 in the slot type
     * spinner means nothing has been chosen.
     */
    private var slotTypes: ArrayList<SlotType>? = null
    /**
     * Holds the locations, with the prompt at index 0 when the list is not empty. It is the only
     * list saved in onSaveInstanceState.
     */
    private var locations: ArrayList<Location>? = null
    /**
     * Holds the services. onCreate inserts a prompt Service at index 0, which the Done check
     * treats as "no service".
     */
    private var services: ArrayList<Service>? = null
    private var mScheduleEndTime: TextView? = null
    private var mAppointTime: TextView? = null
    private var mAppointmentNotes: TextView? = null
    private var mAppointDate: TextView? = null
    private var mFrequencyRadioGroup: RadioGroup? = null
    private var mFrequencyNoneRadio: RadioButton? = null
    private var mFrequencyDayRadio: RadioButton? = null
    private var mFrequencyWeeklyRadio: RadioButton? = null
    private var mRepeatDurationEditText: EmisEditText? = null
    private var mRepeatIntervalEditText: EmisEditText? = null
    private var mNotesLabel: EmisTextView? = null
    private var mRepeatDurationLabel: EmisTextView? = null
    private var mReasonEdittext: EmisMobileTextInputEditText? = null
    private var mAppointmentNotesEdittext: EmisMobileTextInputEditText? = null
    private var mServiceAdapter: ScheduleServiceAdapter? = null
    private var mCareEpisodeAdapter: CareEpisodeAdapter? = null
    private var mTimeBandAdapter: TimeBandAdapter? = null
    private var mSlotTypeAdapter: SlotTypeAdapter? = null
    private var mLocationAdapter: LocationSpinnerAdapter? = null
    /**
     * True when the arguments carried an existing schedule. It selects update over insert, the
     * edit title, and restoring selections in onViewCreated.
     */
    private var isScheduleEditing = false
    /**
     * Set by each spinner selection and date change. Every event overwrites it, so it reflects
     * only the most recent one. It feeds hasDataInsertedOrChanged for new schedules.
     */
    private var isFieldChanged = false
    private var mCustomTemplateLayout: LinearLayout? = null
    private var mCustomTemplateLink: TextView? = null
    private var serviceSelectionErrorTextView: TextView? = null
    private var travelDurationError: TextView? = null
    private var visitDurationError: TextView? = null
    private var frequencyError: TextView? = null
    private var templateError: TextView? = null
    private var appointmentDateError: TextView? = null
    private var slotTypeError: TextView? = null
    private var mCareEpisodeSpinnerErrorTextView: TextView? = null
    private var mRequiredFieldLabel: TextView? = null
    /**
     * Loaded only when isDrAvailable is true and the activity has a slot. It gets a prompt wrapper
     * at index 0, so a size of 1 means there are no real episodes.
     */
    private var careEpisodeList: ArrayList<CareEpisodeWrapper>? = null
    private var mCareEpisodeLayout: LinearLayout? = null
    private var mCareEpisodeLabel: TextView? = null
    /**
     * Taken from AppUtils.hasActiveSession. It gates the care episode views, their validation, the
     * service-mismatch prompt and the care episode fields in buildSchedule.
     */
    private var isDrAvailable: Boolean = false
    /**
     * Mirrors the session setting isPredictedVisitDurationMandatory. When true, the visit duration
     * field is marked as required and Done refuses to save while it is empty.
     */
    private var showVisitDuration: Boolean = false
    /**
     * Mirrors the session setting isPredictedTravelTimeMandatory, with the same effect on the
     * travel time field.
     */
    private var showTravelTime: Boolean = false
    /**
     * True when the edited schedule's templateName matches a key in scheduleTemplateList, ignoring
     * case. updateTemplateView then hides the custom template layout.
     */
    private var isExistingTemplate: Boolean = false
    private var store: CareRecordStore? = null
    private var mScheduleEndDateLabel: TextView? = null
    /**
     * Holds the care episode id at the start of an edit. showOutcomesOrClose compares it with the
     * final choice to decide whether earlier outcomes are reset.
     */
    private var initialCareEpisodeId: String? = ""
    /**
     * Assigned in onCreateView. Any access before the view is created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fragmentAddAppointmentScheduleBinding: FragmentAddAppointmentScheduleBinding

    /**
     * Called when a template is picked in the ItemPickerDialog. The cast throws if the item is not
     * a TextItem. The predicted date is then recalculated from the new template's label, and the
     * template field and predicted date text are refreshed.
     */
    override fun accept(item: IDisplayText?) {
        val currentScheduler = item as IDisplayText?
        selectedTemplate = currentScheduler as TextItem
        localPatientSchedules?.predictedDate = calculatePredictedScheduleDate()
        refreshScheduleViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { AnalyticsHelper.trackScreen(it, "Add AppointmentSchedule Screen") }
        this.store = getStore()
        // All state is set up on every creation. When the fragment is recreated with saved
        // state, the location list is restored from it.
        run {
            // The activity is already set here because onAttach runs before onCreate.
            addAppointmentScheduleActivity?.invalidateOptionsMenu()
            localPatientSchedules = requireArguments().getParcelable("localPatientSchedules")
            isPreDefinedSchedules = requireArguments().getBoolean("isPreDefinedSchedules")
            isDrAvailable = AppUtils.hasActiveSession()
            store = getStore()
            // filterNotNullTo copies the store result into a new ArrayList without null entries,
            // so the prompt can be inserted at index 0 safely.
            slotTypes = store?.getSlotTypes()?.filterNotNullTo(ArrayList())
            // On a fresh start the locations come from the store and get a prompt at index 0.
            // After recreation, the saved list already contains that prompt.
            if (savedInstanceState == null) {
                locations = store?.getLocations()?.filterNotNullTo(ArrayList())
                if (locations == null) {
                    locations = ArrayList()
                }
                if (locations?.isNotEmpty() == true) {
                    val firstLocationName = locations?.get(0)?.displayName
                    val locationPrompt =
                        addAppointmentScheduleActivity?.resources?.getString(R.string.select_location)
                    // Skips the insert when the first entry already shows the prompt text, so the
                    // prompt appears at most once at the head of the list.
                    if (firstLocationName != locationPrompt) {
                        locations?.add(0, EntityFactory.createLocation(resources.getString(R.string.select_location)))
                    }
                }
            } else {
                // If the saved bundle lacks the list, locations stays null and onViewCreated
                // leaves the location spinner without an adapter.
                locations = savedInstanceState?.getParcelableArrayList("locationList")
            }
            scheduleTemplateList = store?.getScheduleTemplates()
            services = store?.getServices()?.filterNotNullTo(ArrayList())
            if (isDrAvailable) {
                val slot = addAppointmentScheduleActivity?.slot
                if (slot != null) {
                    // Only closed care episodes for the slot's patient are offered. Without a slot
                    // the list stays null, and no prompt is added further down.
                    careEpisodeList = store?.getClosedCareEpisodes(slot.patientId)?.filterNotNullTo(ArrayList())
                }
            }

            if (null != localPatientSchedules) {
                isScheduleEditing = true
                val tempTemplateName = localPatientSchedules?.templateName
                // Must run after scheduleTemplateList is loaded above, otherwise the match would
                // always be false.
                isExistingTemplate =
                    if (null == tempTemplateName) false else isCustomScheduerExists(
                        tempTemplateName
                    )
                if (null != localPatientSchedules?.careEpisodeId) {
                    initialCareEpisodeId = localPatientSchedules?.careEpisodeId
                }
            } else {
                localPatientSchedules = LocalPatientSchedule()
                // A new schedule gets a random localScheduleId. Later outcome resets and outcome
                // actions use it to refer to the schedule.
                localPatientSchedules?.localScheduleId = UUID.randomUUID().toString()
            }

            val template = localPatientSchedules?.scheduleTemplate
            if (template != null) {
                val tempTextItem = TextItem()
                // Rebuilds the picker item for a stored template. A custom template gets an empty
                // key and selected set to true, which makes updateTemplateView narrow the field
                // and show the custom template layout.
                tempTextItem.key = if (template.isCustom) "" else template.name
                tempTextItem.displayText = template.description
                tempTextItem.selected = template.isCustom
                selectedTemplate = tempTextItem
            }

            timeBands = TimeBand.values()
            mVisitDate = Calendar.getInstance()
            // The stored start date is parsed with the ISO pattern. With no start date, the
            // current time is used.
            val visitDate = if (null != localPatientSchedules?.startDate) DateTimeUtils.parseDate(
                localPatientSchedules?.startDate, "yyyy-MM-dd'T'HH:mm:ss"
            ) else Calendar.getInstance().time

            selectedScheduleDate = DateTimeUtils.formatDate(visitDate, "yyyy-MM-dd'T'HH:mm:ss")
            if (null != visitDate) {
                mVisitDate?.time = visitDate
            }
            mClickedDate = Calendar.getInstance()
            // With feature 7 off, the predicted date is derived from the recurrence rule and its
            // field is disabled in onViewCreated. With it on, the user may pick the date.
            if (!UserFeatureFlags.isFeature7Enabled()) {
                localPatientSchedules?.isPredictedEnabled = false
                localPatientSchedules?.predictedDate = calculatePredictedScheduleDate()
            } else {
                localPatientSchedules?.isPredictedEnabled = true
            }

            val predictedDate = if (null != localPatientSchedules?.predictedDate) DateTimeUtils.parseDate(
                localPatientSchedules?.predictedDate, "yyyy-MM-dd'T'HH:mm:ss"
            ) else null
            // selectedAppointDate and mClickedDate take the stored predicted date only when it
            // parses to a date. Otherwise they keep the values set above.
            if (null != mClickedDate && null != predictedDate) {
                selectedAppointDate = DateTimeUtils.formatDate(predictedDate, "yyyy-MM-dd'T'HH:mm:ss")
                mClickedDate?.time = predictedDate
            }

            val service = Service()
            service.displayName = resources.getString(R.string.select_service)
            // The service prompt goes at index 0. The Done check treats position 0 as "no service
            // selected".
            services?.add(0, service)

            if (isDrAvailable) {
                val careEpisodeWrapper = CareEpisodeWrapper()
                val episode = CareEpisode()
                episode.name = resources.getString(R.string.select_care_episode)
                careEpisodeWrapper.episode = episode
                // careEpisodeList may still be null here when the activity had no slot, and then
                // no prompt is added.
                careEpisodeList?.add(0, careEpisodeWrapper)
            }

            // Adding the edited schedule's own recurrence as a custom template
            if (isScheduleEditing && null != localPatientSchedules?.scheduleRecurrenceRule) {
                val recurrenceRule = localPatientSchedules?.scheduleRecurrenceRule
                // Applies only when no template was rebuilt from scheduleTemplate above, so an
                // existing template is not replaced.
                if (recurrenceRule!!.length >= 0 && selectedTemplate == null) {
                    val scheduleTemplate = ScheduleTemplate()
                    // The stored rule string is kept twice: parsed into a JsonObject as
                    // recurrencePattern, and raw as recurrenceRule.
                    scheduleTemplate.recurrencePattern = JsonUtils.fromJson<JsonObject?>(recurrenceRule, JsonObject::class.java)
                    scheduleTemplate.recurrenceRule = recurrenceRule
                    scheduleTemplate.description = localPatientSchedules?.templateDescription
                    localPatientSchedules?.let { scheduleTemplate.repeatCount = it.repeatCount }

                    // createTemplateItem also writes this template into localPatientSchedules.
                    // Passing false keeps the stored predicted date instead of recalculating it.
                    val tempNewTextItem = createTemplateItem(scheduleTemplate, false)
                    selectedTemplate = tempNewTextItem
                    scheduleTemplateList?.let { it.add(it.size, tempNewTextItem) }
                }
            }
        }
    }

    /**
     * Checks whether any picker item's key equals the given name, ignoring case. Returns false
     * when the list is null or empty.
     */
    private fun isCustomScheduerExists(selected: String): Boolean {
        if (null != scheduleTemplateList && scheduleTemplateList!!.isNotEmpty()) {
            for (textItem in scheduleTemplateList!!) {
                if (textItem.key.equals(selected, ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding must exist before onViewCreated, which reads every view from it.
        fragmentAddAppointmentScheduleBinding =
            FragmentAddAppointmentScheduleBinding.inflate(layoutInflater, container, false)
        return fragmentAddAppointmentScheduleBinding.root
    }

    /**
     * Changes only the year, month and day and keeps the time of day. monthOfYear is zero-based,
     * as both DatePicker and Calendar.MONTH use 0 to 11.
     */
    private fun setDate(calendar: Calendar?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        calendar?.set(Calendar.YEAR, year)
        calendar?.set(Calendar.MONTH, monthOfYear)
        calendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the locations are saved. Everything else is rebuilt in onCreate from the arguments
        // and the store.
        outState.putParcelableArrayList("locationList", locations)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mScheduleDate = fragmentAddAppointmentScheduleBinding.scheduleStartDate
        mScheduleEndDate = fragmentAddAppointmentScheduleBinding.scheduleEndDate
        mScheduleEndDateLabel = fragmentAddAppointmentScheduleBinding.scheduleEndDateLabel

        // The care episode views are bound only when a session is active. Otherwise
        // mCareEpisodeSpinner stays null and every care episode step is skipped.
        if (isDrAvailable) {
            mCareEpisodeLayout = fragmentAddAppointmentScheduleBinding.careEpisodeLayout
            mCareEpisodeLabel = fragmentAddAppointmentScheduleBinding.careEpisodeLabel
            mCareEpisodeSpinner = fragmentAddAppointmentScheduleBinding.careEpisodeSpinner
            mCareEpisodeLayout?.visibility = View.VISIBLE
            mCareEpisodeSpinner?.onItemSelectedListener = this
            mCareEpisodeLabel?.let { it.text = getRedDotColouredString(it.text.toString()) }
        }

        mTimeBandSpinner = fragmentAddAppointmentScheduleBinding.timeBandSpinner
        // Each spinner reports to onItemSelected, which hides that spinner's error and sets
        // isFieldChanged.
        mTimeBandSpinner?.onItemSelectedListener = this
        mSlotTypesSpinner = fragmentAddAppointmentScheduleBinding.slotTypeSpinner
        mSlotTypesSpinner?.onItemSelectedListener = this
        mLocationSpinner = fragmentAddAppointmentScheduleBinding.locationSpinner
        mLocationSpinner?.onItemSelectedListener = this
        mScheduleReferencedSpinner = fragmentAddAppointmentScheduleBinding.serviceSpinner
        mScheduleReferencedSpinner?.onItemSelectedListener = this
        mSearchTemplatesEditText = fragmentAddAppointmentScheduleBinding.templateSearch
        mScheduleEndTime = fragmentAddAppointmentScheduleBinding.scheduleEndTimeLabel
        mAppointTime = fragmentAddAppointmentScheduleBinding.appointTimeLabel
        mAppointmentNotes = fragmentAddAppointmentScheduleBinding.appointmentNotesLabel
        mAppointDate = fragmentAddAppointmentScheduleBinding.appointDateLabel
        mFrequencyRadioGroup = fragmentAddAppointmentScheduleBinding.frequencyRadioGroup
        mFrequencyRadioGroup?.setOnCheckedChangeListener(this)
        mFrequencyNoneRadio = fragmentAddAppointmentScheduleBinding.frequencyNone
        mFrequencyDayRadio = fragmentAddAppointmentScheduleBinding.frequencyDay
        mFrequencyWeeklyRadio = fragmentAddAppointmentScheduleBinding.frequencyWeekly
        // mRepeatDurationEditText is the visit duration field and mRepeatIntervalEditText is the
        // travel time field. Each gets a watcher that can hide its own error.
        mRepeatDurationEditText = fragmentAddAppointmentScheduleBinding.visitDuration
        mRepeatDurationEditText?.addTextChangedListener(VisibilityWatcher(mRepeatDurationEditText))
        mRepeatIntervalEditText = fragmentAddAppointmentScheduleBinding.travelTime
        mRepeatIntervalEditText?.addTextChangedListener(VisibilityWatcher(mRepeatIntervalEditText))
        // mRepeatDurationLabel is bound to the travel time label and mNotesLabel to the visit
        // duration label. The required markers below rely on that pairing.
        mRepeatDurationLabel = fragmentAddAppointmentScheduleBinding.travelTimeLabel
        mNotesLabel = fragmentAddAppointmentScheduleBinding.visitDurationLabel
        mReasonEdittext = fragmentAddAppointmentScheduleBinding.reason
        mAppointmentNotesEdittext = fragmentAddAppointmentScheduleBinding.notes
        mCustomTemplateLayout = fragmentAddAppointmentScheduleBinding.customTemplateLayout
        mCustomTemplateLink = fragmentAddAppointmentScheduleBinding.customTemplateLink
        mRequiredFieldLabel = fragmentAddAppointmentScheduleBinding.requiredFieldLabel
        mSearchTemplatesEditText?.setOnClickListener(this)
        mScheduleDate?.setOnClickListener(this)
        mCustomTemplateLink?.setOnClickListener(this)

        serviceSelectionErrorTextView = fragmentAddAppointmentScheduleBinding.serviceError
        frequencyError = fragmentAddAppointmentScheduleBinding.frequencyError
        templateError = fragmentAddAppointmentScheduleBinding.templateError
        appointmentDateError = fragmentAddAppointmentScheduleBinding.appointmentDateError
        slotTypeError = fragmentAddAppointmentScheduleBinding.slotTypeError
        mCareEpisodeSpinnerErrorTextView = fragmentAddAppointmentScheduleBinding.careEpisodeError
        visitDurationError = fragmentAddAppointmentScheduleBinding.visitDurationError
        travelDurationError = fragmentAddAppointmentScheduleBinding.travelTimeError

        mCustomTemplateLink?.setOnEditorActionListener(null)

        // The predicted date can only be edited when feature 7 is active
        if (UserFeatureFlags.isFeature7Enabled()) {
            mScheduleEndDateLabel?.setText(R.string.predicted_schedule_date)
            mScheduleEndDate?.setOnClickListener(this)
        } else {
            mScheduleEndDate?.isEnabled = false
        }

        // Each of these labels must have at least one character, because the colouring covers the
        // last character.
        mScheduleEndTime?.let { it.text = getRedDotColouredString(it.text.toString()) }
        mAppointmentNotes?.let { it.text = getRedDotColouredString(it.text.toString()) }
        mAppointDate?.let { it.text = getRedDotColouredString(it.text.toString()) }
        mAppointTime?.let { it.text = getRedDotColouredString(it.text.toString()) }
        mRequiredFieldLabel?.let { it.text = getRedDotColouredString(it.text.toString()) }
        // Both flags are false when there is no user, no session or no schedule settings.
        showVisitDuration = if (getScheduleSettings() != null) getScheduleSettings()?.isPredictedVisitDurationMandatory == true else false
        showTravelTime = if (getScheduleSettings() != null) getScheduleSettings()?.isPredictedTravelTimeMandatory == true else false

        // Marking the duration labels as required
        if (showTravelTime) {
            mRepeatDurationLabel?.let {
                val requiredString = getString(R.string.predicted_travel_time)
                it.text = AppUtils.markRequired(requiredString)
            }
        }
        if (showVisitDuration) {
            mNotesLabel?.let {
                val visitDurationRequiredTxt = getString(R.string.predicted_visit_duration)
                it.text = AppUtils.markRequired(visitDurationRequiredTxt)
            }
        }

        // services already contains the prompt whenever the store returned a list. The adapter is
        // created only while the activity is attached.
        if (services?.isNotEmpty() == true) {
            mServiceAdapter = if (addAppointmentScheduleActivity != null) {
                ScheduleServiceAdapter(addAppointmentScheduleActivity!!, services!!)
            } else {
                null
            }
            mScheduleReferencedSpinner?.adapter = mServiceAdapter
        }

        if (isDrAvailable) {
            if (careEpisodeList?.isNotEmpty() == true) {
                mCareEpisodeAdapter = if (addAppointmentScheduleActivity != null) {
                    CareEpisodeAdapter(addAppointmentScheduleActivity!!, careEpisodeList!!)
                } else {
                    null
                }
                mCareEpisodeSpinner?.adapter = mCareEpisodeAdapter
                // A size of 2 means the prompt plus exactly one episode, so that episode is
                // preselected.
                if (careEpisodeList?.size == 2) {
                    mCareEpisodeSpinner?.setSelection(1)
                }
            }
        }

        // Called here for new schedules, and called again after an edited schedule's template is
        // matched further down.
        refreshScheduleViews()
        setVisitText(mScheduleDate, mVisitDate?.time)
        if (timeBands?.isNotEmpty() == true) {
            mTimeBandAdapter = if (addAppointmentScheduleActivity != null) {
                TimeBandAdapter(addAppointmentScheduleActivity!!, timeBands!!)
            } else null

            mTimeBandSpinner?.adapter = mTimeBandAdapter
        }

        // The slot type prompt is added here rather than in onCreate. onViewCreated can run again
        // for the same instance when the view is recreated, so the check keeps a second prompt
        // out.
        if (slotTypes?.isNotEmpty() == true) {
            val comparedString = slotTypes?.get(0)?.displayName
            val slotTypePrompt = addAppointmentScheduleActivity?.resources?.getString(R.string.select_slot_type)
            if (comparedString != slotTypePrompt) {
                slotTypes?.add(
                    0,
                    EntityFactory.createSlotType(
                        addAppointmentScheduleActivity?.resources?.getString(R.string.select_slot_type)
                    )
                )
            }

            slotTypes?.let { types ->
                mSlotTypeAdapter = if (addAppointmentScheduleActivity != null) {
                    SlotTypeAdapter(addAppointmentScheduleActivity!!, types)
                } else {
                    null
                }
                mSlotTypesSpinner?.adapter = mSlotTypeAdapter
            }
        }

        if (null != locations) {
            if (addAppointmentScheduleActivity != null) {
                mLocationAdapter = LocationSpinnerAdapter(addAppointmentScheduleActivity!!, locations!!)
                mLocationSpinner?.adapter = mLocationAdapter
                // For a new schedule, the location whose code matches the stored user value is
                // preselected.
                if (!isScheduleEditing) {
                    if (SessionStore.getStoredUserValue() != null && mLocationAdapter != null) {
                        val location =
                            mLocationAdapter!!.findByCode(SessionStore.getStoredUserValue())
                        val pos = mLocationAdapter!!.getPosition(location)
                        mLocationSpinner?.setSelection(pos)
                    }
                }
            }
        }

        if (isScheduleEditing) {
            val timeBand = localPatientSchedules?.timeBand
            val templateName = localPatientSchedules?.templateName
            val serviceId = localPatientSchedules?.serviceId
            if (null != serviceId) {
                if (mServiceAdapter != null) {
                    val service = mServiceAdapter!!.findServiceById(serviceId)
                    val spinnerServiceIndex = mServiceAdapter!!.getPosition(service)
                    mScheduleReferencedSpinner?.setSelection(spinnerServiceIndex)
                }
            }

            if (isDrAvailable && null != localPatientSchedules?.careEpisodeId) {
                if (null != mCareEpisodeSpinner) {
                    val careEpisodeId = localPatientSchedules?.careEpisodeId
                    // The index stays at 0, the prompt, when the stored episode is not in the
                    // list. If ids repeat, the last match wins.
                    var index = 0

                    if (null != careEpisodeList) {
                        for (i in careEpisodeList!!.indices) {
                            val episodeId = careEpisodeList!![i].episode?.id
                            if (null != episodeId && episodeId == careEpisodeId) {
                                index = i
                            }
                        }
                    }
                    mCareEpisodeSpinner!!.setSelection(index)
                }
            }
            // Replaces selectedTemplate with the list item whose key matches templateName exactly.
            // Unlike isCustomScheduerExists, this match is case-sensitive.
            if (!TextUtils.isEmpty(templateName)) {
                if (null != scheduleTemplateList) {
                    for (j in scheduleTemplateList!!.indices) {
                        val scheduleTempName = scheduleTemplateList!![j].key
                        if (scheduleTempName != null && scheduleTempName == templateName) {
                            selectedTemplate = scheduleTemplateList!![j]
                        }
                    }
                }
            }
            refreshScheduleViews()

            // A missing or empty time band is stored as NONE so the lookup below finds a spinner
            // position.
            if (timeBand == null || timeBand.isEmpty()) {
                localPatientSchedules?.timeBand = TimeBand.NONE.value
            }

            if (mTimeBandAdapter != null) {
                val spinnerIndex =
                    mTimeBandAdapter!!.getPosition(TimeBand.fromValue(localPatientSchedules?.timeBand))
                mTimeBandSpinner?.setSelection(spinnerIndex)
            }

            if (null != localPatientSchedules?.slotTypeId) {
                if (mSlotTypeAdapter != null && mSlotTypesSpinner != null) {
                    val slotType =
                        mSlotTypeAdapter!!.findSlotTypeById(localPatientSchedules!!.slotTypeId!!)
                    mSlotTypesSpinner!!.setSelection(mSlotTypeAdapter!!.getPosition(slotType))
                }
            }

            if (null != localPatientSchedules?.locationId) {
                if (mLocationAdapter != null) {
                    val location =
                        mLocationAdapter!!.findByCode(localPatientSchedules!!.locationId)
                    val spinnerIndex = mLocationAdapter!!.getPosition(location)
                    mLocationSpinner?.setSelection(spinnerIndex)
                }
            }

            // trim drops leading and trailing characters up to the space character and turns null
            // into an empty string.
            mReasonEdittext?.setText(trim(localPatientSchedules?.reasonText()))
            mAppointmentNotesEdittext?.setText(trim(localPatientSchedules?.notesText()))

            val frequency = localPatientSchedules?.frequency
            // The stored frequency is compared with the radio buttons' label text, because
            // getSelectedFrequency saves the checked button's label.
            if (null != frequency) {
                if (mFrequencyNoneRadio?.text == frequency) {
                    mFrequencyNoneRadio?.isChecked = true
                } else if (mFrequencyDayRadio?.text == frequency) {
                    mFrequencyDayRadio?.isChecked = true
                } else if (mFrequencyWeeklyRadio?.text == frequency) {
                    mFrequencyWeeklyRadio?.isChecked = true
                }
            }

            setVisitText(mScheduleDate, mVisitDate?.time)
            // A visit duration of zero or less is shown as an empty field, and the travel time
            // below is handled the same way.
            if (null != localPatientSchedules && localPatientSchedules!!.visitDuration > 0) {
                mRepeatDurationEditText?.setText(localPatientSchedules?.visitDuration.toString())
            } else {
                mRepeatDurationEditText?.setText("")
            }

            if (null != localPatientSchedules && localPatientSchedules!!.travelTime > 0) {
                mRepeatIntervalEditText?.setText(localPatientSchedules?.travelTime.toString())
            } else {
                mRepeatIntervalEditText?.setText("")
            }
        }
    }

    /**
     * Shows mClickedDate in the predicted date field when a predicted date string exists.
     * Otherwise it shows the literal placeholder "dd-MMM-yyyy".
     */
    private fun setVisitDate() {
        if (!TextUtils.isEmpty(localPatientSchedules?.predictedDate)) {
            setVisitText(mScheduleEndDate, mClickedDate?.time)
        } else {
            mScheduleEndDate?.setText("dd-MMM-yyyy")
        }
    }

    /**
     * Shows only the Done item, whose action view is a TextView. Its clicks go to onClick, which
     * handles Done under R.id.action_done_text.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.action_refresh).isVisible = false
        menu.findItem(R.id.action_reset).isVisible = false
        menu.findItem(R.id.action_edit).isVisible = false
        val item = menu.findItem(R.id.action_done)
        item.isVisible = true
        val mDone = item.actionView as TextView
        mDone.text = addAppointmentScheduleActivity?.getString(R.string.done)
        mDone.setOnClickListener(this)
    }

    /**
     * The home button runs the same discard check as cancel. The keyboard is hidden first.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        AppUtils.hideKeyboardDelayed(view)
        return when (item.itemId) {
            android.R.id.home -> {
                onBackOrCancel()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        AppUtils.hideKeyboardDelayed(view)
        addAppointmentScheduleActivity?.invalidateOptionsMenu()
        // Options menu and retain-instance are requested on every resume, and
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again.
        setHasOptionsMenu(true)
        setRetainInstance(true)
        if (isScheduleEditing) {
            AppUtils.setActionBarTitle(
                addAppointmentScheduleActivity?.delegate?.supportActionBar,
                resources.getString(R.string.edit_schedule)
            )
        } else {
            AppUtils.setActionBarTitle(
                addAppointmentScheduleActivity?.delegate?.supportActionBar,
                resources.getString(R.string.add_schedule)
            )
        }
        addAppointmentScheduleActivity?.setActionBarIcon(ActionBarIconType.Back)
        addAppointmentScheduleActivity?.setDisplayHomeAsUp(true)
        addAppointmentScheduleActivity?.setFabVisible(true)
        // Called on each resume so the predicted date field matches mClickedDate after returning
        // from the custom template screen.
        setVisitDate()
        // Reconnects this fragment as the listener of a template picker that is already showing,
        // for example one restored by the fragment manager, so accept still receives the pick.
        val itemPicker = childFragmentManager.findFragmentByTag("dialog_custom_templates")
        if (itemPicker != null) {
            (itemPicker as ItemPickerDialog<IDisplayText, *>).listener = this
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not a CareRecordActivity.
        addAppointmentScheduleActivity = context as CareRecordActivity
    }

    override fun onClick(v: View) {
        AppUtils.hideKeyboardDelayed(view)
        // The id is stored before any picker opens, because onDateSet reads it to choose the
        // target field.
        mClickedViewId = v.id
        if (mClickedViewId == R.id.schedule_start_date) {
            // The start date picker allows today or later, with no upper bound. The predicted date
            // picker below uses the same limits.
            showDatePicker(mVisitDate, Calendar.getInstance(), null)
        } else if (mClickedViewId == R.id.schedule_end_date) {
            if (null == mClickedDate) {
                mClickedDate = Calendar.getInstance()
            }
            showDatePicker(mClickedDate, Calendar.getInstance(), null)
        } else if (mClickedViewId == R.id.custom_template_link) {
            if (addAppointmentScheduleActivity != null) {
                val customTemplateFragment = CustomScheduleTemplateFragment.newInstance(
                    localPatientSchedules?.scheduleTemplate, true
                )
                // The custom template screen replaces this one in fragment_container and is added
                // to the back stack, so back returns here.
                addAppointmentScheduleActivity?.showFragment(
                    R.id.fragment_container,
                    customTemplateFragment, "custom_schedule_template", true
                )
            }
        } else if (mClickedViewId == R.id.template_search) {
            templateError?.visibility = View.GONE
            val itemPicker = ItemPickerDialog.newSingleSelectInstance(scheduleTemplateList, null, ItemPickerType.CustomSchedules)
            val ft = childFragmentManager.beginTransaction()
            itemPicker.listener = this
            itemPicker.show(ft, "dialog_custom_templates")
        } else if (mClickedViewId == R.id.action_done_text) {
            if (mScheduleReferencedSpinner?.selectedItemPosition == 0) {
                serviceSelectionErrorTextView?.visibility = View.VISIBLE
                return
            }
            if (isDrAvailable && mCareEpisodeSpinner?.selectedItemPosition == 0) {
                mCareEpisodeSpinnerErrorTextView?.visibility = View.VISIBLE
                // More than one entry means at least one real episode exists beside the prompt, so
                // the message asks the user to choose one. Otherwise it asks the user to create
                // one.
                if (null != careEpisodeList && careEpisodeList!!.size > 1) {
                    mCareEpisodeSpinnerErrorTextView?.text = getString(R.string.select_care_episode_error)
                } else {
                    mCareEpisodeSpinnerErrorTextView?.text = getString(R.string.create_care_episode_error)
                }
                return
            }
            val templateText = mSearchTemplatesEditText?.text?.toString()
            // A null template field (no view) passes this check. Only an empty text stops the
            // save.
            if (templateText?.isEmpty() == true) {
                templateError?.visibility = View.VISIBLE
                return
            }
            // The predicted date must differ from the schedule date
            val isSameDate =
                if (null != mClickedDate && UserFeatureFlags.isFeature7Enabled()) {
                    DateTimeUtils.isSameDate(mClickedDate?.time, mVisitDate?.time)
                } else false
            if (isSameDate) {
                appointmentDateError?.visibility = View.VISIBLE
                return
            }
            if (showVisitDuration && TextUtils.isEmpty(mRepeatDurationEditText?.text)) {
                visitDurationError?.visibility = View.VISIBLE
                return
            }
            if (showTravelTime && TextUtils.isEmpty(mRepeatIntervalEditText?.text)) {
                travelDurationError?.visibility = View.VISIBLE
                return
            }
            if (isFrequencyUnselected()) {
                frequencyError?.visibility = View.VISIBLE
                return
            }
            if (mSlotTypesSpinner?.selectedItemPosition == 0) {
                slotTypeError?.visibility = View.VISIBLE
                return
            }
            // All errors that Done shows are hidden only after every check has passed.
            serviceSelectionErrorTextView?.visibility = View.GONE
            if (isDrAvailable) {
                mCareEpisodeSpinnerErrorTextView?.visibility = View.GONE
            }
            frequencyError?.visibility = View.GONE
            templateError?.visibility = View.GONE
            slotTypeError?.visibility = View.GONE
            appointmentDateError?.visibility = View.GONE
            // In edit mode, when nothing differs from the stored schedule, saving is skipped and
            // the outcome flow runs directly.
            if (isScheduleEditing && !dataChangedOrInserted()) {
                showOutcomesOrClose()
            } else {
                if (isDrAvailable) {
                    // Example: the episode's serviceId is "S1" and the selected service id is
                    // "S2", so a confirmation dialog opens. Saving is then deferred to onResult
                    // with REQ_CODE_SCHEDULE_SERVICE_CHANGE. A null on only one side also counts
                    // as a mismatch.
                    val careEpisodeServiceId: String? =
                        mCareEpisodeSpinner?.let { careEpisodeList?.get(it.selectedItemPosition)?.episode?.serviceId }
                    val referencedService: String? =
                        mScheduleReferencedSpinner?.let { services?.get(it.selectedItemPosition)?.id }
                    // Ask before saving when the care episode belongs to another service
                    if (careEpisodeServiceId != referencedService) {
                        // The episode is described by its wrapper's location value, in quotes, and
                        // the service by its displayName, in quotes.
                        val careEpisodeValue: String? = mCareEpisodeSpinner?.let {
                            "\"" + careEpisodeList?.get(it.selectedItemPosition)?.location + "\""
                        }
                        val thisReferencedListChanged: String? = mScheduleReferencedSpinner?.let {
                            "\"" + services?.get(it.selectedItemPosition)?.displayName + "\""
                        }
                        val eitherCSListsChanged = resources.getString(R.string.care_episode_alert)
                        // The alert format string takes two arguments, in this order: the episode
                        // text, then the service text.
                        val reasonToChange = String.format(
                            eitherCSListsChanged,
                            careEpisodeValue,
                            thisReferencedListChanged
                        )
                        AlertDialogFragment.newInstance(
                            getString(R.string.care_episode_alert_title),
                            reasonToChange,
                            getString(R.string.care_episode_alert_continue),
                            null,
                            getString(R.string.care_episode_alert_cancel),
                            RequestCode.REQ_CODE_SCHEDULE_SERVICE_CHANGE.value
                        ).show(childFragmentManager, "DiscardPopup")
                        return
                    }
                }
                saveSchedule()
                showOutcomesOrClose()
            }
        }
    }

    /**
     * Routes the picked date by mClickedViewId. A new start date also recalculates the predicted
     * date before showing it.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        if (mClickedViewId == R.id.schedule_start_date) {
            setDate(mVisitDate, year, monthOfYear, dayOfMonth)
            // checkDateChanged must run before setText, because it compares the new text with the
            // text currently shown.
            val mScheduleDateText = mVisitDate?.time?.let { SimpleDateFormat("EEE, d MMM yyyy", Locale.UK).format(it) }
            if (mScheduleDateText != null) {
                checkDateChanged(mScheduleDate, mScheduleDateText)
            }
            mScheduleDate?.setText(mScheduleDateText)

            selectedScheduleDate =
                mVisitDate?.time?.let { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).format(it) }
            // Replaces mClickedDate and selectedAppointDate with the recurrence result for the new
            // start date, so updateEndDate shows that date.
            calculatePredictedScheduleDate()
            updateEndDate()
        } else if (mClickedViewId == R.id.schedule_end_date) {
            // A manually picked predicted date changes only the predicted calendar, and the start
            // date is left alone.
            setDate(mClickedDate, year, monthOfYear, dayOfMonth)
            updateEndDate()
        }
    }

    /**
     * Shows mClickedDate in the predicted date field and stores its ISO form in
     * selectedAppointDate. It also marks the predicted date as enabled and gives predictedDate a
     * non-empty value, which setVisitDate checks. Nothing happens when mClickedDate is null.
     */
    private fun updateEndDate() {
        mClickedDate?.let {
            val date = SimpleDateFormat("EEE, d MMM yyyy", Locale.UK).format(it.time)
            checkDateChanged(mScheduleEndDate, date)
            mScheduleEndDate?.setText(date)
            // buildSchedule later copies this value into predictedDate when feature 7 is on.
            selectedAppointDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).format(it.time)
            localPatientSchedules?.isPredictedEnabled = true
            localPatientSchedules?.predictedDate = date
        }
    }

    /**
     * isFieldChanged becomes true when the shown text differs from the new date, and false when
     * they match.
     */
    private fun checkDateChanged(dateView: TextView?, date: String) {
        isFieldChanged = dateView?.text.toString() != date
    }

    /**
     * The Action callback follows the same path as back and cancel.
     */
    override fun run() {
        onBackOrCancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides the floating button that onResume shows.
        addAppointmentScheduleActivity?.setFabVisible(false)
    }

    /**
     * When anything changed, it asks whether to discard, save as draft or cancel. The answer
     * returns to onResult under REQ_CODE_DISCARD. With no changes, the screen is popped at once.
     */
    private fun onBackOrCancel() {
        AppUtils.hideKeyboardDelayed(view)
        if (dataChangedOrInserted()) {
            val alertFragment =
                AlertDialogFragment.newInstance(
                    getString(R.string.discard_changes_title),
                    getString(R.string.discard_changes_message),
                    resources.getString(R.string.discard),
                    resources.getString(R.string.save_as_draft),
                    resources.getString(R.string.cancel),
                    RequestCode.REQ_CODE_DISCARD.value
                )
            alertFragment.show(childFragmentManager, "DiscardPopup")
            return
        }
        addAppointmentScheduleActivity?.supportFragmentManager?.popBackStack()
    }

    /**
     * Returns true when a new form has input, an edited form differs from the schedule, or the
     * schedule is a draft. For example, reopening an unchanged draft still triggers the discard
     * prompt.
     */
    private fun dataChangedOrInserted(): Boolean {
        if (!hasDataInsertedOrChanged() && !hasDataSaved()) {
            if (localPatientSchedules?.isDraft != true) {
                return false
            }
        }
        return true
    }

    /**
     * Applies only to new schedules. Any non-empty text field, a checked frequency or a set
     * isFieldChanged counts as input. In edit mode it returns false.
     */
    private fun hasDataInsertedOrChanged(): Boolean {
        var hasDataSaved = true

        if (!isScheduleEditing) {
            when {
                (mRepeatDurationEditText?.text?.length ?: 0) > 0 -> {
                    return hasDataSaved
                }
                (mRepeatIntervalEditText?.text?.length ?: 0) > 0 -> {
                    return hasDataSaved
                }
                (mReasonEdittext?.text?.length ?: 0) > 0 -> {
                    return hasDataSaved
                }
                (mAppointmentNotesEdittext?.text?.length ?: 0) > 0 || !isFrequencyUnselected() || isFieldChanged -> {
                    return hasDataSaved
                }
                (mSearchTemplatesEditText?.text?.length ?: 0) > 0 -> {
                    return hasDataSaved
                }
            }
        }
        hasDataSaved = false
        return hasDataSaved
    }

    /**
     * In edit mode, the fields are compared with the stored schedule in turn, and the first
     * difference returns true. In both modes, it then returns false only when both durations equal
     * the stored values and saveButtonClicked is false.
     */
    private fun hasDataSaved(): Boolean {
        if (isScheduleEditing) {
            if (hasServiceChanged()) {
                return true
            }

            // An unchecked group gives an empty string, which differs from any stored label.
            if (getSelectedFrequency() != localPatientSchedules?.frequency) {
                return true
            }

            // The template is compared only when the selected item has a key, and a custom
            // template's key is an empty string.
            if (null != selectedTemplate && null != selectedTemplate?.key) {
                if (selectedTemplate?.key != localPatientSchedules?.templateName) {
                    return true
                }
            }

            if (selectedScheduleDate != localPatientSchedules?.startDate) {
                return true
            }

            if (UserFeatureFlags.isFeature7Enabled() && selectedAppointDate != localPatientSchedules?.predictedDate) {
                return true
            }

            if (null != localPatientSchedules?.timeBand) {
                // The spinner's selected item is compared with the TimeBand that the stored value
                // maps to.
                val selectedTimeBand = mTimeBandSpinner?.selectedItem
                val initialTimeBand = TimeBand.fromValue(localPatientSchedules?.timeBand)
                if (selectedTimeBand != initialTimeBand) {
                    return true
                }
            }

            if (hasSlotTypeChanged()) {
                return true
            } else if (hasLocationChanged()) {
                return true
            } else if (hasCareEpisodeChanged()) {
                return true
            }

            val mReasonTxt = mReasonEdittext?.text.toString()
            if (mReasonTxt != localPatientSchedules?.reasonText()) {
                return true
            }

            val mNotesTxt = mAppointmentNotesEdittext?.text.toString()
            if (mNotesTxt != localPatientSchedules?.notesText()) {
                return true
            }
        }

        // Example: stored visit duration 30 with field "30", and stored travel time 0 with an
        // empty field (which counts as 0), gives false when saveButtonClicked is false.
        val currentRepeatCount = repeatDurationCount()
        val savedRepeatCount = localPatientSchedules?.visitDuration
        if (savedRepeatCount != null && currentRepeatCount == savedRepeatCount) {
            val currentRepeatInterval = repeatIntervalCount()
            val savedRepeatInterval = localPatientSchedules?.travelTime
            if (savedRepeatInterval != null && currentRepeatInterval == savedRepeatInterval && !saveButtonClicked) {
                return false
            }
        }
        return true
    }

    /**
     * returns true if UI service selection != backing local schedule
     */
    private fun hasServiceChanged(): Boolean {
        // When the stored id is not found in the adapter, this reports no change. With no stored
        // id, any selection other than the prompt counts as a change.
        if (!TextUtils.isEmpty(localPatientSchedules?.serviceId)) {
            val scheduleService = if (mServiceAdapter == null) {
                null
            } else {
                mServiceAdapter!!.findServiceById(localPatientSchedules?.serviceId!!)
            }
            if (null != scheduleService) {
                return scheduleService.id != (mScheduleReferencedSpinner?.selectedItem as Service?)?.id
            }
        } else if ((mScheduleReferencedSpinner?.selectedItemPosition ?: 0) > 0) {
            return true
        }
        return false
    }

    /**
     * returns true if UI slot type selection != backing local schedule
     */
    private fun hasSlotTypeChanged(): Boolean {
        // Follows the same rules as the service check: a stored id missing from the adapter gives
        // false, and without a stored id any selection past the prompt counts.
        if (!TextUtils.isEmpty(localPatientSchedules?.slotTypeId)) {
            val slotType = if (mSlotTypeAdapter == null) {
                null
            } else {
                mSlotTypeAdapter!!.findSlotTypeById(localPatientSchedules?.slotTypeId!!)
            }
            if (null != slotType) {
                return slotType.id != (mSlotTypesSpinner?.selectedItem as SlotType?)?.id
            }
        } else if ((mSlotTypesSpinner?.selectedItemPosition ?: 0) > 0) {
            return true
        }
        return false
    }

    /**
     * Returns true when the selected care episode differs from the stored careEpisodeId, comparing
     * episode ids. With no stored id, any selection past the prompt counts. With no adapter or a
     * stored id not in it, the result is false.
     */
    private fun hasCareEpisodeChanged(): Boolean {
        if (!TextUtils.isEmpty(localPatientSchedules?.careEpisodeId)) {
            if (mCareEpisodeAdapter != null) {
                val careEpisode =
                    mCareEpisodeAdapter!!.findWrapperById(localPatientSchedules?.careEpisodeId)
                if (null != careEpisode) {
                    return careEpisode.episode?.id != (mCareEpisodeSpinner?.selectedItem as CareEpisodeWrapper?)?.episode?.id
                }
            }
        } else if ((mCareEpisodeSpinner?.selectedItemPosition ?: 0) > 0) {
            return true
        }
        return false
    }

    /**
     * returns true if UI location selection != backing local schedule
     */
    private fun hasLocationChanged(): Boolean {
        // Locations are matched on externalId, the same field buildSchedule stores as locationId.
        if (!TextUtils.isEmpty(localPatientSchedules?.locationId)) {
            val location = mLocationAdapter?.findByCode(localPatientSchedules?.locationId)
            if (null != location) {
                return location.externalId != (mLocationSpinner?.selectedItem as Location?)?.externalId
            }
        } else if ((mLocationSpinner?.selectedItemPosition ?: 0) > 0) {
            return true
        }
        return false
    }

    /**
     * Reads the visit duration field: empty text gives 0, other text goes through
     * AppUtils.parseIntSafely. repeatIntervalCount does the same for the travel time field.
     */
    private fun repeatDurationCount(): Int {
        val text = mRepeatDurationEditText?.text?.toString()
        return if (text?.isNotEmpty() == true) {
            AppUtils.parseIntSafely(text)
        } else 0
    }

    private fun repeatIntervalCount(): Int {
        val text = mRepeatIntervalEditText?.text?.toString()
        return if (text?.isNotEmpty() == true) {
            AppUtils.parseIntSafely(text)
        } else 0
    }

    /**
     * Does nothing when there is no date to start from. The picker opens on currentDate within the
     * given bounds, where a null max means no upper limit.
     */
    private fun showDatePicker(currentDate: Calendar?, min: Calendar, max: Calendar?) {
        if (null == currentDate) {
            return
        }
        val datePicker: DialogFragment = DatePickerFragment.newInstance(currentDate, min, max)
        datePicker.show(childFragmentManager, "DatePicker")
    }

    /**
     * Formats the date as "EEE, d MMM yyyy" and leaves the view unchanged when either argument is
     * null.
     */
    private fun setVisitText(mVisitDateText: TextView?, reference: Date?) {
        if (reference != null && mVisitDateText != null) {
            mVisitDateText.text = DateTimeUtils.formatDate(reference, "EEE, d MMM yyyy")
        }
    }

    /**
     * Acts only when the selected template has display text. A weight of 0.7 leaves room for the
     * custom template layout beside the field. Example: a custom template not found in the list
     * gets 0.7 and a visible layout, while a template from the list gets 1.0 and a hidden layout.
     */
    private fun updateTemplateView() {
        if (selectedTemplate?.displayText != null) {
            mSearchTemplatesEditText?.setText(selectedTemplate?.displayText)
            mSearchTemplatesEditText?.layoutParams = AppUtils.getWeightedLayoutParams(
                if (selectedTemplate?.selected == true && !isExistingTemplate || saveButtonClicked) 0.7f else 1.0f
            )
            mCustomTemplateLayout?.visibility =
                if (!saveButtonClicked && isExistingTemplate) View.GONE else View.VISIBLE
        }
    }

    // Colours the trailing marker of a label
    private fun getRedDotColouredString(text: String): Spannable {
        val spannable: Spannable = SpannableString(text)
        if (null != addAppointmentScheduleActivity) {
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(addAppointmentScheduleActivity!!, R.color.required_marker)),
                spannable.length - 1,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    /**
     * The snackbar is anchored to the activity's main_content view. Nothing is shown when the
     * fragment is detached.
     */
    private fun showSnackBarWithMessage(messageResId: Int) {
        if (addAppointmentScheduleActivity != null) {
            Snackbar.make(
                addAppointmentScheduleActivity!!.findViewById(R.id.main_content),
                addAppointmentScheduleActivity!!.getString(messageResId), Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Returns true only when all three radio buttons exist and none is checked. A missing button
     * makes it return false.
     */
    private fun isFrequencyUnselected(): Boolean {
        if (mFrequencyNoneRadio?.isChecked == false) {
            if (mFrequencyDayRadio?.isChecked == false) {
                if (mFrequencyWeeklyRadio?.isChecked == false) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * A checked id of -1 means no button is checked, which gives an empty string. Otherwise the
     * checked button's label text is returned, and this label is what gets saved as the frequency.
     */
    private fun getSelectedFrequency(): String {
        val checkedId = mFrequencyRadioGroup?.checkedRadioButtonId
        if (checkedId == null || checkedId != -1) {
            val checkedView = if (checkedId != null) mFrequencyRadioGroup?.findViewById<View>(checkedId) else null
            val text = (checkedView as RadioButton?)?.text ?: return ""
            return text.toString()
        }
        return ""
    }

    /**
     * Copies every form value into localPatientSchedules and returns that same object.
     * saveSchedule and saveAsDraft both call it before writing to the store.
     */
    private fun buildSchedule(): LocalPatientSchedule? {
        val activeSlot = addAppointmentScheduleActivity?.slot
        if (activeSlot != null) {
            localPatientSchedules?.slotId = activeSlot.id
            localPatientSchedules?.scheduleUserId = activeSlot.patientId
        }
        if (null != mScheduleReferencedSpinner) {
            if (localPatientSchedules != null) {
                val position = mScheduleReferencedSpinner!!.selectedItemPosition
                // Index 0 is the prompt service. A null id is stored as an empty string.
                val serviceId = services?.get(position)?.id
                localPatientSchedules!!.serviceId = if (serviceId == null) "" else services?.get(position)?.id
            }
        }
        localPatientSchedules?.frequency = getSelectedFrequency()
        // templateName is overwritten only when a template is selected. An empty or null key is
        // saved as an empty string.
        if (null != selectedTemplate) {
            val templateName = selectedTemplate?.key
            localPatientSchedules?.templateName =
                if (templateName == null || templateName.isEmpty()) "" else templateName
        }
        localPatientSchedules?.startDate = selectedScheduleDate
        if (isDrAvailable && null != mCareEpisodeSpinner) {
            if (localPatientSchedules != null) {
                // The care episode id comes from the wrapper at the spinner's position, where the
                // prompt wrapper has no id.
                localPatientSchedules!!.careEpisodeId =
                    careEpisodeList?.get(mCareEpisodeSpinner!!.selectedItemPosition)?.episode?.id
            }
        }
        // With feature 7 on, predictedDate takes the ISO value from selectedAppointDate, or an
        // empty string. With it off, the predicted date is cleared and disabled.
        if (AppUtils.isFeatureEnabled(7)) {
            localPatientSchedules?.predictedDate =
                if (!TextUtils.isEmpty(selectedAppointDate)) selectedAppointDate else ""
        } else {
            localPatientSchedules?.isPredictedEnabled = false
            localPatientSchedules?.predictedDate = ""
        }
        if (localPatientSchedules != null) {
            localPatientSchedules!!.visitDuration =
                if (mRepeatDurationEditText?.text?.toString()?.isEmpty() == true) 0
                else mRepeatDurationEditText?.text.toString().toInt()
        }
        if (localPatientSchedules != null) {
            localPatientSchedules!!.travelTime =
                if (mRepeatIntervalEditText?.text?.toString()?.isEmpty() == true) 0
                else mRepeatIntervalEditText?.text.toString().toInt()
        }
        if (localPatientSchedules != null) {
            var timeBandValue: String? = null
            if (null != mTimeBandSpinner) {
                val timeBandEnum = timeBands?.get(mTimeBandSpinner!!.selectedItemPosition)
                if (timeBandEnum != null) {
                    // When TimeBand.valueMap has an entry for the selected band, its mapped string
                    // is stored. Otherwise the band's own value is stored.
                    val entry = TimeBand.valueMap().entries.firstOrNull { it.key.value == timeBandEnum.value }
                    timeBandValue = if (entry != null) entry.value else timeBandEnum.value
                }
            }
            localPatientSchedules!!.timeBand = timeBandValue
        }
        if (null != mSlotTypesSpinner) {
            if (localPatientSchedules != null) {
                // Defaults to an empty string, so the prompt entry, whose id is null, is saved as
                // an empty slotTypeId.
                var slotTypeId: String? = ""
                val id = slotTypes?.get(mSlotTypesSpinner!!.selectedItemPosition)?.id
                if (null != id) {
                    slotTypeId = slotTypes?.get(mSlotTypesSpinner!!.selectedItemPosition)?.id
                }
                localPatientSchedules!!.slotTypeId = slotTypeId
            }
        }
        if (null != localPatientSchedules) {
            localPatientSchedules!!.locationId =
                mLocationSpinner?.let { locations?.get(it.selectedItemPosition)?.externalId }
        }
        localPatientSchedules?.reason = mReasonEdittext?.text?.toString()
        localPatientSchedules?.notes = mAppointmentNotesEdittext?.text?.toString()
        val loggedInUser = UserSessionCache.getUser()
        if (loggedInUser != null) {
            localPatientSchedules?.userId = loggedInUser.id
        }
        // createdDate is set only on the first build and kept through later edits and drafts.
        if (localPatientSchedules?.createdDate == null) {
            localPatientSchedules?.createdDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss")
        }
        return localPatientSchedules
    }

    /**
     * Spinners also report the initial and programmatic selections made in onViewCreated. A
     * position above 0 means a real choice. For the time band spinner, position 0 is simply the
     * first TimeBand value.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent?.id == R.id.service_spinner) {
            isFieldChanged = position > 0
            serviceSelectionErrorTextView?.visibility = View.GONE
        } else if (parent?.id == R.id.slot_type_spinner) {
            isFieldChanged = position > 0
            slotTypeError?.visibility = View.GONE
        } else if (parent?.id == R.id.care_episode_spinner) {
            isFieldChanged = position > 0
            mCareEpisodeSpinnerErrorTextView?.visibility = View.GONE
        } else if (parent?.id == R.id.time_band_spinner) {
            isFieldChanged = position > 0
        } else if (parent?.id == R.id.location_spinner) {
            isFieldChanged = position > 0
        }
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Any frequency choice hides the frequency error.
        frequencyError?.visibility = View.GONE
    }

    /**
     * Stores the template in localPatientSchedules, then builds a selected picker item. The key
     * comes from the schedule's templateName and the label holds the recurrence rule, which
     * calculatePredictedScheduleDate reads first.
     */
    fun createTemplateItem(template: ScheduleTemplate?, recurrenceRuleChanged: Boolean): TextItem {
        populateScheduleTemplate(template, recurrenceRuleChanged)
        val textItem = TextItem()
        textItem.key =
            if (TextUtils.isEmpty(localPatientSchedules?.templateName)) "" else localPatientSchedules?.templateName
        textItem.displayText = template?.description
        textItem.label = template?.recurrenceRule
        textItem.selected = true
        return textItem
    }

    /**
     * Does nothing for a null template. A null rule or description keeps the schedule's previous
     * value. When recurrenceRuleChanged is true, the predicted date is recalculated, using
     * selectedTemplate's label first if one exists.
     */
    private fun populateScheduleTemplate(template: ScheduleTemplate?, recurrenceRuleChanged: Boolean) {
        if (template != null) {
            template.isPreDefined = isPreDefinedSchedules
            localPatientSchedules?.scheduleTemplate = template
            if (template.recurrenceRule != null) {
                localPatientSchedules?.scheduleRecurrenceRule = template.recurrenceRule
            }
            if (template.description != null) {
                localPatientSchedules?.templateDescription = template.description
            }
            localPatientSchedules?.repeatCount = template.repeatCount
            if (recurrenceRuleChanged) {
                localPatientSchedules?.isPredictedEnabled = false
                localPatientSchedules?.predictedDate = calculatePredictedScheduleDate()
            }
        }
    }

    /**
     * Uses selectedTemplate's label, or else the schedule's stored rule, parses it as a
     * RecurrencePattern and passes it with the start date to RecurrenceCalculator. As side effects
     * it sets mClickedDate and selectedAppointDate (ISO form). It returns the date as "EEE, d MMM
     * yyyy", or an empty string when the calculator gives null.
     */
    fun calculatePredictedScheduleDate(): String {
        var selectedTemplateLabel: String? = null
        if (selectedTemplate != null && selectedTemplate?.label != null) {
            selectedTemplateLabel = selectedTemplate?.label
        } else {
            selectedTemplateLabel = localPatientSchedules?.scheduleRecurrenceRule
        }
        val pattern = parseRecurrence(selectedTemplateLabel)
        val patientSchedule = PatientSchedule()
        patientSchedule.startDate = selectedScheduleDate
        patientSchedule.recurrencePattern = pattern
        mClickedDate = RecurrenceCalculator.calculate(patientSchedule)
        var predictedVal = ""
        if (mClickedDate != null) {
            predictedVal = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).format(mClickedDate!!.time)
        }
        selectedAppointDate = predictedVal
        patientSchedule.endDate = predictedVal
        if (mClickedDate != null) {
            return SimpleDateFormat("EEE, d MMM yyyy", Locale.UK).format(mClickedDate!!.time)
        }
        return ""
    }

    /**
     * Updates an existing, non-predefined schedule and inserts in every other case. A null result
     * or -1 counts as failure. On success, a predefined schedule is handed to the activity and the
     * slot's status is updated.
     */
    private fun saveSchedule() {
        store = getStore()
        val schedule = buildSchedule()
        schedule?.isDraft = false
        var success: Long? = null
        if (isScheduleEditing && !isPreDefinedSchedules) {
            if (schedule != null) {
                success = store?.updateLocalSchedule(schedule)?.toLong()
            }
        } else if (schedule != null) {
            success = store?.saveLocalSchedule(schedule)?.toLong()
        }
        if (success != null && success != -1L) {
            showSnackBarWithMessage(R.string.schedule_saved)
            if (isPreDefinedSchedules) {
                addAppointmentScheduleActivity?.onLocalSchedule(schedule)
            }
            val slot = addAppointmentScheduleActivity?.slot
            if (slot != null) {
                store?.updateSlotStatus(slot.patientId, slot.id)
            }
        } else {
            showSnackBarWithMessage(R.string.schedule_save_failed)
        }
    }

    /**
     * Handles three answers: discard confirmed pops the screen, service mismatch confirmed saves
     * and continues, and save as draft (RESULT_FIRST_USER) saves a draft then pops. Any other
     * combination is ignored.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_OK) {
            addAppointmentScheduleActivity?.supportFragmentManager?.popBackStack()
        } else if (requestCode == RequestCode.REQ_CODE_SCHEDULE_SERVICE_CHANGE.value && resultCode == Activity.RESULT_OK) {
            saveSchedule()
            showOutcomesOrClose()
        } else if (requestCode == RequestCode.REQ_CODE_DISCARD.value && resultCode == Activity.RESULT_FIRST_USER) {
            saveAsDraft()
            addAppointmentScheduleActivity?.supportFragmentManager?.popBackStack()
        }
    }

    /**
     * With care episodes present and admin outcomes allowed, the outcome flow opens only if the
     * episode has action list or admin outcomes and the schedule's scheduleId is 0. Every other
     * path closes the screen.
     */
    private fun showOutcomesOrClose() {
        if (careEpisodeList?.isNotEmpty() == true) {
            val careEpisodeWrapper =
                mCareEpisodeSpinner?.let { careEpisodeList?.get(it.selectedItemPosition) }

            if (UserFeatureFlags.isPatientAdminOutcomesAllowed()) {
                if (addAppointmentScheduleActivity?.hasActionListOutcomes(careEpisodeWrapper) != true &&
                    addAppointmentScheduleActivity?.hasAdminOutcomes(careEpisodeWrapper) != true
                ) {
                    closeScreen()
                    return
                }
                if (localPatientSchedules?.scheduleId == 0) {
                    if (isScheduleEditing) {
                        // The care episode changed, so earlier outcomes are reset
                        if (!initialCareEpisodeId.equals(careEpisodeWrapper?.episode?.id, ignoreCase = true)) {
                            localPatientSchedules?.localScheduleId?.let {
                                store?.resetOutcomes(0, "0", it)
                            }
                            localPatientSchedules?.localScheduleId?.let {
                                store?.resetAdminOutcomes(0, "0", it)
                            }
                        }
                    }
                    showActionListOutcomes(careEpisodeWrapper)
                    return
                }
            }
            closeScreen()
            return
        }
        closeScreen()
    }

    /**
     * Opens the action list outcome screen when the activity reports that this episode needs an
     * outcome sync. Otherwise it closes the screen.
     */
    private fun showActionListOutcomes(careEpisodeWrapper: CareEpisodeWrapper?) {
        if (addAppointmentScheduleActivity?.needsOutcomeSync(careEpisodeWrapper) == true) {
            val patientOutcomes =
                PatientOutcomeParams(
                    "", localPatientSchedules?.localScheduleId,
                    PatientOutcomeEnum.ACTION_LIST.outcome, null,
                    addAppointmentScheduleActivity?.patientDetails, careEpisodeWrapper,
                    addAppointmentScheduleActivity?.slot, null, null
                )
            addAppointmentScheduleActivity?.showPatientOutcomeActions(patientOutcomes)
        } else {
            closeScreen()
        }
    }

    private fun closeScreen() {
        // Pops only while the activity is editable and the fragment is still added. Otherwise the
        // screen stays open.
        if (addAppointmentScheduleActivity?.isEditable == true && isAdded) {
            addAppointmentScheduleActivity?.supportFragmentManager?.popBackStack()
        }
    }

    private fun parseRecurrence(recurrence: String?): RecurrencePattern? {
        // Turns a recurrence rule JSON string into a RecurrencePattern through JsonUtils.
        return JsonUtils.fromJson(recurrence, RecurrencePattern::class.java) as RecurrencePattern?
    }

    /**
     * Refreshes the template field and the predicted date text together, after any change to
     * selectedTemplate or the predicted date.
     */
    private fun refreshScheduleViews() {
        updateTemplateView()
        setVisitDate()
    }

    private fun getScheduleSettings(): UserSession.Schedules? {
        val user = UserSessionCache.getUser()
        // Returns null when there is no cached user or the user has no session.
        val session = user?.session ?: return null
        return session.schedules
    }

    /**
     * Uses the same update-or-insert choice as saveSchedule, but marks the schedule as a draft,
     * ignores the store result and shows no message.
     */
    fun saveAsDraft() {
        val schedule = buildSchedule()
        schedule?.isDraft = true
        val currentStore = getStore()
        store = currentStore
        if (isScheduleEditing && !isPreDefinedSchedules) {
            if (schedule != null) {
                currentStore?.updateLocalSchedule(schedule)
            }
        } else if (schedule != null) {
            currentStore?.saveLocalSchedule(schedule)
        }
    }

    /**
     * Returns the cached store if present, otherwise fetches one from the provider. Callers store
     * the result in store.
     */
    private fun getStore(): CareRecordStore? {
        var currentStore = store
        if (currentStore == null) {
            currentStore = GsonProvider.create()
        }
        return currentStore
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Runs only for non-empty content, so typing into a mandatory duration field hides its error.
     * Emptying the field does not show the error again; the Done check does that.
     */
    internal inner class VisibilityWatcher(view: TextView?) : TextWatcher {

        /**
         * Stays 0 when no view was given, and then matches neither field id.
         */
        private var watchedId: Int = 0

        init {
            if (null != view) watchedId = view.id
        }

        override fun toString(): String {
            return super.toString()
        }

        override fun afterTextChanged(content: Editable) {
            if (!TextUtils.isEmpty(content)) {
                if (watchedId == R.id.travel_time) {
                    travelDurationError?.visibility =
                        if (mRepeatIntervalEditText?.text?.length == 0 && showTravelTime) View.VISIBLE else View.GONE
                }
                if (watchedId == R.id.visit_duration) {
                    visitDurationError?.visibility =
                        if (mRepeatDurationEditText?.text?.length == 0 && showVisitDuration) View.VISIBLE else View.GONE
                }
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(content: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    companion object {
        /**
         * A null schedule starts create mode. The bundle keys must match the ones onCreate reads.
         */
        fun newInstance(
            patientSchedule: LocalPatientSchedule?,
            isPreDefinedSchedules: Boolean
        ): AddAppointmentScheduleFragment {
            val fragment = AddAppointmentScheduleFragment()
            val bundle = Bundle()
            bundle.putParcelable("localPatientSchedules", patientSchedule)
            bundle.putBoolean("isPreDefinedSchedules", isPreDefinedSchedules)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Drops leading and trailing characters up to the space character, and turns null into an
         * empty string.
         */
        private fun trim(s: String?): String {
            return s?.trim { it <= ' ' } ?: ""
        }
    }
}
