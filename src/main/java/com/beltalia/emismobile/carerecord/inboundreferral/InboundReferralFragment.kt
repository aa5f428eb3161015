/*
 * Lets the user add or edit an inbound referral for the current patient and saves it to the local
 * care-record store. newInstance puts the referral and launch flags into the arguments.
 * onViewCreated restores state from the ReferralState view model, falling back to those arguments,
 * loads lookup lists from CareRecordStore, binds views and listeners, and fills the form from an
 * existing referral's stored JSON fields. The fragment itself is the listener for pickers,
 * spinners, radio groups, check boxes, dialogs and back presses: onClick records which view opened
 * a picker, and onDateSet, onTimeSet, accept and onResult use that id or a request code to write
 * the choice into the view model. Saving validates the form, copies the view model's selections
 * and the widgets' current values into a LocalInboundReferral, stores it, and moves on to the care
 * record pager or the e-paper notes screen.
 */
package com.beltalia.emismobile.carerecord.inboundreferral

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.common.adapter.LocationSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.adapter.ReferralGenericAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.adapter.ReferralTimeAdapter
import com.beltalia.emismobile.carerecord.timefilter.TimeOfDayFilter
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralReason
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.framework.components.BackPressHandler
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisTextInputLayout
import com.beltalia.emismobile.resources.ResourceConstants
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import java.util.ArrayList
import java.util.Calendar
import android.text.InputFilter
import android.view.WindowManager
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.FragmentInboundReferralBinding
import com.beltalia.emismobile.carerecord.common.util.EntityFactory
import com.beltalia.emismobile.entities.enums.RTTMeasurementTypeEnum
import com.beltalia.emismobile.entities.enums.ReferralModeEnum
import com.beltalia.emismobile.entities.enums.ReferralPurposeEnum
import com.beltalia.emismobile.entities.enums.TransportEnum
import com.beltalia.emismobile.entities.enums.UrgencyEnum
import com.beltalia.emismobile.entities.volley.TimeOfDay
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.SessionStore
import com.beltalia.emismobile.framework.util.UserSessionCache
import android.content.Context
import android.view.Menu
import android.widget.DatePicker
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.referral.state.ReferralState
import com.beltalia.emismobile.framework.util.DateTimeUtils
import java.text.SimpleDateFormat
import java.util.Locale
import android.os.Parcelable
import com.beltalia.emismobile.carerecord.common.dialog.ClinicalTermItemPickerFragment
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.documents.LinkedProblemsDialogFragment
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.framework.util.RequestCode
import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import android.widget.TimePicker
import android.text.Editable
import com.beltalia.emismobile.entities.enums.ReferralDaysEnum
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.beltalia.emismobile.carerecord.appointment.book.TimePickerFragment
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment.DialogResultListener
import com.beltalia.emismobile.framework.view.EmisImageView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import android.view.animation.AnimationUtils
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.offlinepage.PendingNotesFragment
import com.google.gson.reflect.TypeToken
import androidx.core.graphics.drawable.DrawableCompat

/**
 * The fragment implements each callback interface itself, so pickers, spinners, radio groups,
 * check boxes, the back-press handler and dialog results all report to this one object. Each
 * callback then picks its case by view id, by the runtime type of the picked item or by request
 * code.
 */
class InboundReferralFragment : Fragment(),
  DatePickerDialog.OnDateSetListener,
  TimePickerDialog.OnTimeSetListener, View.OnClickListener,
  AdapterView.OnItemSelectedListener,
  CompoundButton.OnCheckedChangeListener,
  RadioGroup.OnCheckedChangeListener, Consumer<IDisplayText>, BackPressHandler, BaseDialogFragment.DialogResultListener {
  companion object Factory {
    /**
     * The referral may be null, which means a new referral. Bundle.getBoolean gives false for a
     * missing key, and onViewCreated also reads "isEPaperReferral" and "isFromEPaper", which this
     * bundle does not contain.
     */
    fun newInstance(
      referral: LocalInboundReferral?,
      isFromReferralTab: Boolean,
      isFromAppointment: Boolean
    ): InboundReferralFragment {
      val fragment = InboundReferralFragment()
      val bundle = Bundle()
      // onViewCreated reads the referral from the view model's saved state first and only uses
      // this argument when the saved state holds none.
      bundle.putParcelable("pendingLocalInboundReferral", referral)
      bundle.putBoolean("isFromReferralTab", isFromReferralTab)
      bundle.putBoolean("isFromAppointment", isFromAppointment)
      fragment.arguments = bundle
      return fragment
    }
  
        /**
         * Private to the companion but callable from the fragment body. It lets callers pass a
         * view that may be null without checking it themselves.
         */
        private fun addViewIfPresent(linearLayout: LinearLayout, view: View?) {
            if (view != null) {
                linearLayout.addView(view)
            }
        }
  }
  /**
   * Most lateinit views below are assigned in onViewCreated. Any method that reads them, such as
   * updateSectionVisibility or validateForm, must run after those assignments or it throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var referrerText: TextView
  private lateinit var referrerOrganisationText: TextView
  private lateinit var problemText: TextView
  private lateinit var notesEditText: EmisMobileTextInputEditText
  private lateinit var notesCharacterCountText: TextView
  private var notesMaxLength: Int? = null
  private lateinit var problemsLayout: LinearLayout
  private lateinit var problemsTitleText: TextView
  private lateinit var addProblemText: TextView
  private lateinit var reasonsLayout: LinearLayout
  private var isServiceTypeMandatory: Boolean? = null
  private lateinit var outcomeSpinner: AppCompatSpinner
  private lateinit var outcomeAdapter: ReferralGenericAdapter
  private var outcomeOptions: List<String>? = null
  private var isCarePathwayMandatory: Boolean? = null
  private var services: ArrayList<Service>? = null
  private lateinit var referralTargetText: TextView
  private var assignedServices: ArrayList<InboundReferralAssignedToServiceUIModel>? = null
  private lateinit var assignedServiceText: TextView
  private var serviceTypes: List<ServiceType>? = null
  private lateinit var serviceTypeText: TextView
  private lateinit var clinicalTermText: TextView
  private var clinicalTerms: List<ClinicalTerm>? = null
  private lateinit var rttStatusText: TextView
  private lateinit var rttStatusLabel: TextView
  private lateinit var carePathwayText: TextView
  private lateinit var referralTargetValidationErrorMessage: TextView
  private lateinit var serviceTypeValidationErrorMessage: TextView
  private lateinit var assignedServiceValidationErrorMessage: TextView
  private var referralReasonError: TextView? = null
  private lateinit var referralDateValidationErrorMessage: TextView
  private lateinit var clinicalTermValidationErrorMessage: TextView
  private lateinit var rttStatusValidationErrorMessage: TextView
  private lateinit var locationValidationErrorMessage: TextView
  private lateinit var carePathwayValidationErrorMessage: TextView
  private lateinit var episodeTitleValidationErrorMessage: TextView
  private lateinit var sourceValidationErrorMessage: TextView
  private lateinit var rttStatusLayout: LinearLayout
  private lateinit var rttStartDateText: TextView
  private lateinit var rttStopDateText: TextView
  private lateinit var carePathwayLayout: LinearLayout
  private lateinit var episodeTitleLayout: LinearLayout
  private lateinit var serviceTypeLayout: LinearLayout
  private lateinit var problemsCountText: TextView
  /**
   * Read from the arguments in onViewCreated and also stored in the view model. saveReferral,
   * handleBack and onResume read this field, while other checks read the view model's copy.
   */
  private var isEPaperReferral = false
  private var isFromReferralTab = false
  private var isFromAppointment = false
  private var isMenuEnabled = false
  private lateinit var notesInputLayout: EmisTextInputLayout
  private lateinit var episodeTitleText: TextView
  private var rttStatuses: List<SystemRttStatus>? = null
  private var carePathways: List<OrganisationCarePathway>? = null
  private var episodeTitles: List<OrganisationEpisodeTitle>? = null
  private var isEdit = false
  /**
   * The referral being edited, or null for a new one until saveReferral creates it. Its stored
   * JSON strings feed bindServices, bindDates, populateReferralFields and the other populate
   * methods.
   */
  private var inboundReferral: LocalInboundReferral? = null
  /**
   * Holds the user's selections in a saved-state map, so picks survive a view rebuild.
   * saveReferral reads its selections, never the picker lists.
   */
  private lateinit var inboundReferralViewModel: ReferralState
  private lateinit var faceToFaceRadioButton: RadioButton
  private lateinit var telephoneRadioButton: RadioButton
  private lateinit var videoRadioButton: RadioButton
  private lateinit var homeVisitRadioButton: RadioButton
  private lateinit var routineRadioButton: RadioButton
  private lateinit var urgentRadioButton: RadioButton
  private lateinit var emergencyRadioButton: RadioButton
  private lateinit var contactTypeRadioGroup: RadioGroup
  private lateinit var priorityRadioGroup: RadioGroup
  private lateinit var urgentCheckBox: AppCompatCheckBox
  private lateinit var consentCheckBox: AppCompatCheckBox
  private lateinit var interpreterCheckBox: AppCompatCheckBox
  private lateinit var transportCheckBox: AppCompatCheckBox
  private lateinit var safeguardingCheckBox: AppCompatCheckBox
  private lateinit var carerCheckBox: AppCompatCheckBox
  private lateinit var selfReferralCheckBox: AppCompatCheckBox
  lateinit var formContainer: LinearLayout
  private lateinit var referralReasonText: TextView
  private lateinit var referralReasonLabel: TextView
  private var selectedPosition = 0
  private lateinit var inboundReferralBinding: FragmentInboundReferralBinding
  /**
   * Set in onAttach by casting the host context. Everything that touches resources, slot or
   * patient details through it is skipped when it is null.
   */
  private var careRecordActivity: CareRecordActivity? = null
  /**
   * Created in onCreate. onViewCreated, onClick and saveReferral all read and write through it, so
   * it must exist before the view is created.
   */
  private lateinit var careRecordDetailsDataAccess: CareRecordStore
  private lateinit var sourceSpinner: AppCompatSpinner
  private var sourceOptions: List<String>? = null
  private lateinit var prioritySpinner: AppCompatSpinner
  private var priorityOptions: List<String>? = null
  private lateinit var referralTypeSpinner: AppCompatSpinner
  private var referralTypeOptions: List<String>? = null
  private lateinit var urgencyAdapter: ReferralGenericAdapter
  private var urgencyOptions: List<String>? = null
  private lateinit var sourceAdapter: ReferralGenericAdapter
  private lateinit var priorityAdapter: ReferralGenericAdapter
  /**
   * Same list as the location spinner's adapter, with the "select location" placeholder at index
   * 0. Spinner positions therefore index it directly, and saveReferral skips position 0.
   */
  private var locations: ArrayList<Location>? = null
  private lateinit var locationSpinner: AppCompatSpinner
  private lateinit var locationAdapter: LocationSpinnerAdapter
  private var timeFilters: List<TimeOfDayFilter>? = null
  private lateinit var timeSpinner: AppCompatSpinner
  private lateinit var timeAdapter: ReferralTimeAdapter
  /**
   * Not assigned in the code shown. Date and time work goes through selectedDate instead.
   */
  private var selectedDateTime: Calendar? = null
  private lateinit var referralDateText: TextView
  private lateinit var referralTimeText: TextView
  private lateinit var receivedDateText: TextView
  private lateinit var receivedTimeText: TextView
  private var referralDate = ""
  private var referralTime = ""
  private var receivedDate = ""
  private var receivedTime = ""
  /**
   * Not read in the code shown. Linked problems live in linkedProblems.
   */
  private var problems: List<ProblemsEntry> = ArrayList()
  /**
   * The reasons currently picked, with the primary one flagged. It starts from the referral's
   * stored reasons or the view model's saved ones and is replaced wholesale by the picker result
   * in onResult.
   */
  private var referralReasons: MutableList<ReferralReason> = ArrayList()
  /**
   * Applies the item picked from a selection list to the matching form field.
   */
  override fun accept(type: IDisplayText) {
    AppUtils.hideKeyboardDelayed(view)
    if (type is Service) {
      referralTargetText.text = type.displayText
      inboundReferralViewModel.setEdited(true)
      inboundReferralViewModel.state["selectedReferralTarget"] = type
      updateSectionVisibility()
      clearValidationError(
        inboundReferralBinding.referralTargetDivider,
        referralTargetValidationErrorMessage
      )
      if (areFlagsSet()) {
        val serviceId = inboundReferralViewModel.selectedReferralTarget?.organisationId
        serviceTypes = careRecordDetailsDataAccess.getServiceTypes(serviceId)?.filterNotNull()
        serviceTypes?.let {
          // Only service types with isExtraFlag are candidates for auto-selection, and the first
          // one in list order wins. With none, the previous target's service type is cleared from
          // the text, the view model and the referral.
          val filteredServiceTypes = it.filter { serviceType -> serviceType.isExtraFlag }
          if (filteredServiceTypes.isNotEmpty()) {
            serviceTypeText.text = filteredServiceTypes[0].displayText
            inboundReferralViewModel.setSelectedServiceType(filteredServiceTypes[0])
          } else {
            serviceTypeText.text = ""
            inboundReferralViewModel.setSelectedServiceType(null)
            inboundReferral?.serviceType = ""
          }
        }
      }
      if (inboundReferral == null || inboundReferral?.modeType == ResourceConstants.addLabel) {
        updateAssignedService()
      }
    } else if (type is InboundReferralAssignedToServiceUIModel) {
      val assignedToService = type
      val selectedServiceName: String =
        if (assignedToService.canAssignToAnyService)
          assignedToService.service?.displayText
            ?: "" else
          assignedToService.userServices?.displayText ?: ""
      assignedServiceText.text = selectedServiceName
      inboundReferralViewModel.setEdited(true)
      inboundReferralViewModel.setSelectedAssignedService(assignedToService)
      assignedServiceValidationErrorMessage.visibility = View.GONE
      inboundReferralBinding.assignedServiceDivider.visibility = View.GONE

    } else if (type is ServiceType) {
      serviceTypeText.text = type.displayText
      inboundReferralViewModel.setEdited(true)
      inboundReferralViewModel.setSelectedServiceType(type)
      clearValidationError(
        inboundReferralBinding.serviceTypeDivider,
        serviceTypeValidationErrorMessage
      )
    } else if (type is ClinicalTerm) {
      clinicalTermText.text = type.displayText
      inboundReferralViewModel.setEdited(true)
      inboundReferralViewModel.state["selectedClinicalTerm"] = type
      clearValidationError(
        inboundReferralBinding.clinicalTermDivider,
        clinicalTermValidationErrorMessage
      )
    } else if (type is SystemRttStatus) {
      displayRttStatus(type)
    } else if (type is OrganisationCarePathway) {
      episodeTitleText.text = ""
      inboundReferralViewModel.selectedEpisodeTitle = null
      carePathwayText.text = type.displayText
      inboundReferralViewModel.setEdited(true)
      inboundReferralViewModel.state["selectedCarePathway"] = type
      val selectedCarePathway = inboundReferralViewModel.selectedCarePathway
      if (selectedCarePathway != null) {
        episodeTitles = selectedCarePathway.organisationEpisodeTitles
        episodeTitles?.let {
          if (it.size == 1) {
            displayEpisodeTitle(it[0])
          }
        }
      }
      clearValidationError(
        inboundReferralBinding.carePathwayDivider,
        carePathwayValidationErrorMessage
      )
    } else if (type is OrganisationEpisodeTitle) {
      displayEpisodeTitle(type)
    }

  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activity?.let {
      AnalyticsHelper.trackScreen(
        it,
        if (isEPaperReferral) "Add E-Paper Self Referral Screen" else "Add Self Referral Screen"
      )
    }
    careRecordDetailsDataAccess = GsonProvider.create()
    careRecordActivity?.let {
      it.invalidateOptionsMenu()
    }
    setHasOptionsMenu(true)
  }
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    inboundReferralBinding = FragmentInboundReferralBinding.inflate(layoutInflater, container, false)
    return inboundReferralBinding.root
  }
    /**
     * True once onViewCreated finds a referral in saved state or arguments. It stops updateDates
     * and updateTimes from overwriting stored dates, chooses the edit title, and makes
     * saveReferral skip unchanged saves.
     */
    private var isExistingReferral = false
    private lateinit var commentInputLayout: EmisTextInputLayout
    /**
     * Baselines taken from the stored referral. hasUnsavedChanges compares the comment, UBRN and
     * preference fields against them, and for a new referral they stay at their defaults.
     */
    private var comment: String? = ""
    /**
     * From the user's organisation config. Together with featureFlag it gates the RTT, care
     * pathway and episode title fields in populateRttDetails and saveReferral, and both must be
     * true.
     */
    private var isEditable: Boolean? = null
    private var isFromEPaper = false
    /**
     * Receives the isFromReferralTab argument in onViewCreated.
     */
    private var hasSubmitted = false
    private var descriptionValue: String? = ""
    private var notesValue: String? = ""
    /**
     * Baseline JSON of the e-paper free-text linked problems. hasUnsavedChanges parses it and
     * compares it with the rows currently on screen.
     */
    private var linkedProblemsFreeText: String? = ""
    private var featureFlag: Boolean? = null
    /**
     * The location spinner's adapter, kept so selectLocation can turn a stored location id into a
     * spinner position with indexOfCode.
     */
    private var careRecordCommonHelper: LocationSpinnerAdapter? = null
    private var categoryAdapter: ReferralGenericAdapter? = null
    private var adapter: ReferralTimeAdapter? = null
    /**
     * Scratch calendar shared by buildDate, buildTime, updateDates and updateTimes. onViewCreated
     * sets it to now, and each picker callback replaces it with a fresh instance.
     */
    private var selectedDate: Calendar? = null
    /**
     * Display texts of ReferralModeEnum. The list has no placeholder, so spinner positions match
     * enum order and populateReferralFields finds the stored mode with indexOf.
     */
    private lateinit var referralModes: List<String>
    private var referralModeAdapter: ReferralGenericAdapter? = null
    private lateinit var transportModes: List<String>
    /**
     * Display texts of ReferralPurposeEnum with a "select referral purpose" placeholder added at
     * index 0. Each real purpose therefore sits one position later than in the enum list, and
     * validateForm treats position 0 as no purpose.
     */
    private lateinit var referralPurposes: MutableList<String>
    private var purposeAdapter: ReferralGenericAdapter? = null
    /**
     * Urgency texts with a "select urgency" placeholder inserted at index 0 when the activity is
     * attached.
     */
    private lateinit var urgencyTypes: MutableList<String>
    /**
     * All TimeOfDayFilter values in declaration order. The time spinner's position indexes this
     * list in onItemSelected, getSelectedTimeOfDay and validateForm.
     */
    private var referralTimeTypes: List<TimeOfDayFilter>? = null
    private lateinit var rttMeasurementTypes: List<String>
    private var measurementTypeAdapter: ReferralGenericAdapter? = null
    private lateinit var soonRadioButton: RadioButton
    private lateinit var routineRadio: RadioButton
    private lateinit var datedRadioButton: RadioButton
    private lateinit var twoWeekWaitRadioButton: RadioButton
    private lateinit var urgencyRadioGroup: RadioGroup
    private lateinit var nhsPrivateRadioGroup: RadioGroup
    private lateinit var nhsRadioButton: RadioButton
    private lateinit var privateRadioButton: RadioButton
    private lateinit var monCheckBox: AppCompatCheckBox
    private lateinit var tueCheckBox: AppCompatCheckBox
    private lateinit var wedCheckBox: AppCompatCheckBox
    private lateinit var thursCheckBox: AppCompatCheckBox
    private lateinit var friCheckBox: AppCompatCheckBox
    private lateinit var satCheckBox: AppCompatCheckBox
    private lateinit var sunCheckBox: AppCompatCheckBox
    /**
     * Holds the editable free-text linked problem rows for e-paper referrals.
     * addOfflineLinkedProblems and the add button append rows, and readOfflineLinkedProblems reads
     * one text per row.
     */
    lateinit var offlineLinkedProblemContainer: LinearLayout
    private lateinit var ubrnText: TextView
    private lateinit var timeOfDayChildContainer: LinearLayout
    private lateinit var episodeManagementContainer: LinearLayout
    private lateinit var startTimeVal: TextView
    private lateinit var endTimeVal: TextView
    private var referralModeSpinner: AppCompatSpinner? = null
    private var transportSpinner: AppCompatSpinner? = null
    private lateinit var referralTimeTypesSpinner: AppCompatSpinner
    private var referralPurposeSpinner: AppCompatSpinner? = null
    private var rttMeasurementSpinner: AppCompatSpinner? = null
    private lateinit var detailsLabelText: TextView
    private lateinit var freeTextTitle: TextView
    private lateinit var dateLabelText: TextView
    private lateinit var referralReceivedDateText: TextView
    private lateinit var referralMadeDateText: TextView
    private lateinit var referralReceivedDateTimeText: TextView
    private lateinit var referralMadeDateTimeText: TextView
    private lateinit var referralDateTimeText: TextView
    private lateinit var commentText: EmisMobileTextInputEditText
    private lateinit var edPreferenceVal: TextView
    private lateinit var initialRTTPeriodCodeText: TextView
    private lateinit var onlineLinkedProblemContainer: LinearLayout
    private lateinit var tvAddLinkedProblemsOffline: TextView
    private lateinit var onlineLinkedProblemFreeTextContentContainer: LinearLayout
    private lateinit var linkedProblemFreeTextContainer: LinearLayout
    private lateinit var linkedProblemOfflineFreeTextInputContainer: LinearLayout
    private lateinit var urgencyErrorMsg: TextView
    private lateinit var nhsPrivateErrorMsg: TextView
    private lateinit var ubrnLimitErrorMessage: TextView
    private lateinit var dateValidationErrorMessage: TextView
    private lateinit var fromValError: TextView
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment and built with SavedStateViewModelFactory, so its state map
        // outlives configuration changes, and values put in state can be restored after the
        // process is recreated.
        inboundReferralViewModel =
            ViewModelProvider(
                this,
                SavedStateViewModelFactory(requireActivity().application, this),
            )[ReferralState::class.java]
        // Reset every time the view is built. hasUnsavedChanges therefore counts only edits
        // flagged after this point, plus differences from the baselines read below.
        inboundReferralViewModel.setEdited(false)

        hasSubmitted = requireArguments().getBoolean("isFromReferralTab")
        isFromAppointment = requireArguments().getBoolean("isFromAppointment")

        // Each launch flag is written to saved state only when absent. After recreation the saved
        // value wins over the arguments.
        if (inboundReferralViewModel.isLaunchedFromAppointment == null) {
            inboundReferralViewModel.state["isLaunchedFromAppointment"] = isFromAppointment
        }

        isEPaperReferral = requireArguments().getBoolean("isEPaperReferral")
        isFromEPaper = requireArguments().getBoolean("isFromEPaper")

        // Captures the activity's slot on the first build. saveReferral prefers this saved slot id
        // over the activity's current slot.
        if (inboundReferralViewModel.eReferralSlot == null) {
            inboundReferralViewModel.state["eReferralSlot"] = careRecordActivity?.slot
        }

        if (inboundReferralViewModel.isEPaperReferral == null) {
            inboundReferralViewModel.state["isEPaperReferral"] = isEPaperReferral
        }

        if (inboundReferralViewModel.isFromEPaper == null) {
            inboundReferralViewModel.state["isFromEPaper"] = isFromEPaper
        }

        // The saved-state copy takes priority, so a rebuilt view keeps working on the same
        // referral instead of re-reading the original argument.
        inboundReferral = inboundReferralViewModel.state["pendingLocalInboundReferral"]
        if (inboundReferral == null) {
            inboundReferral =
                requireArguments().getParcelable<LocalInboundReferral?>("pendingLocalInboundReferral")
            if (inboundReferral != null) {
                inboundReferralViewModel.state["pendingLocalInboundReferral"] = inboundReferral
            }
        }
        // An existing referral supplies the baselines for hasUnsavedChanges. A null preference
        // leaves notesValue at "", which matches an empty preference field.
        if (inboundReferral != null) {
            isExistingReferral = true
            comment = inboundReferral?.comment
            descriptionValue = inboundReferral?.ubrn
            if (inboundReferral?.preference != null) {
                notesValue = inboundReferral?.preference
            }
            // The free-text baseline is taken only for e-paper referrals whose isEReferral is 1.
            // Otherwise it stays "" and parses to an empty list in hasUnsavedChanges.
            if (isEPaperReferral && inboundReferral!!.isEReferral == 1) {
                linkedProblemsFreeText = AppUtils.nullToEmpty(inboundReferral?.linkedProblemsFreeText)
            }
            inboundReferral?.let {
                // Stored dates use "yyyy-MM-dd'T'HH:mm:ss", the same format onDateSet and
                // updateDates write. A null parse result leaves that calendar unset, and onClick
                // then opens the picker at today.
                DateTimeUtils.parseToCalendar(it.referralReceivedDate, "yyyy-MM-dd'T'HH:mm:ss")?.let { inboundReferralViewModel.setReferralReceivedDateCalendar(it) }
                DateTimeUtils.parseToCalendar(it.referralMadeDate, "yyyy-MM-dd'T'HH:mm:ss")?.let { inboundReferralViewModel.setReferralMadeDateCalendar(it) }
            }

            inboundReferral?.let {
                val timeJson = it.timeOfDay
                if (!timeJson.isNullOrEmpty()) {
                    // timeOfDay is stored as JSON produced by getSelectedTimeOfDay.
                    val timeOfDay: TimeOfDay = JsonUtils.fromJson(timeJson, TimeOfDayToken().type)

                    val str = timeOfDay.time?.let { time -> TimeOfDayFilter.displayTextForValue(time) }
                    // From and to calendars are restored only for the option whose display text
                    // equals the time_of_day_range string. Their "yyyy-MM-dd'T'HH:mm" pattern
                    // matches what formatDateTime builds when saving.
                    if (str == getString(R.string.time_of_day_range)) {
                        if (timeOfDay.from != null) {
                            DateTimeUtils.parseToCalendar(timeOfDay.from.toString(), "yyyy-MM-dd'T'HH:mm")?.let { inboundReferralViewModel.setFromTimeCalendar(it) }
                        }
                        if (timeOfDay.to != null) {
                            DateTimeUtils.parseToCalendar(timeOfDay.to.toString(), "yyyy-MM-dd'T'HH:mm")?.let { inboundReferralViewModel.setToTimeCalendar(it) }
                        }
                    }
                }
            }
        }
        // SOFT_INPUT_ADJUST_NOTHING stops the window resizing or panning when the keyboard opens
        // over the form.
        careRecordActivity?.window
            ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        featureFlag = UserFeatureFlags.isPatientAdminOutcomesAllowed()
        isEditable = UserSessionCache.getUser()?.orgConfig?.patientAdminEnabled
        referralModes = ReferralModeEnum.displayTexts
        transportModes = TransportEnum.displayTexts
        // A mutable copy is needed because the placeholder is inserted at index 0. When the
        // activity is null there is no placeholder and positions match the enum list.
        urgencyTypes = UrgencyEnum.getListDisplayTexts().toMutableList()
        careRecordActivity?.resources?.getString(R.string.select_urgency)?.let {
            urgencyTypes.add(0, it)
        }
        referralPurposes = ReferralPurposeEnum.displayTexts.toMutableList()
        careRecordActivity?.resources?.getString(R.string.select_referral_purpose)?.let {
            referralPurposes.add(0, it)
        }
        // If the first entry's name already equals the placeholder text, nothing is added, so
        // seeing the same list again does not insert a second placeholder. For example, [A, B]
        // becomes [placeholder, A, B], and A is then picked at spinner position 1.
        val locationList = SessionStore.locations
        locations = locationList
        if (locationList != null && locationList.isNotEmpty()) {
            val firstLocationName = locationList[0].displayName
            val placeholder = careRecordActivity?.resources?.getString(R.string.select_location)
            // Prepend the "select location" placeholder unless it is already first
            if (firstLocationName != placeholder) {
                locationList.add(0, EntityFactory.createLocation(resources.getString(R.string.select_location)))
            }
        }
        // Defaults the referral date and time for a new referral to the moment the view is built;
        // updateDates and updateTimes copy it into the fields.
        selectedDate = Calendar.getInstance()
        // The spinner is later positioned by index into this list, so the order of TimeOfDayFilter
        // values is what maps stored values to rows.
        referralTimeTypes = listOf(*TimeOfDayFilter.values())
        rttMeasurementTypes = RTTMeasurementTypeEnum.displayTexts
        // Nulls from the store are dropped and the result is an ArrayList, which the referral
        // target picker needs because onClick passes it on as ArrayList<Parcelable>.
        services = careRecordDetailsDataAccess.getAllServices()?.filterNotNullTo(ArrayList())
        assignedServices = careRecordDetailsDataAccess.getAssignedReferrals()
        // With a target already chosen in saved state, only that organisation's service types are
        // loaded; otherwise the store is asked with a null organisation id.
        serviceTypes =
            if (inboundReferralViewModel.selectedReferralTarget != null) {
                careRecordDetailsDataAccess.getServiceTypes(inboundReferralViewModel.selectedReferralTarget?.organisationId)?.filterNotNull()
            } else {
                careRecordDetailsDataAccess.getServiceTypes(null)?.filterNotNull()
            }
        clinicalTerms = careRecordDetailsDataAccess.getClinicalTerms()?.filterNotNull()
        rttStatuses = careRecordDetailsDataAccess.getSystemRttStatuses()
        carePathways = careRecordDetailsDataAccess.getCarePathways()?.filterNotNull()

        // Each mandatory field label gets the required marker from AppUtils.markRequired.
        // validateForm enforces these fields, some of them only under conditions described there.
        inboundReferralBinding.tailLabelThree.text =
            AppUtils.markRequired(getString(R.string.referral_target))
        inboundReferralBinding.lastLabelTwo.text =
            AppUtils.markRequired(getString(R.string.referral_service_type))
        inboundReferralBinding.statusLabel.text =
            AppUtils.markRequired(getString(R.string.assigned_service_mandatory))
        inboundReferralBinding.typeLabel.text =
            AppUtils.markRequired(getString(R.string.clinical_term))
        inboundReferralBinding.altValue.text =
            AppUtils.markRequired(getString(R.string.referral_received_date))
        inboundReferralBinding.altStartLabel.text =
            AppUtils.markRequired(getString(R.string.referral_received_date_time))
        inboundReferralBinding.dateLabel.text =
            AppUtils.markRequired(getString(R.string.referral_date))
        inboundReferralBinding.suffixLabel.text =
            AppUtils.markRequired(getString(R.string.referral_time))
        inboundReferralBinding.footerTextTwo.text =
            AppUtils.markRequired(getString(R.string.referral_made_date))
        inboundReferralBinding.footerTextThree.text =
            AppUtils.markRequired(getString(R.string.referral_made_date_time))
        inboundReferralBinding.summaryValue.text =
            AppUtils.markRequired(getString(R.string.referral_mode))
        inboundReferralBinding.closingLabelTwo.text =
            AppUtils.markRequired(getString(R.string.referral_urgency))
        inboundReferralBinding.helpLabel.text =
            AppUtils.markRequired(getString(R.string.nhs_private))
        inboundReferralBinding.lastValue.text =
            AppUtils.markRequired(getString(R.string.transport))
        inboundReferralBinding.unitLabel.text =
            AppUtils.markRequired(getString(R.string.care_pathway))
        inboundReferralBinding.routeLabel.text =
            AppUtils.markRequired(getString(R.string.episode_title))
        // The editLabelAlt mode hides the two rows and the title label entirely.
        if (inboundReferral
                ?.modeType == ResourceConstants.editLabelAlt
        ) {
            inboundReferralBinding.secondRow.visibility = View.GONE
            inboundReferralBinding.firstRow.visibility = View.GONE
            inboundReferralBinding.titleLabel.visibility = View.GONE
        }
        // Each spinner reports to onItemSelected. Some binding properties here are nullable
        // fields, so later code reaches them with ?.
        referralModeSpinner = inboundReferralBinding.summarySpinner
        referralModeSpinner?.onItemSelectedListener = this
        transportSpinner = inboundReferralBinding.lastSpinner
        transportSpinner?.onItemSelectedListener = this
        locationSpinner = inboundReferralBinding.inboundReferralLocationSpinner
        locationSpinner.onItemSelectedListener = this
        referralTimeTypesSpinner = inboundReferralBinding.inboundReferralTimeSpinner
        referralTimeTypesSpinner.onItemSelectedListener = this
        referralPurposeSpinner = inboundReferralBinding.detailSpinner
        referralPurposeSpinner?.onItemSelectedListener = this
        rttMeasurementSpinner = inboundReferralBinding.tailSpinner
        rttMeasurementSpinner?.onItemSelectedListener = this

        // These rows report to onClick, which dispatches on R.id values and records the id in
        // clickedViewId for the date and time callbacks.
        inboundReferralBinding.rangeLabel.setOnClickListener(this)
        inboundReferralBinding.altRow.setOnClickListener(this)
        referralReceivedDateText = inboundReferralBinding.referralReceivedDateValue
        inboundReferralBinding.footerRowThree.setOnClickListener(this)
        referralMadeDateText = inboundReferralBinding.referralMadeDateValue
        referralDateText = inboundReferralBinding.referralDateValue
        inboundReferralBinding.inputRow.setOnClickListener(this)
        inboundReferralBinding.reasonRow.setOnClickListener(this)
        inboundReferralBinding.altExtraRow.setOnClickListener(this)
        referralReceivedDateTimeText = inboundReferralBinding.referralReceivedDateTimeVal
        inboundReferralBinding.footerRowFour.setOnClickListener(this)
        referralMadeDateTimeText = inboundReferralBinding.referralMadeDateTimeVal
        inboundReferralBinding.suffixRow.setOnClickListener(this)
        referralDateTimeText = inboundReferralBinding.referralDateTimeVal
        timeOfDayChildContainer = inboundReferralBinding.inboundReferralTimeOfDayChildContainer
        startTimeVal = inboundReferralBinding.inboundReferralFromVal
        startTimeVal.setOnClickListener(this)
        endTimeVal = inboundReferralBinding.inboundReferralToVal
        endTimeVal.setOnClickListener(this)

        routineRadioButton = inboundReferralBinding.routineRadio
        soonRadioButton = inboundReferralBinding.soonRadio
        urgentRadioButton = inboundReferralBinding.urgentRadio
        datedRadioButton = inboundReferralBinding.datedRadio
        twoWeekWaitRadioButton = inboundReferralBinding.twoweekwaitRadio
        urgencyRadioGroup = inboundReferralBinding.urgencyRadioGroup
        urgencyRadioGroup.setOnCheckedChangeListener(this)
        nhsRadioButton = inboundReferralBinding.nhsRadio
        privateRadioButton = inboundReferralBinding.privateRadio
        nhsPrivateRadioGroup = inboundReferralBinding.nhsPrivateRadioGroup
        nhsPrivateRadioGroup.setOnCheckedChangeListener(this)
        monCheckBox =
            inboundReferralBinding.weeklyCheckboxMon

        // Every day check box marks the form edited through onCheckedChanged(CompoundButton,
        // Boolean).
        monCheckBox.setOnCheckedChangeListener(this)
        tueCheckBox =
            inboundReferralBinding.weeklyCheckboxTue

        tueCheckBox.setOnCheckedChangeListener(this)
        wedCheckBox =
            inboundReferralBinding.weeklyCheckboxWed

        wedCheckBox.setOnCheckedChangeListener(this)
        thursCheckBox =
            inboundReferralBinding.weeklyCheckboxThur

        thursCheckBox.setOnCheckedChangeListener(this)
        friCheckBox =
            inboundReferralBinding.weeklyCheckboxFri

        friCheckBox.setOnCheckedChangeListener(this)
        satCheckBox =
            inboundReferralBinding.weeklyCheckboxSat

        satCheckBox.setOnCheckedChangeListener(this)
        sunCheckBox =
            inboundReferralBinding.weeklyCheckboxSun

        sunCheckBox.setOnCheckedChangeListener(this)
        referralTargetValidationErrorMessage =
            inboundReferralBinding.referralTargetError
        serviceTypeValidationErrorMessage =
            inboundReferralBinding.serviceTypeError
        assignedServiceValidationErrorMessage =
            inboundReferralBinding.assignedServiceError
        urgencyErrorMsg =
            inboundReferralBinding.urgencyContainerErrorMsg
        clinicalTermValidationErrorMessage =
            inboundReferralBinding.clinicalTermError
        ubrnErrorMessage =
            inboundReferralBinding.ubrnMaxCharacterLimitError
        referralReasonValidationErrorMessage =
            inboundReferralBinding.referralReasonError
        carePathwayValidationErrorMessage =
            inboundReferralBinding.carePathwayError
        episodeTitleValidationErrorMessage =
            inboundReferralBinding.episodeTitleError
        nhsPrivateErrorMsg =
            inboundReferralBinding.nhsPrivateError
        referralMadeDateValidationErrorMessage =
            inboundReferralBinding.referralMadeDateError
        timeOfDayStartTimeValidationErrorMessage =
            inboundReferralBinding.fromValError
        inboundReferralBinding.tailRowFive.setOnClickListener(this)
        inboundReferralBinding.secondRow.setOnClickListener(this)
        inboundReferralBinding.detailExtraRow.setOnClickListener(this)
        inboundReferralBinding.scoreRow.setOnClickListener(this)
        inboundReferralBinding.notesRow.setOnClickListener(this)
        inboundReferralBinding.durationRow.setOnClickListener(this)
        inboundReferralBinding.carePathwayContainer.setOnClickListener(this)
        inboundReferralBinding.episodeTitleContainer.setOnClickListener(this)

        edPreferenceVal =
            inboundReferralBinding.preferenceVal

        // With episode management on, the preference field is disabled and shows a fixed
        // "unavailable" text. saveReferral writes preference back only when episode management is
        // off.
        if (areFlagsSet()) {
            AppUtils.setTextAppearanceCompat(
                careRecordActivity,
                edPreferenceVal,
                R.style.DisabledTextAppearance,
            )
            edPreferenceVal.isClickable = false
            edPreferenceVal.isEnabled = false
            edPreferenceVal.text = resources.getString(R.string.preference_unavailable)
        } else {
            AppUtils.setTextAppearanceCompat(
                careRecordActivity,
                edPreferenceVal,
                R.style.EnabledTextAppearance,
            )
            edPreferenceVal.isEnabled = true
            edPreferenceVal.isClickable = true
        }
        referralTargetText =
            inboundReferralBinding.referralTargetSelection
        assignedServiceText =
            inboundReferralBinding.assignedServiceSelection
        serviceTypeText =
            inboundReferralBinding.serviceTypeSelection
        clinicalTermText =
            inboundReferralBinding.clinicalTermSelection
        referralReasonText =
            inboundReferralBinding.referralReasonSelection
        initialRTTPeriodCodeText =
            inboundReferralBinding.initialRTTPeriodCodeSelection
        episodeTitleText =
            inboundReferralBinding.episodeTitleSelection
        carePathwayText =
            inboundReferralBinding.carePathwayCodeSelection
        commentText =
            inboundReferralBinding.referralCommentVal

        commentInputLayout = inboundReferralBinding.referralCommentParentContainer

        ubrnText =
            inboundReferralBinding.ubrnVal

        tvAddLinkedProblemsOffline =
            inboundReferralBinding.tvAddLinkedProblemFreeText

        tvLinkedProblemErrorLabelContent =
            inboundReferralBinding.linkedProblemsErrorLabel

        tvLinkedProblemOfflineTitleCount =
            inboundReferralBinding.tvFreeTextTitle

        // e-paper referrals use a different comment length limit
        if (inboundReferralViewModel.isEPaperReferral == true) {
            commentText.filters =
                arrayOf<InputFilter>(
                    InputFilter.LengthFilter(
                        resources.getInteger(R.integer.epaper_comment_max_length),
                    ),
                )
        } else {
            commentText.filters =
                arrayOf<InputFilter>(
                    InputFilter.LengthFilter(
                        resources.getInteger(R.integer.comment_max_length),
                    ),
                )
        }
        referralEpisodeManagementContainerHeader =
            inboundReferralBinding.referralEpisodeManagementContainerHeader
        episodeManagementContainer =
            inboundReferralBinding.referralEpisodeManagementContainer

        onlineLinkedProblemContainer =
            inboundReferralBinding.referralOnlineLinkedProblemContainer

        offlineLinkedProblemContainer =
            inboundReferralBinding.llLinkedProblemsContainer

        linkedProblemFreeTextContainer =
            inboundReferralBinding.llReferralLinkedProblemFreeTextContainer

        linkedProblemOfflineFreeTextInputContainer =
            inboundReferralBinding.linkedProblemsOfflineInputContainer

        linkedProblemFreeTextOnlineContentContainer =
            inboundReferralBinding.llReferralOnlineLinkedProblemFreeTextContentContainer

        // E-paper referrals edit linked problems as free-text rows, and only they get the add-row
        // click listener. Other referrals show the online linked problem container instead.
        if (inboundReferralViewModel.isEPaperReferral == true) {
            linkedProblemOfflineFreeTextInputContainer.visibility = View.VISIBLE
            linkedProblemFreeTextContainer.visibility = View.GONE
            onlineLinkedProblemContainer.visibility = View.GONE

            tvAddLinkedProblemsOffline.setOnClickListener(this)
            offlineLinkedProblemContainer.visibility = View.VISIBLE
        } else {
            linkedProblemOfflineFreeTextInputContainer.visibility = View.VISIBLE
            linkedProblemFreeTextContainer.visibility = View.GONE
            onlineLinkedProblemContainer.visibility = View.VISIBLE
            linkedProblemOfflineFreeTextInputContainer.visibility = View.GONE
        }

        inboundReferralBinding.closingRow
            .setOnClickListener(this)
        // referral mode
        referralModeAdapter =
            careRecordActivity?.let { ReferralGenericAdapter(it, referralModes, false, true) }
        referralModeAdapter?.let {
            referralModeSpinner?.adapter = it
            referralModeSpinner?.setSelection(ReferralModeEnum.WRITTEN.ordinal)
        }
        // transport mode's
        categoryAdapter =
            careRecordActivity?.let { ReferralGenericAdapter(it, transportModes, false, false) }
        categoryAdapter?.let {
            transportSpinner?.adapter = it
            // transportModes has no placeholder, so the selected position maps straight to a
            // display text that saveReferral turns back into a TransportEnum value.
            transportSpinner?.setSelection(TransportEnum.NONE_REQUIRED.ordinal)
        }

        // The adapter is kept in careRecordCommonHelper as well as on the spinner so
        // selectLocation can look up positions later.
        locations?.let { locationItems ->
            careRecordActivity?.let { activity ->
                val locationAdapter = LocationSpinnerAdapter(activity, locationItems)
                careRecordCommonHelper = locationAdapter
                locationSpinner.adapter = locationAdapter
            }
        }

        // Copied into locals so the null checks below smart-cast them.
        val activity = careRecordActivity
        val timeTypes = referralTimeTypes
        adapter =
            if (activity != null && timeTypes != null) {
                ReferralTimeAdapter(activity, timeTypes)
            } else {
                null
            }
        adapter?.let {
            referralTimeTypesSpinner.adapter = it
        }
        // Fills the from and to fields with default hours and minutes from integer resources as
        // zero-padded HH:mm. For example, an hour of 9 and a minute of 0 would read "09:00".
        setDefaultTimes()
        purposeAdapter =
            careRecordActivity?.let { ReferralGenericAdapter(it, referralPurposes, true, false) }
        purposeAdapter?.let {
            referralPurposeSpinner?.adapter = it
            // The preset uses the enum's value, not its ordinal, as the position. The spinner is
            // then disabled, so the purpose can only change through populateReferralFields for an
            // existing referral.
            referralPurposeSpinner?.setSelection(ReferralPurposeEnum.SELFREFERRAL.value)
        }
        // Disable purpose spinner
        referralPurposeSpinner?.isEnabled = false

        // Must run after commentInputLayout, the episode containers and their headers are
        // assigned, because it sets their hint and visibility.
        updateSectionVisibility()

        measurementTypeAdapter =
            careRecordActivity?.let { ReferralGenericAdapter(it, rttMeasurementTypes, false, false) }
        measurementTypeAdapter?.let {
            rttMeasurementSpinner?.adapter = it
            rttMeasurementSpinner?.setSelection(RTTMeasurementTypeEnum.ALLIED_HEALTH_PROFESSIONAL_RTT_MEASUREMENT.ordinal)
        }
        // updateDates and updateTimes return at once for an existing referral, so stored dates are
        // not replaced by today's.
        updateDates()
        updateTimes()

        careRecordActivity?.let {
            AppUtils.setActionBarTitle(
                it.delegate.supportActionBar,
                resources.getString(
                    if (isExistingReferral
                    ) R.string.edit_referral else R.string.add_referral,
                ),
            )
        }

        // Every populate step needs the adapters and views bound above, because each sets spinner
        // selections, radio buttons or texts. Location, time of day and days are only restored in
        // add mode, matching saveReferral, which only writes them in that mode.
        inboundReferral?.let { referral ->
            bindServices(referral)
            bindDates(referral)
            selectUrgency(referral.urgency)
            populateReferralFields(referral)
            selectFundingType(referral.nhsPrivate)
            populateLinkedProblems(referral)
            populateRttDetails(referral)
            if (referral
                .modeType == ResourceConstants.addLabel
            ) {
                populateTimeOfDay(referral)
                selectLocation(referral)
                selectReferralDays(referral.dayToInclude)
            }
        }

        // These four run after the populate steps. Reasons and problems from saved state replace
        // those just parsed from the referral, and the review dialog and offline rows depend on
        // the referral being known.
        loadReferralReasons()
        loadProblems()
        showReviewSaveDialog()
        loadLinkedProblems()
    }
    /**
     * Set by onClick before any picker opens. onDateSet and onTimeSet read it to know which field
     * the picked value belongs to.
     */
    private var clickedViewId: Int? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Assumes the host is a CareRecordActivity; any other host makes the cast throw
        // ClassCastException.
        careRecordActivity = context as CareRecordActivity
    }
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        AppUtils.hideKeyboardDelayed(view)
        val viewId = parent?.id

        // Choosing the first entry (position 0) leaves the edited flag as it was.
        if (position > 0) inboundReferralViewModel.setEdited(true)
        when (viewId) {
            // The from and to rows are shown only for the option whose display text equals
            // timeOfDayChildOption. Any other option hides the container.
            CareRecordResources.ViewIds.timeOfDaySpinner -> {
                val displayText = referralTimeTypes?.get(position)?.displayText
                if (displayText == getString(CareRecordResources.Strings.timeOfDayChildOption)) {
                    timeOfDayChildContainer.visibility = View.VISIBLE
                    inboundReferralBinding.extraRowOne.visibility = View.VISIBLE
                    inboundReferralBinding.extraRowThree.visibility = View.VISIBLE
                } else {
                    timeOfDayChildContainer.visibility = View.GONE
                }
            }
            // These labels are the "please choose" errors validateForm shows when the spinner sits
            // at position 0. Choosing a real entry hides them again.
            CareRecordResources.ViewIds.tailSpinner -> {
                if (position > 0) {
                    inboundReferralBinding.tailValue.visibility = View.GONE
                }
            }
            CareRecordResources.ViewIds.detailSpinner -> {
                if (position > 0) {
                    inboundReferralBinding.detailLabel.visibility = View.GONE
                }
            }

            CareRecordResources.ViewIds.summarySpinner -> {
                if (position > 0) {
                    inboundReferralBinding.summaryLabel.visibility = View.GONE
                }
            }
            else -> Unit
        }
    }
    /**
     * DatePicker months are zero-based, as Calendar.MONTH is, so buildDate passes them through
     * unchanged: picking April arrives as month 3. The time of day in the result is the current
     * time, because buildDate starts from now.
     */
    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
        inboundReferralViewModel.setEdited(true)
        when (clickedViewId) {
            CareRecordResources.ViewIds.referralReceivedDate -> {
                val calendarDate = buildDate(year, month, day)
                this.selectedDate = calendarDate
                if (calendarDate != null) {
                    referralReceivedDateText.text = DateTimeUtils.formatDate(
                        calendarDate.time,
                        "EEE, d MMM yyyy"
                    )
                    // Stored dates use Locale.UK so digits and separators do not depend on the
                    // device locale, and the pattern matches the one onViewCreated parses.
                    val referralReceivedDate = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    inboundReferralViewModel.setReferralReceivedDate(referralReceivedDate)
                    inboundReferralViewModel.setReferralReceivedDateCalendar(calendarDate)
                }
            }
            CareRecordResources.ViewIds.referralMadeDate -> {
                val calendarDate = buildDate(year, month, day)
                this.selectedDate = calendarDate
                if (calendarDate != null) {
                    referralMadeDateText.text = DateTimeUtils.formatDate(
                        calendarDate.time,
                        "EEE, d MMM yyyy"
                    )
                    val referralMadeDate = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    inboundReferralViewModel.setReferralMadeDate(referralMadeDate)
                    inboundReferralViewModel.setReferralMadeDateCalendar(calendarDate)
                }
            }
            // The combined referral date row sets received and made dates to the same day, so
            // validateForm's made-after-received check cannot fail on its own.
            CareRecordResources.ViewIds.referralDate -> {
                val calendarDate = buildDate(year, month, day)
                this.selectedDate = calendarDate
                if (calendarDate != null) {
                    referralDateText.text = DateTimeUtils.formatDate(
                        calendarDate.time,
                        "EEE, d MMM yyyy"
                    )
                    val referralReceivedDate = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    inboundReferralViewModel.setReferralReceivedDate(referralReceivedDate)
                    inboundReferralViewModel.setReferralReceivedDateCalendar(calendarDate)
                    val referralMadeDate = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    inboundReferralViewModel.setReferralMadeDate(referralMadeDate)
                    inboundReferralViewModel.setReferralMadeDateCalendar(calendarDate)
                }
            }
            // Stored directly in the state map under the same key onClick reads back to reopen the
            // picker at the chosen date.
            CareRecordResources.ViewIds.earliestClinicalAppropriateDate -> {
                val calendarDate = buildDate(year, month, day)
                this.selectedDate = calendarDate
                if (calendarDate != null) {
                    inboundReferralBinding.endLabel.text = DateTimeUtils.formatDate(
                        calendarDate.time,
                        "EEE, d MMM yyyy"
                    )
                    val date = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    inboundReferralViewModel.state["earliestClinicalAppropriateDate"] = date
                    inboundReferralViewModel.state["earliestClinicalAppropriateDateValueCalendar"] =
                        calendarDate
                }
            }
        }
    }
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val didNotAttendReferralText = resources.getString(CareRecordResources.Strings.menuActionTitle)
        AppUtils.setupMenuAction(menu, this, didNotAttendReferralText)
    }
    /**
     * The current free-text rows are saved so loadLinkedProblems rebuilds them from the view model
     * when the view is recreated, instead of from the referral's stored free text.
     */
    override fun onPause() {
        super.onPause()
        val readLinkedProblems = readOfflineLinkedProblems()
        inboundReferralViewModel.state["offlineLinkedProblems"] = readLinkedProblems
    }
    override fun onResume() {
        super.onResume()
        // Re-attach this fragment as the listener of an already shown picker
        val listFragment = this.childFragmentManager.findFragmentByTag("Referral_Target")
        if (listFragment is ItemPickerDialog<*, *>) {
            @Suppress("UNCHECKED_CAST")
            (listFragment as ItemPickerDialog<IDisplayText, *>).listener = this
        }
        // The header expansion and warning shown here for e-paper referrals are turned off again
        // in onDestroy.
        if (this.isEPaperReferral || inboundReferralViewModel.isEPaperReferral == true) {
            careRecordActivity?.setHeaderExpanded(true)
            careRecordActivity?.setWarningVisible(true)
        }
        careRecordActivity?.setFabVisible(true)
    }
    override fun onDestroy() {
        super.onDestroy()
        careRecordActivity?.setHeaderExpanded(false)
        careRecordActivity?.setWarningVisible(false)
    }
    private var commonHelper: ReferralGenericAdapter? = null
    private var linkedProblems: MutableList<ProblemsEntry> = ArrayList()
    override fun onClick(view: View?) {
        // Recorded before dispatch so the later onDateSet or onTimeSet callback can tell which
        // field opened the picker.
        clickedViewId = view?.id

        when (clickedViewId) {
            R.id.to_time -> {
                // Each picker opens at the value already chosen for that field, or at now when
                // none is stored.
                var calendar = inboundReferralViewModel.toTimeCalendar
                if (calendar == null)
                    calendar = Calendar.getInstance()

                showTimePicker(calendar)
            }
            R.id.from_time -> {
                var calendar = inboundReferralViewModel.fromTimeCalendar
                if (calendar == null)
                    calendar = Calendar.getInstance()

                showTimePicker(calendar)
            }

            R.id.referral_received_date -> {
                var calendar = inboundReferralViewModel.referralReceivedDateCalendar
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openDatePicker(calendar)
            }
            R.id.referral_made_date -> {
                var calendar = inboundReferralViewModel.referralMadeDateCalendar
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openDatePicker(calendar)
            }
            R.id.referral_made_time -> {
                var calendar =
                    inboundReferralViewModel.state.get<Calendar>("referralMadeTimeCalendar")
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openTimePicker(calendar)
            }
            // The received-date layout and time layout are the combined referral date and time
            // rows; they open the pickers at the received date and time.
            R.id.referral_received_date_layout -> {
                var calendar = inboundReferralViewModel.referralReceivedDateCalendar
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openDatePicker(calendar)
            }
            R.id.referral_received_time_layout -> {
                var calendar = inboundReferralViewModel.referralReceivedTimeCalendar
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openTimePicker(calendar)
            }
            R.id.referral_received_time -> {
                var calendar = inboundReferralViewModel.referralReceivedTimeCalendar
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openTimePicker(calendar)
            }
            R.id.earliest_clinically_appropriate_date -> {
                var calendar =
                    inboundReferralViewModel.state.get<Calendar>("earliestClinicalAppropriateDateValueCalendar")
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openDatePicker(calendar)
            }
            R.id.referral_target -> {
                // An empty lookup list still opens the picker; only a null list makes the click do
                // nothing.
                var calenders = services ?: return
                showReferralTargetPicker(calenders as ArrayList<Parcelable>, ItemPickerType.ReferralTarget)
            }
            R.id.assigned_service -> {
                var calenders = assignedServices ?: return
                showReferralTargetPicker(calenders as ArrayList<Parcelable>, ItemPickerType.AssignedService)
            }
            R.id.service_type -> {
                var calenders = serviceTypes ?: return
                showReferralTargetPicker(calenders as ArrayList<Parcelable>, ItemPickerType.ServiceType)
            }
            R.id.clinical_term -> {
                val terms = clinicalTerms ?: return
                val referralTargetPickerFragment =
                    ClinicalTermItemPickerFragment.newInstance(
                        terms as ArrayList<ClinicalTerm>,
                        null,
                        ItemPickerType.ClinicalTerm
                    )
                // The clinical term picker gets this fragment as listener, so a picked term comes
                // back through accept.
                referralTargetPickerFragment.listener = this
                referralTargetPickerFragment.show(childFragmentManager, "Referral_Target")
            }
            R.id.initial_rtt_period_code -> {
                val calenders = rttStatuses ?: return
                showReferralTargetPicker(calenders as ArrayList<Parcelable>, ItemPickerType.InitialRTTPeriodCode)
            }
            R.id.care_pathway -> {
                val calenders = carePathways ?: return
                showReferralTargetPicker(calenders as ArrayList<Parcelable>, ItemPickerType.CarePathways)
            }
            R.id.episode_title -> {
                val calenders = episodeTitles ?: return
                showReferralTargetPicker(calenders as ArrayList<Parcelable>, ItemPickerType.EpisodeTitles)
            }

            R.id.save_referral -> {
                var forceValidationDialog = true
                var problemsFreeText: String? = null

                // Paper referrals with more free-text problems than linked problems need a review first.
                run l1@{
                    if (inboundReferral?.sourceType == ResourceConstants.ePaperLabel && inboundReferral?.isEReferral == 0) {
                        val linkedProblemsTextList =
                            if (inboundReferral?.linkedProblemsFreeText?.isNotEmpty() == true) parseLinkedProblems(
                                inboundReferral?.linkedProblemsFreeText
                            ) else null

                        val linkedProblemEntries =
                            if (inboundReferral?.linkedProblems?.isNotEmpty() == true) parseProblemsEntries(
                                inboundReferral?.linkedProblems
                            ) else null
                        if (linkedProblemsTextList == null || linkedProblemsTextList.isEmpty()) {

                            forceValidationDialog = false
                            return@l1
                        }

                        if (linkedProblemEntries != null && linkedProblemEntries.isNotEmpty()) {
                            if (linkedProblemsTextList.size <= linkedProblemEntries.size) {
                                forceValidationDialog = false
                                return@l1
                            }
                        }

                        problemsFreeText = inboundReferral?.linkedProblemsFreeText

                    } else {
                        forceValidationDialog = false
                        return@l1
                    }

                    // Reached only when the block above returned through neither early exit.
                    forceValidationDialog = true
                }

                if (forceValidationDialog) {
                val bundle = Bundle()
                bundle.putString("linked_problems", problemsFreeText)

                // The dialog's answer comes back to onResult under
                // REQ_CODE_PROBLEMS_REVIEW_DIALOG. OK validates and saves, RESULT_FIRST_USER saves
                // without validating.
                bundle.putInt("requestCode", RequestCode.REQ_CODE_PROBLEMS_REVIEW_DIALOG.value)
                val missingDetailsDialog = ProblemConfirmationDialogFragment()
                missingDetailsDialog.arguments = bundle
                missingDetailsDialog.show(
                    childFragmentManager,
                    "ReferralProblemConfirmDialog"
                )
                } else {
                    // Calls the private overload, which validates the form first and only saves
                    // and leaves the screen when it passes.
                    saveReferral(false)
                }
            }
            R.id.add_offline_linked_problem -> {
                // Caps the free-text rows at three: with 0, 1 or 2 rows present another one is
                // added, and with 3 the click does nothing.
                if (offlineLinkedProblemContainer.childCount < 3) {
                    addViewIfPresent(
                        offlineLinkedProblemContainer,
                        inflateView(R.layout.item_offline_linked_problem)
                    )
                }
            }
            R.id.referral_reasons -> {
                var allReasons = careRecordDetailsDataAccess.getReferralReasons()

                var newArrayList = ArrayList<ReferralReason>()
                if (allReasons != null) {
                    // Every reason from the store is offered. Those whose codeId matches a current
                    // pick come pre-checked and keep their isPrimary flag. The store's objects are
                    // changed in place.
                    for (refree in allReasons) {

                        if (referralReasons.isNotEmpty()) {
                            for (oldReason in referralReasons) {
                                if (oldReason.codeId == refree.codeId) {
                                    refree.isPrimary = oldReason.isPrimary
                                    refree.isChecked = true
                                }
                            }
                        }

                        newArrayList.add(refree)
                    }
                }

                val referralTargetPickerFragment =
                    ItemPickerDialog.newMultiSelectInstance(
                        newArrayList,
                        ItemPickerType.ReferralReasons,
                        referralReasons as ArrayList<ReferralReason>
                    )
                referralTargetPickerFragment.show(childFragmentManager, "Referral_Target")
            }

            R.id.linked_problems -> {
                val careRecordActivity = careRecordActivity ?: return
                val patientDetails = careRecordActivity.patientDetails ?: return
                // A missing problem list becomes an empty one, so the dialog still opens and shows
                // no problems.
                val problems =
                    careRecordDetailsDataAccess.getProblems(patientDetails.internalId)?.filterNotNullTo(ArrayList()) ?: ArrayList()
                // The patient's problems, those already linked marked by matchProblems
                CarePlanListUtils.matchProblems(CarePlanListUtils.toLinkedProblems(linkedProblems), problems)
                val fragment = LinkedProblemsDialogFragment.newInstance<ProblemsEntry, Any>(
                    problems,
                    ArrayList(linkedProblems)
                )
                fragment.show(childFragmentManager, "TimePicker")
            }
            R.id.inbound_referral_root -> {
                hideKeyboardAndClearFocus()
            }


            else -> {
                return
            }
        }

    }
    /** The offline linked problems are kept as a JSON list of their texts. */
    private fun parseLinkedProblems(json: String?): List<String>? =
        if (json.isNullOrEmpty()) null else JsonUtils.fromJson(json, StringListToken().type)
    private fun parseProblemsEntries(json: String?): List<ProblemsEntry>? =
        if (json.isNullOrEmpty()) null else JsonUtils.fromJson(json, object : TypeToken<List<ProblemsEntry>>() {}.type)
    /** One reason a line, as the reasons label shows them. */
    private fun buildReasonText(reasons: List<ReferralReason>): String = reasons.joinToString("\n") { it.term }
    private fun inflateView(uiId: Int): View {
        val layoutInflater = LayoutInflater.from(careRecordActivity)
        return layoutInflater.inflate(uiId, null)
    }
    private lateinit var referralReasonValidationErrorMessage: TextView
    override fun handleBackPress() {
        handleBack()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                handleBack()
                true
            }
            else-> super.onOptionsItemSelected(item)
        }
    }
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == RequestCode.REQ_CODE_LINKED_PROBLEMS.value &&
                    resultCode == Activity.RESULT_OK -> {
                if (data != null) {
                    // Each picked problem is copied and marked archived, the same mark
                    // getMatchingPatientProblems gives linked problems. An empty or missing
                    // selection clears the links.
                    val selected = data.extras?.getParcelableArrayList<ProblemsEntry>("selectedProblems")

                    linkedProblems = arrayListOf<ProblemsEntry>().also { temp ->
                        if (selected != null && selected.size > 0) {
                            selected.forEach{
                                val model = it.copy().apply {
                                    archived = true
                                }
                                temp.add(model)
                            }
                        }
                    }

                    inboundReferralViewModel.setSelectedLinkedProblems(linkedProblems)
                    inboundReferralViewModel.setEdited(true)

                    inboundReferralBinding.linkedProblemsInputInfo.text = CarePlanListUtils.buildDisplayText(linkedProblems).trim()
                }
            }
            requestCode == RequestCode.REQ_CODE_REFERRAL_REASONS.value &&
                    resultCode == Activity.RESULT_OK -> {
                if (data != null) {
                    val selected =
                        data.extras?.getParcelableArrayList<ReferralReason>("selectedReferralReasons")

                    // Picked reasons are cloned, marked checked, and the first one becomes
                    // primary. For example, picking [A, B] makes A primary; an empty pick leaves
                    // no reasons and no primary.
                    referralReasons = mutableListOf<ReferralReason>().also { temp ->
                        if (selected != null && selected.size > 0) {
                            selected.forEach {
                                val model = it.clone().apply {
                                    isChecked = true
                                }
                                temp.add(model)
                            }
                            temp[0].isPrimary = true
                        }
                    }

                    inboundReferralViewModel.setSelectedReferralReasons(referralReasons)
                    inboundReferralViewModel.setEdited(true)

                    clearValidationError(
                        inboundReferralBinding.referralReasonDivider,
                        referralReasonValidationErrorMessage
                    )
                    referralReasonText.text = buildReasonText(referralReasons).trim()
                }
            }
            // RESULT_OK leaves without saving, and 1 (equal to Activity.RESULT_FIRST_USER) saves
            // first. The != false checks treat a missing flag like true. An existing non-e-paper
            // referral goes to the care record pager; otherwise a launch from an appointment or an
            // e-paper referral closes, and anything else opens the pager.
            requestCode == RequestCode.REQ_CODE_DISCARD.value -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        if (isExistingReferral){
                            if (inboundReferralViewModel.isEPaperReferral == false) {
                                openCareRecordPager()
                                return
                            }
                        }
                        if (inboundReferralViewModel.isLaunchedFromAppointment != false){
                            closeScreen()
                        }
                        else{
                            if (inboundReferralViewModel.isEPaperReferral != false) {
                                closeScreen()
                            }
                            else{
                                openCareRecordPager()
                            }
                        }
                    }
                    // save requested from the dialog
                    1 -> {
                        // Forced saving skips validateForm and the unchanged-referral guard in
                        // saveReferral, so incomplete data can be stored.
                        saveReferral(putInDrafts = false, isForced = true)

                        if (inboundReferralViewModel.isEPaperReferral == true) {
                            openEPaperNotes()
                        }
                        else{
                            openCareRecordPager()
                        }
                    }
                }
            }
            requestCode == RequestCode.REQ_CODE_PROBLEMS_REVIEW_DIALOG.value && resultCode == Activity.RESULT_OK -> {
                saveReferral(closeAfterSave = false)
            }
            requestCode == RequestCode.REQ_CODE_PROBLEMS_REVIEW_DIALOG.value && resultCode == Activity.RESULT_FIRST_USER -> {
                saveReferral(putInDrafts = false, isForced = true)

                if (inboundReferralViewModel.isEPaperReferral == true) {
                    openEPaperNotes()
                }
                else{
                    openCareRecordPager()
                }

            }
            // On cancelling the review-save dialog the store's countSessions is called for this
            // referral and focus moves to the online linked problem container.
            requestCode == RequestCode.REQ_CODE_REVIEW_SAVE.value && resultCode == Activity.RESULT_CANCELED -> {
                inboundReferral?.let {
                    careRecordDetailsDataAccess.countSessions(it.localInboundReferralId)
                }

                onlineLinkedProblemContainer.requestFocus()

            }
        }
    }
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        inboundReferralViewModel.setEdited(true)
        when(clickedViewId){
            R.id.from_time->{
                // Times show as zero-padded 24-hour HH:mm: hour 9, minute 5 becomes "09:05". The
                // calendar from buildTime carries today's date, so from and to compare correctly
                // in validateForm.
                startTimeVal.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                buildTime(hourOfDay, minute)?.let { inboundReferralViewModel.setFromTimeCalendar(it) }
            }
            R.id.to_time->{
                endTimeVal.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                buildTime(hourOfDay, minute)?.let {  inboundReferralViewModel.setToTimeCalendar(it) }
            }
            // The combined time row sets received and made times together, mirroring how onDateSet
            // handles the combined date row.
            R.id.referral_received_time_layout ->{
                referralDateTimeText.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                // buildTime also replaces selectedDate, so the shared scratch calendar now holds
                // today with the picked hour and minute.
                selectedDate = buildTime(hourOfDay, minute)
                selectedDate?.let {
                    //referral receive time
                    inboundReferralViewModel.setReferralReceivedTime(
                        DateTimeUtils.formatDate(
                            (it).time,
                            "HH:mm:ss"
                        )
                    )
                    inboundReferralViewModel.setReferralReceivedTimeCalendar(it)
                    //referral made time
                    inboundReferralViewModel.setReferralMadeTime(
                        DateTimeUtils.formatDate(
                            (it).time,
                            "HH:mm:ss"
                        )
                    )
                    inboundReferralViewModel.setReferralMadeTimeCalendar(it)
                }
            }

            R.id.referral_received_time ->{
                referralReceivedDateTimeText.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                selectedDate = buildTime(hourOfDay, minute)
                selectedDate?.let {
                    //referral receive time
                    inboundReferralViewModel.setReferralReceivedTime(
                        DateTimeUtils.formatDate(
                            (it).time,
                            "HH:mm:ss"
                        )
                    )
                    inboundReferralViewModel.setReferralReceivedTimeCalendar(it)

                }
            }
            R.id.referral_made_time ->{
                referralMadeDateTimeText.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                selectedDate = buildTime(hourOfDay, minute)
                selectedDate?.let {
                    //referral made time
                    inboundReferralViewModel.setReferralMadeTime(
                        DateTimeUtils.formatDate(
                            (it).time,
                            "HH:mm:ss"
                        )
                    )
                    inboundReferralViewModel.setReferralMadeTimeCalendar(it)

                }
            }
        }
    }
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        inboundReferralViewModel.setEdited(true)
        // Choosing any urgency or funding option clears that group's error, which validateForm
        // shows when nothing in the group is checked.
        when (checkedId) {
            R.id.option_one, R.id.option_two, R.id.option_three, R.id.option_four, R.id.option_five -> {
                urgencyErrorMsg.visibility = View.GONE
                hideKeyboardAndClearFocus()
            }
            R.id.nhs_option, R.id.private_option -> {
                nhsPrivateErrorMsg.visibility = View.GONE
            }
        }
    }
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Every day check box change counts as an edit, whether the user or code made it.
        inboundReferralViewModel.setEdited(true)
    }
    /**
     * Binds the referral target, service type and assigned service into their views.
     */

    private fun bindServices(inboundReferral: LocalInboundReferral){

        // Each field is parsed only when its JSON is non-empty. Only the texts are shown: the view
        // model gets no selection, so saveReferral keeps the stored JSON for any field the user
        // does not change.
        if (inboundReferral.referralTarget.isNotEmpty()) {
            val referralTarget = JsonUtils.fromJson<Service>(
                inboundReferral.referralTarget,
                ServiceRecordToken().type
            )

            referralTargetText.text = referralTarget.displayText
        }

        if (inboundReferral.serviceType.isNotEmpty()) {
            val serviceType = JsonUtils.fromJson<ServiceType>(
                inboundReferral.serviceType,
                ServiceTypeToken().type
            )

            serviceTypeText.text = serviceType.displayText
        }

        if (inboundReferral.assignedService.isNotEmpty()) {
            val assignedService = JsonUtils.fromJson<InboundReferralAssignedToServiceUIModel>(
                inboundReferral.assignedService,
                InboundReferralUIModelToken().type
            )

            // Mirrors accept: an assigned service that can go to any service shows its own text,
            // otherwise the user's service text.
            assignedServiceText.text =
                if (assignedService.canAssignToAnyService) {
                    assignedService.displayText
                } else {
                    assignedService.userServices?.displayText
                }
        }

    }
    private fun bindDates(inboundReferral: LocalInboundReferral){
        // With episode management on, separate received and made dates and times are shown. The
        // early return means the combined date and time row below is filled only when it is off.
        if (areFlagsSet()) {
            referralReceivedDateText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralReceivedDate,
                "yyyy-MM-dd'T'HH:mm:ss",
                "EEE, d MMM yyyy"
            )

            referralMadeDateText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralMadeDate,
                "yyyy-MM-dd'T'HH:mm:ss",
                "EEE, d MMM yyyy"
            )


            referralReceivedDateTimeText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralReceivedTime,
                "HH:mm:ss",
                "HH:mm"
            )

            referralMadeDateTimeText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralMadeTime,
                "HH:mm:ss",
                "HH:mm"
            )
            return
        }

        if (!areFlagsSet()){
            referralDateText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralReceivedDate,
                "yyyy-MM-dd'T'HH:mm:ss",
                "EEE, d MMM yyyy"
            )


            // Stored times use "HH:mm:ss" and show as "HH:mm".
            referralDateTimeText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralReceivedTime,
                "HH:mm:ss",
                "HH:mm"
            )
        }
    }
    private lateinit var tvLinkedProblemErrorLabelContent: TextView
    private lateinit var tvLinkedProblemOfflineTitleCount: TextView
    private lateinit var linkedProblemFreeTextOnlineContentContainer: LinearLayout
    private fun populateRttDetails(localInboundReferral: LocalInboundReferral) {
        // Uses the same isEditable and featureFlag gate as saveReferral, so these fields are shown
        // and saved under the same condition.
        if (isEditable == true && featureFlag == true) {
            if (localInboundReferral.rttMeasurementType.isNotEmpty()) {
                rttMeasurementSpinner?.setSelection(
                    RTTMeasurementTypeEnum.getOrdinalByCode(localInboundReferral.rttMeasurementType)
                )
            }
            // Only the display texts are restored here; the view model gets no RTT, care pathway
            // or episode title selection from this method.
            val systemRttStatus: SystemRttStatus? = JsonUtils.fromJson(
                localInboundReferral.initialRTTPeriodCode,
                SystemRttStatusToken().type
            )
            if (systemRttStatus != null) {
                if (systemRttStatus.displayText?.isNotEmpty() == true) {
                    initialRTTPeriodCodeText.text = systemRttStatus.displayText
                }
            }

            if (localInboundReferral.carePathway.isNotEmpty()) {
                val organisationCarePathway: OrganisationCarePathway? =
                    JsonUtils.fromJson(localInboundReferral.carePathway, OrganisationCarePathwayToken().type)
                if (organisationCarePathway != null) {
                    carePathwayText.text = organisationCarePathway.displayText
                }
            }

            if (localInboundReferral.episodeTitle.isNotEmpty()) {
                val organisationEpisodeTitle: OrganisationEpisodeTitle? =
                    JsonUtils.fromJson(localInboundReferral.episodeTitle, OrganisationEpisodeTitleToken().type)
                if (organisationEpisodeTitle != null) {
                    episodeTitleText.text = organisationEpisodeTitle.displayText
                }
            }

            // The earliest clinically appropriate date is shown without being set in the view
            // model.
            inboundReferralBinding.endLabel.text =
                DateTimeUtils.reformatDate(
                    localInboundReferral.earliestClinicalAppropriateDate,
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "EEE, d MMM yyyy"
                )

        }
    }
    private fun selectUrgency(urgency: String?) {
        // Matches the stored text against each UrgencyEnum display text. A null or unknown value
        // checks nothing, and validateForm then reports the missing urgency.
        if (urgency == UrgencyEnum.ROUTINE.displayText) {
            routineRadioButton.isChecked = true
        } else if (urgency == UrgencyEnum.SOON.displayText) {
            soonRadioButton.isChecked = true
        } else if (urgency == UrgencyEnum.URGENT.displayText) {
            urgentRadioButton.isChecked = true
        } else if (urgency == UrgencyEnum.DATED.displayText) {
            datedRadioButton.isChecked = true
        } else if (urgency == UrgencyEnum.TWOWEEKWAIT.displayText) {
            twoWeekWaitRadioButton.isChecked = true
        }
    }
    private fun populateReferralFields(localInboundReferral: LocalInboundReferral) {
        // Add the contents to the correct referral fields
        if (localInboundReferral.clinicalTerm.isNotEmpty()) {
            val clinicalTerm: ClinicalTerm =
                JsonUtils.fromJson(localInboundReferral.clinicalTerm, ClinicalTermToken().type)
            clinicalTermText.text = clinicalTerm.displayText
        }
        // referralPurposes includes the placeholder, so indexOf yields the spinner position
        // directly.
        referralPurposeSpinner?.setSelection(referralPurposes.indexOf(localInboundReferral.purpose))
        referralModeSpinner?.setSelection(referralModes.indexOf(localInboundReferral.referralMode))
        if (!localInboundReferral.referralReasons.isNullOrEmpty()) {
            val tempReferralReasons: List<ReferralReason>? =
                JsonUtils.fromJson(
                    localInboundReferral.referralReasons,
                    ReferralReasonListToken().type
                )
            tempReferralReasons?.let {
                // Stored reasons are replaced by the store's matching objects, so only reasons the
                // store still has are kept and shown.
                referralReasons.addAll(matchReferralReasons(it))
            }
            referralReasonText.text = buildReasonText(referralReasons).trim()
        }
        // The comment may carry the e-paper free-text problems appended by buildComment, which
        // makes it differ from the comment baseline until saved.
        commentText.setText(Editable.Factory.getInstance().newEditable(buildComment()))
        ubrnText.text = localInboundReferral.ubrn
        transportSpinner?.setSelection(transportModes.indexOf(localInboundReferral.transport))
        edPreferenceVal.text = localInboundReferral.preference
    }
    private fun matchReferralReasons(tempReferralReasons: List<ReferralReason>)
            : List<ReferralReason> {
        // The result follows the store's order, not the stored order. A stored reason whose codeId
        // is missing from the store is dropped, and one stored twice adds the store entry twice.
        // For example, store [X, Y, Z] with stored [Z, X] gives [X, Z].
        val mergedList: MutableList<ReferralReason> = mutableListOf()
        for (referralReason: ReferralReason in careRecordDetailsDataAccess.getReferralReasons() ?: emptyList()) {
            for(reason: ReferralReason in tempReferralReasons) {
                if (reason.codeId == referralReason.codeId) {
                    referralReason.isPrimary = reason.isPrimary
                    referralReason.isChecked = true
                    mergedList.add(referralReason)
                }
            }
        }
        return mergedList
    }
    private fun buildComment(): String? {
        // A paper referral with isEReferral 0 whose comment was not yet amended gets its free-text
        // problems added, one per line. For example, "Seen" plus ["Asthma", "Eczema"] gives
        // "Seen\nAsthma\nEczema", and an empty comment gives "Asthma\nEczema". Setting
        // isCommentAmended makes later calls on the same referral return the stored comment as it
        // is.
        var newComment = inboundReferral?.comment
        if (inboundReferral?.sourceType == ResourceConstants.ePaperLabel) {
            val offlineFreeText = inboundReferral?.linkedProblemsFreeText
            if (inboundReferral?.isEReferral == 0 && inboundReferral?.isCommentAmended == false) {
                var sb = ""
                parseLinkedProblems(offlineFreeText)?.forEach { problem ->
                    if (sb.isEmpty()) {
                        sb = problem
                    } else {
                        sb += "\n$problem"
                    }
                }
                newComment = if (newComment.isNullOrEmpty()) {
                    sb
                } else {
                    "$newComment\n${sb}"
                }
                inboundReferral?.isCommentAmended = true
            }
        }
        return newComment
    }
    private fun populateTimeOfDay(localInboundReferral: LocalInboundReferral) {
        if (!localInboundReferral.timeOfDay.isNullOrEmpty()) {
            val timeOfDay: TimeOfDay =
                JsonUtils.fromJson(
                    localInboundReferral.timeOfDay,
                    TimeOfDayRecordToken().type
                )
            // The stored time value is used as the spinner position, so it must equal the option's
            // index in TimeOfDayFilter.values().
            timeOfDay.time?.let { referralTimeTypesSpinner.setSelection(it) }
            val displayText = timeOfDay.time?.let {
                TimeOfDayFilter.displayTextForValue(it)
            }

            // The from and to rows are shown and filled only when the stored option's text equals
            // time_of_day_specific_time.
            if (displayText == getString(R.string.time_of_day_specific_time)) {
                timeOfDayChildContainer.visibility = View.VISIBLE
                inboundReferralBinding.extraRowOne.visibility = View.VISIBLE
                inboundReferralBinding.extraRowThree.visibility = View.VISIBLE
                if (timeOfDay.from != null) {
                    startTimeVal.text = DateTimeUtils.getDatePart(timeOfDay.from.toString())
                }
                if (timeOfDay.to != null) {
                    endTimeVal.text = DateTimeUtils.getDatePart(timeOfDay.to.toString())
                }
            }
        }
    }
    private fun selectReferralDays(referralDays: String?) {
        if (referralDays != null) {
            // dayToInclude is the JSON int list that getSelectedDays builds. Each value ticks its
            // matching box, and values matching no ReferralDaysEnum day are ignored.
            val referralDayList: List<Int>? =
                JsonUtils.fromJson(referralDays, IntegerListToken().type)
            referralDayList?.forEach { referralDay ->
                if (referralDay == ReferralDaysEnum.MONDAY.value) {
                    monCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.TUESDAY.value) {
                    tueCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.WEDNESDAY.value) {
                    wedCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.THURSDAY.value) {
                    thursCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.FRIDAY.value) {
                    friCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.SATURDAY.value) {
                    satCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.SUNDAY.value) {
                    sunCheckBox.isChecked = true
                }
            }
        }
    }
    private fun selectFundingType(funding: String?) {
        // Compares against the funding string resources; any other value, null included, leaves
        // both radio buttons unchecked.
        if (funding == getString(R.string.funding_nhs)) {
            nhsRadioButton.isChecked = true
        } else if (funding == getString(R.string.funding_private)) {
            privateRadioButton.isChecked = true
        }
    }
    private fun populateLinkedProblems(localInboundReferral: LocalInboundReferral) {
        // For paper referrals with isEReferral 0, stored free-text problems are shown as read-only
        // lines with a count in the title, and the editable input is hidden. Without free text
        // both containers and the error label are hidden.
        if (inboundReferral?.sourceType == ResourceConstants.ePaperLabel) {
            val freeTextList = parseLinkedProblems(inboundReferral?.linkedProblemsFreeText)
            if (inboundReferral?.isEReferral == 0) {
                if(!freeTextList.isNullOrEmpty()) {
                    linkedProblemOfflineFreeTextInputContainer.visibility = View.GONE
                    linkedProblemFreeTextContainer.visibility = View.VISIBLE
                    tvLinkedProblemErrorLabelContent.visibility = View.VISIBLE
                    tvLinkedProblemOfflineTitleCount.text = String.format(resources.getString(R.string.free_text_linked_problem), freeTextList.size)
                    for (problem in freeTextList) {
                        val view = inflateView(R.layout.simple_textview_item)
                        val problemTextView = view.findViewById<View>(R.id.simple_textview) as TextView
                        problemTextView.text = AppUtils.getStringResource(R.string.linked_problem_prefix) + " " + problem
                        problemTextView.setPadding(0, 20, 0, 0)
                        // Each inflated line gets a fresh id, so the rows do not share the
                        // layout's id.
                        problemTextView.id = View.generateViewId()
                        addViewIfPresent(linkedProblemFreeTextOnlineContentContainer, problemTextView)
                    }
                } else {
                    linkedProblemOfflineFreeTextInputContainer.visibility = View.GONE
                    linkedProblemFreeTextContainer.visibility = View.GONE
                    tvLinkedProblemErrorLabelContent.visibility = View.GONE
                }
            }
        }
        // Stored linked problems are kept only when the patient still has a problem with the same
        // problemGuid, and the shown text lists them.
        if (!localInboundReferral.linkedProblems.isNullOrEmpty()) {
            val tempLinkedProblems: List<ProblemsEntry>? =
                parseProblemsEntries(localInboundReferral.linkedProblems)
            tempLinkedProblems?.let {
                linkedProblems.addAll(getMatchingPatientProblems(it))
            }
            inboundReferralBinding.rangeLabel.text = CarePlanListUtils.buildDisplayText(linkedProblems).trim()

        }
    }
	private lateinit var referralEpisodeManagementContainerHeader: TextView
	private var assignedServiceModels: ArrayList<InboundReferralAssignedToServiceUIModel>? = null
	private fun addOfflineLinkedProblems(problems: List<String>?) {
		// Each string becomes one editable row. The delete cross is brought in front of the text
		// field so it stays visible and can be tapped.
		problems?.forEach { problem ->
			val problemContainer = inflateView(R.layout.offline_linked_problem_item) as LinearLayout
			val editText = problemContainer.findViewById<EditText>(R.id.simple_textview)
			val problemText = Editable.Factory.getInstance().newEditable(problem)
			editText.setText(problemText)
			editText.id = View.generateViewId()
			val deleteCross = problemContainer.findViewById<EmisImageView>(R.id.iv_liked_problem_delete)
			deleteCross.bringToFront()
			addViewIfPresent(offlineLinkedProblemContainer, problemContainer)
		}
	}
	private fun getMatchingPatientProblems(problems: List<ProblemsEntry>): List<ProblemsEntry> {
		// Walks the patient's current problems in order and keeps those whose problemGuid appears
		// in the stored list, marking them archived. Without patient details the result is empty.
		val referralsLinkedProblems: MutableList<ProblemsEntry> = ArrayList()
		val mPatientDetails = careRecordActivity?.patientDetails
		if (mPatientDetails != null) {
			val patientProblems: List<ProblemsEntry>? = careRecordDetailsDataAccess.getProblems(mPatientDetails.internalId)?.filterNotNull()

			patientProblems?.forEach { patientProblem ->
				problems.forEach { problem ->
					if (problem.problemGuid == patientProblem.problemGuid) {
						patientProblem.archived = true
						referralsLinkedProblems.add(patientProblem)
					}
				}
			}
		}
		return referralsLinkedProblems
	}
	private fun selectLocation(referralsBeingHandled: LocalInboundReferral) {
		val id: Int? = referralsBeingHandled.locationId?.toInt()

		if (id ?: 0 <= 0) return
		// A location id the adapter cannot find gives null, and the spinner keeps its current row.
		val indexToSelect: Int? = careRecordCommonHelper?.indexOfCode(id)

		if (indexToSelect != null) {
			locationSpinner.setSelection(indexToSelect)
		}
	}
	private fun buildDate(year: Int, monthOfYear: Int, dayOfMonth: Int): Calendar? {
		// Starts from now, so only year, month and day change and the current time of day stays.
		// The shared selectedDate is replaced as a side effect.
		selectedDate = Calendar.getInstance()
		selectedDate!!.set(Calendar.YEAR, year)
		selectedDate!!.set(Calendar.MONTH, monthOfYear)
		selectedDate!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
		return selectedDate
	}
	private fun showReferralTargetPicker(itemList: ArrayList<Parcelable>?, itemPickerType: ItemPickerType?) {
		// The picked item comes back through accept, where its runtime type decides which field it
		// fills.
		val dialog = ItemPickerDialog.newInstance(itemList, null, itemPickerType)
		// The picked item comes back to this fragment through DialogResultListener.
		dialog.listener = this
		dialog.show(childFragmentManager, "Referral_Target")
	}
	private fun showTimePicker(selectedDate: Calendar?) {
		// Opens at the given calendar or at now.
		val timePickerFragment = TimePickerFragment.newInstance(selectedDate ?: Calendar.getInstance())
		timePickerFragment.show(childFragmentManager, "TimePicker")
	}
	private fun updateDates() {
		// Only a new referral gets today's date. The same calendar is used for received and made
		// dates, so the made-after-received check in validateForm passes at first.
		if (isExistingReferral) return
		selectedDate?.let { date ->
			referralReceivedDateText.text = DateTimeUtils.formatDate(date.time, "EEE, d MMM yyyy")
			referralMadeDateText.text = DateTimeUtils.formatDate(date.time, "EEE, d MMM yyyy")
			val receivedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).format(date.time)
			inboundReferralViewModel.setReferralReceivedDate(receivedDate)
			val madeDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).format(date.time)
			inboundReferralViewModel.setReferralMadeDate(madeDate)
			inboundReferralViewModel.setReferralReceivedDateCalendar(date)
			inboundReferralViewModel.setReferralMadeDateCalendar(date)
			referralDateText.text = DateTimeUtils.formatDate(date.time, "EEE, d MMM yyyy")
		}
	}
	/**
	 * Fills the time texts and the view model's time strings from the same calendar, leaving the
	 * time calendars unset.
	 */
	private fun updateTimes() {
		if (isExistingReferral) return
		selectedDate?.let { date ->
			referralReceivedDateTimeText.text = DateTimeUtils.formatDate(date.time, "HH:mm")
			referralMadeDateTimeText.text = DateTimeUtils.formatDate(date.time, "HH:mm")
			inboundReferralViewModel.setReferralReceivedTime(
				DateTimeUtils.formatDate(date.time, "HH:mm:ss")
			)
			inboundReferralViewModel.setReferralMadeTime(
				DateTimeUtils.formatDate(date.time, "HH:mm:ss")
			)
			referralDateTimeText.text = DateTimeUtils.formatDate(date.time, "HH:mm")
		}
	}
	private fun updateSectionVisibility() {
		// With episode management, the episode section shows and a new referral without an RTT
		// status gets the first one from the list through accept. The rows below then depend on
		// the chosen target: accepting referrals without bookings hides two rows; accepting
		// neither hides three; any other answer, null included, shows all three.
		val flagsSet = areFlagsSet()
		if (flagsSet) {
			commentInputLayout.hint = resources.getString(R.string.comment_hint_with_episode)
			episodeManagementContainer.visibility = View.VISIBLE
			referralEpisodeManagementContainerHeader.visibility = View.VISIBLE
			// Preselect the first RTT status for a new referral, if there is one and none is chosen
			rttStatuses?.takeIf { it.isNotEmpty() && !isExistingReferral && inboundReferralViewModel.selectedInitialRTTPeriodCode == null }?.let {
				accept(it[0])
			}
			setBottomSectionVisibility(View.VISIBLE, View.VISIBLE, View.GONE)
			// True only when the referral exists and its stored target JSON is non-empty. A null
			// referral or an empty target string gives false.
			val isSelected =
				inboundReferral?.referralTarget != null && inboundReferral?.referralTarget?.length?.let {
					it > 0
				} ?: true
			if (isSelected || inboundReferralViewModel.selectedReferralTarget != null) {
				if (getServiceAcceptsReferrals() == true && getServiceAllowsBooking() == false) {
					//if the service accepts referrals but does not allow inbound bookings
				inboundReferralBinding.tailRowFour.visibility = View.GONE
				inboundReferralBinding.scoreRow.visibility = View.GONE
			} else if(getServiceAcceptsReferrals() == false && getServiceAllowsBooking() == false) {
				inboundReferralBinding.tailRowFive.visibility = View.GONE
				inboundReferralBinding.tailRowFour.visibility = View.GONE
				inboundReferralBinding.scoreRow.visibility = View.GONE
			} else {
				inboundReferralBinding.tailRowFive.visibility = View.VISIBLE
				inboundReferralBinding.tailRowFour.visibility = View.VISIBLE
				inboundReferralBinding.scoreRow.visibility = View.VISIBLE
				}
			}

		} else if (!areFlagsSet()) {
			commentInputLayout.hint = resources.getString(R.string.comment_hint)
			episodeManagementContainer.visibility = View.GONE
			referralEpisodeManagementContainerHeader.visibility = View.GONE
			inboundReferralBinding.tailRowFive.visibility = View.GONE
			setBottomSectionVisibility(View.GONE, View.GONE, View.VISIBLE)
		}
	}
	/**
	 * The three rows take the given visibilities in order; callers pass VISIBLE or GONE.
	 */
	private fun setBottomSectionVisibility(tailEndOne: Int, tailEndTwo: Int, tailEndThree: Int) {
		inboundReferralBinding.tailRowOne.visibility = tailEndOne
		inboundReferralBinding.summaryRow.visibility = tailEndTwo
		inboundReferralBinding.actionRow.visibility = tailEndThree
	}
	private fun setDefaultTimes() {
		// Zero-padded with %02d so the texts match what onTimeSet writes and what formatDateTime
		// later sends.
		val startTime = String.format(
			Locale.getDefault(),
			"%02d:%02d",
			resources.getInteger(R.integer.default_start_hour),
			resources.getInteger(R.integer.default_start_minute)
		)
		startTimeVal.text = startTime
		val endTime = String.format(
			Locale.getDefault(),
			"%02d:%02d",
			resources.getInteger(R.integer.default_end_hour),
			resources.getInteger(R.integer.default_end_minute)
		)
		endTimeVal.text = endTime
	}
	private fun clearInputFocus() {
		commentText.clearFocus()
		ubrnText.clearFocus()
	}
	private fun showDatePicker(selectedDate: Calendar?) {
		val maxDate = Calendar.getInstance()
		// The maximum date is now, so none of the date pickers can choose a future day.
		val dateFragment: DialogFragment = DatePickerFragment.newInstance(selectedDate ?: Calendar.getInstance(), null, maxDate)
		dateFragment.show(childFragmentManager, "DatePicker")
	}
	private fun buildTime(hourOfDay: Int, minute: Int): Calendar? {
		// Keeps today's date and the current seconds, changing only hour and minute. The shared
		// selectedDate is replaced as a side effect.
		selectedDate = Calendar.getInstance()
		selectedDate!![Calendar.HOUR_OF_DAY] = hourOfDay
		selectedDate!![Calendar.MINUTE] = minute
		return selectedDate
	}
	private fun openDatePicker(selectedDate: Calendar?) {
		// The keyboard is hidden and the text fields lose focus before the dialog opens.
		hideKeyboardAndClearFocus()
		showDatePicker(selectedDate)
	}
	private fun openTimePicker(selectedDate: Calendar?) {
		hideKeyboardAndClearFocus()
		showTimePicker(selectedDate)
	}
	private fun hideKeyboardAndClearFocus() {
		careRecordActivity?.hideKeyboard(view)
		clearInputFocus()
	}
	private fun loadReferralReasons() {
		// Reasons only load with an active session. Reasons saved in the view model replace those
		// parsed from the referral, and the list is written back so the view model holds the
		// current reasons even when none were saved.
		if (AppUtils.hasActiveSession()) {
			inboundReferralBinding.detailExtraRow.visibility = View.VISIBLE

			val existingReasons: List<ReferralReason>? = inboundReferralViewModel.selectedReferralReasons
			if (!existingReasons.isNullOrEmpty()) {
				referralReasons = existingReasons.toMutableList()
			}
			inboundReferralViewModel.setSelectedReferralReasons(referralReasons)
		}
	}
	private fun loadProblems() {
		// Linked problems saved in the view model replace those parsed from the referral, and the
		// list is written back to the view model.
		val problems: List<ProblemsEntry>? = inboundReferralViewModel.selectedLinkedProblems
		if (!problems.isNullOrEmpty()) {
			linkedProblems = problems.toMutableList()
		}
		inboundReferralViewModel.setSelectedLinkedProblems(linkedProblems)
	}
	private fun updateAssignedService() {
		val referralTarget = inboundReferralViewModel.selectedReferralTarget ?: return
		val targetOrganisationId = referralTarget.organisationId
		// The text is cleared first, so with no match the field stays empty and validateForm stops
		// at the assigned service. The first match in list order wins.
		assignedServiceText.text = ""
		assignedServices?.forEach { assignedServiceWrapper ->
			//if the service can assign to any other service and the assigned service organisation id
			//is the same as the selected target service then display the assigned service
			if (assignedServiceWrapper.canAssignToAnyService &&
				assignedServiceWrapper.service?.id == targetOrganisationId) {
				assignedServiceText.text = assignedServiceWrapper.service?.displayText
				inboundReferralViewModel.setSelectedAssignedService(assignedServiceWrapper)
				return
			}
			//if the user service id matches the selected target service
			//then display the user service
			if (assignedServiceWrapper.userServices?.id == targetOrganisationId?.toInt()) {
				assignedServiceText.text = assignedServiceWrapper.userServices?.displayText
				inboundReferralViewModel.setSelectedAssignedService(assignedServiceWrapper)
				return
			}
		}
	}
    lateinit var contentLayout: LinearLayout
    private lateinit var calendar: Calendar
    private lateinit var infoText: TextView
    private lateinit var detailText: TextView
    private fun displayRttStatus(status: SystemRttStatus?) {
        // A null status changes nothing, which leaves the form's edited state alone.
        status?.let {
            initialRTTPeriodCodeText.text = it.displayText
            inboundReferralViewModel.setEdited(true)
            inboundReferralViewModel.setSelectedInitialRTTPeriodCode(it)
        }
    }
    private fun displayEpisodeTitle(title: OrganisationEpisodeTitle?) {
        // Choosing an episode title also clears its validation error, since it was the missing
        // field.
        title?.let {
            episodeTitleText.text = it.displayText
            inboundReferralViewModel.setEdited(true)
            inboundReferralViewModel.selectedEpisodeTitle = it
            clearValidationError(inboundReferralBinding.episodeTitleDivider, episodeTitleValidationErrorMessage)
        }
    }
    /**
     * Function to apply the background color to a given view.
     * @param view The View to apply the background color to.
     * @param colorRes The resource ID of the color to apply.
     */
    private fun applyBackgroundColor(view: View, colorRes: Int) {
        // Without an attached activity the color is not applied.
        careRecordActivity?.let {
            view.setBackgroundColor(ContextCompat.getColor(it, colorRes))
        }
    }
    /**
     * Clears any validation error by resetting the background color and hiding the error message.
     *
     * @param view The View that holds the validation error state.
     * @param errorMessage The TextView that displays the error message.
     */
    private fun clearValidationError(view: View, errorMessage: TextView) {
        // Resets the divider to its default color, the counterpart of validateForm painting it
        // with the error color.
        applyBackgroundColor(view, CareRecordResources.ColorResources.dividerDefault)
        errorMessage.visibility = View.GONE
    }
    fun saveReferral(putInDrafts: Boolean, isForced: Boolean) {
        // Saves when the fragment is added and something changed, when the referral is new, or
        // when forced. An unchanged existing referral is therefore not written again unless
        // forced.
        if ((isAdded && hasUnsavedChanges()) || !isExistingReferral || isForced) {
            inboundReferral ?: run {
                inboundReferral = LocalInboundReferral()
            }
            inboundReferral?.let { referral ->
                if (referral.modeType.isEmpty()) {
                    referral.referralGuid = "-1"
                    referral.modeType = ResourceConstants.addLabel
                }
                // Save the selected referral target as a JSON string
                inboundReferralViewModel.selectedReferralTarget?.let { referral.referralTarget = JsonUtils.toJson(it) }
                inboundReferralViewModel.selectedServiceType?.let { referral.serviceType = JsonUtils.toJson(it) }
                inboundReferralViewModel.selectedAssignedService?.let { referral.assignedService = JsonUtils.toJson(it) }
                inboundReferralViewModel.referralReceivedDate?.let { referral.referralReceivedDate = it }
                inboundReferralViewModel.referralMadeDate?.let { referral.referralMadeDate = it }
                inboundReferralViewModel.referralReceivedTime?.let { referral.referralReceivedTime = it }
                inboundReferralViewModel.referralMadeTime?.let { referral.referralMadeTime = it }
                inboundReferralViewModel.selectedClinicalTerm?.let { referral.clinicalTerm = JsonUtils.toJson(it) }
                getSelectedUrgency()?.let { referral.urgency = it }
                // Position 0 is the placeholder, so purpose and mode are written only for a real
                // choice.
                referralPurposeSpinner?.let { purposeSpinner ->
                    if (purposeSpinner.selectedItemPosition > 0) {
                        referral.purpose = referralPurposes[purposeSpinner.selectedItemPosition]
                    }
                }
                referralModeSpinner?.let { modeSpinner ->
                    if (modeSpinner.selectedItemPosition > 0)
                        referral.referralMode = referralModes[modeSpinner.selectedItemPosition]
                }
                inboundReferralViewModel.selectedReferralReasons?.let {
                    val filteredReasons = it
                    referral.referralReasons = JsonUtils.toJsonList(filteredReasons)
                }
                // E-paper referrals save the current free-text rows as a JSON list of strings;
                // other referrals save the linked problems chosen in the picker.
                if (isEPaperReferral) {
                    if (referral.sourceType == null) {
                        referral.sourceType = ResourceConstants.ePaperLabel
                    }
                    val listOfSubProblems = readOfflineLinkedProblems()
                    referral.linkedProblemsFreeText = JsonUtils.toJsonList(listOfSubProblems)
                } else {
                    inboundReferralViewModel.selectedLinkedProblems?.let { referral.linkedProblems = JsonUtils.toJsonList(it) }
                }
                referral.comment = commentText.text.toString()
                referral.ubrn = ubrnText.text.toString()
                referral.nhsPrivate = getSelectedNhsPrivate()
                UserSessionCache.user?.let {
                    referral.userId = it.userId
                }
                // The slot saved in the view model at first build is used first; the activity's
                // current slot only fills in when none was saved.
                inboundReferralViewModel.eReferralSlot?.let { slot ->
                    referral.slotId = slot.slotId
                } ?: run {
                    careRecordActivity?.slot?.let { slot ->
                        referral.slotId = slot.slotId
                    }
                }
                careRecordActivity?.slot?.let {
                    slot ->
                    referral.patientId = slot.patientId
                }
                referral.drafted = putInDrafts
                // The flag is stored as 1 or 0, and a missing view model flag gives 0.
                referral.eReferral = if (inboundReferralViewModel.isEPaperReferral == true) 1 else 0
                transportSpinner?.let { transportSpinner ->
                    referral.transport = TransportEnum.fromDisplayText(transportModes[transportSpinner.selectedItemPosition]).value
                    referral.transportId = transportSpinner.selectedItemPosition
                }
                // Uses the same gate as populateRttDetails, so the RTT, care pathway and episode
                // fields are only written when they were shown.
                if (isEditable == true && featureFlag == true) {
                    val measurementTypes = rttMeasurementTypes
                    rttMeasurementSpinner?.let {
                        referral.rttMeasurementType = RTTMeasurementTypeEnum.fromDisplayText(measurementTypes[it.selectedItemPosition]).code
                    }
                    inboundReferralViewModel.selectedInitialRTTPeriodCode?.let { initialRTTPeriodCode ->
                        referral.initialRTTPeriodCode = JsonUtils.toJson(initialRTTPeriodCode)
                    }
                    inboundReferralViewModel.selectedCarePathway?.let { carePathway ->
                        referral.carePathway = JsonUtils.toJson(carePathway)
                    }
                    inboundReferralViewModel.selectedEpisodeTitle?.let { episodeTitle ->
                        referral.episodeTitle = JsonUtils.toJson(episodeTitle)
                    }
                    inboundReferralViewModel.earliestClinicalAppropriateDate?.let {
                        referral.earliestClinicalAppropriateDate = it
                    }
                }
                // Time of day, preference, location and days are only written in add mode;
                // populateTimeOfDay, selectLocation and selectReferralDays only read them back in
                // that mode.
                if (referral.modeType == ResourceConstants.addLabel) {
                    val timeOfDay = getSelectedTimeOfDay()
                    timeOfDay?.let { selectedTime ->
                        referral.timeOfDay = JsonUtils.toJson(selectedTime)
                    }
                    if (!areFlagsSet()) {
                        referral.preference = edPreferenceVal.text.toString()
                    }
                    // Position 0 is the location placeholder, so a location is stored only for a
                    // real choice. locations is the adapter's list, so the position indexes it
                    // directly.
                    if (locationSpinner.selectedItemPosition > 0) {
                        locations?.let {
                            referral.locationId = it[locationSpinner.selectedItemPosition].locationId as Int
                        }
                    }
                    val selectedDaysList = getSelectedDays()
                    if (selectedDaysList.isNotEmpty()) {
                        referral.dayToInclude = JsonUtils.toJsonList(selectedDaysList)
                    } else {
                        // With no day ticked, dayToInclude is set to null, replacing any earlier
                        // stored list.
                        referral.dayToInclude = null
                    }
                    if (!areFlagsSet()) {
                        referral.preference = edPreferenceVal.text.toString()
                    }
                }
            }
            // An existing referral keeps its row id, so saving it again updates its row.
            inboundReferral?.let { careRecordDetailsDataAccess.saveInboundReferral(it) }
        }
    }
    fun handleBack() {
        // E-paper referrals always go through the discard dialog. Other referrals leave at once
        // when nothing changed, an existing one to the care record pager and a new one through
        // closeScreen.
        if (!hasUnsavedChanges() && !isEPaperReferral) {
            if (isExistingReferral && inboundReferralViewModel.isEPaperReferral == false) {
                openCareRecordPager()
                return
            }
            closeScreen()
        } else {
            // The dialog's answer returns to onResult under REQ_CODE_DISCARD.
            AlertDialogFragment.Factory.newInstance(
                getString(CareRecordResources.Strings.discardTitle),
                getString(CareRecordResources.Strings.discardMessage),
                resources.getString(CareRecordResources.Strings.discardPositiveButton),
                resources.getString(CareRecordResources.Strings.discardNegativeButton),
                resources.getString(CareRecordResources.Strings.discardNeutralButton),
                RequestCode.REQ_CODE_DISCARD.value).show(childFragmentManager, "DiscardPopup")
        }
    }
    private fun closeScreen() {
        // An e-paper referral not opened from e-paper finishes the activity and then records slot
        // counts; finish() only schedules the end, so saveSlotDetails still runs. A referral
        // opened from e-paper goes back to the e-paper notes, and anything else finishes the
        // activity.
        if (inboundReferralViewModel.isEPaperReferral == true && inboundReferralViewModel.isFromEPaper == false) {
            careRecordActivity?.finish()
            saveSlotDetails()
        } else if (inboundReferralViewModel.isFromEPaper == true) {
            openEPaperNotes()
        } else {
            careRecordActivity?.finish()
        }
    }
    private fun saveSlotDetails() {
        // Without a slot nothing is counted.
        careRecordActivity?.slot?.let {
            careRecordDetailsDataAccess.countConsultations(it.slotId)
            careRecordDetailsDataAccess.countReferrals(it.patientId)
            careRecordDetailsDataAccess.countMedications(it.duration)
        }
    }
    private fun hasUnsavedChanges(): Boolean {
        // Checks run from cheapest to dearest and stop at the first difference. For a new referral
        // every baseline is "" and the row list is empty, so with nothing typed and no edited flag
        // the result is false.
        val editedFlag = inboundReferralViewModel.edited
        if (editedFlag != null && editedFlag) return true
        if (comment != commentText.text.toString()) return true
        if (descriptionValue != ubrnText.text.toString()) return true
        if (notesValue != edPreferenceVal.text.toString()) return true
        // The cached linkedProblemsFreeText is parsed and compared with the current problem rows.
        // Reordering or retyping a row also counts as a change.
        if (parseLinkedProblems(linkedProblemsFreeText).orEmpty() != readOfflineLinkedProblems()) return true
        return false
    }
    private var linkedProblemChildIndex = 0
    /** The time prefixed with today's date, as the time of day keeps it (yyyy-MM-dd'T'HH:mm). */
    private fun formatDateTime(time: String): String = DateTimeUtils.getCurrentDateTime("yyyy-MM-dd") + "T" + time
    private fun getSelectedUrgency(): String? {
        // -1 is RadioGroup's value for no checked button, which gives null and leaves the stored
        // urgency unchanged in saveReferral.
        val checkedRadioButtonId = urgencyRadioGroup.checkedRadioButtonId
        if (checkedRadioButtonId == -1) {
            return null
        }
        // The checked button's text is stored, and selectUrgency matches that text against
        // UrgencyEnum display texts when reloading.
        return (urgencyRadioGroup.findViewById<View>(checkedRadioButtonId) as RadioButton).text.toString()
    }
    private fun getSelectedNhsPrivate(): String {
        val checkedRadioButtonId = nhsPrivateRadioGroup.checkedRadioButtonId
        // No funding choice saves an empty string, which selectFundingType later matches to
        // neither button.
        if (checkedRadioButtonId == -1) {
            return ""
        }
        return (nhsPrivateRadioGroup.findViewById<View>(checkedRadioButtonId) as RadioButton).text.toString()
    }
    private fun getSelectedTimeOfDay(): TimeOfDay? {
        val timeTypes = referralTimeTypes
        var startTime: String? = null
        if (timeTypes != null) {
            // The spinner position indexes referralTimeTypes, which lists every TimeOfDayFilter
            // value in order.
            val displayText = timeTypes[referralTimeTypesSpinner.selectedItemPosition].displayText
            val endTime: String?
            // Start and end times are only sent for the specific-time option
            if (displayText == getString(CareRecordResources.Strings.specificTimeLabel)) {
                // Only the specific-time option carries times, each formed from today's date and
                // the shown HH:mm text. For example "09:30" becomes today's date, "T", then
                // "09:30". Every other option sends null for both.
                startTime = formatDateTime(startTimeVal.text.toString())
                endTime = formatDateTime(endTimeVal.text.toString())
            } else {
                endTime = null
            }
            return TimeOfDay(startTime, TimeOfDayFilter.fromDisplayText(displayText).value, endTime)
        }
        return null
    }
    private fun getSelectedDays(): List<Int> {
        // Days are collected Sunday first through Saturday, each through the box's label text. For
        // example, ticking Friday and Monday gives [Monday's value, Friday's value].
        val days: MutableList<Int> = ArrayList()
        if (sunCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(sunCheckBox.text.toString()).value)
        }
        if (monCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(monCheckBox.text.toString()).value)
        }
        if (tueCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(tueCheckBox.text.toString()).value)
        }
        if (wedCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(wedCheckBox.text.toString()).value)
        }
        if (thursCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(thursCheckBox.text.toString()).value)
        }
        if (friCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(friCheckBox.text.toString()).value)
        }
        if (satCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(satCheckBox.text.toString()).value)
        }
        return days
    }
    private fun animateView(view: TextView) {
        // Plays the shake animation on an error message so the user's eye goes to it.
        view.startAnimation(AnimationUtils.loadAnimation(careRecordActivity, CareRecordResources.Anims.shake))
    }

    /** The episode fields (care pathway, episode title) apply only where the session manages episodes. */
    private fun areFlagsSet(): Boolean = UserSessionCache.getUser()?.session?.episodeManagementEnabled == true
    private fun openCareRecordPager() {
        // Without patient details nothing happens. Otherwise the fragment container is replaced by
        // the patient's care record pager.
        careRecordActivity?.patientDetails?.let {
            val fragment = CareRecordPagerFragment.newInstance(it.patientId, it.isInactivePatientAccessConsentRequired(), it.isSharedRecord)
            careRecordActivity?.loadFragment(CareRecordResources.Ids.fragmentContainer, fragment as Fragment, "care_record_pager", false)
        }
    }
    private fun isEditEnabled(): Boolean {
        return isEditable == true && featureFlag == true
    }
    private fun getServiceAllowsBooking(): Boolean? {
        // A target chosen in this session wins over the one stored on the referral. With neither,
        // the answer is null, which updateSectionVisibility treats as the all-visible case.
        if (inboundReferralViewModel.selectedReferralTarget != null) {
            return inboundReferralViewModel.selectedReferralTarget?.allowsScheduledAppointments
        }
        val hasReferralTarget = inboundReferral?.referralTarget?.isNotEmpty()
        if (hasReferralTarget == true) {
            val service = JsonUtils.fromJson<Service>(inboundReferral?.referralTarget, object : TypeToken<Service>() {}.type)
            return service?.allowsScheduledAppointments
        }
        return null
    }
    private fun getServiceAcceptsReferrals(): Boolean? {
        if (inboundReferralViewModel.selectedReferralTarget != null) {
            // A service accepts referrals when its referralTarget field is non-zero. With no
            // target chosen or stored the result is null, which also skips the service type check
            // in validateForm.
            return inboundReferralViewModel.selectedReferralTarget?.let { it.referralTarget != 0 }
        }
        val hasReferralTarget = inboundReferral?.referralTarget?.isNotEmpty()
        if (hasReferralTarget == true) {
            val service = JsonUtils.fromJson<Service>(inboundReferral?.referralTarget, object : TypeToken<Service>() {}.type)
            return service?.let { it.referralTarget != 0 }
        }
        return null
    }
    private fun openEPaperNotes() {
        // Without a slot there is no patient id to open the notes with, and the screen stays where
        // it is.
        val slot = careRecordActivity?.slot
        var fragment: PendingNotesFragment? = null
        if (slot != null) {
            fragment = PendingNotesFragment.newInstance(slot.patientId)
        }
        if (fragment != null) {
            careRecordActivity?.loadFragment(CareRecordResources.Ids.fragmentContainer, fragment as Fragment, "EPaper_notes_Container", true)
        }
    }
    private fun showReviewSaveDialog() {
        inboundReferral?.let {
            // The flag is looked up before the checks below, even when they return early.
            val patientFlagged = careRecordDetailsDataAccess.isPatientFlagged(it.localInboundReferralId)
            // Only paper referrals with isEReferral 0 for unflagged patients get this dialog. A
            // missing isEReferral also skips it.
            if (inboundReferral?.sourceType != ResourceConstants.ePaperLabel) {
                return // only for epaper
            }
            val isEReferral = inboundReferral?.isEReferral ?: return
            if (isEReferral != 0) {
                return // not for eReferrals
            }
            if (patientFlagged) {
                return // not for flagged patients
            }

            // The child fragment manager restores a shown dialog after recreation, so checking the
            // tag first stops a second copy appearing. Cancelling it reaches onResult as
            // RESULT_CANCELED under REQ_CODE_REVIEW_SAVE.
            val dialogFragment = childFragmentManager.findFragmentByTag("ReviewSaveDialog") as AlertDialogFragment?
            if (dialogFragment == null) {
                AlertDialogFragment.newInstance(AppUtils.getStringResource(CareRecordResources.Strings.reviewSaveTitle),
                        AppUtils.getStringResource(CareRecordResources.Strings.reviewSaveMessage),
                        null,
                        null,
                        getString(CareRecordResources.Strings.reviewSaveButton),
                        RequestCode.REQ_CODE_REVIEW_SAVE.value).show(childFragmentManager, "ReviewSaveDialog")
            }
        }
    }
    private fun saveReferral(closeAfterSave: Boolean) {
        // Nothing is saved or navigated while any field fails. The closeAfterSave flag is passed
        // on as the isForced parameter of the public overload.
        if (validateForm()) {
            saveReferral(false, closeAfterSave)
            if (inboundReferralViewModel.isEPaperReferral == true) {
                openEPaperNotes()
            } else {
                openCareRecordPager()
            }
        }
    }
    private fun loadLinkedProblems() {
        // Only e-paper referrals have free-text rows. The first build takes them from the
        // referral's stored JSON, and a rebuild after onPause takes them from the view model. With
        // no referral the view model is read.
        if (inboundReferralViewModel.isEPaperReferral == true) {
            if (inboundReferral != null) {
                if (inboundReferralViewModel.offlineLinkedProblems == null) {
                    val problems = parseLinkedProblems(inboundReferral?.linkedProblemsFreeText)
                    if (problems != null) {
                        addOfflineLinkedProblems(problems)
                    }
                    return
                }
            }
            populateLinkedProblems()
        }
    }
    private fun readOfflineLinkedProblems(): List<String> {
        var problem: String
        val problems = ArrayList<String>()

        // Each row is expected to be a ViewGroup whose child at linkedProblemChildIndex (0) is the
        // text field. A row laid out otherwise would break the casts.
        val childCount = offlineLinkedProblemContainer.childCount
        if (childCount > 0) {
            var i = 0
            while (i < childCount) {
                val row = offlineLinkedProblemContainer.getChildAt(i) as ViewGroup
                problem = (row.getChildAt(linkedProblemChildIndex) as TextView).text.toString()
                problems.add(problem)
                i++
            }
        }
        return problems
    }
    private fun populateLinkedProblems() {
        // A null or empty saved list adds no rows.
        val problems = inboundReferralViewModel.offlineLinkedProblems
        if (problems != null && !problems.isEmpty()) {
            addOfflineLinkedProblems(problems)
        }
    }
    private lateinit var referralMadeDateValidationErrorMessage: TextView
    private lateinit var ubrnErrorMessage: TextView
    private lateinit var timeOfDayStartTimeValidationErrorMessage: TextView
    // Checks the fields in order; at the first invalid one it shows its error,
    // moves focus there and returns false.
    private fun validateForm(): Boolean {
        // Field order decides which error the user sees first: target, service type, assigned
        // service, dates, urgency, clinical term, UBRN, purpose, mode, funding, care pathway,
        // episode title, time of day.
        var isValid = true


        if (referralTargetText.text.isEmpty()) {
            applyBackgroundColor(
                    inboundReferralBinding.referralTargetDivider,
                    CareRecordResources.ColorResources.validationError
            )
            referralTargetValidationErrorMessage.visibility = View.VISIBLE
            isValid = false
            inboundReferralBinding.tailLabelThree.requestFocus()
            animateView(referralTargetValidationErrorMessage)
            return isValid
        }

        // Service type is required only with episode management on and a target that accepts
        // referrals; a null answer skips the check.
        if (areFlagsSet() && getServiceAcceptsReferrals() == true) {
            if (serviceTypeText.text.isEmpty()) {
                applyBackgroundColor(inboundReferralBinding.serviceTypeDivider, CareRecordResources.ColorResources.validationError)
                serviceTypeValidationErrorMessage.visibility = View.VISIBLE
                isValid = false
                inboundReferralBinding.lastLabelTwo.requestFocus()
                animateView(serviceTypeValidationErrorMessage)
                return isValid
            }
        }

        // Assigned service is checked for new referrals and those in add mode only.
        if (inboundReferral?.modeType == ResourceConstants.addLabel || inboundReferral == null) {
            if (assignedServiceText.text.isEmpty()) {
                applyBackgroundColor(inboundReferralBinding.assignedServiceDivider, CareRecordResources.ColorResources.validationError)
                inboundReferralBinding.assignedServiceDivider.visibility = View.VISIBLE
                assignedServiceValidationErrorMessage.visibility = View.VISIBLE

                isValid = false
                inboundReferralBinding.statusLabel.requestFocus()
                animateView(assignedServiceValidationErrorMessage)
                return isValid
            }
        }

        // Only a made date later than the received date fails, so equal dates pass. Passing resets
        // the divider and hides the message, so an earlier error does not linger.
        if (inboundReferralViewModel.referralMadeDateCalendar?.after(inboundReferralViewModel.referralReceivedDateCalendar) == true) {
            applyBackgroundColor(inboundReferralBinding.referralMadeDateDivider, CareRecordResources.ColorResources.validationError)
            referralMadeDateValidationErrorMessage.visibility = View.VISIBLE

            isValid = false
            inboundReferralBinding.footerTextTwo.requestFocus()
            return isValid
        } else {
            applyBackgroundColor(inboundReferralBinding.referralMadeDateDivider, CareRecordResources.ColorResources.divider)
            referralMadeDateValidationErrorMessage.visibility = View.GONE
        }

        // One of the five urgency buttons must be checked; onCheckedChanged hides this message
        // again.
        if (!routineRadioButton.isChecked
                && !soonRadioButton.isChecked
                && !urgentRadioButton.isChecked
                && !datedRadioButton.isChecked
                && !twoWeekWaitRadioButton.isChecked) {
            urgencyErrorMsg.visibility = View.VISIBLE
            isValid = false
            inboundReferralBinding.closingLabelTwo.requestFocus()
            return isValid
        }

        if (clinicalTermText.text.isEmpty()) {
            applyBackgroundColor(inboundReferralBinding.clinicalTermDivider, CareRecordResources.ColorResources.validationError)
            clinicalTermValidationErrorMessage.visibility = View.VISIBLE
            isValid = false
            inboundReferralBinding.typeLabel.requestFocus()
            animateView(clinicalTermValidationErrorMessage)
            return isValid
        }

        // An empty UBRN passes; a non-empty one shorter than 12 characters fails. For example, 11
        // characters shows the error and 12 passes. The field's background is tinted with the
        // error color.
        if (!ubrnText.text.isNullOrEmpty() && ubrnText.length() < 12) {
            // display the error red highlighted.
            val colorDrawable = ubrnText.background
            val wrappedDrawable = DrawableCompat.wrap(colorDrawable)
            careRecordActivity?.let {
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(it, CareRecordResources.ColorResources.validationError))
            }
            ubrnText.background = wrappedDrawable

            ubrnErrorMessage.visibility = View.VISIBLE
            isValid = false
            ubrnErrorMessage.requestFocus()
            animateView(ubrnErrorMessage)
            return isValid
        }

        // Position 0 is the placeholder, so a purpose left there fails and onItemSelected hides
        // the label again once a real one is picked.
        referralPurposeSpinner?.let {
            if (it.selectedItemPosition <= 0) {
                inboundReferralBinding.detailLabel.visibility = View.VISIBLE
                isValid = false
                return isValid

            }
        }

        // Position 0 of the mode spinner fails the same way as the purpose spinner.
        referralModeSpinner?.let {
            if (it.selectedItemPosition <= 0) {
                inboundReferralBinding.summaryLabel.visibility = View.VISIBLE
                isValid = false
                return isValid
            }
        }

        if (!nhsRadioButton.isChecked && !privateRadioButton.isChecked) {
            nhsPrivateErrorMsg.visibility = View.VISIBLE
            isValid = false
            return isValid
        }

        // Care pathway and episode title are required only with episode management on, the same
        // condition under which their section is shown.
        if (areFlagsSet() && carePathwayText.text.isEmpty()) {
            applyBackgroundColor(inboundReferralBinding.carePathwayDivider, CareRecordResources.ColorResources.validationError)
            carePathwayValidationErrorMessage.visibility = View.VISIBLE
            isValid = false
            carePathwayValidationErrorMessage.requestFocus()
            animateView(carePathwayValidationErrorMessage)
            return isValid
        }

        if (areFlagsSet() && episodeTitleText.text.isEmpty()) {
            applyBackgroundColor(inboundReferralBinding.episodeTitleDivider, CareRecordResources.ColorResources.validationError)
            episodeTitleValidationErrorMessage.visibility = View.VISIBLE
            isValid = false
            episodeTitleValidationErrorMessage.requestFocus()
            animateView(episodeTitleValidationErrorMessage)
            return isValid
        }

        // The selected option's text is looked up by spinner position in referralTimeTypes.
        val selectedItem = referralTimeTypes?.get(referralTimeTypesSpinner.selectedItemPosition)?.displayText

        if (selectedItem == getString(CareRecordResources.Strings.timeOfDay)) {
            // Only a from time later than the to time fails. For example, 14:00 to 09:00 shows the
            // error. Calendar.after returns false for a null argument, so with no to time the
            // check passes. A pass resets the divider and hides the message.
            if (inboundReferralViewModel.fromTimeCalendar?.after(inboundReferralViewModel.toTimeCalendar) == true) {
                // set text divider as highlighted.
                inboundReferralBinding.fromValDivider.visibility = View.VISIBLE
                applyBackgroundColor(inboundReferralBinding.fromValDivider, CareRecordResources.ColorResources.validationError)
                timeOfDayStartTimeValidationErrorMessage.visibility = View.VISIBLE
                isValid = false
                timeOfDayStartTimeValidationErrorMessage.requestFocus()
                animateView(timeOfDayStartTimeValidationErrorMessage)
                return isValid
            } else {
                inboundReferralBinding.fromValDivider.visibility = View.GONE
                applyBackgroundColor(inboundReferralBinding.fromValDivider, CareRecordResources.ColorResources.divider)
                timeOfDayStartTimeValidationErrorMessage.visibility = View.GONE
            }
        }

        return isValid
    }
    /**
     * Required by AdapterView.OnItemSelectedListener; clearing a spinner changes nothing here.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
