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
import com.beltalia.emismobile.carerecord.binding.CarePlanFormBinding
import com.beltalia.emismobile.carerecord.common.adapter.LocationSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.adapter.ReferralGenericAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.adapter.ReferralTimeAdapter
import com.beltalia.emismobile.carerecord.timefilter.TimeOfDayFilter
import com.beltalia.emismobile.carerecord.inboundreferral.viewmodel.InboundReferralViewModel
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
import com.beltalia.emismobile.framework.components.Action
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

class InboundReferralFragment : Fragment(),
  DatePickerDialog.OnDateSetListener,
  TimePickerDialog.OnTimeSetListener, View.OnClickListener,
  AdapterView.OnItemSelectedListener,
  CompoundButton.OnCheckedChangeListener,
  RadioGroup.OnCheckedChangeListener, Consumer<IDisplayText>, Action, BaseDialogFragment.ResultListener {

  companion object {
    /**
     * A null referral means a new referral is being added. accept() treats this the same as the
     * add mode when deciding whether to refresh the assigned service.
     */
    fun newInstance(
      referral: LocalInboundReferral?,
      isFromReferralTab: Boolean,
      isFromAppointment: Boolean
    ): InboundReferralFragment {
      val fragment = InboundReferralFragment()
      val bundle = Bundle()
      // These argument keys must match the keys used when the arguments are read back.
      bundle.putParcelable("pendingLocalInboundReferral", referral)
      bundle.putBoolean("isFromReferralTab", isFromReferralTab)
      bundle.putBoolean("isFromAppointment", isFromAppointment)
      fragment.arguments = bundle
      return fragment
    }
  }

  private lateinit var referrerText: TextView
  private lateinit var referrerOrganisationText: TextView
  private lateinit var problemText: TextView
  private lateinit var notesEditText: EmisMobileTextInputEditText
  private lateinit var notesCharacterCountText: TextView
  /**
   * Stays null until a limit is known; the character count must handle the missing value.
   */
  private var notesMaxLength: Int? = null
  private lateinit var problemsLayout: LinearLayout
  private lateinit var problemsTitleText: TextView
  private lateinit var addProblemText: TextView
  private lateinit var reasonsLayout: LinearLayout
  /**
   * Nullable so that "not yet known" can be told apart from false.
   */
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
  private var inboundReferral: LocalInboundReferral? = null
  private lateinit var inboundReferralViewModel: InboundReferralViewModel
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
  private lateinit var inboundReferralBinding: CarePlanFormBinding
  private var careRecordActivity: CareRecordActivity? = null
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
  private var locations: ArrayList<Location>? = null
  private lateinit var locationSpinner: AppCompatSpinner
  private lateinit var locationAdapter: LocationSpinnerAdapter
  private var timeFilters: List<TimeOfDayFilter>? = null
  private lateinit var timeSpinner: AppCompatSpinner
  private lateinit var timeAdapter: ReferralTimeAdapter
  private var selectedDateTime: Calendar? = null
  private lateinit var referralDateText: TextView
  private lateinit var referralTimeText: TextView
  private lateinit var receivedDateText: TextView
  private lateinit var receivedTimeText: TextView
  /**
   * Empty until the user picks a date or time; an empty string means no value has been chosen.
   */
  private var referralDate = ""
  private var referralTime = ""
  private var receivedDate = ""
  private var receivedTime = ""
  /**
   * Starts as an empty list rather than null so it can be read before any problems are loaded.
   */
  private var problems: List<ProblemsEntry> = ArrayList()
  private var referralReasons: List<ReferralReason> = ArrayList()

  /**
   * Applies the item picked from a selection list to the matching form field.
   */
  override fun accept(type: IDisplayText) {
    // Delayed so the keyboard is hidden after the selection list has closed and focus has returned
    // to the form.
    AppUtils.hideKeyboardDelayed(view)
    if (type is Service) {
      referralTargetText.text = type.displayText
      // Every branch that changes a field marks the form as edited, which is what tells the screen
      // there are unsaved changes.
      inboundReferralViewModel.isEdited = true
      inboundReferralViewModel.state["selectedReferralTarget"] = type
      updateSectionVisibility()
      clearValidationError(
        inboundReferralBinding.referralTargetDivider,
        referralTargetValidationErrorMessage
      )
      if (areFlagsSet()) {
        // Reads the target back from the view model after the new target was written to state
        // above, so the service types are looked up for the target just picked.
        val serviceId = inboundReferralViewModel.selectedReferralTarget?.organisationId
        serviceTypes = careRecordDetailsDataAccess.getServiceTypes(serviceId)
        serviceTypes?.let {
          // Only service types with isExtraFlag are candidates for auto-selection, and the first
          // one in list order wins. With none, the text is cleared but selectedServiceType keeps
          // its previous value.
          val filteredServiceTypes = it.filter { serviceType -> serviceType.isExtraFlag }
          if (filteredServiceTypes.isNotEmpty()) {
            serviceTypeText.text = filteredServiceTypes[0].displayText
            inboundReferralViewModel.selectedServiceType = filteredServiceTypes[0]
          } else {
            serviceTypeText.text = ""
          }
        }
      }
      // The assigned service is only refreshed for a new referral (no referral passed in, or mode
      // is the add label). When editing, the existing assignment is kept even if the target
      // changes.
      if (inboundReferral == null || inboundReferral?.modeType == ResourceConstants.addLabel) {
        updateAssignedService()
      }
    } else if (type is InboundReferralAssignedToServiceUIModel) {
      val assignedToService = type
      // Which name is shown depends on canAssignToAnyService: the service itself when any service
      // is allowed, otherwise the user's service. A missing name shows as an empty string, not
      // "null".
      val selectedServiceName: String =
        if (assignedToService.canAssignToAnyService)
          assignedToService.service?.displayText
            ?: "" else
          assignedToService.userServices?.displayText ?: ""
      assignedServiceText.text = selectedServiceName
      inboundReferralViewModel.isEdited = true
      inboundReferralViewModel.selectedAssignedService = assignedToService
      assignedServiceValidationErrorMessage.visibility = View.GONE
      // Hides the divider together with the error message so the field goes back to its normal
      // look.
      inboundReferralBinding.firstDivider.visibility = View.GONE

    } else if (type is ServiceType) {
      serviceTypeText.text = type.displayText
      inboundReferralViewModel.isEdited = true
      inboundReferralViewModel.selectedServiceType = type
      clearValidationError(
        inboundReferralBinding.serviceTypeDivider,
        serviceTypeValidationErrorMessage
      )
    } else if (type is ClinicalTerm) {
      clinicalTermText.text = type.displayText
      inboundReferralViewModel.isEdited = true
      inboundReferralViewModel.state["selectedClinicalTerm"] = type
      clearValidationError(
        inboundReferralBinding.clinicalTermDivider,
        clinicalTermValidationErrorMessage
      )
    } else if (type is SystemRttStatus) {
      displayRttStatus(type)
    } else if (type is OrganisationCarePathway) {
      // The episode title is cleared before the new pathway is stored, so a title from the
      // previous pathway can't stay selected.
      episodeTitleText.text = ""
      inboundReferralViewModel.selectedEpisodeTitle = null
      carePathwayText.text = type.displayText
      inboundReferralViewModel.isEdited = true
      inboundReferralViewModel.state["selectedCarePathway"] = type
      val selectedCarePathway = inboundReferralViewModel.selectedCarePathway
      if (selectedCarePathway != null) {
        episodeTitles = selectedCarePathway.organisationEpisodeTitles
        episodeTitles?.let {
          // Auto-selects the episode title only when the pathway offers exactly one. With zero or
          // several, the user has to pick.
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
      // The screen name comes from isEPaperReferral as it stands when onCreate runs, before any
      // argument handling in this class.
      AnalyticsHelper.trackScreen(
        it,
        if (isEPaperReferral) "Add E-Paper Self Referral Screen" else "Add Self Referral Screen"
      )
    }
    careRecordDetailsDataAccess = GsonProvider.create()
    // Asks the host activity to rebuild its options menu so the menu matches this form.
    careRecordActivity?.let {
      it.invalidateOptionsMenu()
    }
    // Without this call the fragment's menu callbacks are not invoked.
    setHasOptionsMenu(true)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    inboundReferralBinding = CarePlanFormBinding.inflate(layoutInflater, container, false)
    return inboundReferralBinding.root
  }
}
