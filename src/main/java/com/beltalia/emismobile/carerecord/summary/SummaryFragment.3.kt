package com.beltalia.emismobile.carerecord.summary

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.binding.CareRecordScreenBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.MedicationType
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.CustomLinearLayoutManager
import com.beltalia.emismobile.resources.ResourceConstants

// Summary screen of a patient's care record.
class SummaryFragment : Fragment(), View.OnClickListener, ItemSelectionListener,
    HistoryCountListener, DeleteConfirmDialog.DeleteConfirmListener,
    SwipeLayout.SwipeListener {
    private lateinit var fragmentSummaryBinding: CareRecordScreenBinding

    private var careRecordActivity: CareRecordActivity? = null
    private var pagerFragment: CareRecordPagerFragment? = null
    /**
     * Starts at -1; loadData passes it to every cache call as is, so it has to hold the real
     * patient id before loading.
     */
    private var patientId = -1

    private var problems: List<ProblemsEntry?>? = null
    private var problemHistory: List<ProblemsEntry?>? = null
    private var problemsHeading: String? = null
    private var medications: ArrayList<MedicationEntry?>? = null
    private var activeMedications: ArrayList<MedicationEntry?>? = null

    private var consultations: ArrayList<LocalConsultation?>? = null

    private var changeServices: ArrayList<LocalPatientOutcomeChangeService?>? = null
    
    private var dischargeOutcomes: ArrayList<LocalDischargeOrRejectReferralOutcome?>? = null

    companion object {
        /**
         * Both values go into the arguments Bundle, which Android restores when it recreates the
         * fragment.
         */
        fun newInstance(patientId: Int, isInactivePatientAccessConsentRequired: Boolean): SummaryFragment {
            val fragment = SummaryFragment()
            val bundle = Bundle()
            bundle.putInt("patientId", patientId)
            bundle.putBoolean("isInactivePatientAccessConsentRequired", isInactivePatientAccessConsentRequired)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The same account flag is passed to every cache getter, so all sections come from the same
     * source.
     */
    private fun loadData(account: Boolean) {
        problemEntries = CareRecordCache.getProblems(patientId, account)
        medicationEntries = CareRecordCache.getMedications(patientId, account)
        allergies = CareRecordCache.getAllergies(patientId, account, false)
        diaryEntries = CareRecordCache.getDiaryEntries(patientId, account)
        consultationEntries = CareRecordCache.getConsultations(patientId, account)
        healthStatuses = CareRecordCache.getHealthStatuses(patientId, account)
    }

    /**
     * Each heading reads as the section name plus the list size, e.g. a name of "Problems" and 3
     * entries give "Problems (3)". A null list leaves its label unchanged, while an empty list
     * shows "(0)".
     */
    private fun updateCounts() {
        if (problemEntries != null) {
            // The problems heading is also kept in problemsHeading after it is shown.
            problemsHeading = (AppUtils.getStringResource(R.string.problems) + " (").toString() + problemEntries
                ?.size + ')'
            fragmentSummaryBinding.countLabel!!.text = problemsHeading
        }
        // Schedules have their own update so their count can be refreshed without redoing the
        // other headings.
        updateScheduleCount()
        if (medicationEntries != null) {
            fragmentSummaryBinding.typeLabel!!.text = (AppUtils.getStringResource(R.string.medication) + " (").toString() + medicationEntries
                ?.size + ')'
        }
        if (allergies != null) {
            fragmentSummaryBinding.titleLabel!!.text = (AppUtils.getStringResource(R.string.allergies) + " (").toString() + allergies
                ?.size + ')'
        }
        if (diaryEntries != null) {
            fragmentSummaryBinding.dateLabel!!.text = (AppUtils.getStringResource(R.string.diary) + " (").toString() + diaryEntries
                ?.size + ')'
        }
        if (consultationEntries != null) {
            fragmentSummaryBinding.subtitleLabel!!.text = (AppUtils.getStringResource(R.string.consultations) + " (").toString() + consultationEntries
                ?.size + ')'
        }
        if (healthStatuses != null) {
            fragmentSummaryBinding.statusLabel!!.text = (AppUtils.getStringResource(R.string.health_status) + " (").toString() + healthStatuses
                ?.size + ')'
        }
    }

    private fun updateScheduleCount() {
        // A null schedule list leaves the label as it was; an empty one shows "(0)".
        if (schedules != null) {
            fragmentSummaryBinding.contentLabel!!.text = (AppUtils.getStringResource(R.string.schedules) + " (").toString() + schedules?.size + ')'
        }
    }

    override fun onResume() {
        super.onResume()
        AppUtils.hideKeyboardDelayed(getView())
        careRecordActivity?.setHeaderExpanded(false)
        getView()
        initViews()
        // Moves focus to the list of the section named by ResourceConstants.label
        when (ResourceConstants.label) {
            "C" ->fragmentSummaryBinding.noteList?.requestFocus()
            "M" ->fragmentSummaryBinding.medicationList?.requestFocus()
            "D" ->fragmentSummaryBinding.attachmentList?.requestFocus()
            "A" ->fragmentSummaryBinding.historyList?.requestFocus()
            "H" ->fragmentSummaryBinding.problemList?.requestFocus()
            "R" ->fragmentSummaryBinding.reportList?.requestFocus()
            "SH" ->fragmentSummaryBinding.eventList?.requestFocus()
            "SL" ->fragmentSummaryBinding.scanPanel?.requestFocus()
            "P_M" ->{
                // Each requestFocus moves focus, so focus ends on the last view in the list that
                // is non-null and accepts it; the earlier calls only act as fallbacks.
                fragmentSummaryBinding.immunisationList?.requestFocus()
                fragmentSummaryBinding.scanList?.requestFocus()
                fragmentSummaryBinding.labList?.requestFocus()
                fragmentSummaryBinding.scanPanel?.requestFocus()
            }

            "P_S" ->{
                fragmentSummaryBinding.scanList?.requestFocus()
                fragmentSummaryBinding.labList?.requestFocus()
                fragmentSummaryBinding.scanPanel?.requestFocus()
            }

            "P_C" ->fragmentSummaryBinding.letterList?.requestFocus()
            "P_T" ->fragmentSummaryBinding.imageList?.requestFocus()
            "P_PA_CS" ->{
                fragmentSummaryBinding.labList?.requestFocus()
                fragmentSummaryBinding.scanPanel?.requestFocus()
            }
        }

        pagerFragment?.syncSlotCount()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is any other activity, so this fragment
        // can only be shown inside CareRecordActivity.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the section label when the fragment leaves its activity, so a later attach does
        // not move focus to a stale section; an empty label matches no branch in onResume.
        ResourceConstants.label = ""
    }

    private fun initViews() {

        CustomLinearLayoutManager(careRecordActivity?.applicationContext)
        // Each RecyclerView gets its own layout manager because one LayoutManager cannot be
        // attached to two RecyclerViews at once.
        val itemsLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(getActivity() as Context?)
        val medicationsLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(getActivity() as Context?)
        val allergyLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(getActivity() as Context?)
        val historyLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(getActivity() as Context?)
        val attachmentsLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(getActivity() as Context?)
        val notesLayoutManager: RecyclerView.LayoutManager = CustomLinearLayoutManager(getActivity() as Context?)
        val problemsLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(getActivity() as Context?)
        val recallLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(careRecordActivity?.applicationContext)

        fragmentSummaryBinding.referralLabel!!.setOnClickListener(this)
        fragmentSummaryBinding.summaryContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.toolbarContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.searchContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.filterContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.detailContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.sortContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.eventContainer!!.setOnClickListener(this)


        // Uses the application context, as recallList does, rather than the activity context used
        // by the other lists.
        fragmentSummaryBinding.observationList
            .setLayoutManager(
                LinearLayoutManager(
                    careRecordActivity
                        ?.applicationContext
                )
            )
        fragmentSummaryBinding.itemList.setLayoutManager(itemsLayoutManager)
        fragmentSummaryBinding.medicationList.setLayoutManager(medicationsLayoutManager)
        fragmentSummaryBinding.allergyList.setLayoutManager(allergyLayoutManager)
        fragmentSummaryBinding.historyList.setLayoutManager(historyLayoutManager)
        fragmentSummaryBinding.attachmentList.setLayoutManager(attachmentsLayoutManager)
        fragmentSummaryBinding.noteList.setLayoutManager(notesLayoutManager)
        fragmentSummaryBinding.problemList.setLayoutManager(problemsLayoutManager)
        fragmentSummaryBinding.recallList.setLayoutManager(recallLayoutManager)

        fragmentSummaryBinding.footerPanel!!.setOnClickListener(this)

        fragmentSummaryBinding.swipeLayout!!.setOnSwipeListener(this)
        fragmentSummaryBinding.videoLabel!!.setOnClickListener(this)

        setupSurfaceClick()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private var schedules: List<PatientSchedule?>? = null

    private var problemEntries: List<ProblemsEntry>? = null

    private var medicationEntries: List<MedicationEntry>? = null

    private var allergies: List<Allergy>? = null

    private var diaryEntries: List<DiaryEntry?>? = null

    private var consultationEntries: List<Consultation>? = null

    private var healthStatuses: List<HealthStatus?>? = null

    // Sorts the medications into the acute list and the repeat / repeat dispensing list
    private fun splitMedications() {
        // Both lists are rebuilt from scratch on each call, so calling again does not add
        // duplicates. When medicationEntries is null, both lists end up empty rather than null.
        activeMedications = ArrayList<MedicationEntry?>()
        medications = ArrayList<MedicationEntry?>()
        val entries = medicationEntries
        if (entries != null) {
            for (m in entries) {
                // Acute items go to activeMedications, while repeat and repeat-dispensing items go
                // to medications. Entries of any other type are put in neither list.
                if (m.medicationId == MedicationType.ACUTE.value) {
                    activeMedications?.add(m)
                } else if (m.medicationId == MedicationType.REPEAT.value
                    || m.medicationId == MedicationType.REPEATDISPENSING.value
                ) {
                    medications?.add(m)
                }
            }
        }
    }
}
