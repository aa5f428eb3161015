package com.beltalia.emismobile.carerecord.summary

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.adapters2.ChangeServiceAdapter
import com.beltalia.emismobile.carerecord.adapters2.OutcomeAdapter
import com.beltalia.emismobile.carerecord.binding.CareRecordScreenBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.history.view.CareRecordHistoryFragment
import com.beltalia.emismobile.carerecord.problems.list.ProblemListAdapter
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.LocalSlotStatus
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.PendingSectionType
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.SharedOrgListener
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.DividerItemDecoration
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.material.snackbar.Snackbar

class SummaryFragment : Fragment(), View.OnClickListener,
    ItemSelectionListener, HistoryCountListener,
    DeleteWarningFragment.DeleteConfirmListener, SwipeLayout.SwipeListener {

    private var patientId: Int = 0
    private lateinit var fragmentSummaryBinding: CareRecordScreenBinding

    private var slotStatus: LocalSlotStatus? = null
    private var careRecordActivity: CareRecordActivity? = null

    private var problems: List<ProblemsEntry>? = arrayListOf()
    private var localMedications: ArrayList<LocalMedication> = arrayListOf()
    private var localSchedules = arrayListOf<LocalPatientSchedule>()
    private var patientSchedules: ArrayList<PatientSchedule> = arrayListOf()
    private var patientConsent: PatientConsent? = null
    private var inboundReferrals: ArrayList<LocalInboundReferral>? = ArrayList()
    private var changeServices: ArrayList<LocalPatientOutcomeChangeService>? = arrayListOf()
    private var medications2: List<MedicationEntry> = arrayListOf()
    private var problemHistory: List<ProblemsEntry>? = arrayListOf()
    private var problemsAdapter: ProblemListAdapter? = null
    private var medicationCache: ProblemListAdapter? = null
    private var schedules: List<PatientSchedule> = arrayListOf()
    private var consultations2: ArrayList<LocalConsultation>? = ArrayList()
    private var medications: ArrayList<MedicationEntry> = arrayListOf()
    private var changeServiceAdapter: ChangeServiceAdapter? = null
    private var healthStatuses: List<HealthStatus> = arrayListOf()

    companion object Factory {
        fun newInstance(patientId: Int, consentRequired: Boolean): SummaryFragment {
            val fragment = SummaryFragment()
            val args = Bundle()
            args.putInt("patientId", patientId)
            args.putBoolean("isInactivePatientAccessConsentRequired", consentRequired)
            fragment.arguments = args
            return fragment
        }
    }

    private fun handleOutcome(
        item: Parcelable,
        sectionType: PendingSectionType,
        title: String
    ) {
        // Throws ClassCastException if item is any other Parcelable type.
        val outcome = item as LocalDischargeOrRejectReferralOutcome
        val pid = outcome.patientId
        val did = outcome.localDischargeOrRejectReferralOutcomeId
        val sid = outcome.slotId
        // Only the outcome id is passed; "0" stands in for both the consultation and the schedule
        // id.
        presenter?.countByPatientAndText(did, "0", "0")
        updateSectionVisibility(sectionType)
        careRecordActivity?.updateSlotIfUnset(pid, sid)
        // The snackbar is shown only while attached to a CareRecordActivity, whose layout must
        // contain snackbar_container.
        careRecordActivity?.let { act ->
            Snackbar.make(
                act.findViewById<View>(R.id.snackbar_container),
                title,
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    private var dischargeAdapter: OutcomeAdapter? = null
    private var rejectReferralAdapter: OutcomeAdapter? = null
    private var dischargeOutcomes: ArrayList<LocalDischargeOrRejectReferralOutcome>? = ArrayList()
    private var dischargeOutcomes2: ArrayList<LocalDischargeOrRejectReferralOutcome>? =
        ArrayList()

    // Each pending outcome section that has entries is flagged and its list reloaded.
    fun refreshOutcomes(consultation: LocalConsultation?, schedule: LocalPatientSchedule?) {

        // A null or empty list skips its section. Each block below then flags the section, passes
        // the consultation and schedule ids ("0" when either is null), and reloads the list from
        // the presenter. A non-null consultation or schedule with a null id throws at the !!.
        changeServices?.let { cl ->
            if (cl.size > 0) {
                presenter?.let {
                    it.countByPatientAndCode(
                        0,
                        if (consultation != null) consultation.localConsultationId!! else "0",
                        if (schedule != null) schedule.localScheduleId!! else "0"
                    )
                }

                updateSectionVisibility(PendingSectionType.ChangeService)

                changeServices = presenter?.getLocalOutcomeChanges(patientId)
                changeServiceAdapter?.updateItems(changeServices!!)
            }
        }

        dischargeOutcomes?.let { dl ->
            if (dl.size > 0) {
                presenter?.let {
                    it.countByPatientAndText(
                        0,
                        if (consultation != null) consultation.localConsultationId!! else "0",
                        if (schedule != null) schedule.localScheduleId!! else "0"
                    )
                }

                // dischargeOutcomes holds the reject-referral section and dischargeOutcomes2 holds
                // the discharge section.
                updateSectionVisibility(PendingSectionType.RejectReferral)

                // Outcomes are matched by the text of a string resource, so they follow the
                // current locale. getString throws IllegalStateException if the fragment is not
                // attached.
                dischargeOutcomes = presenter?.getReferralOutcomes(patientId, getString(R.string.reject_referral))
                rejectReferralAdapter?.updateItems(dischargeOutcomes)
            }
        }

        dischargeOutcomes2?.let { dl ->
            if (dl.size > 0) {
                presenter?.let {
                    it.countByPatientAndText(
                        0,
                        if (consultation != null) consultation.localConsultationId!! else "0",
                        if (schedule != null) schedule.localScheduleId!! else "0"
                    )
                }

                updateSectionVisibility(PendingSectionType.Discharge)

                dischargeOutcomes2 = presenter?.getReferralOutcomes(patientId, getString(R.string.pa_outcome_discharge))
                dischargeAdapter?.updateItems(dischargeOutcomes2)
            }
        }
    }

    private var presenter: CareRecordStore? = null

    private fun showDeleteWarning(
        title: String?,
        message: String?,
        position: Int,
        item: Parcelable?
    ) {
        // Nothing is shown unless both title and message are non-null.
        if (title != null && message != null) {
            val newFragment = DeleteWarningFragment.newInstance(
                title, message, position, item
            )
            // The child fragment manager makes the dialog belong to this fragment rather than the
            // activity.
            newFragment.show(childFragmentManager, "dialog_delete_warning")
        }
    }

    private fun setupSurfaceClick() {
        // A null swipeLayout or surfaceView throws here.
        fragmentSummaryBinding.swipeLayout?.surfaceView!!.setOnClickListener {
            ResourceConstants.label = "SL"
            careRecordActivity?.let {
                val slotStatusFragment = SlotStatusFragment()
                val bundle = Bundle()
                // slotStatus may still be null, and it is then stored as null.
                bundle.putParcelable("slot_status", slotStatus)
                slotStatusFragment.arguments = bundle

                careRecordActivity?.showFragment(slotStatusFragment, "Slot_Status_Detail")
            }
        }
    }

    private fun setParentTitle(title: String) {
        // A null parent gives null, but a parent of another type throws ClassCastException.
        val parentFragment: CareRecordPagerFragment? = this.parentFragment as CareRecordPagerFragment?
        parentFragment?.selectFragmentByTitle(title)
    }

    override fun showHistory(orgName: SharedOrgListener) {
        val fragment = CareRecordHistoryFragment.newInstance(orgName)
        // The history screen replaces the activity's fragment_container and is added to the back
        // stack, so Back returns here.
        careRecordActivity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.fragment_container, fragment, "CareRecordHistory")
            ?.addToBackStack("CareRecordHistory")
            ?.commit()
    }

    private fun refreshAll() {
        selectRecentConsultations()
        groupProblems()
        splitMedications()
        filterDiaryEntries()
        updateCounts()

        updateProblemLists()

        refreshMedications()

        updateAllergies()

        updateDiaryAndAppointments()

        updateSchedules()

        refreshConsultations()

        updateHealthStatuses()
    }

    fun loadData() {
        // This is true only when the activity exists and showSharedData is false. With no
        // activity, shared data is treated as not hidden.
        val sharedDataHidden = careRecordActivity?.showSharedData == false
        loadSummaryData(sharedDataHidden)
        // Consent is read before showConsentReason and refreshAll run below.
        patientConsent = presenter?.getPatientConsent(patientId)
        showOutcomeChanges()
        showConsentReason()
        updateTitle()
        refreshAll()
    }

    private fun updateProblemLists() {
        if (problems?.isNotEmpty() == true) {
            // The label is shown only on tablets.
            fragmentSummaryBinding.thumbnailLabel.visibility = if (AppUtils.isTablet()) View.VISIBLE else View.GONE
            if (problemsAdapter != null) {
                // The count check stops a second divider being stacked each time the data is
                // reloaded.
                if (fragmentSummaryBinding.observationList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.observationList.addItemDecoration(DividerItemDecoration(activity,
                        null))
                }
                problems?.let { list ->
                    problemsAdapter = ProblemListAdapter(list, careRecordActivity, false)
                    fragmentSummaryBinding.observationList.adapter = problemsAdapter
                    problemsAdapter?.updateProblems(list)
                }
            } else {
                // This is the first load with no adapter yet, so the divider is added without
                // checking the count.
                fragmentSummaryBinding.observationList.addItemDecoration(DividerItemDecoration(activity,
                    null))
                problems?.let { list ->
                    problemsAdapter = ProblemListAdapter(list, careRecordActivity, false)
                    fragmentSummaryBinding.observationList.adapter = problemsAdapter
                }
            }
        } else {
            // A null or empty problem list hides the panel and shows alertLabel instead.
            fragmentSummaryBinding.observationPanel.visibility = View.GONE
            fragmentSummaryBinding.alertLabel.visibility = View.VISIBLE
            fragmentSummaryBinding.thumbnailLabel.visibility = View.GONE
        }
        if (problemHistory?.isNotEmpty() == true) {
            fragmentSummaryBinding.thumbnailDateLabel.visibility = if (AppUtils.isTablet()) View.VISIBLE else View.GONE
            // medicationCache is a ProblemListAdapter over problemHistory. Once built it is
            // reused, and only its items are replaced.
            if (medicationCache != null) {
                if (fragmentSummaryBinding.itemList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.itemList.addItemDecoration(DividerItemDecoration(careRecordActivity,
                        null))
                }
                fragmentSummaryBinding.itemList.adapter = medicationCache

                problemHistory?.let { list ->
                    medicationCache?.updateProblems(list)
                }
            } else {
                fragmentSummaryBinding.itemList.addItemDecoration(DividerItemDecoration(careRecordActivity,
                    null))
                problemHistory?.let { list ->
                    medicationCache = ProblemListAdapter(list, careRecordActivity, false)
                    fragmentSummaryBinding.itemList.adapter = medicationCache
                }
            }
        } else {
            // A null or empty problemHistory hides videoPanel and shows priorityLabel.
            fragmentSummaryBinding.videoPanel.visibility = View.GONE
            fragmentSummaryBinding.priorityLabel.visibility = View.VISIBLE
            fragmentSummaryBinding.thumbnailDateLabel.visibility = View.GONE
        }
    }
}
