package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CarePlanFormBinding2
import com.beltalia.emismobile.carerecord.common.adapter.LocationSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.adapter.ReferralGenericAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.util.EntityFactory
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.adapter.ReferralTimeAdapter
import com.beltalia.emismobile.carerecord.timefilter.TimeOfDayFilter
import com.beltalia.emismobile.carerecord.inboundreferral.viewmodel.InboundReferralViewModel
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.enums.RTTMeasurementTypeEnum
import com.beltalia.emismobile.entities.enums.ReferralModeEnum
import com.beltalia.emismobile.entities.enums.ReferralPurposeEnum
import com.beltalia.emismobile.entities.enums.TransportEnum
import com.beltalia.emismobile.entities.enums.UrgencyEnum
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.entities.volley.TimeOfDay
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.SessionStore
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisTextInputLayout
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Calendar

/**
 * Form for adding or editing an inbound referral. The fragment is its own listener for every
 * widget callback, so each handler must tell its sources apart by view or id.
 */
class InboundReferralFragment :
    Fragment(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    View.OnClickListener,
    AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener,
    RadioGroup.OnCheckedChangeListener,
    Consumer<Any?>,
    Action,
    BaseDialogFragment.ResultListener2 {

    private var isExistingReferral = false
    private var inboundReferral: LocalInboundReferral? = null
    private lateinit var careRecordDetailsDataAccess: CareRecordStore
    private lateinit var commentInputLayout: EmisTextInputLayout

    private var comment: String? = ""

    private var isEditable: Boolean? = null
    private var isEPaperReferral = false
    private var isFromEPaper = false
    private var hasSubmitted = false
    private var isFromAppointment = false

    private lateinit var inboundReferralViewModel: InboundReferralViewModel

    private var descriptionValue: String? = ""
    private var notesValue: String? = ""
    private var linkedProblemsFreeText: String? = ""

    private var featureFlag: Boolean? = null

    private var careRecordCommonHelper: LocationSpinnerAdapter? = null

    private var categoryAdapter: ReferralGenericAdapter? = null

    private var adapter: ReferralTimeAdapter? = null
    /**
     * The selected date starts at the moment the view is created.
     */
    private var selectedDate: Calendar? = null

    private lateinit var referralModes: List<String>
    private var referralModeAdapter: ReferralGenericAdapter? = null
    private lateinit var transportModes: List<String>

    private lateinit var referralPurposes: MutableList<String>
    private var purposeAdapter: ReferralGenericAdapter? = null

    private lateinit var urgencyTypes: MutableList<String>

    private var referralTimeTypes: List<TimeOfDayFilter>? = null

    private lateinit var rttMeasurementTypes: List<String>
    private var measurementTypeAdapter: ReferralGenericAdapter? = null

    private var locations: ArrayList<Location>? = null

    private var services: ArrayList<Service>? = null
    private var assignedServices: ArrayList<InboundReferralAssignedToServiceUIModel>? = null
    private var serviceTypes: List<ServiceType>? = null
    private var clinicalTerms: List<ClinicalTerm>? = null
    private var rttStatuses: List<SystemRttStatus>? = null
    private var carePathways: List<OrganisationCarePathway>? = null

    private lateinit var urgentRadioButton: RadioButton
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

    lateinit var offlineLinkedProblemContainer: LinearLayout
    private lateinit var inboundReferralBinding: CarePlanFormBinding2
    private var careRecordActivity: CareRecordActivity? = null
    private lateinit var ubrnText: TextView
    private lateinit var timeOfDayChildContainer: LinearLayout
    private lateinit var episodeManagementContainer: LinearLayout
    private lateinit var startTimeVal: TextView
    private lateinit var endTimeVal: TextView

    private var referralModeSpinner: AppCompatSpinner? = null
    private var transportSpinner: AppCompatSpinner? = null
    private lateinit var locationSpinner: AppCompatSpinner
    private lateinit var referralTimeTypesSpinner: AppCompatSpinner
    private var referralPurposeSpinner: AppCompatSpinner? = null
    private var rttMeasurementSpinner: AppCompatSpinner? = null

    private lateinit var episodeTitleText: TextView
    private lateinit var carePathwayText: TextView
    private lateinit var detailsLabelText: TextView
    private lateinit var freeTextTitle: TextView
    private lateinit var referralTargetText: TextView
    private lateinit var dateLabelText: TextView
    private lateinit var referralReceivedDateText: TextView
    private lateinit var referralMadeDateText: TextView
    private lateinit var referralDateText: TextView
    private lateinit var referralReceivedDateTimeText: TextView
    private lateinit var referralMadeDateTimeText: TextView
    private lateinit var referralDateTimeText: TextView

    private lateinit var commentText: EmisMobileTextInputEditText
    private lateinit var edPreferenceVal: TextView

    private lateinit var assignedServiceText: TextView
    private lateinit var serviceTypeText: TextView
    private lateinit var clinicalTermText: TextView
    private lateinit var referralReasonText: TextView
    private lateinit var initialRTTPeriodCodeText: TextView

    private lateinit var onlineLinkedProblemContainer: LinearLayout
    private lateinit var tvAddLinkedProblemsOffline: TextView
    private lateinit var onlineLinkedProblemFreeTextContentContainer: LinearLayout
    private lateinit var linkedProblemFreeTextContainer: LinearLayout
    private lateinit var linkedProblemOfflineFreeTextInputContainer: LinearLayout
    private lateinit var referralTargetValidationErrorMessage: TextView
    private lateinit var serviceTypeValidationErrorMessage: TextView
    private lateinit var assignedServiceValidationErrorMessage: TextView
    private lateinit var urgencyErrorMsg: TextView
    private lateinit var nhsPrivateErrorMsg: TextView
    private lateinit var clinicalTermValidationErrorMessage: TextView
    private lateinit var ubrnLimitErrorMessage: TextView
    private lateinit var carePathwayValidationErrorMessage: TextView
    private lateinit var episodeTitleValidationErrorMessage: TextView
    private lateinit var referralReasonError: TextView
    private lateinit var dateValidationErrorMessage: TextView
    private lateinit var fromValError: TextView

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // State is backed by this fragment's saved-state registry, so the string-keyed values
        // below survive recreation. If careRecordActivity is null, the factory gets a null
        // application.
        inboundReferralViewModel =
            ViewModelProvider(
                this,
                SavedStateViewModelFactory(careRecordActivity?.application, this),
            )[InboundReferralViewModel::class.java]
        // The edited flag is cleared on every view creation, including after rotation.
        inboundReferralViewModel.isEdited = false

        // hasSubmitted is seeded from the "isFromReferralTab" argument.
        hasSubmitted = requireArguments().getBoolean("isFromReferralTab")
        isFromAppointment = requireArguments().getBoolean("isFromAppointment")

        // State values are written only when absent. After recreation the restored values win, and
        // arguments only seed the first creation.
        if (inboundReferralViewModel.isLaunchedFromAppointment == null) {
            inboundReferralViewModel.state["isLaunchedFromAppointment"] = isFromAppointment
        }

        isEPaperReferral = requireArguments().getBoolean("isEPaperReferral")
        isFromEPaper = requireArguments().getBoolean("isFromEPaper")

        if (inboundReferralViewModel.eReferralSlot == null) {
            inboundReferralViewModel.state["eReferralSlot"] = careRecordActivity?.slot
        }

        if (inboundReferralViewModel.isEPaperReferral == null) {
            inboundReferralViewModel.state["isEPaperReferral"] = isEPaperReferral
        }

        if (inboundReferralViewModel.isFromEPaper == null) {
            inboundReferralViewModel.state["isFromEPaper"] = isFromEPaper
        }

        // A referral held in saved state takes precedence over the argument. Copying the argument
        // into state lets edits made to that object survive recreation.
        inboundReferral = inboundReferralViewModel.state["pendingLocalInboundReferral"]
        if (inboundReferral == null) {
            inboundReferral =
                requireArguments().getParcelable<LocalInboundReferral?>("pendingLocalInboundReferral")
            if (inboundReferral != null) {
                inboundReferralViewModel.state["pendingLocalInboundReferral"] = inboundReferral
            }
        }
        // Any referral from state or arguments puts the screen into edit mode. This also picks the
        // action bar title below.
        if (inboundReferral != null) {
            isExistingReferral = true
            // comment may become null here when the referral has none. This replaces the ""
            // default.
            comment = inboundReferral?.comment
            descriptionValue = inboundReferral?.ubrn
            // A null preference keeps the "" default rather than clearing it.
            if (inboundReferral?.preference != null) {
                notesValue = inboundReferral?.preference
            }
            // inboundReferral is non-null here because of the check above. Linked-problem free
            // text is only read when the screen is e-paper and the record itself is flagged as an
            // e-referral (isEReferral == 1).
            if (isEPaperReferral && inboundReferral!!.isEReferral == 1) {
                linkedProblemsFreeText = AppUtils.getValidString2(inboundReferral?.linkedProblemsFreeText)
            }
            inboundReferral?.let {
                // Stored referral dates carry seconds, as in 2024-03-05T14:30:00, while the
                // time-of-day bounds below are parsed without seconds.
                inboundReferralViewModel.referralReceivedDateCalendar =
                    toCalendar(it.referralReceivedDate, "yyyy-MM-dd'T'HH:mm:ss")
                inboundReferralViewModel.referralMadeDateCalendar =
                    toCalendar(it.referralMadeDate, "yyyy-MM-dd'T'HH:mm:ss")
            }

            inboundReferral?.let {
                val timeJson = it.timeOfDay
                if (!timeJson.isNullOrEmpty()) {
                    val timeOfDay: TimeOfDay = JsonUtils.fromJson(timeJson, TimeOfDayToken().type)

                    val str = timeOfDay.time?.let { time -> TimeOfDayFilter.displayTextForValue(time) }
                    // The range option is detected by comparing display text with the string
                    // resource. From and to times are only restored when the stored time is the
                    // range option.
                    if (str == getString(R.string.time_of_day_range)) {
                        if (timeOfDay.from != null) {
                            inboundReferralViewModel.fromTimeCalendar =
                                toCalendar(timeOfDay.from.toString(), "yyyy-MM-dd'T'HH:mm")
                        }
                        if (timeOfDay.to != null) {
                            inboundReferralViewModel.toTimeCalendar =
                                toCalendar(timeOfDay.to.toString(), "yyyy-MM-dd'T'HH:mm")
                        }
                    }
                }
            }
        }
        // The keyboard overlays the form without resizing or panning the window.
        careRecordActivity?.window
            ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        featureFlag = AppUtils.isFeatureEnabled()
        // Null when there is no cached user or org config. It is then neither true nor false for
        // later checks.
        isEditable = UserSessionCache.getCachedUser()?.orgConfig?.patientAdminEnabled
        referralModes = ReferralModeEnum.getDisplayTexts()
        transportModes = TransportEnum.getDisplayTexts()
        urgencyTypes = UrgencyEnum.getListDisplayTexts()
        // Index 0 now holds the placeholder, so spinner positions are one ahead of the enum's
        // display-text order.
        careRecordActivity?.resources?.getString(R.string.select_urgency)?.let {
            urgencyTypes.add(0, it)
        }
        referralPurposes = ReferralPurposeEnum.getDisplayTexts()
        careRecordActivity?.resources?.getString(R.string.select_referral_purpose)?.let {
            referralPurposes.add(0, it)
        }
        val locationList = SessionStore.getLocations()
        locations = locationList
        // The insert changes the list SessionStore returned. Checking the first name keeps a
        // repeated call from adding a second placeholder if the same list comes back. An empty or
        // null list gets no placeholder.
        if (locationList != null && locationList.isNotEmpty()) {
            val firstLocationName = locationList[0].displayName
            // If careRecordActivity is null, placeholder is null and the comparison always
            // inserts.
            val placeholder = careRecordActivity?.resources?.getString(R.string.select_location)
            // Prepend the "select location" placeholder unless it is already first
            if (firstLocationName != placeholder) {
                locationList.add(0, EntityFactory.createLocation(resources.getString(R.string.select_location)))
            }
        }
        selectedDate = Calendar.getInstance()
        // All TimeOfDayFilter values are used in declaration order, so adapter positions match
        // ordinals.
        referralTimeTypes = listOf(*TimeOfDayFilter.values())
        rttMeasurementTypes = RTTMeasurementTypeEnum.getDisplayTexts()
        services = careRecordDetailsDataAccess.getAllServices()
        assignedServices = careRecordDetailsDataAccess.getAssignedReferrals()
        // When a referral target is already held in the view model, for example after recreation,
        // service types are narrowed to that target's organisation. Otherwise the unfiltered list
        // is loaded.
        serviceTypes =
            if (inboundReferralViewModel.selectedReferralTarget != null) {
                careRecordDetailsDataAccess.getServiceTypes(inboundReferralViewModel.selectedReferralTarget?.organisationId)
            } else {
                careRecordDetailsDataAccess.getServiceTypes(null)
            }
        clinicalTerms = careRecordDetailsDataAccess.getClinicalTerms()
        rttStatuses = careRecordDetailsDataAccess.getSystemRttStatuses()
        carePathways = careRecordDetailsDataAccess.getCarePathways()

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
        // In EDIT_LABEL_ALT mode these rows are hidden. Their listeners are still attached below
        // but cannot be reached.
        if (inboundReferral
                ?.modeType == ResourceConstants.EDIT_LABEL_ALT
        ) {
            inboundReferralBinding.secondRow.visibility = View.GONE
            inboundReferralBinding.firstRow.visibility = View.GONE
            inboundReferralBinding.titleLabel.visibility = View.GONE
        }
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

        routineRadio = inboundReferralBinding.routineRadio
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
        ubrnLimitErrorMessage =
            inboundReferralBinding.ubrnMaxCharacterLimitError
        referralReasonError =
            inboundReferralBinding.referralReasonError
        carePathwayValidationErrorMessage =
            inboundReferralBinding.carePathwayError
        episodeTitleValidationErrorMessage =
            inboundReferralBinding.episodeTitleError
        nhsPrivateErrorMsg =
            inboundReferralBinding.nhsPrivateError
        dateValidationErrorMessage =
            inboundReferralBinding.referralMadeDateError
        fromValError =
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

        // When the flags are set, the preference field is shown as unavailable and cannot be
        // tapped. Otherwise it is re-enabled explicitly, since the same view may have been
        // disabled earlier.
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

        detailsLabelText =
            inboundReferralBinding.linkedProblemsErrorLabel

        freeTextTitle =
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
        dateLabelText =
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

        onlineLinkedProblemFreeTextContentContainer =
            inboundReferralBinding.llReferralOnlineLinkedProblemFreeTextContentContainer

        // E-paper referrals collect linked problems as offline free text. Other referrals end with
        // the offline input hidden and the online linked-problem list shown.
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
            // Selecting by ordinal relies on getDisplayTexts listing entries in declaration order
            // with no placeholder added.
            referralModeSpinner?.setSelection(ReferralModeEnum.WRITTEN.ordinal)
        }
        // transport mode's
        categoryAdapter =
            careRecordActivity?.let { ReferralGenericAdapter(it, transportModes, false, false) }
        categoryAdapter?.let {
            transportSpinner?.adapter = it
            // Same ordinal-to-position rule as the referral mode spinner: transportModes has no
            // placeholder.
            transportSpinner?.setSelection(TransportEnum.NONE_REQUIRED.ordinal)
        }

        locations?.let { locationItems ->
            careRecordActivity?.let { activity ->
                val locationAdapter = LocationSpinnerAdapter(activity, locationItems)
                careRecordCommonHelper = locationAdapter
                locationSpinner.adapter = locationAdapter
            }
        }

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
        // Default times are set after the time adapter is attached.
        setDefaultTimes()
        purposeAdapter =
            careRecordActivity?.let { ReferralGenericAdapter(it, referralPurposes, true, false) }
        purposeAdapter?.let {
            referralPurposeSpinner?.adapter = it
            // This selects by the enum's value, not its ordinal, because the placeholder at index
            // 0 shifts positions relative to the enum list.
            referralPurposeSpinner?.setSelection(ReferralPurposeEnum.SELFREFERRAL.value)
        }
        // Disable purpose spinner
        referralPurposeSpinner?.isEnabled = false

        updateSectionVisibility()

        measurementTypeAdapter =
            careRecordActivity?.let { ReferralGenericAdapter(it, rttMeasurementTypes, false, false) }
        measurementTypeAdapter?.let {
            rttMeasurementSpinner?.adapter = it
            // Same ordinal-to-position rule. rttMeasurementTypes has no placeholder.
            rttMeasurementSpinner?.setSelection(RTTMeasurementTypeEnum.ALLIED_HEALTH_PROFESSIONAL_RTT_MEASUREMENT.ordinal)
        }
        // Dates and times are drawn after the view-model calendars were possibly restored above.
        updateDates()
        updateTimes()

        // The title depends on isExistingReferral, so it must be set after the referral is
        // resolved.
        careRecordActivity?.let {
            AppUtils.setActionBarTitle(
                it.delegate.supportActionBar,
                resources.getString(
                    if (isExistingReferral
                    ) R.string.edit_referral else R.string.add_referral,
                ),
            )
        }

        // This runs only after every adapter is attached, so the selections made while populating
        // land on filled spinners.
        inboundReferral?.let { referral ->
            bindServices(referral)
            bindDates(referral)
            selectUrgency(referral.urgency)
            populateReferralFields(referral)
            selectFundingType(referral.nhsPrivate)
            populateLinkedProblems(referral)
            populateRttDetails(referral)
            // Time of day, location and included days are only restored for referrals in ADD_LABEL
            // mode. In other modes those controls keep the defaults set above.
            if (referral
                .modeType == ResourceConstants.ADD_LABEL
            ) {
                populateTimeOfDay(referral)
                selectLocation(referral)
                selectReferralDays(referral.dayToInclude)
            }
        }

        // These loads run last, after the fields are bound from any existing referral.
        loadReferralReasons()
        loadProblems()
        showReviewSaveDialog()
        loadLinkedProblems()
    }

    companion object {
        /**
         * Argument keys must match the ones read in onViewCreated. isEPaperReferral and
         * isFromEPaper are not put here, and Bundle.getBoolean returns false for a missing key, so
         * fragments built here read both as false.
         */
        fun newInstance(
            referral: LocalInboundReferral?,
            isFromReferralTab: Boolean,
            isFromAppointment: Boolean,
        ): InboundReferralFragment {
            val fragment = InboundReferralFragment()
            val bundle = Bundle()
            bundle.putParcelable("pendingLocalInboundReferral", referral)
            bundle.putBoolean("isFromReferralTab", isFromReferralTab)
            bundle.putBoolean("isFromAppointment", isFromAppointment)
            fragment.arguments = bundle
            return fragment
        }
    }
}
