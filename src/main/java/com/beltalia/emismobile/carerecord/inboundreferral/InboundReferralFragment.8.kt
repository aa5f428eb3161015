package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.InboundReferralBinding
import com.beltalia.emismobile.carerecord.common.adapter.LocationSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.adapter.ReferralGenericAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.state.ReferralState
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.enums.RTTMeasurementTypeEnum
import com.beltalia.emismobile.entities.enums.TransportEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Calendar

// This excerpt shows part of the InboundReferralFragment class: the part that creates the fragment,
// shows RTT status and episode titles, colours the divider and error views, saves the referral from
// the form, and handles back, closing and slot details. Members declared in the other parts that this
// part uses:
//
// private fun readOfflineLinkedProblems(): List<String>
// private fun hasUnsavedChanges(): Boolean
// private fun getUrgencyValue(): String?
// private fun getNhsPrivateValue(): String
// private fun getReferralTimeOfDay(): TimeOfDay?
// private fun getSelectedDays(): List<Int>
// private fun openCareRecordPager()
// private fun areFlagsSet(): Boolean
// private fun openEPaperNotes()
class InboundReferralFragment : Fragment(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
                                View.OnClickListener,
                                AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
                                RadioGroup.OnCheckedChangeListener, Consumer<Any>, Action,
                                BaseDialogFragment.ResultListener2 {

    private lateinit var inboundReferralBinding: InboundReferralBinding
    private lateinit var commentText: EmisMobileTextInputEditText
    private lateinit var commonHelper: ReferralGenericAdapter
    private lateinit var referralModes: List<String>
    private lateinit var transportModes: List<String>
    private lateinit var referralPurposes: List<String>
    private lateinit var inboundReferralViewModel: ReferralState
    private var inboundReferral: LocalInboundReferral? = null
    private var careRecordActivity: CareRecordActivity? = null

    private lateinit var rttMeasurementTypes: List<String>
    private var isExistingReferral = false
    private var isEditable: Boolean? = null
    private var featureFlag: Boolean? = null

    private var hasSubmitted = false
    private var isEPaperReferral: Boolean = false

    lateinit var contentLayout: LinearLayout
    private lateinit var careRecordDetailsDataAccess: CareRecordStore
    private var referralModeSpinner: AppCompatSpinner? = null
    private var transportSpinner: AppCompatSpinner? = null
    private var referralPurposeSpinner: AppCompatSpinner? = null
    private var rttMeasurementSpinner: AppCompatSpinner? = null
    private var locations: ArrayList<Location>? = null
    private lateinit var locationSpinner: AppCompatSpinner
    private lateinit var locationAdapter: LocationSpinnerAdapter
    private lateinit var calendar: Calendar
    private lateinit var infoText: TextView
    private lateinit var detailText: TextView
    private lateinit var ubrnText: TextView
    private lateinit var initialRTTPeriodCodeText: TextView
    private lateinit var episodeTitleText: TextView
    private lateinit var episodeTitleValidationErrorMessage: TextView
    private lateinit var edPreferenceVal: TextView

    /**
     * A null status is ignored. A non-null one updates the label and the selected code, and marks
     * the state as edited.
     */
    private fun displayRttStatus(status: SystemRttStatus?) {
        status?.let {
            initialRTTPeriodCodeText.text = it.displayText
            inboundReferralViewModel.edited = true
            inboundReferralViewModel.selectedInitialRttPeriodCode = it
        }
    }

    /**
     * Choosing a title also clears any validation error shown for the episode title.
     */
    private fun displayEpisodeTitle(title: OrganisationEpisodeTitle?) {
        title?.let {
            episodeTitleText.text = it.displayText
            inboundReferralViewModel.edited = true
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
        // Colour is applied only while the activity reference is held, otherwise this does
        // nothing.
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
        applyBackgroundColor(view, CareRecordResources.ColorResources.dividerDefault)
        errorMessage.visibility = View.GONE
    }

    fun saveReferral(putInDrafts: Boolean, isForced: Boolean) {
        // Saving goes ahead when the attached fragment has unsaved edits, when the referral is
        // new, or when the caller forces it. An existing referral with no edits and no force is
        // left alone. isAdded is tested first, so hasUnsavedChanges runs only while attached.
        if ((isAdded && hasUnsavedChanges()) || !isExistingReferral || isForced) {
            // A missing referral is replaced by a fresh LocalInboundReferral, so the steps below
            // always have an object to fill.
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
                getUrgencyValue()?.let { referral.urgency = it }
                // Position 0 is never stored, so choosing the first entry keeps any purpose
                // already on the referral. For example, position 2 stores referralPurposes[2].
                referralPurposeSpinner?.let { purposeSpinner ->
                    if (purposeSpinner.selectedItemPosition > 0) {
                        referral.purpose = referralPurposes[purposeSpinner.selectedItemPosition]
                    }
                }
                // As with purpose, position 0 leaves the stored referral mode unchanged.
                referralModeSpinner?.let { modeSpinner ->
                    if (modeSpinner.selectedItemPosition > 0)
                        referral.referralMode = referralModes[modeSpinner.selectedItemPosition]
                }
                inboundReferralViewModel.selectedReferralReasons?.let {
                    val filteredReasons = it
                    referral.referralReasons = JsonUtils.toJsonList(filteredReasons)
                }
                // ePaper referrals store linked problems as free text read offline and keep any
                // sourceType already set. Other referrals store the selected linked problems
                // instead.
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
                referral.nhsPrivate = getNhsPrivateValue()
                UserSessionCache.user?.let {
                    referral.userId = it.userId
                }
                // The view model's slot takes precedence for slotId, and the activity's slot is
                // used only when the view model has none. patientId comes from the activity's slot
                // whenever one is present.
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
                // Stored as 1 or 0. A null flag counts as 0.
                referral.eReferral = if (inboundReferralViewModel.isEPaperReferral == true) 1 else 0
                // transportId keeps the raw spinner position, while transport holds the enum value
                // matched from the display text at that position.
                transportSpinner?.let { transportSpinner ->
                    referral.transport = TransportEnum.fromDisplayText(transportModes[transportSpinner.selectedItemPosition]).value
                    referral.transportId = transportSpinner.selectedItemPosition
                }
                // RTT fields are written only when both flags are true. A null flag counts as
                // false.
                if (isEditable == true && featureFlag == true) {
                    val measurementTypes = rttMeasurementTypes
                    rttMeasurementSpinner?.let {
                        referral.rttMeasurementType = RTTMeasurementTypeEnum.fromDisplayText(measurementTypes[it.selectedItemPosition]).code
                    }
                    inboundReferralViewModel.selectedInitialRttPeriodCode?.let { initialRTTPeriodCode ->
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
                // Time of day, preference, location and days are written only for referrals in add
                // mode.
                if (referral.modeType == ResourceConstants.addLabel) {
                    val timeOfDay = getReferralTimeOfDay()
                    timeOfDay?.let { selectedTime ->
                        referral.timeOfDay = JsonUtils.toJson(selectedTime)
                    }
                    referral.preference = edPreferenceVal.text.toString()
                    // Position 0 is skipped. The locations list is indexed by spinner position, so
                    // the two must stay aligned.
                    if (locationSpinner.selectedItemPosition > 0) {
                        locations?.let {
                            referral.locationId = it[locationSpinner.selectedItemPosition].locationId as Int
                        }
                    }
                    val selectedDaysList = getSelectedDays()
                    // An empty day selection sets dayToInclude to null rather than an empty JSON
                    // list.
                    if (selectedDaysList.isNotEmpty()) {
                        referral.dayToInclude = JsonUtils.toJsonList(selectedDaysList)
                    } else {
                        referral.dayToInclude = null
                    }
                    if (!areFlagsSet()) {
                        referral.preference = edPreferenceVal.text.toString()
                    }
                }
            }
            // An existing referral that has not been submitted is deleted from the store rather
            // than saved. A new referral, or one after submission, is saved.
            if (isExistingReferral && !hasSubmitted) {
                inboundReferral?.let { careRecordDetailsDataAccess.deleteInboundReferral(it) }
            } else {
                inboundReferral?.let { careRecordDetailsDataAccess.saveInboundReferral(it) }
            }
        }
    }

    fun handleBack() {
        // With no unsaved changes and no ePaper referral, back leaves at once. An existing
        // non-ePaper referral returns to the pager. Anything else shows the discard dialog, whose
        // result arrives under REQ_CODE_DISCARD.
        if (!hasUnsavedChanges() && !isEPaperReferral) {
            if (isExistingReferral && inboundReferralViewModel.isEPaperReferral == false) {
                openCareRecordPager()
                return
            }
            closeScreen()
        } else {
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
        // An ePaper referral not opened from ePaper finishes the activity and records slot
        // details. One opened from ePaper returns to the ePaper notes. All others just finish.
        if (inboundReferralViewModel.isEPaperReferral == true && inboundReferralViewModel.isFromEPaper == false) {
            careRecordActivity?.finish()
            // This runs after finish(), which only schedules the activity's end, so the slot
            // counts are still taken here.
            saveSlotDetails()
        } else if (inboundReferralViewModel.isFromEPaper == true) {
            openEPaperNotes()
        } else {
            careRecordActivity?.finish()
        }
    }

    private fun saveSlotDetails() {
        // Nothing is counted when the activity or its slot is absent.
        careRecordActivity?.slot?.let {
            careRecordDetailsDataAccess.countConsultations(it.slotId)
            careRecordDetailsDataAccess.countReferrals(it.patientId)
            careRecordDetailsDataAccess.countMedications(it.duration)
        }
    }

    companion object {
        fun newInstance(
            referral: LocalInboundReferral?,
            isFromReferralTab: Boolean,
            isFromAppointment: Boolean
        ): InboundReferralFragment {
            // The bundle keys are the names the arguments are stored under, so anything reading
            // them must use the same strings. A null referral is stored as is.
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
