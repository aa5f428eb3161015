package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CarePlanFormBinding2
import com.beltalia.emismobile.carerecord.common.adapter.ReferralGenericAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.timefilter.TimeOfDayFilter
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralReason
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.enums.RTTMeasurementTypeEnum
import com.beltalia.emismobile.entities.enums.ReferralDaysEnum
import com.beltalia.emismobile.entities.enums.UrgencyEnum
import com.beltalia.emismobile.entities.volley.TimeOfDay
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.resources.ResourceConstants

class InboundReferralFragment : Fragment(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, View.OnClickListener, AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
    Consumer<Any?>, Action, BaseDialogFragment.ResultListener2 {

    // Binding
    private lateinit var inboundReferralBinding: CarePlanFormBinding2
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var careRecordDetailsDataAccess: CareRecordStore
    private var isEditable: Boolean? = null
    private var featureFlag: Boolean? = null
    private lateinit var tvLinkedProblemErrorLabelContent: TextView
    private lateinit var referralMadeDateText: TextView
    private var referralPurposeSpinner: AppCompatSpinner? = null
    private lateinit var referralPurposes: List<String>
    private var referralModeSpinner: AppCompatSpinner? = null
    private lateinit var referralModes: List<String>
    private lateinit var clinicalTermText: TextView
    private lateinit var ubrnText: TextView
    private lateinit var commentText: EmisMobileTextInputEditText
    private lateinit var tvLinkedProblemOfflineTitleCount: TextView
    private var transportSpinner: AppCompatSpinner? = null
    private lateinit var transportModes: List<String>
    private lateinit var edPreferenceVal: TextView
    private lateinit var referralTimeTypesSpinner: AppCompatSpinner
    private lateinit var timeOfDayChildContainer: LinearLayout
    private lateinit var startTimeVal: TextView
    private lateinit var endTimeVal: TextView
    private lateinit var referralReceivedDateTimeText: TextView
    private var linkedProblems: MutableList<ProblemsEntry> = mutableListOf()
    private var referralReasons: MutableList<ReferralReason> = mutableListOf()
    private lateinit var routineRadioButton: RadioButton
    private lateinit var soonRadioButton: RadioButton
    private lateinit var urgentRadioButton: RadioButton
    private lateinit var datedRadioButton: RadioButton
    private lateinit var twoWeekWaitRadioButton: RadioButton
    private lateinit var linkedProblemFreeTextOnlineContentContainer: LinearLayout
    private lateinit var linkedProblemFreeTextContainer: LinearLayout

    private lateinit var linkedProblemOfflineFreeTextInputContainer: LinearLayout
    private lateinit var referralReasonText: TextView
    private var inboundReferral: LocalInboundReferral? = null
    private lateinit var commonHelper: ReferralGenericAdapter
    private var rttMeasurementSpinner: AppCompatSpinner? = null
    private lateinit var initialRTTPeriodCodeText: TextView
    private lateinit var carePathwayText: TextView
    private lateinit var episodeTitleText: TextView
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

    companion object {
        /**
         * Returns a new instance of InboundReferralFragment, adding the passed in local inbound referral
         * to its arguments Bundle.
         *
         * @param localInboundReferral The local inbound referral instance to hold within the Bundle.
         * @param isFromReferralTab Whether the fragment is opened from the referral tab.
         * @param isFromAppointment Whether the fragment is opened from an appointment.
         *
         * @return A new instance of InboundReferralFragment.
         */
        fun newInstance3(
            localInboundReferral: LocalInboundReferral,
            isFromReferralTab: Boolean,
            isFromAppointment: Boolean,
        ): InboundReferralFragment {

            val referralFragmentContainer: InboundReferralFragment =
                InboundReferralFragment()

            // Set the bundle arguments
            val bundle = Bundle()
            // The referral and both flags are stored under these keys. Anything reading the
            // fragment's arguments must use the same names.
            bundle.putParcelable(
                "pendingLocalInboundReferral",
                localInboundReferral
            )
            bundle.putBoolean("isFromReferralTab", isFromReferralTab)

            bundle.putBoolean("isFromAppointment", isFromAppointment)

            referralFragmentContainer.arguments = bundle

            return referralFragmentContainer
        }
    }

    private fun populateRttDetails(localInboundReferral: LocalInboundReferral) {
        // RTT fields are filled only when both flags are true. A null flag counts as false.
        if (isEditable == true && featureFlag == true) {
            // An empty code leaves the spinner on whatever it already shows.
            if (localInboundReferral.rttMeasurementType.isNotEmpty()) {
                rttMeasurementSpinner?.setSelection(
                    RTTMeasurementTypeEnum.getOrdinalByCode(localInboundReferral.rttMeasurementType)
                )
            }
            val systemRttStatus: SystemRttStatus? = JsonUtils.fromJson(
                localInboundReferral.initialRTTPeriodCode,
                SystemRttStatusToken().type
            )
            // A blank display text keeps the label's existing text.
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

            // Converts the stored timestamp pattern to a day, date, month and year display, e.g.
            // "EEE, d MMM yyyy".
            inboundReferralBinding.endLabel.text =
                DateTimeUtils.reformatDate(
                    localInboundReferral.earliestClinicalAppropriateDate,
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "EEE, d MMM yyyy"
                )

        }
    }

    /**
     * Urgency is matched on display text. A null or unrecognised value leaves every button
     * unchanged.
     */
    private fun selectUrgency(urgency: String?) {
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
        // The spinner position is taken as the value's index in referralPurposes, so that list's
        // order must match the spinner's entries. The same holds for modes and transport below.
        referralPurposeSpinner?.setSelection(referralPurposes.indexOf(localInboundReferral.purpose))
        referralModeSpinner?.setSelection(referralModes.indexOf(localInboundReferral.referralMode))
        if (!localInboundReferral.referralReasons.isNullOrEmpty()) {
            val tempReferralReasons: List<ReferralReason>? =
                JsonUtils.fromJson(
                    localInboundReferral.referralReasons,
                    ReferralReasonListToken().type
                )
            tempReferralReasons?.let {
                // Matches are appended, not replaced, so this should run once per view. A second
                // run would repeat every reason.
                referralReasons.addAll(matchReferralReasons(it))
            }
            referralReasonText.text = buildReasonText(referralReasons).trim()
        }
        // buildComment may amend inboundReferral, so it runs after the referral is stored in that
        // field.
        commentText.setText(Editable.Factory.getInstance().newEditable(buildComment()))
        ubrnText.text = localInboundReferral.ubrn
        transportSpinner?.setSelection(transportModes.indexOf(localInboundReferral.transport))
        edPreferenceVal.text = localInboundReferral.preference
    }

    private fun matchReferralReasons(tempReferralReasons: List<ReferralReason>)
            : List<ReferralReason> {
        val mergedList: MutableList<ReferralReason> = mutableListOf()
        // Walks the stored reasons rather than the saved ones, so the result follows store order
        // and keeps only codes the store still knows. A saved code listed twice adds the same
        // stored object twice. A null store result gives an empty list.
        for (referralReason: ReferralReason in careRecordDetailsDataAccess.getReferralReasons() ?: emptyList()) {
            for(reason: ReferralReason in tempReferralReasons) {
                if (reason.codeId == referralReason.codeId) {
                    // The stored objects themselves are changed here, so their primary and checked
                    // flags stay set for any other holder of the same instances.
                    referralReason.isPrimary = reason.isPrimary
                    referralReason.isChecked = true
                    mergedList.add(referralReason)
                }
            }
        }
        return mergedList
    }

    private fun buildComment(): String? {
        var newComment = inboundReferral?.comment
        if (inboundReferral?.sourceType == ResourceConstants.ePaperLabel) {
            val offlineFreeText = inboundReferral?.linkedProblemsFreeText
            // Free-text linked problems are folded into the comment only for paper-sourced,
            // non-e-referrals. Setting isCommentAmended below stops a second call from appending
            // them again.
            if (inboundReferral?.isEReferral == 0 && inboundReferral?.isCommentAmended == false) {
                var sb = ""
                // Problems are joined with newlines. For example, a comment "Seen" with problems
                // "A" and "B" becomes "Seen\nA\nB", and an empty comment becomes "A\nB".
                parseLinkedProblems(offlineFreeText)?.forEach { problem ->
                    if (sb.isEmpty()) {
                        sb = problem
                    } else {
                        sb += "\n$problem"
                    }
                }
                newComment = if (newComment?.isEmpty() == true) {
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
            // The stored time is used both as the spinner position and as the value looked up for
            // its display text. The two must therefore line up.
            timeOfDay.time?.let { referralTimeTypesSpinner.setSelection(it) }
            val displayText = timeOfDay.time?.let {
                TimeOfDayFilter.displayTextForValue(it)
            }

            // The start and end rows appear only for the specific-time option. Other options leave
            // their visibility as it was.
            if (displayText == getString(R.string.time_of_day_specific_time)) {
                timeOfDayChildContainer.visibility = View.VISIBLE
                inboundReferralBinding.extraRowOne.visibility = View.VISIBLE
                inboundReferralBinding.extraRowThree.visibility = View.VISIBLE
                if (timeOfDay.from != null) {
                    startTimeVal.text = extractDatePart(timeOfDay.from.toString())
                }
                if (timeOfDay.to != null) {
                    endTimeVal.text = extractDatePart(timeOfDay.to.toString())
                }
            }
        }
    }

    private fun selectReferralDays(referralDays: String?) {
        if (referralDays != null) {
            val referralDayList: List<Int>? =
                JsonUtils.fromJson(referralDays, IntegerListToken().type)
            // Each stored number checks at most one day box. Unknown numbers are ignored, and
            // boxes are only ever checked here, never cleared.
            referralDayList?.forEach { referralDay ->
                if (referralDay == ReferralDaysEnum.MONDAY.getValue()) {
                    monCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.TUESDAY.getValue()) {
                    tueCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.WEDNESDAY.getValue()) {
                    wedCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.THURSDAY.getValue()) {
                    thursCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.FRIDAY.getValue()) {
                    friCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.SATURDAY.getValue()) {
                    satCheckBox.isChecked = true
                }
                if (referralDay == ReferralDaysEnum.SUNDAY.getValue()) {
                    sunCheckBox.isChecked = true
                }
            }
        }
    }

    private fun selectFundingType(funding: String?) {
        // Funding is compared with the localised string resources, so the stored value must match
        // the current locale's text.
        if (funding == getString(R.string.funding_nhs)) {
            nhsRadioButton.isChecked = true
        } else if (funding == getString(R.string.funding_private)) {
            privateRadioButton.isChecked = true
        }
    }

    private fun populateLinkedProblems(localInboundReferral: LocalInboundReferral) {
        // Reads the inboundReferral field rather than the parameter, so that field must be set
        // before this runs.
        if (inboundReferral?.sourceType == ResourceConstants.ePaperLabel) {
            val freeTextList = parseLinkedProblems(inboundReferral?.linkedProblemsFreeText)
            if (inboundReferral?.isEReferral == 0) {
                if(!freeTextList.isNullOrEmpty()) {
                    linkedProblemOfflineFreeTextInputContainer.visibility = View.GONE
                    linkedProblemFreeTextContainer.visibility = View.VISIBLE
                    tvLinkedProblemErrorLabelContent.visibility = View.VISIBLE
                    // The title shows the number of free-text problems through the format string.
                    tvLinkedProblemOfflineTitleCount.text = String.format(resources.getString(R.string.free_text_linked_problem), freeTextList.size)
                    for (problem in freeTextList) {
                        val view = inflateView(R.layout.simple_textview_item)
                        val problemTextView = view.findViewById<View>(R.id.simple_textview) as TextView
                        problemTextView.text = AppUtils.getStringResource(R.string.linked_problem_prefix) + " " + problem
                        problemTextView.setPadding(0, 20, 0, 0)
                        // Each row is inflated from the same layout, so a fresh id keeps the ids
                        // unique within the container.
                        problemTextView.id = View.generateViewId()
                        addViewIfPresent(linkedProblemFreeTextOnlineContentContainer, problemTextView)
                    }
                } else {
                    // With no free text, the offline input, the free-text block and its error
                    // label are all hidden.
                    linkedProblemOfflineFreeTextInputContainer.visibility = View.GONE
                    linkedProblemFreeTextContainer.visibility = View.GONE
                    tvLinkedProblemErrorLabelContent.visibility = View.GONE
                }
            }
        }
        // Matching problems are appended to linkedProblems, so repeated calls would list them more
        // than once.
        if (!localInboundReferral.linkedProblems.isNullOrEmpty()) {
            val tempLinkedProblems: List<ProblemsEntry>? =
                parseProblemsEntries(localInboundReferral.linkedProblems)
            tempLinkedProblems?.let {
                linkedProblems.addAll(getMatchingPatientProblems(it))
            }
            inboundReferralBinding.rangeLabel.text = CarePlanListUtils.buildDisplayText(linkedProblems).trim()

        }
    }
}
