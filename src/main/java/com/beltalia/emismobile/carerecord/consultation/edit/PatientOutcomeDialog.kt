/*
 * Presents a non-cancelable dialog where the user records a patient admin outcome for one care
 * episode. It switches between three panels by toggling container visibility and rewriting the two
 * footer buttons: the action list, a reject or discharge form, and a change-service state picker.
 * The footer button text also acts as the state marker, because onClick compares the shown label
 * with upper-cased string resources to decide whether to dismiss, step back, confirm or save.
 * Reject and discharge first show a confirmation AlertDialogFragment, which is answered in
 * onResult. Change service goes through ChangeServiceFragment, which answers in onServiceUpdate.
 * Saving writes a record through CareRecordStore and then calls
 * OnPatientAdminOutcomeClickListener, and selections survive recreation through the instance-state
 * Bundle.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.consultation.photos.RttStatusAdapter
import com.beltalia.emismobile.carerecord.consultation.adapter.patientoutcome.ReferralRejectSpinnerAdapter
import com.beltalia.emismobile.carerecord.consultation.viewmodel.AdminOutcomeViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.AssignedStates
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.ChildServices
import com.beltalia.emismobile.entities.ListActions
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.OnLocalChangeServiceUpdate
import com.beltalia.emismobile.entities.OnPatientAdminOutcomeClickListener
import com.beltalia.emismobile.entities.PatientAdminOutcomesResponse
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientOutcomeParams
import com.beltalia.emismobile.entities.ReferralRejectedReasonItems
import com.beltalia.emismobile.entities.ServiceAndStates
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.UserDataStamp
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.entities.enums.PatientOutcomeEnum
import com.beltalia.emismobile.framework.components.EmisMobileAutoCompleteTextView
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisTextView

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Every view in the layout and both child dialogs report back to this one object, so each callback
 * decides what to do from patientOutcomeEnum, the footer label or the adapter type rather than
 * from a separate listener.
 */
class PatientOutcomeDialog : BaseDialogFragment(), DatePickerDialog.OnDateSetListener, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, OnLocalChangeServiceUpdate, BaseDialogFragment.DialogResultListener {
    /**
     * Set by the cast in onAttach, and the cast throws if the host activity is not a
     * CareRecordActivity. It supplies resources, the radio button context, keyboard hiding and a
     * place to park careEpisodeWrapper.
     */
    private var careRecordActivity: CareRecordActivity? = null
    /**
     * Loaded once in onCreate from AdminOutcomeViewModel. Its listActions and commonActions become
     * the outcome radio buttons, and its serviceAndStates list is searched for the episode's
     * current service. It stays null when patientDetails is null.
     */
    private var patientAdminOutcomesResponse: PatientAdminOutcomesResponse? = null
    private var careEpisodeWrapper: CareEpisodeWrapper? = null
    private var patientDetails: PatientDetails? = null
    private var outcomeClickListener: OnPatientAdminOutcomeClickListener? = null
    /**
     * The service whose states fill the change-service picker. It comes from the params, the saved
     * Bundle or onServiceUpdate, which replaces it whenever ChangeServiceFragment returns a
     * service.
     */
    private var serviceAndStates: ServiceAndStates? = null
    /**
     * Holds a PatientOutcomeEnum outcome int. ACTION_LIST and CHANGE_SERVICE_DETAIL pick the panel
     * in refreshState. Any other value shows only the patient header and the reset footer.
     */
    private var patientOutcomeEnum = 0
    /**
     * Copied from the tag of the checked state radio button. An empty value means no state is
     * chosen, which makes the Change Service confirm show selectActionErrorMessage instead of
     * saving.
     */
    private var targetStateGuid: String? = ""
    private var targetStateName: String? = ""
    /**
     * Reasons filtered from org config for the current action. selectedReasonPosition indexes into
     * this list, so a stored position points to the same reason only if the list is rebuilt in the
     * same order.
     */
    private val rejectedReasonItems = ArrayList<ReferralRejectedReasonItems>()
    private var selectedRejectReason: ReferralRejectedReasonItems? = null
    private var slot: Slot? = null
    /**
     * Either the stored record passed in for editing or, after onCreate, a new empty one, so it is
     * never null once onCreate has run.
     */
    private var localDischargeOrRejectOutcome: LocalDischargeOrRejectReferralOutcome? = null
    private var localConsultationId: String? = null
    private var localPatientScheduleId: String? = null
    /**
     * The outcome date, which defaults to now. onDateSet changes only the year, month and day, so
     * the time of day from creation or parsing is kept in the saved value.
     */
    private var calendar = Calendar.getInstance()
    /**
     * The list action that opened the reject or discharge form. When it is null, as in an edit
     * where no action was picked again, saving keeps the record's stored target state, action id
     * and outcome type.
     */
    private var selectedListAction: ListActions? = null
    lateinit var careRecordDataAccess: CareRecordStore
    /**
     * The level of the chosen next RTT status. Zero means none was picked in this session, and the
     * save then leaves the record's existing value alone.
     */
    private var rttPeriodStatusCodeId = 0
    /**
     * Saved as the acknowledgement type: the action text followed by " - Reject" or " -
     * Discharge", set in applyRejectOrDischargeState.
     */
    private var actionSuffix: String? = ""
    /**
     * True while editing an outcome stored earlier; it changes whether Cancel dismisses and
     * whether saving inserts a new record or stores the edited one.
     */
    private var update = false
    /**
     * Same pattern as localDischargeOrRejectOutcome: the stored record when editing a
     * change-service outcome, otherwise a new empty one made in onCreate.
     */
    private var localChangeServiceOutcome: LocalPatientOutcomeChangeService? = null
    /**
     * The index chosen in the reason dropdown. It is stored on the record, so an edit can show the
     * same reason again.
     */
    private var selectedReasonPosition = 0
    /**
     * The index into the episode's validNextStatuses. It is stored on the record and read back in
     * onViewCreated to show the term.
     */
    private var selectedRttStatusPosition = 0
    /**
     * hasText treats a value equal to this string, in any case, as absent, so such a birth date or
     * identifier is shown as empty text.
     */
    private val nullMarker = "0"

    /**
     * All the view fields are found in onViewCreated. Reading any of them earlier, for example
     * from onCreate, throws UninitializedPropertyAccessException.
     */
    lateinit var title: EmisTextView
    lateinit var patientName: EmisTextView
    lateinit var dob: EmisTextView
    lateinit var nhs: EmisTextView
    lateinit var paOutComeListContainer: ViewGroup
    lateinit var footerBtn1: EmisTextView
    lateinit var footerBtn2: EmisTextView
    lateinit var episodeName: EmisTextView
    lateinit var paOutcomeList: RadioGroup
    lateinit var changeServiceContainer: ViewGroup
    lateinit var currentService: EmisTextView
    lateinit var currentList: EmisTextView
    lateinit var selectService: EmisTextView
    lateinit var selectServiceList: RadioGroup
    lateinit var selectActionErrorMessage: EmisTextView
    lateinit var selectListTitle: EmisTextView

    private lateinit var dateLayout: LinearLayout
    private lateinit var rejectReferralContainer: ViewGroup
    private lateinit var rejectReferralReasonTitle: EmisTextView
    private lateinit var rttParentLayout: LinearLayout
    private lateinit var latestRttValue: EmisTextView
    private lateinit var newRttTitle: EmisTextView
    private lateinit var newRttError: EmisTextView
    private lateinit var reasonError: EmisTextView
    private lateinit var dateTitle: EmisTextView
    private lateinit var dateValue: EmisTextView
    private lateinit var notes: EmisMobileTextInputEditText
    private lateinit var spinnerRttStatus: EmisMobileAutoCompleteTextView
    private lateinit var reasonSpinner: EmisMobileAutoCompleteTextView

    /**
     * The attached context is kept as the host activity for the life of the fragment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps cannot close the dialog, so it is closed only by the
        // footer buttons or by the save paths.
        isCancelable = false
        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * Reads the arguments, builds the data access and view model, loads the outcomes, and decides
     * whether this is an edit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A listener already set is kept. Otherwise the parent fragment is used first and the
        // activity second, and the cast throws if the chosen one does not implement the listener.
        if (outcomeClickListener == null) {
            outcomeClickListener = (parentFragment ?: careRecordActivity) as OnPatientAdminOutcomeClickListener
        }
        // The unchecked cast throws when the arguments are missing or hold no params, so the
        // dialog must be created through newInstance.
        val params = arguments?.get("patientOutcomeParams") as PatientOutcomeParams
        careRecordDataAccess = GsonProvider.create()
        patientDetails = params.patientDetails
        careEpisodeWrapper = params.careEpisodeWrapper
        patientOutcomeEnum = params.patientOutcomeEnum
        if (params.serviceAndStates != null) {
            serviceAndStates = params.serviceAndStates
        }
        // The view model is built only when patient details exist. Without them
        // patientAdminOutcomesResponse stays null and no outcome buttons appear.
        val careEpisodeViewModel = patientDetails?.let {
            AdminOutcomeViewModel(it.internalId, careEpisodeWrapper?.episode?.id)
        }
        patientAdminOutcomesResponse = careEpisodeViewModel?.getOutcomes()
        slot = params.slot
        localDischargeOrRejectOutcome = params.localDischargeOrRejectReferralOutcome
        localChangeServiceOutcome = params.localChangeServiceOutcome
        localConsultationId = params.localConsultationId
        localPatientScheduleId = params.localPatientScheduleId
        // Passing either stored record switches the dialog into edit mode. Whichever record is
        // missing is replaced by an empty one, so both are non-null afterwards.
        if (localDischargeOrRejectOutcome != null) {
            update = true
        } else {
            localDischargeOrRejectOutcome = LocalDischargeOrRejectReferralOutcome()
        }
        if (localChangeServiceOutcome != null) {
            update = true
        } else {
            localChangeServiceOutcome = LocalPatientOutcomeChangeService()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_patient_outcome, container, false)
    }

    /**
     * Restores the transient selections first, then sizes the window, binds the views and builds
     * the panel. When editing a reject or discharge, it then fills the form from the stored
     * record.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            val targetChangeServiceStateGuid: String? = savedInstanceState.getString("targetChangeServiceStateGuid")
            val targetChangeServiceStateName: String? = savedInstanceState.getString("targetChangeServiceStateName")
            patientOutcomeEnum = savedInstanceState.getInt("patientOutcomeEnum")
            // A null or empty value from the Bundle is normalised to "", so later emptiness checks
            // treat both the same way.
            targetStateGuid = if (targetChangeServiceStateGuid.isNullOrEmpty()) "" else targetChangeServiceStateGuid
            targetStateName = if (targetChangeServiceStateName.isNullOrEmpty()) "" else targetChangeServiceStateName
            serviceAndStates = savedInstanceState.getParcelable("selectedServiceState")
            selectedRejectReason = savedInstanceState.getParcelable("referralRejectedReasonItem")
            localConsultationId = savedInstanceState.getString("localConsultationId")
            localPatientScheduleId = savedInstanceState.getString("localPatientScheduleId")
            rttPeriodStatusCodeId = savedInstanceState.getInt("rttPeriodStatusCodeId")
        }
        // On tablets the width comes from AppUtils, and on phones it is the full screen width. The
        // height is dialogHeight * 4 / divisor, using integer division: with a dialogHeight of
        // 1000 and a divisor of 5 it is 800 pixels.
        careRecordActivity?.let { activity ->
            val width = if (AppUtils.isTablet()) {
                AppUtils.getDialogWidth(activity)
            } else {
                activity.resources.displayMetrics.widthPixels
            }
            val dialogHeight = AppUtils.getDialogHeight(activity)
            val height = if (AppUtils.isPortrait(activity)) {
                (dialogHeight * 4) / resources.getInteger(R.integer.dialog_height_divisor_portrait)
            } else {
                (dialogHeight * 4) / resources.getInteger(R.integer.dialog_height_divisor_landscape)
            }
            // The size is set on the dialog's window, and the window is absent until the dialog
            // exists.
            dialog?.window?.setLayout(width, height)
        }
        dateLayout = requireView().findViewById(R.id.date_layout)
        dateLayout.setOnClickListener(this)
        title = requireView().findViewById(R.id.patient_outcome_title)
        patientName = requireView().findViewById(R.id.patient_outcome_patient_name)
        dateValue = requireView().findViewById(R.id.reject_referral_date_value)
        dateTitle = requireView().findViewById(R.id.reject_referral_date_title)
        newRttError = requireView().findViewById(R.id.new_rtt_error)
        reasonError = requireView().findViewById(R.id.reason_error)
        rejectReferralReasonTitle = requireView().findViewById(R.id.reject_referral_reason_title)
        rttParentLayout = requireView().findViewById(R.id.rtt_parent_layout)
        latestRttValue = requireView().findViewById(R.id.latest_rtt_value)
        newRttTitle = requireView().findViewById(R.id.new_rtt_title)
        notes = requireView().findViewById(R.id.reject_referral_notes)
        dob = requireView().findViewById(R.id.patient_outcome_dob)
        nhs = requireView().findViewById(R.id.patient_outcome_nhs)
        paOutComeListContainer = requireView().findViewById(R.id.pa_outcome_list_container)
        changeServiceContainer = requireView().findViewById(R.id.change_service_container)
        rejectReferralContainer = requireView().findViewById(R.id.reject_referral_container)
        footerBtn1 = requireView().findViewById(R.id.footer_btn1)
        footerBtn1.setOnClickListener(this)
        footerBtn2 = requireView().findViewById(R.id.footer_btn2)
        footerBtn2.setOnClickListener(this)
        episodeName = requireView().findViewById(R.id.patient_outcome_episode_name)
        paOutcomeList = requireView().findViewById(R.id.pa_outcome_list)
        paOutcomeList.setOnCheckedChangeListener(this)
        currentService = requireView().findViewById(R.id.change_service_current_service)
        currentList = requireView().findViewById(R.id.change_service_current_list)
        selectService = requireView().findViewById(R.id.change_service_select_service)
        selectService.setOnTouchListener(this)
        selectServiceList = requireView().findViewById(R.id.change_service_select_service_list)
        selectServiceList.setOnCheckedChangeListener(this)
        selectActionErrorMessage = requireView().findViewById(R.id.select_action_error_message)
        reasonSpinner = requireView().findViewById(R.id.reject_referral_reason_spinner)
        reasonSpinner.setOnItemClickListener(this)
        spinnerRttStatus = requireView().findViewById(R.id.new_rtt_status_spinner)
        spinnerRttStatus.setOnItemClickListener(this)
        selectListTitle = requireView().findViewById(R.id.change_service_select_list_title)
        // The required marker is added to the title text here. The three titles below take it from
        // the text the layout already holds.
        selectListTitle.setText(
            AppUtils.markRequired(AppUtils.getStringResource(R.string.select_list_title)),
            TextView.BufferType.SPANNABLE,
        )
        rejectReferralReasonTitle.setText(AppUtils.markRequired(rejectReferralReasonTitle.text.toString()))
        newRttTitle.setText(AppUtils.markRequired(newRttTitle.text.toString()))
        dateTitle.setText(AppUtils.markRequired(dateTitle.text.toString()))
        // This must run after every view lookup above, because it writes to the title, footer and
        // containers.
        refreshState()
        // Edit of a stored reject or discharge: restore the positions and the date, rebuild the
        // form, then overwrite its prompts with the stored values.
        if (update) {
            if (patientOutcomeEnum == PatientOutcomeEnum.ACTION_LIST.outcome) {
                selectedReasonPosition = localDischargeOrRejectOutcome?.selectedRejectReferralReasonPosition ?: 0
                selectedRttStatusPosition = localDischargeOrRejectOutcome?.selectedRTTStatusPosition ?: 0
                // If the stored date is absent or cannot be parsed, the calendar stays at the time
                // the fragment was created.
                val date = DateTimeUtils.parseDate(localDischargeOrRejectOutcome?.date, "yyyy-MM-dd'T'HH:mm:ss")
                if (date != null) {
                    calendar.time = date
                }
                var selectedAction: String? = localDischargeOrRejectOutcome?.patientOutcomeType?.trim()
                // This rebuilds rejectedReasonItems and resets both dropdowns to their prompts, so
                // it has to come before the lines that set the stored texts.
                applyRejectOrDischargeState(selectedAction)
                selectedAction = localDischargeOrRejectOutcome?.let {
                    // The RTT term is looked up in the episode's validNextStatuses at the stored
                    // position. A null record or list leaves the text empty through
                    // getValidString.
                    careEpisodeWrapper?.episode?.validNextStatuses?.get(it.selectedRTTStatusPosition)?.term
                }
                spinnerRttStatus.setText(AppUtils.getValidString(selectedAction))
                // The stored reason index is used only when the org config produced reasons for
                // this action.
                if (rejectedReasonItems.isNotEmpty()) {
                    reasonSpinner.setText(localDischargeOrRejectOutcome?.let {
                        rejectedReasonItems[it.selectedRejectReferralReasonPosition].text
                    })
                    // The reason shown is the one saved again with its id and code, which the
                    // stored record does not read back.
                    if (selectedRejectReason == null) selectedRejectReason = rejectedReasonItems.getOrNull(selectedReasonPosition)
                }
                notes.setText(localDischargeOrRejectOutcome?.notes)
            }
        }
    }

    /**
     * Rebuilds the header and footer, then shows the panel that matches patientOutcomeEnum.
     * onServiceUpdate calls it again after a service is chosen.
     */
    private fun refreshState() {
        bindPatientDetails()
        resetFooter()
        if (patientOutcomeEnum == PatientOutcomeEnum.ACTION_LIST.outcome) {
            showActionListState()
        } else if (patientOutcomeEnum == PatientOutcomeEnum.CHANGE_SERVICE_DETAIL.outcome) {
            showChangeServiceState()
        }
    }

    /**
     * Shows only the Close button and the outcome list, and rebuilds the radio buttons from the
     * loaded outcomes.
     */
    private fun showActionListState() {
        footerBtn1.visibility = View.GONE
        footerBtn2.visibility = View.VISIBLE
        footerBtn2.text = careRecordActivity?.resources?.getString(R.string.close)
        paOutComeListContainer.visibility = View.VISIBLE
        changeServiceContainer.visibility = View.GONE
        title.text = careRecordActivity?.resources?.getString(R.string.patient_admin_outcome_title)
        episodeName.text = careEpisodeWrapper?.episode?.displayText
        populateOutcomeButtons()
    }

    /**
     * Returns the layout to the action list with Close as the only button and hides the reject
     * form. The existing radio buttons are kept and not rebuilt.
     */
    private fun resetFooter() {
        footerBtn1.visibility = View.GONE
        footerBtn2.visibility = View.VISIBLE
        paOutComeListContainer.visibility = View.VISIBLE
        rejectReferralContainer.visibility = View.GONE
        title.text = getString(R.string.patient_admin_outcome_title)
        footerBtn2.text = getString(R.string.close)
        episodeName.text = careEpisodeWrapper?.episode?.displayText
    }

    /**
     * The birth date is reformatted from ISO date-time to day-month-year. An absent or marker
     * value becomes an empty string before the reformat.
     */
    private fun bindPatientDetails() {
        patientName.text = patientDetails?.name
        dob.text = getString(R.string.dob_label) + " " + DateTimeUtils.reformatDate(getValidString2(patientDetails?.birthDate), "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")
        // When the identifier is null the label keeps whatever text the layout gave it.
        if (patientDetails?.primaryIdentifier != null) {
            nhs.text = AppUtils.getIdentifierLabel() + " " + AppUtils.formatPhoneNumber(getValidString2(patientDetails?.primaryIdentifier))
        }
    }

    /**
     * Returns the input unchanged when hasText accepts it, and "" for null, empty or the marker
     * string.
     */
    private fun getValidString2(st: String?): String {
        return if (hasText(st)) {
            st!!
        } else {
            ""
        }
    }

    /**
     * False for null, for empty text and for nullMarker in any case. True for everything else,
     * including whitespace-only text.
     */
    private fun hasText(value: String?): Boolean {
        return !(value == null || TextUtils.isEmpty(value) || value.equals(nullMarker, ignoreCase = true))
    }

    /**
     * Dispatches on view id. The footer branches then dispatch on the button's current label,
     * which the show methods set to tell the panels apart.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.footer_btn2 -> {
                val cancel = view as EmisTextView
                // From the action list, Close dismisses and tells the listener with no outcome.
                if (cancel.text == resources.getString(R.string.close)) {
                    dismiss()
                    outcomeClickListener?.onOutcomeClick(localConsultationId, localPatientScheduleId, null)
                } else {
                    // Cancel on the change-service panel of a new outcome hands control back to
                    // the listener with ACTION_LIST. The episode is parked on the activity first
                    // so the listener can reopen the list for it.
                    if (!update) {
                        if (cancel.text == resources.getString(R.string.cancel_change_service).uppercase(Locale.getDefault()) && patientOutcomeEnum == PatientOutcomeEnum.CHANGE_SERVICE_DETAIL.outcome) {
                            dismiss()
                            careRecordActivity?.careEpisodeWrapper = careEpisodeWrapper
                            outcomeClickListener?.onOutcomeClick(localConsultationId, localPatientScheduleId, PatientOutcomeEnum.ACTION_LIST.outcome)
                            return
                        }
                    }
                    // Cancel, cancel change service or keep referral: a new outcome goes back to
                    // the action list in place, while an edit closes the dialog without calling
                    // the listener.
                    if (cancel.text == resources.getString(R.string.cancel).uppercase(Locale.getDefault())
                            || cancel.text == resources.getString(R.string.cancel_change_service).uppercase(Locale.getDefault())
                            || cancel.text == resources.getString(R.string.keep_referral).uppercase(Locale.getDefault())) {
                        if (!update) {
                            resetFooter()
                        } else {
                            dismiss()
                        }
                    }
                }
                return
            }
            // Confirm button. The label decides between saving a change of service and confirming
            // a reject or discharge.
            R.id.footer_btn1 -> {
                val confirm = view as EmisTextView
                careRecordActivity?.hideKeyboard(view)
                val text = confirm.text
                // The change-service save runs only once a target state is chosen, and otherwise
                // shows the error message.
                if (text == resources.getString(R.string.change_service).uppercase(Locale.getDefault())) {
                    if (AppUtils.isNotEmpty(targetStateGuid)) {
                        localChangeServiceOutcome?.localConsultationId = localConsultationId
                        localChangeServiceOutcome?.localPatientScheduleId = localPatientScheduleId
                        // An edit keeps the stored id, so the record can be replaced. A new record
                        // starts at 0.
                        localChangeServiceOutcome?.id = if (update) localChangeServiceOutcome?.id ?: 0 else 0
                        localChangeServiceOutcome?.episodeGuid = AppUtils.getValidString(careEpisodeWrapper?.episode?.id)
                        // findChangeServiceActionId gives "" when no common action matches, and
                        // the elvis operator covers a null action id.
                        localChangeServiceOutcome?.stateActionId = findChangeServiceActionId() ?: ""
                        serviceAndStates?.service?.let {
                            localChangeServiceOutcome?.targetServiceId = it.serviceId
                        }
                        serviceAndStates?.service?.name?.let {
                            localChangeServiceOutcome?.targetServiceName = it
                        }
                        localChangeServiceOutcome?.targetStateGuid = targetStateGuid ?: ""
                        localChangeServiceOutcome?.targetStateActionName = targetStateName ?: ""
                        localChangeServiceOutcome?.syncFailed = false
                        localChangeServiceOutcome?.errorMessage = ""
                        patientDetails?.let { localChangeServiceOutcome?.patientId = it.internalId }
                        UserSessionCache.getUser()?.let { localChangeServiceOutcome?.userId = it.userId }
                        localChangeServiceOutcome?.drafted = false
                        slot?.let { localChangeServiceOutcome?.slotId = it.slotId }
                        // With data provenance on, a record that already has a stamp keeps its
                        // stamped job category and service. Only a record without a stamp takes
                        // them from the current session. For example, editing a record stamped
                        // with one job category keeps that category even if the current user's
                        // category differs.
                        if (UserSessionCache.getUser()?.orgConfig?.dataProvenanceEnabled == true) {
                            val userDataStamp = UserDataStamp()
                            val userSession: UserSession? = UserSessionCache.getUser()?.session
                            val jobCat = userSession?.jobCategory
                            val services: UserServices? = UserSessionCache.getUser()?.services
                            userDataStamp.jobCategoryId = if (localChangeServiceOutcome?.userDataStamp == null) jobCat?.id else localChangeServiceOutcome?.userDataStamp?.jobCategoryId
                            userDataStamp.jobCategoryName = if (localChangeServiceOutcome?.userDataStamp == null) jobCat?.name else localChangeServiceOutcome?.userDataStamp?.jobCategoryName
                            userDataStamp.serviceId = if (localChangeServiceOutcome?.userDataStamp == null) services?.id else localChangeServiceOutcome?.userDataStamp?.serviceId
                            userDataStamp.serviceName = if (localChangeServiceOutcome?.userDataStamp == null) services?.name else localChangeServiceOutcome?.userDataStamp?.serviceName
                            localChangeServiceOutcome?.userDataStamp = userDataStamp
                        }
                        if (isDischargeSaved() && localConsultationId != null && localPatientScheduleId != null)
                            careRecordDataAccess.countByPatientAndText(0, localConsultationId!!, localPatientScheduleId!!)
                        // A new outcome with no change-service record stored is saved as new.
                        // An edit replaces the stored record (by its kept id) with the edited one,
                        // as saving alone would add a second row. A new outcome while one is
                        // stored saves nothing. Either way update is cleared.
                        if (!isChangeServiceSaved() && !update)
                            localChangeServiceOutcome?.let { careRecordDataAccess.saveOutcomeChange(it) }
                        else {
                            if (update) localChangeServiceOutcome?.let { careRecordDataAccess.deleteOutcomeChange(it); careRecordDataAccess.saveOutcomeChange(it) }
                            update = false
                        }

                        dismiss()
                        outcomeClickListener?.onOutcomeClick(localConsultationId, localPatientScheduleId, null)
                    } else {
                        selectActionErrorMessage.visibility = View.VISIBLE
                    }
                    return
                }
                // The reason dropdown still showing its prompt text means no reason was chosen.
                if (reasonSpinner.text.toString() == resources.getString(R.string.select_reason)) {
                    reasonError.visibility = View.VISIBLE
                    return
                }
                // A new RTT status is required only for a selected episode, the same condition
                // that makes rttParentLayout visible.
                if (careEpisodeWrapper?.selected == true) {
                    if (spinnerRttStatus.text.toString() == resources.getString(R.string.select_new_rtt_status)) {
                        reasonError.visibility = View.GONE
                        newRttError.visibility = View.VISIBLE
                        return
                    }
                }
                newRttError.visibility = View.GONE
                // Hide rather than dismiss, so a cancelled confirmation can show this same dialog
                // again from onResult.
                dialog?.hide()
                // A new outcome asks for confirmation first, and onResult saves on OK. An edit
                // saves at once.
                if (confirm.text == getString(R.string.reject_referral).uppercase(Locale.getDefault())) {
                    if (!update) {
                        var message = getString(R.string.reject_referral_confirm_start)
                        message += getString(R.string.outcome_confirm_middle)
                        message += getString(R.string.reject_referral_confirm_end)
                        val alertDialogFragment = AlertDialogFragment.newInstance(
                            getString(R.string.reject_referral),
                            message,
                            getString(R.string.reject_referral),
                            null,
                            getString(R.string.keep_referral),
                            RequestCode.REQ_CODE_REJECT_REFERRAL_DIALOG.value
                        )
                        alertDialogFragment.isCancelable = false
                        // Shown as a child of this fragment. onResult handles the matching request
                        // code.
                        alertDialogFragment.show(childFragmentManager, "RejectReferralDialog")
                    } else {
                        saveRejectOrDischargeOutcome()
                    }
                } else if (confirm.text == getString(R.string.discharge_patient).uppercase(Locale.getDefault())) {
                    if (!update) {
                        var message = getString(R.string.discharge_patient_confirm_start)
                        message += getString(R.string.outcome_confirm_middle)
                        message += getString(R.string.discharge_patient_confirm_end)
                        val alertDialogFragment = AlertDialogFragment.newInstance(
                            getString(R.string.discharge_patient),
                            message,
                            getString(R.string.discharge_patient),
                            null,
                            getString(R.string.cancel_discharge),
                            RequestCode.REQ_CODE_DISCHARGE_PATIENT_DIALOG.value
                        )
                        alertDialogFragment.isCancelable = false
                        alertDialogFragment.show(childFragmentManager, "DischargePatientDialog")
                    } else {
                        saveRejectOrDischargeOutcome()
                    }
                }
                return
            }
            R.id.date_layout -> {
                // The picker opens on the current outcome date, and onDateSet writes the chosen
                // day back.
                val newDate: DatePickerFragment = DatePickerFragment.newInstance(calendar, null, Calendar.getInstance())
                newDate.show(childFragmentManager, "DatePicker")
                return
            }
        }
    }

    /**
     * Only the two confirmation request codes are handled. OK saves the outcome, Cancel shows the
     * hidden dialog again, and other codes or results are ignored.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((requestCode == RequestCode.REQ_CODE_DISCHARGE_PATIENT_DIALOG.value
                        || requestCode == RequestCode.REQ_CODE_REJECT_REFERRAL_DIALOG.value) && resultCode == Activity.RESULT_OK) {
            // Confirmed: save the outcome
            saveRejectOrDischargeOutcome()
        } else if ((requestCode == RequestCode.REQ_CODE_DISCHARGE_PATIENT_DIALOG.value
                        || requestCode == RequestCode.REQ_CODE_REJECT_REFERRAL_DIALOG.value) && resultCode == Activity.RESULT_CANCELED) {
            // Cancelled: show this dialog again
            dialog?.show()
        }
    }

    /**
     * Copies the form and context into the reject or discharge record, stores it, dismisses the
     * dialog and informs the listener. It is reached from the confirmation result or directly when
     * editing.
     */
    private fun saveRejectOrDischargeOutcome() {
        localDischargeOrRejectOutcome?.localConsultationId = localConsultationId
        localDischargeOrRejectOutcome?.localPatientScheduleId = localPatientScheduleId
        localDischargeOrRejectOutcome?.careEpisodeGuid = careEpisodeWrapper?.episode?.id
        // The date is stored as ISO date-time with no zone, taken from the calendar the picker
        // last changed.
        localDischargeOrRejectOutcome?.date = DateTimeUtils.formatDate(calendar.time, "yyyy-MM-dd'T'HH:mm:ss")
        // A new selection supplies the target state. Otherwise the stored one is kept.
        localDischargeOrRejectOutcome?.targetStateGuid = if (selectedListAction != null) selectedListAction?.targetStateId else localDischargeOrRejectOutcome?.targetStateGuid
        patientDetails?.let { localDischargeOrRejectOutcome?.patientId = it.internalId }
        localDischargeOrRejectOutcome?.acknowledgementType = actionSuffix
        if (rttPeriodStatusCodeId != 0) {
            localDischargeOrRejectOutcome?.rttPeriodStatusCodeId = rttPeriodStatusCodeId
        }
        localDischargeOrRejectOutcome?.stateActionId = if (selectedListAction != null) {
            selectedListAction?.identifier
        } else localDischargeOrRejectOutcome?.stateActionId
        // The summary text joins the dropdown text and the notes with one space: reason "Moved
        // away" and notes "by phone" give "Moved away by phone". Empty notes leave a trailing
        // space.
        localDischargeOrRejectOutcome?.text = "${reasonSpinner.text} ${notes.text}"
        localDischargeOrRejectOutcome?.notes = notes.text.toString()
        // Only a reason picked in this session, or restored, overwrites the record's id and code.
        selectedRejectReason?.let {
            localDischargeOrRejectOutcome?.id = it.id
            localDischargeOrRejectOutcome?.code = it.code
        }
        localDischargeOrRejectOutcome?.patientOutcomeType = if (selectedListAction != null) selectedListAction?.displayText?.trim() else localDischargeOrRejectOutcome?.patientOutcomeType
        slot?.let { localDischargeOrRejectOutcome?.slotId = it.slotId }
        localDischargeOrRejectOutcome?.selectedRTTStatusPosition = selectedRttStatusPosition
        localDischargeOrRejectOutcome?.selectedRejectReferralReasonPosition = selectedReasonPosition
        // Same stamp rule as the change-service save: an existing stamp's values win over the
        // current session.
        if (UserSessionCache.getUser()?.orgConfig?.dataProvenanceEnabled == true) {
            val userDataStamp = UserDataStamp()
            val userSession: UserSession? = UserSessionCache.getUser()?.session
            val jobCat = userSession?.jobCategory
            val services: UserServices? = UserSessionCache.getUser()?.services
            userDataStamp.jobCategoryId = if (localDischargeOrRejectOutcome?.userDataStamp == null) jobCat?.id else localDischargeOrRejectOutcome?.userDataStamp?.jobCategoryId
            userDataStamp.jobCategoryName = if (localDischargeOrRejectOutcome?.userDataStamp == null) jobCat?.name else localDischargeOrRejectOutcome?.userDataStamp?.jobCategoryName
            userDataStamp.serviceId = if (localDischargeOrRejectOutcome?.userDataStamp == null) services?.id else localDischargeOrRejectOutcome?.userDataStamp?.serviceId
            userDataStamp.serviceName = if (localDischargeOrRejectOutcome?.userDataStamp == null) services?.name else localDischargeOrRejectOutcome?.userDataStamp?.serviceName
            localDischargeOrRejectOutcome?.userDataStamp = userDataStamp
        }
        if (isChangeServiceSaved() && localConsultationId != null && localPatientScheduleId != null) careRecordDataAccess
                .countByPatientAndCode(0, localConsultationId!!, localPatientScheduleId!!)
        // A new record is saved only when no discharge outcome is stored and this is not an edit.
        // The returned id is kept only when non-null, and the listener gets null. The other branch
        // saves an edited record over the stored one (a new outcome while one is stored saves
        // nothing) and passes selectedListAction to the listener.
        if (!isDischargeSaved() && !update) {
            localDischargeOrRejectOutcome?.let {
                // The id returned by the store is kept on the record only when it is non-null.
                val id = careRecordDataAccess.saveReferralOutcome(it)
                if (id != null) {
                    it.localDischargeOrRejectReferralOutcomeId = id
                }
            }
            dismiss()
            outcomeClickListener?.onOutcomeClick(localConsultationId, localPatientScheduleId, null)
        } else {
            if (update) localDischargeOrRejectOutcome?.let { careRecordDataAccess.saveReferralOutcome(it) }
            dismiss()
            // The edit path passes selectedListAction, which may be null, where the new-outcome
            // path passes null.
            outcomeClickListener?.onOutcomeClick(localConsultationId, localPatientScheduleId, selectedListAction)
            update = false
        }
    }

    /**
     * List actions come first and common actions second, each with a fresh generated id.
     * onCheckedChanged matches buttons back to actions by their trimmed text, not by id.
     */
    private fun populateOutcomeButtons() {
        paOutcomeList.removeAllViews()
        patientAdminOutcomesResponse?.listActions?.forEach {
            // The non-null assertion throws if the fragment is detached while the buttons are
            // built.
            val rb = AppCompatRadioButton(careRecordActivity!!)
            val padding = resources.getDimension(R.dimen.outcome_radio_button_padding).toInt()
            rb.setPadding(padding, padding, padding, padding)
            rb.id = View.generateViewId()
            rb.text = it.displayText?.trim()
            careRecordActivity?.applicationContext?.let { context ->
                rb.supportButtonTintList = AppUtils.createColorStateList(ContextCompat.getColor(context, R.color.outcome_accent))
            }
            paOutcomeList.addView(rb)
        }
        patientAdminOutcomesResponse?.commonActions?.forEach {
            val rb = AppCompatRadioButton(careRecordActivity!!)
            val padding = resources.getDimension(R.dimen.outcome_radio_button_padding).toInt()
            rb.setPadding(padding, padding, padding, padding)
            rb.id = View.generateViewId()
            rb.text = it.displayText?.trim()
            careRecordActivity?.applicationContext?.let { context ->
                rb.supportButtonTintList = AppUtils.createColorStateList(ContextCompat.getColor(context, R.color.outcome_accent))
            }
            paOutcomeList.addView(rb)
        }
    }

    /**
     * Shows the Change Service and Cancel buttons with the outcome colours, hides the action list,
     * and fills in the current service and the chosen service's states.
     */
    private fun showChangeServiceState() {
        footerBtn1.visibility = View.VISIBLE
        footerBtn1.text = careRecordActivity?.resources?.getString(R.string.change_service)?.uppercase(Locale.getDefault())
        careRecordActivity?.applicationContext?.let {
            footerBtn1.setBackgroundColor(ContextCompat.getColor(it, R.color.outcome_button_background))
            footerBtn1.setTextColor(ContextCompat.getColor(it, R.color.outcome_accent))
        }
        footerBtn2.visibility = View.VISIBLE
        footerBtn2.text = careRecordActivity?.resources?.getString(R.string.cancel_change_service)?.uppercase(Locale.getDefault())
        title.text = careRecordActivity?.resources?.getString(R.string.change_service)
        paOutComeListContainer.visibility = View.GONE
        changeServiceContainer.visibility = View.VISIBLE
        selectService.text = serviceAndStates?.service?.name
        bindCurrentService()
        populateServiceStates()
    }

    /**
     * The current service is found by matching the episode's serviceId against each service guid.
     * With no match, or no serviceId, the labels keep their previous text.
     */
    private fun bindCurrentService() {
        val currentServiceGuid: String? = careEpisodeWrapper?.episode?.serviceId
        if (currentServiceGuid != null) {
            patientAdminOutcomesResponse?.serviceAndStates?.find { it.service?.guid == currentServiceGuid }?.let {
                currentService.text = it.service?.name
                val currentStatus: String? = careEpisodeWrapper?.episode?.currentState
                currentList.text = if (AppUtils.isNotEmpty(currentStatus)) currentStatus else ""
            }
        }
    }

    /**
     * Each button's tag holds its state guid, which onCheckedChanged copies into targetStateGuid.
     */
    private fun populateServiceStates() {
        selectServiceList.removeAllViews()
        val assignedStates: List<AssignedStates>? = serviceAndStates?.assignedStates
        val childServices: List<ChildServices>? = serviceAndStates?.childServices
        assignedStates?.forEach {
            val rb = AppCompatRadioButton(careRecordActivity!!)
            val padding = resources.getDimension(R.dimen.outcome_radio_button_padding).toInt()
            rb.setPadding(padding, padding, padding, padding)
            rb.id = View.generateViewId()
            rb.text = it.displayText?.trim()
            rb.tag = it.stateGuid
            careRecordActivity?.applicationContext?.let { context ->
                rb.supportButtonTintList = AppUtils.createColorStateList(ContextCompat.getColor(context, R.color.outcome_accent))
            }
            selectServiceList.addView(rb)
            // A state chosen in this session wins. Otherwise, in edit mode, the stored target
            // state is checked. Checking a button inside a RadioGroup fires onCheckedChanged,
            // which also sets targetStateGuid and targetStateName from it.
            rb.isChecked = if (AppUtils.isNotEmpty(targetStateGuid) && targetStateGuid == it.stateGuid) true
            else update && localChangeServiceOutcome?.targetStateGuid.equals(it.stateGuid)
        }
        // States of child services are listed after the service's own states and are never
        // pre-checked.
        childServices?.forEach {
            it?.assignedStates?.forEach { childService ->
                val rb = AppCompatRadioButton(careRecordActivity!!)
                val padding = resources.getDimension(R.dimen.outcome_radio_button_padding).toInt()
                rb.setPadding(padding, padding, padding, padding)
                rb.id = View.generateViewId()
                rb.text = childService.displayText?.trim()
                rb.tag = childService.stateGuid
                careRecordActivity?.applicationContext?.let { context ->
                    rb.supportButtonTintList = AppUtils.createColorStateList(ContextCompat.getColor(context, R.color.outcome_accent))
                }
                selectServiceList.addView(rb)
            }
        }
    }

    /**
     * Used by both radio groups. On the change-service panel a checked button becomes the target
     * state. On the list panel it opens change service, opens the reject or discharge form, or
     * finishes with the chosen action.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val button: RadioButton = requireView().findViewById(checkedId)
        val listActions = patientAdminOutcomesResponse?.listActions
        if (patientOutcomeEnum == PatientOutcomeEnum.CHANGE_SERVICE_DETAIL.outcome) {
            // The casts expect a String tag and plain text, which populateServiceStates sets on
            // every state button.
            targetStateGuid = button.tag as String
            targetStateName = button.text as String
            selectActionErrorMessage.visibility = View.GONE
        } else {
            // The Change Service action is recognised by its text and opens the service picker
            // instead of finishing.
            if (button.text == PatientOutcomeEnum.CHANGE_SERVICE.outcomeName) {
                openChangeServiceDialog()
                return
            }
            listActions?.forEach {
                if (button.text == it.displayText?.trim()) {
                    it.careEpisodeWrapper = careEpisodeWrapper
                    // Rebuilding the buttons leaves none checked, so the list shows no stale
                    // choice when the user returns to it.
                    paOutcomeList.removeAllViews()
                    populateOutcomeButtons()
                    val selectedAction = it.displayText?.trim()
                    // Reject referral and the two discharge actions need the form. Any other
                    // action dismisses and is passed to the listener, with the episode attached to
                    // it.
                    if (selectedAction.equals(PatientOutcomeEnum.REJECT_REFERRAL.outcomeName, ignoreCase = true)
                            || selectedAction.equals(PatientOutcomeEnum.DISCHARGE_TO_DISCHARGED.outcomeName, ignoreCase = true)
                            || selectedAction.equals(PatientOutcomeEnum.DISCHARGE_TO_SOS.outcomeName, ignoreCase = true)) {
                        selectedListAction = it
                        applyRejectOrDischargeState(selectedAction)
                    } else {
                        dismiss()
                        outcomeClickListener?.onOutcomeClick(localConsultationId, localPatientScheduleId, it)
                    }
                }
            }
        }
    }

    /**
     * The dialog is hidden, not dismissed, so onServiceUpdate can show it again. Nothing opens if
     * patientDetails is null.
     */
    private fun openChangeServiceDialog() {
        dialog?.hide()
        careRecordActivity?.careEpisodeWrapper = careEpisodeWrapper
        patientDetails?.let {
            ChangeServiceFragment.newInstance(localConsultationId, localPatientScheduleId, it.internalId, careEpisodeWrapper?.episode, update)
        }?.show(childFragmentManager, "ChangeService")
    }

    /**
     * Any action other than reject referral, including null, is treated as a discharge for its
     * labels, title and acknowledgement type.
     */
    private fun applyRejectOrDischargeState(listAction: String?) {
        footerBtn1.visibility = View.VISIBLE
        footerBtn2.visibility = View.VISIBLE
        if (listAction.equals(PatientOutcomeEnum.REJECT_REFERRAL.outcomeName, ignoreCase = true)) {
            actionSuffix = "$listAction - Reject"
            footerBtn1.text = careRecordActivity?.resources?.getString(R.string.reject_referral)?.uppercase(Locale.getDefault())
            footerBtn2.text = careRecordActivity?.resources?.getString(R.string.keep_referral)?.uppercase(Locale.getDefault())
            title.text = careRecordActivity?.resources?.getString(R.string.reject_referral)
        } else {
            actionSuffix = "$listAction - Discharge"
            footerBtn1.text = careRecordActivity?.resources?.getString(R.string.discharge_patient)?.uppercase(Locale.getDefault())
            footerBtn2.text = careRecordActivity?.resources?.getString(R.string.cancel)?.uppercase(Locale.getDefault())
            title.text = careRecordActivity?.resources?.getString(R.string.discharge_patient)
        }
        rejectReferralContainer.visibility = View.VISIBLE
        paOutComeListContainer.visibility = View.GONE
        bindRejectFields(listAction)
    }

    /**
     * Resets both dropdowns to their prompts, loads the reasons that fit the action, and shows the
     * date and the latest RTT status.
     */
    private fun bindRejectFields(listAction: String?) {
        // Notes typed for a stored outcome survive. A new outcome starts with empty notes.
        if (!update) {
            notes.setText("")
        }
        spinnerRttStatus.setText(careRecordActivity?.resources?.getString(R.string.select_new_rtt_status))
        reasonSpinner.setText(careRecordActivity?.resources?.getString(R.string.select_reason))
        if (UserSessionCache.getUser() != null) {
            // When there is no user or no reason list, the reason adapter and rejectedReasonItems
            // keep their earlier contents.
            val referralRejectedReasons = UserSessionCache.getUser()?.orgConfig?.referralRejectedReasons
            if (referralRejectedReasons != null) {
                // Rebuild the list so reasons from an earlier selection are not kept
                rejectedReasonItems.clear()
                referralRejectedReasons.forEach {
                    // Reject keeps only rejection reasons, and the two discharge actions keep only
                    // discharge reasons. Any other text leaves the list empty.
                    if (listAction.equals(AppUtils.getStringResource(R.string.reject_referral), ignoreCase = true)) {
                        if (it.isRejection) {
                            rejectedReasonItems.add(it)
                        }
                    } else if (listAction.equals(AppUtils.getStringResource(R.string.discharge_to_discharged), ignoreCase = true) ||
                            listAction.equals(AppUtils.getStringResource(R.string.discharge_to_sos), ignoreCase = true)
                    ) {
                        if (it.isDischarge) {
                            rejectedReasonItems.add(it)
                        }
                    }
                }
                careRecordActivity?.let {
                    val adapter = ReferralRejectSpinnerAdapter(it.applicationContext, rejectedReasonItems)
                    reasonSpinner.setAdapter(adapter)
                }
            }
        }
        dateValue.text = DateTimeUtils.formatDate(calendar.time, "dd-MMM-yyyy")
        // An empty or missing previous RTT term shows the no-status text.
        if (TextUtils.isEmpty(careEpisodeWrapper?.episode?.previousRttStatus?.term)) {
            latestRttValue.text = careRecordActivity?.resources?.getString(R.string.no_latest_rtt_status)
        } else {
            latestRttValue.text = careEpisodeWrapper?.episode?.previousRttStatus?.term
        }
        careEpisodeWrapper?.episode?.validNextStatuses?.let {
            careRecordActivity?.let {
                spinnerRttStatus.setAdapter(RttStatusAdapter(it, careEpisodeWrapper?.episode?.validNextStatuses))
            }
        }
        // The RTT section is only ever made visible here, for a selected episode.
        if (careEpisodeWrapper?.selected == true) rttParentLayout.visibility = View.VISIBLE
    }

    /**
     * DatePicker gives a zero-based month, the same base that Calendar.MONTH uses, so it is set
     * directly.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        dateValue.text = DateTimeUtils.formatDate(calendar.time, "dd-MMM-yyyy")
    }

    /**
     * Without both local ids and patient details this answers false without asking the store.
     */
    private fun isChangeServiceSaved(): Boolean {
        return if (localConsultationId != null && localPatientScheduleId != null && patientDetails != null) careRecordDataAccess
                .hasMatchingEntry(patientDetails!!.internalId, localConsultationId!!, localPatientScheduleId!!,
                        PatientOutcomeEnum.CHANGE_SERVICE.outcome) else false
    }

    /**
     * Same check as isChangeServiceSaved, for a stored discharge outcome.
     */
    private fun isDischargeSaved(): Boolean {
        return if (localConsultationId != null && localPatientScheduleId != null && patientDetails != null) careRecordDataAccess
                .hasMatchingEntry(patientDetails!!.internalId, localConsultationId!!, localPatientScheduleId!!,
                        PatientOutcomeEnum.DISCHARGE.outcome) else false
    }

    /**
     * Returns the id of the first common action whose trimmed text matches Change Service in any
     * case. It returns "" when none matches, and null if that action has no id.
     */
    private fun findChangeServiceActionId(): String? {
        patientAdminOutcomesResponse?.commonActions?.forEach {
            if (it.displayText?.trim().equals(PatientOutcomeEnum.CHANGE_SERVICE.outcomeName, ignoreCase = true))
                return it.id
        }
        return ""
    }

    /**
     * The adapter type tells the two dropdowns apart, because both report to this method.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (parent?.adapter is RttStatusAdapter) {
            spinnerRttStatus.setText(AppUtils.getValidString(careEpisodeWrapper?.episode?.validNextStatuses?.get(position)?.term))
            careEpisodeWrapper?.episode?.validNextStatuses?.get(position)?.let {
                // The chosen status's level is what the save writes as rttPeriodStatusCodeId.
                rttPeriodStatusCodeId = it.level
            }
            selectedRttStatusPosition = position
        } else if (parent?.adapter is ReferralRejectSpinnerAdapter) {
            // The position indexes rejectedReasonItems, which is the list the reason adapter was
            // given.
            reasonSpinner.setText(rejectedReasonItems[position].text)
            this.selectedRejectReason = rejectedReasonItems[position]
            selectedReasonPosition = position
        }
    }

    /**
     * Runs after onViewCreated, so these values override what it set. The calendar is rebuilt from
     * the saved date string, parsed with the London zone helper.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            calendar = Calendar.getInstance()
            calendar.time = DateTimeUtils.parseDateLondon(savedInstanceState.getString("selectedDate"), "yyyy-MM-dd'T'HH:mm:ss")
            selectedListAction = savedInstanceState.getParcelable("selectedListAction")
            if (selectedListAction != null && patientOutcomeEnum != PatientOutcomeEnum.CHANGE_SERVICE_DETAIL.outcome) {
                // The form is rebuilt before its texts are restored, because bindRejectFields
                // resets both dropdowns to prompts.
                applyRejectOrDischargeState(selectedListAction?.displayText?.trim())
            }
            update = savedInstanceState.getBoolean("update")
            reasonSpinner.setText(savedInstanceState.getString("selectedReason"))
            spinnerRttStatus.setText(savedInstanceState.getString("selectedNewRTT"))
            notes.setText(savedInstanceState.getString("notes"))
            latestRttValue.text = savedInstanceState.getString("latestRTT")
            selectService.text = savedInstanceState.getString("selectedService")
            dateValue.text = DateTimeUtils.formatDate(calendar.time, "dd-MMM-yyyy")
            // The saved int is a View visibility constant, so it is applied directly.
            selectActionErrorMessage.visibility = savedInstanceState.getInt("errorMsgShown")
            selectedReasonPosition = savedInstanceState.getInt("selectedReasonPosition")
            selectedRttStatusPosition = savedInstanceState.getInt("selectedRttStatusPosition")
        }
    }

    /**
     * Saves the dropdown and note texts, the date, the choices and the ids that onViewCreated and
     * onViewStateRestored read back under the same keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("update", update)
        outState.putString("selectedReason", reasonSpinner.text.toString())
        outState.putString("selectedDate", DateTimeUtils.formatDate(calendar.time, "yyyy-MM-dd'T'HH:mm:ss"))
        outState.putString("latestRTT", latestRttValue.text.toString())
        outState.putString("selectedNewRTT", spinnerRttStatus.text.toString())
        outState.putString("notes", notes.text.toString())
        outState.putParcelable("selectedListAction", selectedListAction)
        outState.putString("selectedService", selectService.text.toString())
        outState.putString("targetChangeServiceStateGuid", targetStateGuid)
        outState.putString("targetChangeServiceStateName", targetStateName)
        outState.putInt("patientOutcomeEnum", patientOutcomeEnum)
        outState.putParcelable("selectedServiceState", serviceAndStates)
        outState.putParcelable("referralRejectedReasonItem", selectedRejectReason)
        outState.putString("localConsultationId", localConsultationId)
        outState.putString("localPatientScheduleId", localPatientScheduleId)
        outState.putInt("errorMsgShown", selectActionErrorMessage.visibility)
        outState.putInt("selectedReasonPosition", selectedReasonPosition)
        outState.putInt("selectedRttStatusPosition", selectedRttStatusPosition)
        outState.putInt("rttPeriodStatusCodeId", rttPeriodStatusCodeId)
    }

    /**
     * Only a press on the right-hand compound drawable opens the picker. For example, with a width
     * of 400 and a drawable 48 wide, x must be 352 or more. Other touches return false so the view
     * handles them normally.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (selectService.compoundDrawables[2] != null) {
            val rightDrawable = selectService.compoundDrawables[2]
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (event.x >= v.width - rightDrawable!!.intrinsicWidth) {
                    // A tap on the right-hand drawable opens the service picker
                    openChangeServiceDialog()
                    return true
                }
            }
        }
        return false
    }

    /**
     * ChangeServiceFragment reports here. A ServiceAndStates clears the previous state choice and
     * shows that service's states. The ACTION_LIST int returns a new outcome to the action list,
     * and an edit stays as it is.
     */
    override fun onServiceUpdate(consultationId: String?, scheduleId: String?, selected: Any?) {
        dialog?.show()
        if (selected is ServiceAndStates) {
            selectServiceList.removeAllViews()
            targetStateGuid = ""
            targetStateName = ""
            selectActionErrorMessage.visibility = View.GONE
            serviceAndStates = selected
            localConsultationId = consultationId
            localPatientScheduleId = scheduleId
            patientOutcomeEnum = PatientOutcomeEnum.CHANGE_SERVICE_DETAIL.outcome
            refreshState()
        } else if (selected is Int) {
            if (selected == PatientOutcomeEnum.ACTION_LIST.outcome && !update) {
                patientOutcomeEnum = PatientOutcomeEnum.ACTION_LIST.outcome
                showActionListState()
            }
        }
    }
    /**
     * Creates the dialog with the params stored in its arguments, which is the form onCreate
     * expects.
     */
    companion object {
        fun newInstance(patientOutcomeParams: PatientOutcomeParams) = PatientOutcomeDialog().apply {
            arguments = Bundle().apply {
                putParcelable("patientOutcomeParams", patientOutcomeParams)
            }
        }
    }
}
