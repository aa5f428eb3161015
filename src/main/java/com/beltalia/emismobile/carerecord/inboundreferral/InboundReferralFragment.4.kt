package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CarePlanFormBinding2
import com.beltalia.emismobile.carerecord.common.adapter.ReferralGenericAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.dialog.ClinicalTermItemPickerFragment
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.documents.LinkedProblemsDialogFragment
import com.beltalia.emismobile.carerecord.referral.state.ReferralState
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.OrganisationEpisodeTitle
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralReason
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.ArrayList
import java.util.Calendar

/**
 * The fragment is its own listener for clicks, pickers, spinners, toggles and dialog results.
 */
class InboundReferralFragment : Fragment(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, View.OnClickListener,
    AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
    Consumer<Any>, Action, BaseDialogFragment.ResultListener2 {

    private var clickedViewId: Int? = null

    private var services: ArrayList<Service>? = null
    private var assignedServices: ArrayList<InboundReferralAssignedToServiceUIModel>? = null
    private var serviceTypes: List<ServiceType>? = null
    private var clinicalTerms: List<ClinicalTerm>? = null
    private var rttStatuses: List<SystemRttStatus>? = null
    private var carePathways: List<OrganisationCarePathway>? = null
    private var episodeTitles: List<OrganisationEpisodeTitle>? = null
    private var inboundReferral: LocalInboundReferral? = null
    private lateinit var inboundReferralViewModel: ReferralState
    private var careRecordActivity: CareRecordActivity? = null
    private var commonHelper: ReferralGenericAdapter? = null
    private var locationSpinner: AppCompatSpinner? = null
    private lateinit var careRecordDetailsDataAccess: CareRecordStore
    private var linkedProblems: List<ProblemsEntry> = ArrayList()
    private var referralReasons: List<ReferralReason> = ArrayList()
    private var inboundReferralBinding: CarePlanFormBinding2?=null
    lateinit var offlineLinkedProblemContainer: LinearLayout
    companion object Factory {

        /**
         * The values go into the arguments Bundle so they are still there when the platform
         * recreates the fragment. The keys must match the ones read back.
         */
        fun newInstance3(
            pendingLocalInboundReferral: LocalInboundReferral,
            isFromReferralTab: Boolean,
            isFromAppointment: Boolean
        ): InboundReferralFragment {
            val inboundReferralFragment = InboundReferralFragment()
            val arguments = Bundle()
            arguments.putParcelable("pendingLocalInboundReferral", pendingLocalInboundReferral)
            arguments.putBoolean("isFromReferralTab", isFromReferralTab)
            arguments.putBoolean("isFromAppointment", isFromAppointment)
            inboundReferralFragment.arguments = arguments
            return inboundReferralFragment
        }


        /**
         * A null view is skipped rather than added.
         */
        private fun addViewIfPresent(linearLayout: LinearLayout, view: View?) {
            if (view != null) {
                linearLayout.addView(view)
            }
        }
    }

    override fun onClick(view: View?) {
        // This is set on every click, to null when the view is null. It stays in a field after the
        // click has been handled.
        clickedViewId = view?.id

        when (clickedViewId) {
            R.id.to_time -> {
                // If no time has been chosen yet, the picker opens at the current time. The other
                // date and time cases do the same.
                var calendar = inboundReferralViewModel.getSelectedToTimeCalendar()
                if (calendar == null)
                    calendar = Calendar.getInstance()

                showTimePicker(calendar)
            }
            R.id.from_time -> {
                var calendar = inboundReferralViewModel.getSelectedFromTimeCalendar()
                if (calendar == null)
                    calendar = Calendar.getInstance()

                showTimePicker(calendar)
            }

            R.id.referral_received_date -> {
                var calendar = inboundReferralViewModel.getSelectedReferralReceivedDateCalendar()
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openDatePicker(calendar)
            }
            R.id.referral_made_date -> {
                var calendar = inboundReferralViewModel.getSelectedReferralMadeDateCalendar()
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openDatePicker(calendar)
            }
            R.id.referral_made_time -> {
                var calendar =
                    inboundReferralViewModel.state["referralMadeTimeCalendar"] as Calendar?
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openTimePicker(calendar)
            }
            // The received-date layout and its field open the same picker with the same calendar.
            // The received-time pair works the same way.
            R.id.referral_received_date_layout -> {
                var calendar = inboundReferralViewModel.getSelectedReferralReceivedDateCalendar()
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openDatePicker(calendar)
            }
            R.id.referral_received_time_layout -> {
                var calendar = inboundReferralViewModel.getSelectedReferralReceivedTimeCalendar()
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openTimePicker(calendar)
            }
            R.id.referral_received_time -> {
                var calendar = inboundReferralViewModel.getSelectedReferralReceivedTimeCalendar()
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openTimePicker(calendar)
            }
            R.id.earliest_clinically_appropriate_date -> {
                var calendar =
                    inboundReferralViewModel.state["earliestClinicalAppropriateDateValueCalendar"] as Calendar?
                if (calendar == null)
                    calendar = Calendar.getInstance()

                openDatePicker(calendar)
            }
            R.id.referral_target -> {
                var calenders = services ?: return
                // The unchecked cast needs the held list to be an ArrayList at runtime, or it
                // throws ClassCastException. If the list has not been loaded yet, the tap does
                // nothing.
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
                // The selection is delivered back to this fragment through the listener.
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
                    // The review dialog is considered only for paper referrals whose isEReferral()
                    // is 0. Any other source type saves straight away.
                    if (inboundReferral?.sourceType == ResourceConstants.ePaperLabel && inboundReferral?.isEReferral() == 0) {
                        val linkedProblemsTextList =
                            if (inboundReferral?.linkedProblemsFreeText?.isNotEmpty() == true) parseLinkedProblems(
                                inboundReferral?.linkedProblemsFreeText
                            ) else null

                        val linkedProblemEntries =
                            if (inboundReferral?.linkedProblems?.isNotEmpty() == true) parseProblemsEntries(
                                inboundReferral?.linkedProblems
                            ) else null
                        // A null or empty parse result means there is nothing to review, so the
                        // referral saves without the dialog.
                        if (linkedProblemsTextList == null || linkedProblemsTextList.isEmpty()) {

                            forceValidationDialog = false
                            return@l1
                        }

                        // Example: three free-text problems and two linked entries force the
                        // dialog, but two and two save directly. With no linked entries at all,
                        // any non-empty free text forces it.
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

                    forceValidationDialog = true
                }

                if (forceValidationDialog) {
                val bundle = Bundle()
                // The raw unparsed free text is passed on, not the parsed list.
                bundle.putString("linked_problems", problemsFreeText)

                // The request code goes with the dialog so its result can be matched to this
                // review.
                bundle.putInt("requestCode", RequestCode.REQ_CODE_PROBLEMS_REVIEW_DIALOG.value)
                val missingDetailsDialog = ProblemConfirmationDialogFragment()
                missingDetailsDialog.arguments = bundle
                missingDetailsDialog.show(
                    childFragmentManager,
                    "ReferralProblemConfirmDialog"
                )
                } else {
                    saveReferral(false)
                }
            }
            R.id.add_offline_linked_problem -> {
                // At most three offline linked-problem rows are allowed. Further taps are ignored.
                if (offlineLinkedProblemContainer.childCount < 3) {
                    addViewIfPresent(
                        offlineLinkedProblemContainer,
                        inflateView(R.layout.item_offline_linked_problem)
                    )
                }
            }
            R.id.referral_reasons -> {
                // Reasons picked earlier are flagged as checked, and their primary flag is copied
                // onto the matching store entries by codeId. This lets the picker open with the
                // previous selection shown.
                var allReasons = careRecordDetailsDataAccess.referralReasons

                var newArrayList = ArrayList<ReferralReason>()
                if (allReasons != null) {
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
                // Without an activity or patient details, the linked-problems picker is not shown.
                val careRecordActivity = careRecordActivity ?: return
                val patientDetails = careRecordActivity.patientDetails ?: return
                val problems =
                    careRecordDetailsDataAccess.getProblems(patientDetails.internalId)
                val problemsEntryList =
                    CarePlanListUtils.matchProblems(problems, linkedProblems)
                val fragment = LinkedProblemsDialogFragment.newInstance(
                    problemsEntryList as ArrayList<ProblemsEntry>?,
                    linkedProblems as ArrayList<ProblemsEntry>
                )
                fragment.show(childFragmentManager, "TimePicker")
            }
            R.id.inbound_referral_root -> {
                // Tapping the root hides the keyboard and clears focus.
                hideKeyboardAndClearFocus()
            }


            else -> {
                // Clicks from any other view are ignored.
                return
            }
        }

    }


    private fun inflateView(uiId: Int): View {
        // careRecordActivity must be set before this runs, since it supplies the inflater's
        // context. With a null root, the layout's own root layout_* attributes are dropped, and
        // addView gives the row the container's default params.
        val layoutInflater = LayoutInflater.from(careRecordActivity)
        return layoutInflater.inflate(uiId, null)
    }
}
