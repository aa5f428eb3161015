package com.beltalia.emismobile.carerecord.summary

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CareRecordScreenBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.CareRecordStoreProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.careplan.adapter.PendingCarePlanAdapter
import com.beltalia.emismobile.carerecord.careplan.adapter.PendingDeleteCarePlanAdapter
import com.beltalia.emismobile.carerecord.careplan.adapter.PendingEndCarePlanAdapter
import com.beltalia.emismobile.carerecord.adapters2.ConsentListAdapter
import com.beltalia.emismobile.carerecord.adapters2.ConsultationAdapter
import com.beltalia.emismobile.carerecord.adapters2.DeleteConsultationAdapter
import com.beltalia.emismobile.carerecord.adapters2.MedicationAdapter
import com.beltalia.emismobile.carerecord.adapters2.OutcomeAdapter
import com.beltalia.emismobile.carerecord.adapters2.PendingReferralAdapter
import com.beltalia.emismobile.carerecord.adapters2.PendingTaskAdapter
import com.beltalia.emismobile.carerecord.adapters2.ReferralStatusAdapter
import com.beltalia.emismobile.carerecord.adapters2.ScheduleAdapter
import com.beltalia.emismobile.carerecord.summary.adapter.ScheduleHistoryAdapter
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.LocalCarePlan
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.LocalSlotStatus
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.careplan.LocalDeleteCarePlan
import com.beltalia.emismobile.entities.careplan.LocalEndCarePlan
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.entities.referral.detail.LocalReferralStatus
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.SlotStatusLabels
import com.beltalia.emismobile.resources.ListDividerDecoration

class SummaryFragment : Fragment(), View.OnClickListener,
        ItemSelectionListener, HistoryCountListener, DeleteWarningFragment.DeleteConfirmListener,
        SwipeLayout.SwipeListener {
    /**
     * Must be assigned before onViewCreated touches any view. Reading a lateinit property early
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var fragmentSummaryBinding: CareRecordScreenBinding
    /**
     * Every store and cache query in onViewCreated is keyed by this value, which starts at 0.
     */
    private var patientId: Int = 0
    private var presenter: CareRecordStore? = null
    private var fragment: CareRecordPagerFragment? = null
    private var letterAdapter: ConsultationAdapter? = null
    private var contactLogAdapter: DeleteConsultationAdapter? = null
    private var taskAdapter: PendingTaskAdapter? = null
    private var immunisationAdapter: MedicationAdapter? = null
    private var scheduleAdapter: ScheduleAdapter? = null
    private var recallAdapter: ConsentListAdapter? = null
    private var contentAdapter: OutcomeAdapter? = null
    /**
     * Discharge and reject outcomes each get their own OutcomeAdapter instance.
     */
    private var resultAdapter: OutcomeAdapter? = null
    private var reportAdapter: PendingReferralAdapter? = null
    private var referralStatusAdapter: ReferralStatusAdapter? = null
    private var carePlanAdapter: PendingCarePlanAdapter? = null
    private var careplanSaver: PendingDeleteCarePlanAdapter? = null
    private var careplanEnder: PendingEndCarePlanAdapter? = null
    private var slotStatus: LocalSlotStatus? = null
    private var patientConsent: PatientConsent? = null
    /**
     * Inside this class `activity` means this field, not the Fragment's own host accessor. Every
     * `activity?.let` below does nothing while this field is null, so adapters stay null and lists
     * get a null adapter.
     */
    private var activity: CareRecordActivity? = null
    private var consultation: LocalConsultation? = null
    private var localSchedules: ArrayList<LocalPatientSchedule>? = null

    private var problems: List<ProblemsEntry>? = null
    private var medicationEntries: ArrayList<MedicationEntry>? = null
    private var filteredMedicationEntries: List<MedicationEntry>? = null
    private var healthStatuses: List<HealthStatus>? = null
    private var patientSchedules: List<PatientSchedule>? = null

    private var letters: ArrayList<LocalConsultation>? = null
    private var contacts: ArrayList<LocalDeleteConsultation>? = null
    private var pendingTasks: ArrayList<LocalTask>? = null
    private var immunisations: ArrayList<LocalMedication>? = null
    private var tasks: ArrayList<PatientSchedule>? = null
    private var recalls: ArrayList<PatientConsent>? = null
    private var outcomeServices: ArrayList<LocalPatientOutcomeChangeService>? = null
    private var content: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
    private var results: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
    private var reports: ArrayList<LocalInboundReferral>? = null
    private var referralOutcomes: ArrayList<LocalReferralStatus>? = null
    private var linkRows: ArrayList<LocalCarePlan>? = null
    private var links: ArrayList<LocalDeleteCarePlan>? = null
    private var appointments: ArrayList<LocalEndCarePlan>? = null


    // Loads the patient's pending items and shows a section for each non-empty list.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // True only when the field above is non-null and its showSharedData is false. A null
        // activity yields false, not true.
        val b = activity?.showSharedData == false

        // The store comes from a provider-wide instance, not one created per fragment.
        presenter = CareRecordStoreProvider.getInstance()
        // A nullable cast. A missing parent gives null, but a parent of any other type throws
        // ClassCastException.
        fragment = parentFragment as CareRecordPagerFragment?
        loadData(b)
        // With no store, every list stays null, every `isNotEmpty() == true` check fails, and no
        // pending section is shown.
        presenter?.let { store ->
            patientConsent = store.getPatientConsent(patientId)
            letters = store.getLocalConsultations(patientId)
            pendingTasks = store.getLocalTasks(patientId)
            val slot = activity?.slot
            // Slot status is looked up only when the activity has a slot. Otherwise it stays null,
            // and the slot status panel below is never shown.
            slotStatus = if (slot == null) null else store.getSlotStatus(slot.slotId)
            immunisations = store.getLocalMedications(patientId)
            localSchedules = store.getLocalSchedules(patientId)
            tasks = store.getScheduleHistory(patientId)
            recalls = store.getPatientConsents(patientId)
            outcomeServices = store.getLocalOutcomeChanges(patientId)
            // Discharge and reject outcomes come from the same query and differ only in the
            // resource string passed. The text of those strings therefore decides which rows land
            // in each list.
            content = store.getReferralOutcomes(patientId,
                    getString(R.string.pa_outcome_discharge))
            results = store.getReferralOutcomes(patientId,
                    getString(R.string.reject_referral))
            // Patient schedules are read from CareRecordCache rather than the store, so they
            // reflect whatever the cache holds at this point.
            patientSchedules = CareRecordCache.getPatientSchedules(patientId)
            reports = store.getInboundReferrals(patientId)
            referralOutcomes = store.getReferralStatuses(patientId)
            links = store.getDeletedCarePlans(patientId)
            contacts = store.getDeletedConsultations(patientId)
            appointments = store.getEndedCarePlans(patientId)
            linkRows = store.getLocalCarePlans(patientId)
        }

        activity?.updateAllergyIcon()
        initViews()

        // Each section that appears shows the shared header panel and tags imageLabel "sticky".
        // The header is visible when at least one section has content. No branch hides it again.
        if (slotStatus != null) {
            fragmentSummaryBinding.sectionHeaderPanel.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel.tag = "sticky"
            fragmentSummaryBinding.scanPanel.visibility = View.VISIBLE

            slotStatus?.newStatus?.let {
                fragmentSummaryBinding.swipeActionLabel.text = SlotStatusLabels.getSlotStatusText(it)
            }
            // The error icon is clickable and tinted only when the slot status carries an error
            // message. This fragment is its click listener.
            if (slotStatus?.errorMessage != null) {
                fragmentSummaryBinding.videoIcon.setOnClickListener(this)
                activity?.let {
                    fragmentSummaryBinding.videoIcon
                            .setColorFilter(ContextCompat.getColor(it, R.color.slot_status_error))
                }
                fragmentSummaryBinding.videoIcon.visibility = View.VISIBLE
            } else
                fragmentSummaryBinding.videoIcon.visibility = View.GONE
        }
        // Runs before the consent list is built, so the consent reason is set up ahead of the
        // recall section.
        showConsentReason()
        // A null or empty consent list leaves recallPanel in its layout state, and recallAdapter
        // is never created.
        if (recalls?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.recallPanel?.visibility = View.VISIBLE
            activity?.let {
                // The `!!` cannot fail here, because `isNotEmpty() == true` already excludes a
                // null list.
                recallAdapter = ConsentListAdapter(recalls!!, it, this)
            }
            // Decorations are added each time this runs. Because each new view gets fresh list
            // views, they do not pile up within one view.
            fragmentSummaryBinding.recallList?.addItemDecoration(ListDividerDecoration(activity, null))
            fragmentSummaryBinding.recallList?.adapter = recallAdapter
        }
        if (letters?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel.tag = "sticky"
            fragmentSummaryBinding.linkPanel.visibility = View.VISIBLE
            activity?.let {
                letterAdapter = ConsultationAdapter(letters, it, this)
            }
            fragmentSummaryBinding.letterList.addItemDecoration(ListDividerDecoration(activity, null))
            fragmentSummaryBinding.letterList.adapter = letterAdapter
        }
        if (contacts?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel.tag = "sticky"
            fragmentSummaryBinding.linkPanel.visibility = View.VISIBLE
            activity?.let {
                contactLogAdapter = DeleteConsultationAdapter(contacts, it, this)
            }
            fragmentSummaryBinding.contactList
                    ?.addItemDecoration(ListDividerDecoration(activity, null))
            fragmentSummaryBinding.contactList?.adapter = contactLogAdapter
        }
        if (pendingTasks?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.taskPanel?.visibility = View.VISIBLE
            activity?.let {
                // This cast only restates the field's declared type. The null check above has
                // already passed.
                taskAdapter = PendingTaskAdapter(pendingTasks as ArrayList<LocalTask>, it, this)
                fragmentSummaryBinding.imageList?.addItemDecoration(ListDividerDecoration(activity, null))
                fragmentSummaryBinding.imageList?.adapter = taskAdapter
            }
        }
        if (reports?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.reportPanel?.visibility = View.VISIBLE
            activity?.let {
                reportAdapter = PendingReferralAdapter(reports, it, this)
                fragmentSummaryBinding.reportList?.addItemDecoration(ListDividerDecoration(activity, null))
                fragmentSummaryBinding.reportList?.adapter = reportAdapter
            }
        }
        if (immunisations?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.immunisationPanel?.visibility = View.VISIBLE
            activity?.let {
                immunisationAdapter = MedicationAdapter(immunisations!!, it, this)
            }
            fragmentSummaryBinding.diaryList?.addItemDecoration(ListDividerDecoration(activity, null))
            fragmentSummaryBinding.diaryList?.adapter = immunisationAdapter

        }
        // A null or empty local schedule list creates no ScheduleAdapter, but the schedule panel
        // may still appear because of history below.
        if (localSchedules?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.schedulePanel?.visibility = View.VISIBLE
            activity?.let {
                scheduleAdapter = ScheduleAdapter(localSchedules!!, it, this)
            }
            fragmentSummaryBinding.scanList?.addItemDecoration(ListDividerDecoration(activity, null))
            fragmentSummaryBinding.scanList?.adapter = scheduleAdapter
        }
        // Schedule history shares schedulePanel with local schedules. Either non-empty list makes
        // the panel visible, and each fills its own list view.
        if (tasks?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.schedulePanel?.visibility = View.VISIBLE
            activity?.let {
                val historyAdapter = ScheduleHistoryAdapter(this, tasks!!, it, this)
                // This decoration uses the non-null activity from `let`, while the other sections
                // pass the nullable field directly.
                fragmentSummaryBinding.taskList?.addItemDecoration(ListDividerDecoration(it, null))

                fragmentSummaryBinding.taskList?.adapter = historyAdapter
            }

        }
        // Outcome changes are shown between the schedule sections and the referral outcome
        // sections.
        showOutcomeChanges()

        if (content?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.contentPanel?.visibility = View.VISIBLE
            activity?.let {
                contentAdapter = OutcomeAdapter(content!!, it, this)
            }
            // Discharge outcomes are shown in contactPanel, and reject outcomes use resultList
            // below. Both use OutcomeAdapter with different data.
            fragmentSummaryBinding.contactPanel?.addItemDecoration(ListDividerDecoration(activity, null))
            fragmentSummaryBinding.contactPanel?.adapter = contentAdapter
        }
        if (results?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.reportHeaderPanel?.visibility = View.VISIBLE
            activity?.let {
                resultAdapter = OutcomeAdapter(results!!, it, this)
            }
            fragmentSummaryBinding.resultList?.addItemDecoration(ListDividerDecoration(activity, null))
            fragmentSummaryBinding.resultList?.adapter = resultAdapter
        }

        if (referralOutcomes?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.labHeaderPanel?.visibility = View.VISIBLE
            activity?.let {
                referralStatusAdapter = ReferralStatusAdapter(referralOutcomes, it, this)
                fragmentSummaryBinding.appointmentList
                        ?.addItemDecoration(ListDividerDecoration(activity, null))
                fragmentSummaryBinding.appointmentList?.adapter = referralStatusAdapter
            }
        }

        if (linkRows?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.linkRowPanel?.visibility = View.VISIBLE
            activity?.let {
                carePlanAdapter = PendingCarePlanAdapter(linkRows!!, it, this)
                fragmentSummaryBinding.referralList?.addItemDecoration(ListDividerDecoration(activity, null))
                fragmentSummaryBinding.referralList?.adapter = carePlanAdapter
            }
        }
        if (links?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.deleteCarePlanPanel?.visibility = View.VISIBLE
            activity?.let {
                careplanSaver = PendingDeleteCarePlanAdapter(links!!, it, this)
                fragmentSummaryBinding.linkList?.addItemDecoration(ListDividerDecoration(activity, null))
                fragmentSummaryBinding.linkList?.adapter = careplanSaver
            }
        }
        if (appointments?.isNotEmpty() == true) {
            fragmentSummaryBinding.sectionHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.appointmentPanel?.visibility = View.VISIBLE
            activity?.let {
                careplanEnder = PendingEndCarePlanAdapter(appointments!!, it, this)
                fragmentSummaryBinding.endCarePlanList?.addItemDecoration(ListDividerDecoration(activity, null))
                fragmentSummaryBinding.endCarePlanList?.adapter = careplanEnder
            }
        }
        // Runs only after every list has been loaded and every section built, so the title and
        // refresh see the final state.
        updateTitle()
        // Called last, after the title update, so it acts on the adapters built above. Sections
        // skipped above leave those adapters null.
        refreshAll()
    }

    companion object Factory {
        /**
         * Arguments are stored under the keys "patientId" and
         * "isInactivePatientAccessConsentRequired". Any code reading them must use exactly these
         * keys.
         */
        fun newInstance(patientId: Int, isInactivePatientAccessConsentRequired: Boolean): SummaryFragment {
            val summaryFragment = SummaryFragment()
            val bundle = Bundle()
            bundle.putInt("patientId", patientId)
            bundle.putBoolean("isInactivePatientAccessConsentRequired", isInactivePatientAccessConsentRequired)
            summaryFragment.arguments = bundle
            return summaryFragment
        }
    }
}
