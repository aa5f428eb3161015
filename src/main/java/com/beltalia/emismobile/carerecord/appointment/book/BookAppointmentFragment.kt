/*
 * Lets a user search for free appointment slots and reserve one or more of them for the patient
 * held by CareRecordActivity. onCreate loads slot types, session categories, locations and session
 * holders from CareRecordStore and may show booking warnings. onViewCreated binds the form, fills
 * the spinners and redraws any retained results. The search button turns the dates, unchecked
 * weekdays, spinner choices, time band and gender boxes into an AppointmentSearchParam for
 * SearchAppointmentTask, whose result is flattened into AppointmentSlot rows in a RecyclerView.
 * Selection callbacks from the slot adapter keep selectedAppointments up to date, and booking
 * sends a reserve request through ReserveAppointmentTask, which opens ConfirmAppointmentFragment
 * on success or a warning dialog on failure.
 */
package com.beltalia.emismobile.carerecord.appointment.book

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.adapter.AppointmentSlotAdapter
import com.beltalia.emismobile.carerecord.appointment.adapter.SessionCategorySpinnerAdapter
import com.beltalia.emismobile.carerecord.appointment.adapter.SessionHolderFilterAdapter
import com.beltalia.emismobile.carerecord.appointment.adapter.SessionHolderSpinnerAdapter
import com.beltalia.emismobile.carerecord.appointment.adapter.SessionTimeAdapter
import com.beltalia.emismobile.carerecord.appointment.types.SessionTime
import com.beltalia.emismobile.carerecord.appointment.model.AppointmentSlot
import com.beltalia.emismobile.carerecord.binding.FragmentBookAppointmentBinding
import com.beltalia.emismobile.carerecord.common.adapter.LocationSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.common.util.EntityFactory
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.adapter.SlotTypeAdapter
import com.beltalia.emismobile.carerecord.addschedule.AddAppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.warnings2.WarningsDialogFragment
import com.beltalia.emismobile.entities.ActionBarIconType
import com.beltalia.emismobile.entities.AppointmentSearchParam
import com.beltalia.emismobile.entities.AppointmentSearchResult
import com.beltalia.emismobile.entities.ListActions
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.ReserveAppointmentActions
import com.beltalia.emismobile.entities.ReserveAppointmentPostBody
import com.beltalia.emismobile.entities.ReserveAppointmentResult
import com.beltalia.emismobile.entities.SessionCategory
import com.beltalia.emismobile.entities.SessionHolder
import com.beltalia.emismobile.entities.SessionHolderUIView
import com.beltalia.emismobile.entities.SlotType
import com.beltalia.emismobile.entities.TriggerEvent
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.WarningInputParam
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.ConnectivityChecker
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.SessionRefreshHelper
import com.beltalia.emismobile.framework.util.SessionStore
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisEditText
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.CustomLinearLayoutManager
import com.beltalia.emismobile.resources.DividerItemDecoration
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * This one object is the listener for clicks, date and time pickers, the two spinners with item
 * listeners, the gender check boxes, the slot adapter's selection callbacks (EpisodeListener) and
 * the Action run by the host. onClick and onItemSelected tell their sources apart by view id, and
 * onDateSet and onTimeSet rely on fields set just before the picker was opened.
 */
class BookAppointmentFragment : Fragment(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
    View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, EpisodeListener,
    Action {
    private var endTimeEdit: EditText? = null
    private var startTimeEdit: EditText? = null
    private var slotTypeSpinner: AppCompatSpinner? = null
    private var holderSpinner: AppCompatSpinner? = null
    private var holderFilterSpinner: AppCompatSpinner? = null
    private var categorySpinner: AppCompatSpinner? = null
    private var locationSpinner: AppCompatSpinner? = null
    private var timeBandSpinner: AppCompatSpinner? = null
    private var startDateEdit: EditText? = null
    private var endDateEdit: EditText? = null
    /**
     * Id of the last clicked view. onDateSet reads it to decide whether the picked date goes to
     * startDate or endDate, so a date result is applied to whichever field opened the picker.
     */
    private var clickedViewId = 0
    private var slotTypes: ArrayList<SlotType>? = null
    /**
     * Bounds of the search range. onCreate sets the start to 00:00:00.000 of the current day and
     * the end to three months later at 23:59:59.999; setDate changes only year, month and day, so
     * these times of day stay as the user picks new dates.
     */
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    private var sessionCategories: ArrayList<SessionCategory>? = null
    private var locations: ArrayList<Location>? = null
    private var sessionHolders: ArrayList<SessionHolderUIView>? = null
    private var sessionTimes: Array<SessionTime>? = null
    private var mondayBox: AppCompatCheckBox? = null
    private var tuesdayBox: AppCompatCheckBox? = null
    private var wednesdayBox: AppCompatCheckBox? = null
    private var thursdayBox: AppCompatCheckBox? = null
    private var fridayBox: AppCompatCheckBox? = null
    private var saturdayBox: AppCompatCheckBox? = null
    private var sundayBox: AppCompatCheckBox? = null
    private var maleBox: AppCompatCheckBox? = null
    private var femaleBox: AppCompatCheckBox? = null
    private var careRecordActivity: CareRecordActivity? = null
    /**
     * yyyy-MM-dd forms of startDate and endDate that go into the search request; onViewCreated and
     * onDateSet are the only places that update them, always together with the Calendar they
     * mirror.
     */
    private var startDateStr: String? = null
    private var endDateStr: String? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Written by SearchAppointmentTask.doInBackground on a worker thread and read by onViewCreated
     * through setResults, so a retained instance can redraw its last results when its view is
     * rebuilt.
     */
    private var searchResult: AppointmentSearchResult? = null
    private var reserveResult: ReserveAppointmentResult? = null
    private var resultCountView: TextView? = null
    private var maxResultsView: TextView? = null
    private var noResultsView: TextView? = null
    private var resultsLayout: LinearLayout? = null
    private var listLayout: LinearLayout? = null
    private var sessionTimeLayout: LinearLayout? = null
    private var timeRangeLayout: LinearLayout? = null
    private var timeLabel: TextView? = null
    private var searchButton: TextView? = null
    /**
     * Set by showTimePicker before the dialog opens; onTimeSet uses it to choose whether the
     * picked time fills the start or the end time field.
     */
    private var isStartTimePicker: Boolean = false
    private var timeSection: LinearLayout? = null
    private var warnings: ArrayList<Warning>? = null
    /**
     * Last reserve request built by setEpisodes. onResume reuses it, switching its action to
     * Release, to send the same slots back when a booking is abandoned.
     */
    private var reservePostBody: ReserveAppointmentPostBody? = null
    /**
     * Slots the user has chosen. The slot adapter reports changes through setEpisodesAt, search
     * replaces it with an empty list, and it is saved to and restored from the instance state
     * under "selectedAppointmentList".
     */
    private var selectedAppointments: ArrayList<AppointmentSlot>? = null
    /**
     * Set by onResume when it releases a reservation; ReserveAppointmentTask.onPostExecute then
     * skips the confirm screen and warning dialog for that result and clears the flag again.
     */
    private var isBookingCancelled: Boolean = false
    /**
     * List shown by the current slot adapter after limitSlots has trimmed it; turning multi-slot
     * off walks it to clear every row's selection flag.
     */
    private var slots: List<AppointmentSlot>? = null
    private var dateMismatchView: TextView? = null
    private var noFilterWarning: TextView? = null
    private var requiredLabel: TextView? = null
    /**
     * Number of slots in the search result before limitSlots trims it, so the count text shows how
     * many slots matched, not how many rows are listed.
     */
    private var totalSearchCount: Int = 0
    private var listActions: ListActions? = null
    private var slotAdapter: AppointmentSlotAdapter? = null
    private var selectedBar: LinearLayout? = null
    private var selectAllView: TextView? = null
    private var selectedCountView: TextView? = null
    private var multiSlotCheckBox: AppCompatCheckBox? = null
    /**
     * Whether the slot list allows picking several slots; passed to each new
     * AppointmentSlotAdapter, saved in the instance state, and reset to false by setEpisodes when
     * a booking starts.
     */
    private var isMultiSlotEnabled: Boolean = false
    private var multiSlotLayout: LinearLayout? = null
    /**
     * Assigned in onCreateView; onViewCreated reads it, so touching it before the view exists
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var fragmentBookAppointmentBinding: FragmentBookAppointmentBinding

    /**
     * get warnings list
     * @param isSaveInstanceStateNull save instance state
     */
    private fun getWarnings(isSaveInstanceStateNull: Boolean) {
        // Runs only on first creation, when there is no saved state, so the warnings dialog is not
        // shown again after the fragment is recreated.
        if (isSaveInstanceStateNull) {
            // Without a patient id on the activity's slot nothing is looked up and warnings stays
            // null, which openConfirmAppointment then passes on as is.
            val patID = careRecordActivity?.slot?.patientId
            if (patID != null) {
                val careRecordStore: CareRecordStore = GsonProvider.create()
                val argInputParam = WarningInputParam()
                // Only warnings raised by the BookAppointment trigger event for this patient id
                // are requested.
                argInputParam.triggerEvents = arrayOf<TriggerEvent>(TriggerEvent.BookAppointment)
                argInputParam.typeValue = patID
                warnings = careRecordStore.getWarnings(argInputParam) as ArrayList<Warning>?
                if (warnings != null) {
                    // When the activity's showSharedData is false, the list is replaced by the
                    // result of AppUtils.removeListenersWithOrganisation before it is shown or
                    // later handed to the confirm screen.
                    if (careRecordActivity?.showSharedData == false) {
                        warnings = AppUtils.removeListenersWithOrganisation(warnings!!)
                    }
                }
                // The dialog appears only for a non-empty list and only when both the fragment
                // manager and the patient details are present; it is shown under the tag
                // "Patient_Warning".
                if (warnings != null && warnings!!.size > 0) {
                    val patientDetails = careRecordActivity?.patientDetails
                    val fragmentManager: FragmentManager? = careRecordActivity?.supportFragmentManager
                    if (fragmentManager != null && patientDetails != null)
                        WarningsDialogFragment.newInstanceWithWarnings(warnings!!, patientDetails, false)
                            .show(fragmentManager, "Patient_Warning")
                }
            }
        }
    }

    /**
     * set session holders data
     */
    private fun setSessionHolders() {
        // move the "all" filter to the beginning of the list
        var i = 0
        // Moves the filter whose description matches R.string.all to index 0. Example: [A, B, All]
        // with All at i = 2; inserting sessionHolders[2] at 0 gives [All, A, B, All], and removing
        // index i + 1 = 3 drops the old copy, leaving [All, A, B].
        if (sessionHolders != null) {
            // The loop walks a snapshot made by toList, because the body inserts into and removes
            // from sessionHolders, which would break an iterator over the live ArrayList.
            for (sessionHolderUIView in sessionHolders!!.toList()) {
                if (sessionHolderUIView?.filter?.description.equals(getString(R.string.all))) {
                    if (sessionHolders != null) {
                        val sessionHolderUIViewNew = sessionHolders!![i]
                        if (sessionHolderUIViewNew != null) {
                            sessionHolders!!.add(0, sessionHolderUIViewNew)
                        }
                    }
                    // The insert at index 0 shifted every later entry by one, so the original
                    // position of the moved filter is now i + 1.
                    sessionHolders!!.removeAt(i + 1)
                }
                i++
            }
        }
        // add a default holder to the beginning of each filter's holders
        i = 0
        // This pass changes only each filter's inner holders list, not sessionHolders itself, so
        // iterating the live list is fine here.
        if (sessionHolders != null) {
            for (sessionHolderUIView in sessionHolders!!) {
                // The "all" filter gets an "all holders" entry at index 0 and every other filter
                // gets an "any holder" entry; search later treats holder position 0 as this
                // default and falls back to the filter.
                if (sessionHolders!![i]?.filter?.description.equals(getString(R.string.all))) {
                    if (sessionHolders!![i] != null) {
                        sessionHolders!![i]?.holders?.add(0, EntityFactory.createSessionHolder(getString(R.string.all_holders)))
                    }
                } else {
                    if (sessionHolders!![i] != null) {
                        sessionHolders!![i]?.holders?.add(0, EntityFactory.createSessionHolder(getString(R.string.any_holder)))
                    }
                }
                i++
            }
        }
    }

    companion object {
        /**
         * get instance of the class
         * @param listActions list action
         */
        fun newInstance(listActions: ListActions?): BookAppointmentFragment {
            // listActions is stored under "listActions"; onCreate reads it back and
            // openConfirmAppointment forwards it to the confirm screen.
            val bookAppointmentFragment = BookAppointmentFragment()
            val args = Bundle()
            args.putParcelable("listActions", listActions)
            bookAppointmentFragment.arguments = args
            return bookAppointmentFragment
        }
    }

    /**
     * attach to the activity
     * @param context context
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment must be hosted by CareRecordActivity; any other host makes this cast throw
        // ClassCastException. Every later access goes through this field.
        careRecordActivity = context as CareRecordActivity
    }

    /**
     * create
     * @param savedInstanceState saved state
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A fragment built without newInstance has no arguments and keeps listActions null.
            listActions = requireArguments().getParcelable("listActions")
        }
        activity?.let { AnalyticsHelper.trackScreen(it, "BookAppointment Screen") }
        careRecordActivity?.invalidateOptionsMenu()
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true)
        // A retained instance survives configuration changes without onCreate running again, so
        // the loaded lists, searchResult and selection fields outlive the view; onViewCreated must
        // therefore cope with lists it has already changed.
        retainInstance = true
        // initialise calendars
        startDate = Calendar.getInstance()
        clearTime(startDate)
        endDate = Calendar.getInstance()
        endDate?.add(Calendar.MONTH, 3)
        setTime(endDate, 23, 59, 59, 999)
        // savedInstanceState == null means first creation, which is when warnings are fetched and
        // shown.
        getWarnings(savedInstanceState == null)
        val careRecordStore: CareRecordStore = GsonProvider.create()
        // Slot types, categories and session holders are always reloaded from the store here,
        // while the locations may come from the saved state instead.
        slotTypes = careRecordStore.getSlotTypes() as ArrayList<SlotType>?
        sessionCategories = careRecordStore.getSessionCategories() as ArrayList<SessionCategory>?
        locations = if (savedInstanceState == null) careRecordStore.getLocations() as ArrayList<Location>? else {
            savedInstanceState.getParcelableArrayList<Parcelable>("locationList") as ArrayList<Location>?
        }
        sessionHolders = careRecordStore.getSessionHolders() as ArrayList<SessionHolderUIView>?
        sessionTimes = SessionTime.values()
        // Must run after sessionHolders is loaded and before onViewCreated builds the holder
        // filter adapter from it, so the "all" filter is first and every filter has its default
        // holder.
        setSessionHolders()
    }

    /**
     * create view
     * @param inflater layout inflater
     * @param container view group
     * @param savedInstanceState saved state
     * @return view
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated without attaching it to the container; the fragment manager adds
        // the returned root itself.
        val rootView = layoutInflater.inflate(R.layout.fragment_book_appointment, container, false)
        // look up a view of the layout, failing on the first one that is missing
        fun <T : View> findRequiredView(id: Int): T =
            rootView.findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))
        // The arguments are positional, so their order must match the FragmentBookAppointmentBinding
        // constructor. onViewCreated reads the views back through the binding's own property
        // names.
        fragmentBookAppointmentBinding = FragmentBookAppointmentBinding(
            rootView as RelativeLayout,
            findRequiredView<AppCompatSpinner>(R.id.location_spinner),
            findRequiredView<EmisTextView>(R.id.book_button),
            findRequiredView<EmisTextView>(R.id.search_button),
            findRequiredView<AppCompatSpinner>(R.id.category_spinner),
            findRequiredView<AppCompatSpinner>(R.id.holder_filter_spinner),
            findRequiredView<AppCompatSpinner>(R.id.holder_spinner),
            findRequiredView<AppCompatSpinner>(R.id.slot_type_spinner),
            findRequiredView<AppCompatSpinner>(R.id.time_band_spinner),
            findRequiredView<EmisEditText>(R.id.start_time_edit),
            findRequiredView<EmisTextView>(R.id.time_label),
            findRequiredView<LinearLayout>(R.id.time_section),
            findRequiredView<LinearLayout>(R.id.session_time_layout),
            findRequiredView<LinearLayout>(R.id.time_range_layout),
            findRequiredView<EmisEditText>(R.id.end_time_edit),
            findRequiredView<EmisTextView>(R.id.end_time_label),
            findRequiredView<EmisTextView>(R.id.max_results_text),
            findRequiredView<EmisTextView>(R.id.no_results_text),
            findRequiredView<LinearLayout>(R.id.results_layout),
            findRequiredView<LinearLayout>(R.id.list_layout),
            findRequiredView<EmisTextView>(R.id.result_count_text),
            findRequiredView<LinearLayout>(R.id.search_form_layout),
            findRequiredView<LinearLayout>(R.id.date_range_layout),
            findRequiredView<LinearLayout>(R.id.slot_type_layout),
            findRequiredView<EmisTextView>(R.id.required_label),
            findRequiredView<LinearLayout>(R.id.session_holder_layout),
            findRequiredView<EmisTextView>(R.id.days_label),
            findRequiredView<LinearLayout>(R.id.days_layout),
            findRequiredView<LinearLayout>(R.id.location_layout),
            findRequiredView<LinearLayout>(R.id.category_layout),
            findRequiredView<LinearLayout>(R.id.holder_filter_layout),
            findRequiredView<LinearLayout>(R.id.gender_layout),
            findRequiredView<LinearLayout>(R.id.time_band_layout),
            findRequiredView<AppCompatCheckBox>(R.id.female_check_box),
            findRequiredView<AppCompatCheckBox>(R.id.friday_check_box),
            findRequiredView<AppCompatCheckBox>(R.id.male_check_box),
            findRequiredView<AppCompatCheckBox>(R.id.monday_check_box),
            findRequiredView<AppCompatCheckBox>(R.id.saturday_check_box),
            findRequiredView<AppCompatCheckBox>(R.id.sunday_check_box),
            findRequiredView<AppCompatCheckBox>(R.id.thursday_check_box),
            findRequiredView<AppCompatCheckBox>(R.id.tuesday_check_box),
            findRequiredView<AppCompatCheckBox>(R.id.wednesday_check_box),
            findRequiredView<EmisRecyclerView>(R.id.results_recycler_view),
            findRequiredView<EmisTextView>(R.id.start_date_label),
            findRequiredView<EmisTextView>(R.id.end_date_label),
            findRequiredView<EmisEditText>(R.id.start_date_edit),
            findRequiredView<EmisTextView>(R.id.date_warning_text),
            findRequiredView<LinearLayout>(R.id.start_date_layout),
            findRequiredView<EmisTextView>(R.id.gender_label),
            findRequiredView<EmisTextView>(R.id.location_label),
            findRequiredView<EmisTextView>(R.id.time_band_label),
            findRequiredView<EmisEditText>(R.id.end_date_edit),
            findRequiredView<LinearLayout>(R.id.multi_slot_layout),
            findRequiredView<LinearLayout>(R.id.selected_bar),
            findRequiredView<LinearLayout>(R.id.end_date_layout),
            findRequiredView<AppCompatCheckBox>(R.id.multi_slot_check_box),
            findRequiredView<EmisTextView>(R.id.no_filter_warning),
            findRequiredView<EmisTextView>(R.id.selected_count_text),
            findRequiredView<LinearLayout>(R.id.holder_layout)
        )
        // The root passed to the binding is the inflated view, so this returns the same view that
        // was inflated above.
        return fragmentBookAppointmentBinding.rootLayout
    }

    /**
     * save instance state
     * @param outState bundle
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Saved values are read back in onCreate (locations) and onViewCreated (selection, count
        // and multi-slot flag).
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("locationList", locations)
        outState.putParcelableArrayList("selectedAppointmentList", selectedAppointments)
        // The selected count is saved only when a result list has been shown; otherwise
        // onViewCreated reads the default 0 for it.
        if (slotAdapter != null) {
            outState.putInt("selectedItemCounter", slotAdapter!!.selectedCount)
        }
        // The multi-slot flag is saved only while the fragment is visible; when absent, getBoolean
        // in onViewCreated returns false.
        if (isVisible) {
            outState.putBoolean("isMultiSlotEnabled", isMultiSlotEnabled)
        }
    }

    /**
     * on prepare option menu
     * @param menu menu
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Search, add and filter actions of the shared toolbar menu are hidden while this screen
        // is shown.
        menu.findItem(R.id.action_search).setVisible(false)
        menu.findItem(R.id.action_add).setVisible(false)
        menu.findItem(R.id.action_filter).setVisible(false)
    }

    /**
     * on view created
     * @param view view
     * @param savedInstanceState save state
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are copied from the binding into nullable fields that the rest of the class reads;
        // listeners attached here route back to this fragment's callbacks.
        slotTypeSpinner = fragmentBookAppointmentBinding.slotTypeSpinner
        holderSpinner = fragmentBookAppointmentBinding.holderSpinner
        holderFilterSpinner = fragmentBookAppointmentBinding.holderFilterSpinner
        categorySpinner = fragmentBookAppointmentBinding.categorySpinner
        locationSpinner = fragmentBookAppointmentBinding.locationSpinner
        timeBandSpinner = fragmentBookAppointmentBinding.timeBandSpinner
        startDateEdit = fragmentBookAppointmentBinding.startDateEdit
        endDateEdit = fragmentBookAppointmentBinding.endDateEdit
        searchButton = fragmentBookAppointmentBinding.searchButton
        // The search button click goes through onClick, which checks offline mode and the session
        // before calling search.
        searchButton?.setOnClickListener(this)
        mondayBox = fragmentBookAppointmentBinding.mondayCheckBox
        tuesdayBox = fragmentBookAppointmentBinding.tuesdayCheckBox
        wednesdayBox = fragmentBookAppointmentBinding.wednesdayCheckBox
        thursdayBox = fragmentBookAppointmentBinding.thursdayCheckBox
        fridayBox = fragmentBookAppointmentBinding.fridayCheckBox
        saturdayBox = fragmentBookAppointmentBinding.saturdayCheckBox
        sundayBox = fragmentBookAppointmentBinding.sundayCheckBox
        maleBox = fragmentBookAppointmentBinding.maleCheckBox
        // Only the gender boxes use the checked-change listener, so ticking either one hides the
        // warning shown when both are unticked.
        maleBox?.setOnCheckedChangeListener(this)
        femaleBox = fragmentBookAppointmentBinding.femaleCheckBox
        femaleBox?.setOnCheckedChangeListener(this)
        recyclerView = fragmentBookAppointmentBinding.recyclerView
        // The list does not scroll on its own; it moves with the layout around it.
        recyclerView?.setNestedScrollingEnabled(false)
        resultCountView = fragmentBookAppointmentBinding.resultCountText
        maxResultsView = fragmentBookAppointmentBinding.maxResultsText
        noResultsView = fragmentBookAppointmentBinding.noResultsText
        listLayout = fragmentBookAppointmentBinding.listLayout
        resultsLayout = fragmentBookAppointmentBinding.resultsLayout
        sessionTimeLayout = fragmentBookAppointmentBinding.sessionTimeLayout
        timeRangeLayout = fragmentBookAppointmentBinding.timeRangeLayout
        startTimeEdit = fragmentBookAppointmentBinding.startTimeEdit
        startTimeEdit?.setOnClickListener(this)
        endTimeEdit = fragmentBookAppointmentBinding.endTimeEdit
        dateMismatchView = fragmentBookAppointmentBinding.dateWarningText
        endTimeEdit?.setOnClickListener(this)
        timeSection = fragmentBookAppointmentBinding.timeSection
        // set up recylcerview
        recyclerView?.addItemDecoration(DividerItemDecoration(requireContext(), null))
        val layoutManager = CustomLinearLayoutManager(requireContext())
        recyclerView?.setLayoutManager(layoutManager)
        startDateEdit?.setOnClickListener(this)
        endDateEdit?.setOnClickListener(this)
        holderFilterSpinner?.setOnItemSelectedListener(this)
        timeBandSpinner?.setOnItemSelectedListener(this)
        noFilterWarning = fragmentBookAppointmentBinding.noFilterWarning
        timeLabel = fragmentBookAppointmentBinding.timeLabel
        requiredLabel = fragmentBookAppointmentBinding.requiredLabel
        selectAllView = fragmentBookAppointmentBinding.bookButton
        // The book button is stored as selectAllView; its clicks arrive in onClick as
        // R.id.book_button and start the reserve flow.
        selectAllView?.setOnClickListener(this)
        selectedCountView = fragmentBookAppointmentBinding.selectedCountText
        selectedBar = fragmentBookAppointmentBinding.selectedBar
        multiSlotLayout = fragmentBookAppointmentBinding.multiSlotLayout
        multiSlotCheckBox = fragmentBookAppointmentBinding.multiSlotCheckBox
        // The multi-slot box uses a click listener, so only taps by the user reach onClick; the
        // programmatic setChecked(false) in onResume does not.
        multiSlotCheckBox?.setOnClickListener(this)
        val requiredLabel = requiredLabel
        // Builds the required label as its own text in one colour followed by " *" in another.
        val reqFieldText = requiredLabel?.getText().toString()
        val builder = SpannableStringBuilder()
        val spannableStringFirst = SpannableString(reqFieldText)
        // Color text between 0 and spannableStringFirst length
        if (careRecordActivity != null) {
            val mColor: Int = ContextCompat.getColor(careRecordActivity!!, R.color.required_label_text)
            // The first span covers the whole label text, from 0 to its length.
            spannableStringFirst.setSpan(ForegroundColorSpan(mColor), 0, reqFieldText.length, 0)
        }
        builder.append(spannableStringFirst)
        // add a space before '*'
        val spannableString = SpannableString(" *")
        if (careRecordActivity != null) {
            val markColor: Int = ContextCompat.getColor(careRecordActivity!!, R.color.required_mark)
            // Range 0 to 2 covers both the space and the asterisk of " *".
            spannableString.setSpan(ForegroundColorSpan(markColor), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        builder.append(spannableString)
        requiredLabel?.setText(builder, TextView.BufferType.SPANNABLE)
        // Clears the start time again before the date text is written, so startDate stays at
        // 00:00:00.000.
        setTime(startDate, 0, 0, 0, 0)
        // Example: a startDate on the 5th of March of a year Y gives "Y-03-05" here, while the
        // field shows a form like "Wed, 5 Mar Y".
        startDateStr = DateTimeUtils.formatDate(startDate?.time, "yyyy-MM-dd")
        endDateStr = DateTimeUtils.formatDate(endDate?.time, "yyyy-MM-dd")
        if (startDate != null) {
            setDateText(startDateEdit, startDate?.time)
            setDateText(endDateEdit, endDate?.time)
        }
        // With no session times no adapter is set and the time band spinner stays empty.
        if (sessionTimes != null && sessionTimes!!.isNotEmpty()) {
            val sessionTimeAdapter: SessionTimeAdapter? = if (careRecordActivity == null) null else SessionTimeAdapter(careRecordActivity!!, sessionTimes!!)
            timeBandSpinner?.setAdapter(sessionTimeAdapter)
        }
        // Runs after the adapter is set, so the selection can land on an existing row.
        selectDefaultTimeBand()
        if (startTimeEdit != null) {
            // Default times come from integer resources and are zero padded, for example hour 9
            // and minute 5 become "09:05".
            startTimeEdit?.setText(
                String.format(Locale.getDefault(), "%02d:%02d", resources.getInteger(R.integer.default_start_hour), resources.getInteger(R.integer.default_start_minute))
            )
        }
        if (endTimeEdit != null) {
            endTimeEdit?.setText(
                String.format(Locale.getDefault(), "%02d:%02d", resources.getInteger(R.integer.default_end_hour), resources.getInteger(R.integer.default_end_minute))
            )
        }
        // Adds an "All slot types" entry at index 0 unless the first entry already has that name,
        // which keeps a retained or recreated view from adding a second one; search maps position
        // 0 to this entry's id.
        if (slotTypes != null && slotTypes!!.isNotEmpty()) {
            val slotType = slotTypes!![0]
            if (slotType?.displayName != getString(R.string.all_slot_types)) {
                slotTypes!!.add(0, EntityFactory.createSlotType(getString(R.string.all_slot_types)))
            }
            val adapter: SlotTypeAdapter? = if (careRecordActivity == null) null else SlotTypeAdapter(careRecordActivity!!, slotTypes!!)
            slotTypeSpinner?.setAdapter(adapter)
        }
        // Setting this adapter makes the spinner select its first filter, which calls
        // onItemSelected and fills the holder spinner; until then the holder spinner has no
        // adapter.
        if (sessionHolders != null && sessionHolders!!.isNotEmpty()) {
            val sessionHolderFilterAdapter: SessionHolderFilterAdapter? = if (careRecordActivity == null) null else SessionHolderFilterAdapter(careRecordActivity!!, sessionHolders!!)
            holderFilterSpinner?.setAdapter(sessionHolderFilterAdapter)
        }
        // Categories get no extra default entry, so position 0 is the first category from the
        // store.
        if (sessionCategories != null && sessionCategories!!.isNotEmpty()) {
            val sessionCategorySpinnerAdapter: SessionCategorySpinnerAdapter? = if (careRecordActivity == null) null else SessionCategorySpinnerAdapter(careRecordActivity!!, sessionCategories!!)
            categorySpinner?.setAdapter(sessionCategorySpinnerAdapter)
        }
        // Same guard as for slot types: "All locations" is inserted only when the first entry is
        // not already it, which matters because a restored list already contains it.
        if (locations != null && locations!!.isNotEmpty()) {
            val location = locations!![0]
            if (location?.displayName != getString(R.string.all_locations)) {
                locations!!.add(0, EntityFactory.createLocation(getString(R.string.all_locations)))
            }
            if (careRecordActivity != null) {
                val locationSpinnerAdapter = LocationSpinnerAdapter(careRecordActivity!!, locations!!)
                locationSpinner?.setAdapter(locationSpinnerAdapter)
                // When a stored user value exists, the location spinner starts on the location the
                // adapter finds for that code.
                if (SessionStore.getStoredUserValue() != null) {
                    locationSpinner?.setSelection(locationSpinnerAdapter.getPosition(locationSpinnerAdapter.findByCode(SessionStore.getStoredUserValue())))
                }
            }
        }
        // Redraws the retained search result, if any; this must come before the restore below,
        // which sets the selected count on the adapter built here.
        setResults(searchResult)
        // Restores the selection and multi-slot flag. The selected bar is shown again only when
        // multi-slot booking is enabled, the activity is enabled and there are selected slots;
        // otherwise it is hidden.
        if (savedInstanceState != null) {
            selectedAppointments = savedInstanceState.getParcelableArrayList("selectedAppointmentList")
            isMultiSlotEnabled = savedInstanceState.getBoolean("isMultiSlotEnabled")
            if (UserFeatureFlags.isMultiSlotBookingEnabled()) {
                if (careRecordActivity?.isEnabled == true) {
                    if (selectedAppointments != null && selectedAppointments!!.size > 0) {
                        selectedBar?.visibility = View.VISIBLE
                        // slotAdapter exists here only if setResults above had results to show;
                        // without it the count goes only to the text view.
                        val selectedCount = savedInstanceState.getInt("selectedItemCounter")
                        slotAdapter?.selectedCount = selectedCount
                        selectedCountView?.let {
                            it.text = StringBuilder().append(selectedCount).append(" ").append(
                                careRecordActivity?.resources?.getString(R.string.selected)
                            ).toString()
                        }
                        // Both exits of this method update the date warning, so the early return
                        // still refreshes it.
                        updateDateWarning()
                        return
                    }
                    selectedBar?.visibility = View.GONE
                }
            }
        }
        updateDateWarning()
    }

    /**
     * on resume
     */
    override fun onResume() {
        // Sets the title, back icon, toolbar and action button each time the screen comes back to
        // the front.
        super.onResume()
        val actionBar = careRecordActivity?.supportActionBar
        AppUtils.setActionBarTitle(actionBar, getString(R.string.book_appointment))
        careRecordActivity?.setBackIcon(ActionBarIconType.Back)
        careRecordActivity?.setToolbarVisible(true)
        careRecordActivity?.setFabVisible(true)
        // A disabled activity is the case that leads to restarting the session or releasing a
        // pending reservation; offline users are sent to the offline page instead.
        if (careRecordActivity?.isEnabled == false) {
            val user: User? = UserSessionCache.getUser()
            if (user != null && user.loginMode.equals(LoginMode.OFFLINE.name)) {
                careRecordActivity?.openOfflinePage()
            } else {
                // The coroutine is tied to the view's lifecycle and is cancelled if the view is
                // destroyed before the session check finishes.
                val scope = viewLifecycleOwner.lifecycleScope
                scope.launch {
                    // When the session check returns true the activity restarts the session;
                    // otherwise the booking is treated as abandoned and any reserved slots are
                    // released.
                    if (SessionRefreshHelper.checkAndRefreshSession(context)) {
                        careRecordActivity?.restartSession()
                    } else {
                        // Marks the booking as cancelled so the release result does not open the
                        // confirm screen or a warning dialog.
                        isBookingCancelled = true
                        careRecordActivity?.isEnabled = true
                        if (selectedAppointments != null && reservePostBody != null) {
                            // Reuses the last reserve request with its action switched to Release,
                            // so the same slots are sent back.
                            reservePostBody?.reserve?.action = ReserveAppointmentActions.Release.value
                            if (selectedAppointments != null) {
                                // The task keeps a reference to selectedAppointments, which is
                                // cleared next; that list is read only when a result is not
                                // cancelled, and this one is.
                                ReserveAppointmentTask(selectedAppointments!!).execute(reservePostBody)
                                selectedAppointments?.clear()
                            }
                            // Unticks the multi-slot box without firing onClick, so the adapter's
                            // multi-select state is not changed here.
                            multiSlotCheckBox?.setChecked(false)
                        }
                    }
                }
            }
        }
    }

    /**
     * select the menu item
     * @param item menu item
     * @return whether the item was handled
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home (back) button leaves the screen through navigateBack.
        if (item.itemId == android.R.id.home) {
            // close the fragment
            navigateBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * navigate back when the action is triggered
     */
    override fun run() {
        // Called through the Action interface; it has the same effect as the toolbar back button.
        navigateBack()
    }

    /**
     * detach from the activity
     */
    override fun onDetach() {
        super.onDetach()
    }

    /**
     * on destroy
     */
    override fun onDestroy() {
        super.onDestroy()
        // Shows the floating action button that onResume hides.
        careRecordActivity?.setFabVisible(false)
    }

    /**
     * set time
     * @param view time picker
     * @param hourOfDay hour of the day
     * @param minute set minute
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // Example: picking 9:05 writes "09:05" into whichever field isStartTimePicker points to.
        if (isStartTimePicker) {
            if (startTimeEdit != null) {
                startTimeEdit?.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute))
            }
        } else {
            if (endTimeEdit != null) {
                endTimeEdit?.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute))
            }
        }
    }

    /**
     * navigate back
     */
    private fun navigateBack() {
        // Pops one extra back stack entry for each of the "Add_Consultation" and
        // "add_appointment_schedule" fragments that exists, then one for this screen, so up to
        // three entries are popped.
        val addConsultationFragment: AddConsultationFragment? =
            careRecordActivity?.supportFragmentManager?.findFragmentByTag("Add_Consultation") as AddConsultationFragment?
        if (addConsultationFragment != null) {
            careRecordActivity?.supportFragmentManager?.popBackStack()
        }
        val addAppointmentScheduleFragment: AddAppointmentScheduleFragment? =
            careRecordActivity?.supportFragmentManager?.findFragmentByTag("add_appointment_schedule") as AddAppointmentScheduleFragment?
        if (addAppointmentScheduleFragment != null) {
            careRecordActivity?.supportFragmentManager?.popBackStack()
        }
        // view is this fragment's root view and may be null if the view has already been
        // destroyed.
        AppUtils.hideKeyboardDelayed(view)
        careRecordActivity?.supportFragmentManager?.popBackStack()
    }

    /**
     * select default time band
     **/
    private fun selectDefaultTimeBand() {
        // Selects the band whose value equals R.string.any; if several matched, the last match
        // would win, and with no match the spinner keeps its default selection.
        if (sessionTimes != null) {
            val count = sessionTimes!!.size - 1
            for (counter in 0..count) {
                if (sessionTimes!![counter].value == getString(R.string.any)) {
                    timeBandSpinner?.setSelection(counter)
                }
            }
        }
    }

    /**
     * show date picker
     * @param argDateTime date time
     * @param argMinDate minimum date
     * @param argMaxDate maximum date
     */
    private fun showDatePicker(argDateTime: Calendar?, argMinDate: Calendar?, argMaxDate: Calendar?) {
        // With a null starting date no dialog is shown; otherwise the picker is shown in the child
        // fragment manager under the tag "DatePicker" with the given bounds.
        var datePickerFragment: DialogFragment? = null
        if (argDateTime != null) {
            datePickerFragment = DatePickerFragment.newInstance(argDateTime, argMinDate, argMaxDate)
        }
        if (datePickerFragment != null) {
            datePickerFragment.show(getChildFragmentManager(), "DatePicker")
        }
    }

    /**
     * on click listener
     * @param view layout view
     */
    override fun onClick(view: View) {
        // The id is stored before the picker opens because onDateSet arrives later and needs to
        // know which field asked for it.
        clickedViewId = view.id
        val now = Calendar.getInstance()
        // The minimum date is one second in the past, so the current day stays selectable.
        now.timeInMillis = System.currentTimeMillis() - 1000
        if (clickedViewId == R.id.start_date_edit) {
            showDatePicker(startDate, now, null)
            return
        }
        if (clickedViewId == R.id.end_date_edit) {
            // The end date's minimum is the current time, not startDate, so an end before the
            // start can be picked; updateDateWarning shows the mismatch text and search then
            // refuses to run.
            showDatePicker(endDate, now, null)
            return
        }
        // Offline users get the offline page; otherwise the session is checked first and search
        // runs only if no session restart was needed.
        if (clickedViewId == R.id.search_button) {
            val user: User? = UserSessionCache.getUser()
            if (user != null && user.loginMode.equals(LoginMode.OFFLINE.name)) {
                careRecordActivity?.openOfflinePage()
            } else {
                val scope = viewLifecycleOwner.lifecycleScope
                scope.launch {
                    if (SessionRefreshHelper.checkAndRefreshSession(context)) {
                        careRecordActivity?.restartSession()
                    } else {
                        search()
                    }
                }
            }
            return
        }
        if (clickedViewId == R.id.start_time_edit) {
            // Both time pickers open at startDate's time; the flag passed here records which field
            // the result goes to.
            showTimePicker(startDate, true)
            return
        }
        if (clickedViewId == R.id.end_time_edit) {
            showTimePicker(startDate, false)
            return
        }
        // Booking also checks the session first; setEpisodes then builds and sends the reserve
        // request for the selected slots.
        if (clickedViewId == R.id.book_button) {
            val scope = viewLifecycleOwner.lifecycleScope
            scope.launch {
                if (SessionRefreshHelper.checkAndRefreshSession(context)) {
                    careRecordActivity?.restartSession()
                } else {
                    setEpisodes(selectedAppointments)
                }
            }
            return
        }
        // Acts only once a result list exists; the box's new state is passed to the adapter and
        // kept in isMultiSlotEnabled.
        if (clickedViewId == R.id.multi_slot_check_box) {
            val checkBox = view as AppCompatCheckBox
            if (slotAdapter != null) {
                slotAdapter?.setMultiSelectEnabled(checkBox.isChecked)
                isMultiSlotEnabled = checkBox.isChecked
                if (checkBox.isChecked) {
                    slotAdapter?.notifyDataSetChanged()
                } else {
                    // Turning multi-slot off clears every trace of selection: the adapter's count,
                    // the selected list, each row's flag, and then setEpisodesAt with count 0
                    // hides the selected bar.
                    slotAdapter?.selectedCount = 0
                    selectedAppointments?.clear()
                    for (slot in slots.orEmpty()) {
                        slot.isSelected = false
                    }
                    slotAdapter?.notifyDataSetChanged()
                    setEpisodesAt(selectedAppointments, slotAdapter?.selectedCount!!)
                }
            }
            return
        }
    }

    /**
     * call when the date is set
     * @param datePicker date picker
     * @param year year
     * @param month month
     * @param dayOfMonth date of the day
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // clickedViewId from the last onClick picks the target; any other id leaves both dates
        // unchanged but still refreshes the warning.
        if (clickedViewId == R.id.start_date_edit) {
            setDate(startDate, year, month, dayOfMonth)
            if (startDateEdit != null) {
                startDateEdit?.setText(DateTimeUtils.formatDate(startDate?.time, "EEE, d MMM yyyy"))
            }
            // The text field and the request string are updated together so the request always
            // matches the date on screen.
            startDateStr = DateTimeUtils.formatDate(startDate?.time, "yyyy-MM-dd")
        } else if (clickedViewId == R.id.end_date_edit) {
            setDate(endDate, year, month, dayOfMonth)
            if (endDateEdit != null) {
                endDateEdit?.setText(DateTimeUtils.formatDate(endDate?.time, "EEE, d MMM yyyy"))
            }
            endDateStr = DateTimeUtils.formatDate(endDate?.time, "yyyy-MM-dd")
        }
        updateDateWarning()
    }

    /**
     * update date warning
     */
    private fun updateDateWarning() {
        // Shows the mismatch text when the start is not on or before the end. Because start sits
        // at 00:00 and end at 23:59:59.999, the same day for both counts as a valid range.
        if (!DateTimeUtils.isOnOrBefore(startDate?.time, endDate?.time)) {
            dateMismatchView?.visibility = View.VISIBLE
        } else {
            dateMismatchView?.visibility = View.GONE
        }
    }

    /**
     * set the date
     * @param calendar calendar
     * @param year year
     * @param month month
     * @param dayOfMonth date of the day
     */
    private fun setDate(calendar: Calendar?, year: Int, month: Int, dayOfMonth: Int) {
        // Only the date fields change, so the time of day set in onCreate is kept; a null Calendar
        // is ignored.
        if (calendar != null) {
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }
    }

    ////AdapterView.OnItemSelectedListener interface methods
    /**
     * call when item is selected
     * @param parent adapterview
     * @param view listview
     * @param position position
     * @param id id
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Choosing a holder filter rebuilds the holder spinner from that filter's holders. The
        // position indexes sessionHolders directly because the filter adapter was built on the
        // same list.
        if (parent?.id == R.id.holder_filter_spinner) {
            if (sessionHolders != null && sessionHolders!!.isNotEmpty()) {
                val sessionHolderUIView = sessionHolders!![position]
                val sessionHolders: List<SessionHolder>? = sessionHolderUIView!!.holders
                val adapterNew = ArrayList<SessionHolder>()
                // A holder whose sessionHolderType was already seen is skipped, so only the first
                // holder of each type reaches the spinner; for types A, B, A the first two are
                // kept.
                val sessionHolderSet: MutableSet<String?> = HashSet<String?>()
                if (sessionHolders != null) {
                    for (sessionHolder in sessionHolders) {
                        if (!sessionHolderSet.contains(sessionHolder.sessionHolderType)) {
                            adapterNew.add(sessionHolder)
                        }
                        sessionHolderSet.add(sessionHolder.sessionHolderType)
                    }
                }
                // When no holders remain, the holder spinner keeps its previous adapter.
                if (adapterNew.isNotEmpty()) {
                    val adapter: SessionHolderSpinnerAdapter? = if (careRecordActivity == null) null else SessionHolderSpinnerAdapter(careRecordActivity!!, adapterNew)
                    holderSpinner?.setAdapter(adapter)
                }
            }
        } else if (parent?.id == R.id.time_band_spinner) {
            // "before" and "after" need one time, so only the single time row is shown and the
            // range row is made invisible while keeping its space; "between" shows both; any other
            // band hides the whole time section.
            if (sessionTimes?.get(position)?.value == getString(R.string.before) || sessionTimes?.get(position)?.value == getString(R.string.after)) {
                timeSection?.visibility = View.VISIBLE
                timeLabel?.text = getString(R.string.time)
                sessionTimeLayout?.visibility = View.VISIBLE
                timeRangeLayout?.visibility = View.INVISIBLE
            } else if (sessionTimes?.get(position)?.value.equals(getString(R.string.between))) {
                timeSection?.visibility = View.VISIBLE
                timeLabel?.text = getString(R.string.time_range)
                sessionTimeLayout?.visibility = View.VISIBLE
                timeRangeLayout?.visibility = View.VISIBLE
            } else {
                timeSection?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * call when  noting is selected
     * @param parent adapter view
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
    //// end of AdapterView.OnItemSelectedListener interface methods
    ////CompoundButton.OnCheckedChangeListener interface methods
    /**
     * call when check box is checked or uncheck
     * @param buttonView compound button
     * @param isChecked checked or uncheck
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only ticking clears the gender warning; unticking both boxes does not show it again
        // until search is pressed.
        if (isChecked) {
            noFilterWarning?.visibility = View.GONE
        }
    }
    //// end of CompoundButton.OnCheckedChangeListener interface methods
    ////AsyncTask methods
    /**
     * searches the appointment slots
     *
     */
    internal inner class SearchAppointmentTask : AsyncTask<AppointmentSearchParam?, Any?, AppointmentSearchResult?>() {
        /**
         * Created in onPreExecute on the main thread and read in doInBackground; if
         * careRecordActivity is null it stays null and the task skips the server call.
         */
        private var connectivityChecker: ConnectivityChecker? = null

        /**
         * do in the background
         * @param argInputParams appointment search params
         * @return search result
         */
        override fun doInBackground(vararg argInputParams: AppointmentSearchParam?): AppointmentSearchResult? {
            // When the server is not reachable, the stored result is cleared and null is
            // returned.
            if (connectivityChecker?.isServerReachable() == true) {
                // The search runs through CommandRunner by command class name, with the search
                // parameters as input and the result read from the context's value.
                val context = CommandContext<AppointmentSearchParam?>()
                context.input = argInputParams[0]
                val outputCxt = CommandRunner.execute(
                    "com.beltalia.emismobile.syncmanager.commandlist.SearchAppointmentCommand", context
                )
                // The result is stored in the fragment field as well as returned, so a retained
                // instance can redraw it later.
                searchResult = outputCxt.value as AppointmentSearchResult?
            } else {
                searchResult = null
            }
            return searchResult
        }

        /**
         * call when the search automatically get a main thread to post
         * @param argResult appointment search result
         */
        override fun onPostExecute(argResult: AppointmentSearchResult?) {
            super.onPostExecute(argResult)
            // Hides the progress message shown in onPreExecute and sets the requested orientation
            // back to SCREEN_ORIENTATION_USER.
            careRecordActivity?.hideProgress()
            // let the user's orientation setting apply again
            careRecordActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
            // A null result hides the results area, and setResults does nothing for null, so it
            // stays hidden.
            if (argResult == null) {
                resultsLayout?.visibility = View.GONE
            }
            setResults(argResult)
            // Asks the parent to focus the results layout, which brings it into view after a
            // search.
            resultsLayout?.let { resultsLayout ->
                resultsLayout.parent?.requestChildFocus(resultsLayout, resultsLayout)
            }
        }

        /**
         * call when the search about to execute call on the main thread
         */
        override fun onPreExecute() {
            super.onPreExecute()
            // The checker is built from the activity on the main thread before doInBackground
            // runs.
            connectivityChecker = careRecordActivity?.let { ConnectivityChecker(it) }
            // The progress message stays up until onPostExecute hides it.
            careRecordActivity?.showMessage(getString(R.string.progress_title), getString(R.string.searching))
        }
    }

    /**
     * reserves the selected appointment slots
     */
    internal inner class ReserveAppointmentTask(private val selectedAppointmentList: ArrayList<AppointmentSlot>) : AsyncTask<ReserveAppointmentPostBody?, Any?, ReserveAppointmentResult?>() {
        /**
         * Built on the main thread in onPreExecute, read on the worker thread in doInBackground.
         */
        private var connectivityChecker: ConnectivityChecker? = null

        /**
         * run the reserve command
         * @param argReserveAppointmentPostBody http request body
         * @return reserve result
         */
        override fun doInBackground(vararg argReserveAppointmentPostBody: ReserveAppointmentPostBody?): ReserveAppointmentResult? {
            // Same rule as the search task: with no reachable server, the stored
            // reserveResult is cleared and null is returned.
            if (connectivityChecker?.isServerReachable() == true) {
                // Same command pattern as the search: the request body goes in as input, the
                // reserve result comes out as the context's value.
                val context: CommandContext<ReserveAppointmentPostBody?> = CommandContext()
                context.input = argReserveAppointmentPostBody[0]
                val outputCxt = CommandRunner.execute(
                    "com.beltalia.emismobile.syncmanager.commandlist.ReserveAppointmentCommand", context
                )
                // Kept in the fragment field as well as returned; onPostExecute uses only the
                // returned value.
                reserveResult = outputCxt.value as ReserveAppointmentResult?
            } else {
                reserveResult = null
            }
            return reserveResult
        }

        /**
         * call when the search automatically get a main thread to post
         * @param argResult appointment result
         */
        override fun onPostExecute(argResult: ReserveAppointmentResult?) {
            super.onPostExecute(argResult)
            careRecordActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER)
            careRecordActivity?.hideProgress()
            // A result for a live booking opens the confirm screen on success or shows the
            // server's reason text on failure; a null result or a cancelled booking only clears
            // the cancel flag.
            if (argResult != null && !isBookingCancelled) {
                if (argResult.reserveResponse.action.success) {
                    openConfirmAppointment(selectedAppointmentList)
                } else {
                    showWarningDialog(argResult.reserveResponse.action.reasonText)
                }
            } else {
                // Clearing here means only the first result after a cancellation is ignored.
                isBookingCancelled = false
            }
        }

        /**
         * call when the search about to execute call on the main thread
         */
        override fun onPreExecute() {
            super.onPreExecute()
            connectivityChecker = careRecordActivity?.let { ConnectivityChecker(it) }
            // The progress message is hidden again in onPostExecute.
            careRecordActivity?.showMessage("Example App", "Please wait..")
        }
    }

    //// end of AsyncTask methods
    private fun setDateText(editText: EditText?, date: Date?) {
        // Writes a date in the display form, e.g. "Wed, 5 Mar" followed by the year; a null field
        // is ignored.
        if (editText != null) {
            editText.setText(DateTimeUtils.formatDate(date, "EEE, d MMM yyyy"))
        }
    }

    /**
     * search the book appointment
     */
    fun search() {
        // An inverted date range stops the search with no message from here; the mismatch text
        // from updateDateWarning is what tells the user.
        if (DateTimeUtils.isOnOrBefore(startDate?.time, endDate?.time)) {
            // make sure at least one gender is checked
            if (maleBox?.isChecked == false && femaleBox?.isChecked == false) {
                // At least one gender box must be ticked; otherwise the warning is shown and no
                // request is made.
                if (noFilterWarning != null) {
                    noFilterWarning?.visibility = View.VISIBLE
                }
                return
            } else {
                if (noFilterWarning != null) {
                    noFilterWarning?.visibility = View.GONE
                }
                if (dateMismatchView != null) {
                    dateMismatchView?.visibility = View.GONE
                }
            }

            // build and execute the search
            val searchParams = AppointmentSearchParam()
            // The dates are sent as the yyyy-MM-dd strings kept in startDateStr and endDateStr.
            val search = AppointmentSearchParam.Search()
            search.startDateTime = startDateStr
            search.endDateTime = endDateStr
            // Days are sent as exclusions: each unticked box adds its day name, so with only
            // Monday to Friday ticked the request excludes Saturday and Sunday.
            val exclusions = ArrayList<String>()
            if (mondayBox?.isChecked == false) {
                exclusions.add(getString(R.string.monday))
            }
            if (tuesdayBox?.isChecked == false) {
                exclusions.add(getString(R.string.tuesday))
            }
            if (wednesdayBox?.isChecked == false) {
                exclusions.add(getString(R.string.wednesday))
            }
            if (thursdayBox?.isChecked == false) {
                exclusions.add(getString(R.string.thursday))
            }
            if (fridayBox?.isChecked == false) {
                exclusions.add(getString(R.string.friday))
            }
            if (saturdayBox?.isChecked == false) {
                exclusions.add(getString(R.string.saturday))
            }
            if (sundayBox?.isChecked == false) {
                exclusions.add(getString(R.string.sunday))
            }
            search.excludeDays = exclusions
            var pos: Int? = null
            // selectedItemPosition is AdapterView.INVALID_POSITION (-1) when nothing is selected,
            // which is why each id is read only for positions of 0 or more.
            pos = slotTypeSpinner?.selectedItemPosition?.plus(0)
            pos?.let { pos ->
                if (pos >= 0) {
                    // Slot types and locations have their "All" entry at index 0, so position 0
                    // sends that entry's id; categories have no such entry.
                    search.slotTypeId = slotTypes?.get(pos)?.id
                }
            }
            pos = categorySpinner?.selectedItemPosition?.plus(0)
            pos?.let { pos ->
                if (pos >= 0) {
                    search.sessionCategoryId = sessionCategories?.get(pos)?.id
                }
            }
            pos = locationSpinner?.selectedItemPosition?.plus(0)
            pos?.let { pos ->
                if (pos >= 0) {
                    // Locations are identified by externalId in the request, not by id.
                    search.locationId = locations?.get(pos)?.externalId
                }
            }
            // The band's value string, not its position, is sent as the range type and decides
            // which time fields are filled.
            val timeOfDay = if (timeBandSpinner != null) sessionTimes?.get(timeBandSpinner!!.selectedItemPosition)?.value else null
            val time: AppointmentSearchParam.TimeOfDay = AppointmentSearchParam.TimeOfDay()
            // "before" and "after" send only the start time; "between" sends both; other bands
            // send no times.
            if (timeOfDay == getString(R.string.before) || timeOfDay == getString(R.string.after)) {
                time.startTime = startTimeEdit?.text?.toString()
            } else if (timeOfDay == getString(R.string.between)) {
                time.startTime = startTimeEdit?.text?.toString()
                time.endTime = endTimeEdit?.text?.toString()
            }
            time.rangeType = timeOfDay
            search.timeOfDay = time
            // The holder part of the request depends on both the holder and filter spinners.
            pos = holderSpinner?.selectedItemPosition?.plus(0)
            var sessionHolderParam: AppointmentSearchParam.SessionHolder? = null
            // pos is null only when holderSpinner is null; a spinner with no selection (-1) sends
            // no holder part at all.
            if (pos == null || pos >= 0) {
                val filter = holderFilterSpinner?.getSelectedItem() as SessionHolderUIView?
                var holder: SessionHolder? = null
                if (pos != null) {
                    holder = (holderSpinner?.getAdapter() as SessionHolderSpinnerAdapter?)?.getItem(pos)
                }
                val param = AppointmentSearchParam.SessionHolder()
                // A real holder chosen at a position other than 0 is sent as holder type "User".
                // Position 0 is the default entry added by setSessionHolders, so the filter is
                // used instead, and is sent as type "Filter" unless it is the "all" filter, which
                // sends no id.
                if (holder != null && (pos == null || pos != 0)) {
                    param.id = holder.id
                    param.holderType = "User"
                } else if (filter != null && filter.filter != null) {
                    if (!getString(R.string.all).equals(filter.filter?.description, ignoreCase = true)) {
                        param.id = filter.filter?.id
                        param.holderType = "Filter"
                    }
                }
                // Both boxes ticked sends "any"; exactly one ticked sends that gender. Both
                // unticked never gets here because of the check above.
                var sex = getString(R.string.any)
                if (maleBox?.isChecked == true && femaleBox?.isChecked == false) {
                    sex = getString(R.string.male)
                }
                if (maleBox?.isChecked == false && femaleBox?.isChecked == true) {
                    sex = getString(R.string.female)
                }
                param.gender = sex
                sessionHolderParam = param
            }
            search.sessionHolder = sessionHolderParam
            searchParams.search = search
            // A new search starts with an empty selection and hides the selected bar before the
            // task runs.
            selectedAppointments = ArrayList<AppointmentSlot>()
            selectedBar?.visibility = View.GONE
            // Results arrive in SearchAppointmentTask.onPostExecute, which calls setResults.
            SearchAppointmentTask().execute(searchParams)
        }
    }

    /**
     * clear the time for start date
     * @param calendar calendar
     */
    private fun clearTime(calendar: Calendar?) {
        // Sets the time of day to 00:00:00.000.
        setTime(calendar, 0, 0, 0, 0)
    }

    /**
     * set time
     * @param calendar
     * @param hours24 hours in 24
     * @param minute set minute
     * @param seconds seconds
     * @param ms set
     */
    private fun setTime(calendar: Calendar?, hours24: Int, minute: Int, seconds: Int, ms: Int) {
        // A null Calendar is ignored; only the four time fields change, the date stays as it was.
        if (calendar != null) {
            calendar.set(Calendar.HOUR_OF_DAY, hours24)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, seconds)
            calendar.set(Calendar.MILLISECOND, ms)
        }
    }

    /**
     * set results
     * @param argSearchResult search result
     */
    private fun setResults(argSearchResult: AppointmentSearchResult?) {
        // A null result is ignored here, leaving any list already shown in place.
        if (argSearchResult != null) {
            displayAppointmentSlots(buildAppointmentSlots(argSearchResult))
        }
    }

    /**
     * build appointment
     * @param argSearchResult search result
     * @return array list of appointment slot
     */
    private fun buildAppointmentSlots(argSearchResult: AppointmentSearchResult): ArrayList<AppointmentSlot>? {
        // Flattens sessions into one AppointmentSlot per session slot, copying the session's id,
        // holders and description into each row. A null session list returns null, which
        // displayAppointmentSlots shows as zero results.
        val sessions = argSearchResult.sessions
        var slots: ArrayList<AppointmentSlot>? = null
        if (sessions != null) {
            slots = ArrayList<AppointmentSlot>()
            for (counterI in sessions.indices) {
                val sessionSlots = sessions[counterI].slots
                if (sessionSlots != null) {
                    for (counterJ in sessionSlots.indices) {
                        val appointmentSlot = AppointmentSlot()
                        appointmentSlot.sessionId = sessions[counterI].sessionId
                        // The date text uses "EEE d-MMM-yyyy", and the start and end times are
                        // extracted from the slot's date-time strings.
                        appointmentSlot.dateText = AppUtils.reformatDate(sessionSlots[counterJ].startDateTime, "EEE d-MMM-yyyy")
                        appointmentSlot.startTime = AppUtils.extractTime(sessionSlots[counterJ].startDateTime)
                        appointmentSlot.endTime = AppUtils.extractTime(sessionSlots[counterJ].endDateTime)
                        appointmentSlot.setSessionHolders(sessions[counterI].sessionHolders)
                        appointmentSlot.sessionDescription = sessions[counterI].description
                        appointmentSlot.durationText = formatDuration(AppUtils.extractTime(sessionSlots[counterJ].startDateTime), AppUtils.extractTime(sessionSlots[counterJ].endDateTime))
                        appointmentSlot.slotId = sessionSlots[counterJ].slotId
                        appointmentSlot.locationName = sessionSlots[counterJ].locationName
                        appointmentSlot.setSlotTypeId(sessionSlots[counterJ].slotTypeId)
                        appointmentSlot.lastUpdated = sessionSlots[counterJ].lastUpdated
                        // The slot type is looked up in the store for each slot; when the slot has
                        // no type id or the store has no match, the row keeps no slot type.
                        val careRecordStore: CareRecordStore = GsonProvider.create()
                        val slotTypeId = sessionSlots[counterJ].slotTypeId
                        var slotType: SlotType? = null
                        if (slotTypeId != null) {
                            slotType = careRecordStore.getSlotType(slotTypeId)
                        }
                        if (slotType != null) {
                            appointmentSlot.setSlotType(slotType)
                        }
                        // When the activity is enabled, a row whose slotId matches a previously
                        // selected slot takes that slot's selected flag, so selection survives a
                        // redraw.
                        if (careRecordActivity?.isEnabled == true) {
                            if (selectedAppointments != null && selectedAppointments!!.size > 0) {
                                for (selectedAppointment in selectedAppointments!!) {
                                    if (selectedAppointment.slotId == appointmentSlot.slotId) {
                                        appointmentSlot.selected = selectedAppointment.selected
                                    }
                                }
                            }
                        }
                        slots.add(appointmentSlot)
                    }
                }
            }
        }
        // Rows follow the order of sessions, then of slots within each session.
        return slots
    }

    /**
     * display appointment slots
     * @param slotList array list of appointment slot
     */
    private fun displayAppointmentSlots(slotList: ArrayList<AppointmentSlot>?) {
        // Shows the results area before filling it, so the count and the no-results text are both
        // visible.
        resultsLayout?.visibility = View.VISIBLE
        // Counted before limitSlots trims the list; a null list counts as 0.
        totalSearchCount = slotList?.size ?: 0
        val totalCount = getString(R.string.search_results_count, totalSearchCount.toString())
        resultCountView?.text = totalCount
        // limitSlots changes the list in place and also toggles the max-results text.
        slots = limitSlots(slotList)
        if (slots != null && slots!!.isNotEmpty()) {
            noResultsView?.visibility = View.GONE
            listLayout?.visibility = View.VISIBLE
            // The multi-slot box is shown only when the feature flag is on and there is at least
            // one slot.
            if (UserFeatureFlags.isMultiSlotBookingEnabled()) {
                multiSlotLayout?.visibility = View.VISIBLE
            }
            if (careRecordActivity != null) {
                // A new adapter is built for each result, sharing the selection list and current
                // multi-slot flag; this fragment receives its selection callbacks.
                slotAdapter = AppointmentSlotAdapter(slots!!, careRecordActivity!!, selectedAppointments, isMultiSlotEnabled)
                slotAdapter?.setSelectionListener(this)
                recyclerView?.adapter = slotAdapter
            }
        } else {
            noResultsView?.visibility = View.VISIBLE
            listLayout?.visibility = View.GONE
        }
    }

    /**
     * limit the slots
     * @param arg array list of appointment slot
     * @return arg array list of appointment slot
     */
    private fun limitSlots(arg: ArrayList<AppointmentSlot>?): ArrayList<AppointmentSlot>? {
        // The list is trimmed in place, so the caller's list shrinks too; the max-results text is
        // shown only when trimming happened and kept invisible, not gone, otherwise.
        if (arg != null && arg.size > 100) {
            arg.subList(101, arg.size).clear()
            maxResultsView?.visibility = View.VISIBLE
        } else {
            maxResultsView?.visibility = View.INVISIBLE
        }
        return arg
    }

    /**
     * format duration
     * @param start start time
     * @param end end time
     */
    private fun formatDuration(start: String?, end: String?): String? {
        // Computes the slot length in minutes from two HH:mm strings. Example: 09:00 to 10:30
        // gives 5,400,000 ms, 0 days, 1 hour, 1,800,000 ms left, so 60 + 30 = 90 minutes.
        val dateFormat = SimpleDateFormat("HH:mm")
        var startDate: Date? = null
        var endDate: Date? = null
        try {
            startDate = dateFormat.parse(start)
            endDate = dateFormat.parse(end)
        } catch (exception: ParseException) {
            // Either time failing to parse gives a null duration text for the row.
            return null
        }
        // Both times are parsed on the same base day, so the difference is below one day and
        // diffDays is 0 for normal start and end times.
        var diff = endDate!!.time - startDate!!.time
        val diffDays = (diff / (24 * 60 * 60 * 1000)).toInt()
        diff -= diffDays * (24 * 60 * 60 * 1000)
        val diffHours = (diff / (60 * 60 * 1000)).toInt()
        diff -= diffHours.toLong() * (60 * 60 * 1000).toLong()
        // Example: 09:00 to 09:15 is 900,000 ms, 0 hours, so minutes are 0 * 60 + 15 = 15.
        val diffMinutes = kotlin.math.abs(diffHours) * 60 + (diff / (60 * 1000)).toInt()
        // getString needs the fragment attached, so a detached fragment gets just the number
        // followed by a space.
        val minsText = if (isAdded) getString(R.string.mins) else ""
        return diffMinutes.toString() + " " + minsText
    }

    /**
     * show time picker
     * @param mTime calendar
     * @param isStartTime is start time
     */
    private fun showTimePicker(mTime: Calendar?, isStartTime: Boolean) {
        // The flag is set before the dialog opens because onTimeSet uses it to pick the target
        // field.
        isStartTimePicker = isStartTime
        var durationPickerFragment: DialogFragment? = null
        if (mTime != null) {
            // A null Calendar means no dialog; otherwise it is shown in the child fragment manager
            // under the tag "TimePicker".
            durationPickerFragment = TimePickerFragment.newInstance(mTime)
        }
        durationPickerFragment?.show(getChildFragmentManager(), "TimePicker")
    }

    /**
     * set the episode at
     * @param arg array list of appointment slot
     * @param selectedCount selected count
     */
    override fun setEpisodesAt(arg: ArrayList<AppointmentSlot>?, selectedCount: Int) {
        // Called by the slot adapter as the selection changes; the bar appears only for a
        // non-empty list and shows the count, e.g. 3 becomes "3 " followed by the selected label.
        selectedAppointments = arg
        selectedBar?.visibility = if (arg != null && arg.size > 0) View.VISIBLE else View.GONE
        selectedCountView?.let {
            it.text = StringBuilder().append(selectedCount).append(" ").append(
                careRecordActivity?.resources?.getString(R.string.selected)
            ).toString()
        }
    }

    /**
     * set the multi episodes
     * @param arg array list of appointment slot
     */
    override fun setEpisodes(arg: ArrayList<AppointmentSlot>?) {
        // Starting a booking switches multi-slot off and keeps the selection; a null or empty list
        // sends nothing.
        isMultiSlotEnabled = false
        selectedAppointments = arg
        if (arg != null && arg.size > 0) {
            // The request is kept in reservePostBody so onResume can later resend it as a release.
            reservePostBody = ReserveAppointmentPostBody()
            val reservation: ReserveAppointmentPostBody.ReservationDetails? = reservePostBody?.ReservationDetails()
            val patientDetails: PatientDetails? = careRecordActivity?.patientDetails
            if (patientDetails != null) {
                reservation?.patientId = patientDetails.patientId
            }
            // slotId is always 0 here; the slots go in reserveSlotIds or reserveSlotId depending
            // on the feature flag.
            reservation?.slotId = 0
            // With multi-slot booking enabled every selected slot id is sent in order; otherwise
            // only the first selected slot's id is sent.
            if (UserFeatureFlags.isMultiSlotBookingEnabled()) {
                val slotIds = IntArray(selectedAppointments!!.size)
                var count: Int = 0
                if (selectedAppointments != null) {
                    for (slot in selectedAppointments!!) {
                        slotIds[count++] = slot.slotId
                    }
                }
                reservation?.reserveSlotIds = slotIds
            } else {
                reservation?.reserveSlotId = selectedAppointments!![0].slotId
            }
            // lastUpdated is taken from the first selected slot only.
            reservation?.lastUpdated = selectedAppointments!![0].lastUpdated
            reservation?.action = ReserveAppointmentActions.Reserve.value
            if (reservation != null) {
                reservePostBody?.reserve = reservation
            }
            // The result arrives in ReserveAppointmentTask.onPostExecute, which opens the confirm
            // screen for this same list on success.
            ReserveAppointmentTask(selectedAppointments!!).execute(reservePostBody)
        }
    }
    //// end of EpisodeListener interface methods

    /**
     * open the confirm the appointment
     * @param selectedSlotList array list of appointment slot
     */
    fun openConfirmAppointment(selectedSlotList: ArrayList<AppointmentSlot>) {
        // The confirm screen gets the reserved slots, listActions and the patient warnings as
        // arguments and is shown under the tag "Confirm_Appointment", which bookAppointment uses
        // to find it again.
        if (careRecordActivity != null) {
            val warnings = warnings
            val confirmAppointmentFragment = ConfirmAppointmentFragment()
            val args = Bundle()
            args.putParcelableArrayList("selectedSlotList", selectedSlotList)
            args.putParcelable("listActions", listActions)
            args.putParcelableArrayList("warning", warnings)
            confirmAppointmentFragment.arguments = args
            careRecordActivity?.showFragment(R.id.fragment_container, confirmAppointmentFragment, "Confirm_Appointment", true)
        }
    }

    /**
     * Books the reserved slots through the confirm screen when it is open; WarningsDialog's book
     * button calls this.
     */
    fun bookAppointment() {
        (careRecordActivity?.supportFragmentManager?.findFragmentByTag("Confirm_Appointment") as ConfirmAppointmentFragment?)?.book()
    }

    /**
     * show warning dialog
     * @param message text message
     */
    fun showWarningDialog(message: String?) {
        // The dialog is shown only while the fragment is added and its activity is known, since
        // resources need an attached fragment; it is shown under the tag
        // "Confirm_Appointment_Warning".
        if (isAdded) {
            if (careRecordActivity != null) {
                val warningsDialog = WarningsDialog.newInstance(message, resources.getString(R.string.warning))
                careRecordActivity?.showDialog(warningsDialog, "Confirm_Appointment_Warning")
            }
        }
    }
}
