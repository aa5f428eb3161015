/*
 * Shows one patient's summary: sections read from CareRecordCache, plus a pending-changes panel of
 * locally stored items read from a CareRecordStore. onAttach keeps the hosting CareRecordActivity,
 * and onCreate reads the patient id and consent flag from the arguments. onViewCreated then loads
 * the cached sections and every pending list, builds an adapter for each non-empty pending list,
 * and finishes with updateTitle and refreshAll, which derive and bind the summary sub-lists. Row
 * taps come back through onItemSelected to open editors. Deletions go from onItemChanged through
 * showDeleteWarning to onDeleteConfirmed, which removes the record, trims the adapter and calls
 * updateSectionVisibility to reload that list, hide empty panels and recount.
 * ResourceConstants.label is shared state: it is set before leaving the screen, read in onResume
 * to move focus back to a list, and cleared in onDetach.
 */
package com.beltalia.emismobile.carerecord.summary

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.adapters2.ChangeServiceAdapter
import com.beltalia.emismobile.carerecord.adapters2.DeleteConsultationAdapter
import com.beltalia.emismobile.carerecord.adapters2.ConsentListAdapter
import com.beltalia.emismobile.carerecord.adapters2.MedicationAdapter
import com.beltalia.emismobile.carerecord.adapters2.OutcomeAdapter
import com.beltalia.emismobile.carerecord.adapters2.PendingReferralAdapter
import com.beltalia.emismobile.carerecord.adapters2.PendingTaskAdapter
import com.beltalia.emismobile.carerecord.adapters2.ReferralStatusAdapter
import com.beltalia.emismobile.carerecord.adapters2.ScheduleAdapter
import com.beltalia.emismobile.carerecord.adapters.MedicationsAdapter
import com.beltalia.emismobile.carerecord.allergy.list.AllergyListAdapter
import com.beltalia.emismobile.carerecord.binding.CareRecordScreenBinding
import com.beltalia.emismobile.carerecord.careplan.adapter.PendingCarePlanAdapter
import com.beltalia.emismobile.carerecord.careplan.adapter.PendingDeleteCarePlanAdapter
import com.beltalia.emismobile.carerecord.careplan.adapter.PendingEndCarePlanAdapter
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.diary.adapter.DiaryEntryAdapter
import com.beltalia.emismobile.carerecord.healthstatus.HealthStatusAdapter
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.problems.list.ProblemListAdapter
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DiaryEntry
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
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.adapters2.ConsultationAdapter
import com.beltalia.emismobile.carerecord.adapters2.PatientScheduleAdapter
import com.beltalia.emismobile.framework.util.SlotStatusLabels
import com.beltalia.emismobile.resources.DividerItemDecoration
import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.MedicationType
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.CustomLinearLayoutManager
import com.beltalia.emismobile.resources.ResourceConstants
import android.text.TextUtils
import com.beltalia.emismobile.carerecord.consentreason.dialog.ConsentReasonDialogFragment
import com.beltalia.emismobile.carerecord.consultation.view.ConsultationDetailDialog
import com.beltalia.emismobile.carerecord.adapters2.ServiceScheduleAdapter
import com.beltalia.emismobile.entities.AppointmentCategory
import com.beltalia.emismobile.entities.AppointmentInformation
import com.beltalia.emismobile.entities.ProblemType
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.entities.PendingSectionType
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.CareRecordResources.Strings
import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds
import com.beltalia.emismobile.carerecord.addmedication.AddMedicationFragment
import com.beltalia.emismobile.carerecord.addschedule.AddAppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.addtask.AddTaskFragment
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlanFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanPagerFragment
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.viewmodel.AdminOutcomeViewModel
import com.beltalia.emismobile.carerecord.inboundreferral.InboundReferralFragment
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.PatientOutcomeParams
import com.beltalia.emismobile.entities.ServiceAndStates
import com.beltalia.emismobile.entities.enums.PatientOutcomeEnum
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.google.android.material.snackbar.Snackbar
import java.io.File
import com.beltalia.emismobile.carerecord.history.view.CareRecordHistoryFragment
import com.beltalia.emismobile.entities.SharedOrgListener
import android.text.SpannableStringBuilder
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.util.DateFormatter
import com.beltalia.emismobile.carerecord.consultation.photos.ConsultationAdapter as ConsultationListAdapter

// Patient summary screen; built through newInstance with the patient id and
// whether consent is needed to access an inactive patient.
class SummaryFragment : Fragment(), View.OnClickListener, ItemSelectionListener, HistoryCountListener, DeleteWarningFragment.DeleteConfirmListener, SwipeLayout.SwipeListener {
    /**
     * Set only when the activity holds a slot and the store returns a status for it. It shows
     * scanPanel, counts as a single pending item, and goes back to null in the SlotStatus branch
     * of updateSectionVisibility.
     */
    private var slotStatus: LocalSlotStatus? = null
    private var allergies: List<Allergy>? = null
    /**
     * Holds the ACUTE entries and medications holds the REPEAT and REPEATDISPENSING ones. Both are
     * rebuilt by splitMedications; an entry of any other type lands in neither list.
     */
    private var activeMedications: ArrayList<MedicationEntry>? = null
    private var medications: ArrayList<MedicationEntry>? = null
    /**
     * The raw cached problems. groupProblems splits them into problems (ACTIVE) and problemHistory
     * (SIGNIFICANTPAST); entries of other categories are dropped.
     */
    private var problemEntries: List<ProblemsEntry>? = null
    private var problems: ArrayList<ProblemsEntry>? = null
    private var problemHistory: ArrayList<ProblemsEntry>? = null
    private var diaryEntries: List<DiaryEntry>? = null
    private var consultations: List<Consultation>? = null
    /**
     * The subset of diaryEntries that AppUtils.isDueWithinSixWeeks accepts, built by
     * filterDiaryEntries and shown by updateDiaryAndAppointments.
     */
    private var dueDiaryEntries: ArrayList<DiaryEntry>? = null
    private var healthStatuses: List<HealthStatus>? = null
    /**
     * The first consultation authored by the activity's currentUser. selectRecentConsultations
     * only looks for one while this is null, so once found it is kept across later refreshAll
     * calls.
     */
    private var selectedConsultation: Consultation? = null
    /**
     * At most three consultations for the recent list, filled by selectRecentConsultations and
     * bound to noteList by refreshConsultations.
     */
    private var consultationList: ArrayList<Consultation>? = null
    /**
     * Assigned in onAttach by casting the context. Most code here checks it for null before
     * showing dialogs, fragments or snackbars, so a null value makes those calls do nothing.
     */
    private var careRecordActivity: CareRecordActivity? = null
    /**
     * Set by updateCounts to the text written into countLabel. onClick compares it with the tab
     * title to decide whether "view all" means problems.
     */
    private var problemsHeading: String? = null
    private var patientId = 0
    private var problemsAdapter: ProblemListAdapter? = null
    private var problemHistoryAdapter: ProblemListAdapter? = null
    private var activeMedicationAdapter: MedicationsAdapter? = null
    private var inactiveMedicationAdapter: MedicationsAdapter? = null
    private var allergyAdapter: AllergyListAdapter? = null
    private var diaryAdapter: DiaryEntryAdapter? = null
    private var consultationListAdapter: ConsultationListAdapter? = null
    private var healthStatusAdapter: HealthStatusAdapter? = null
    private var schedules: List<PatientSchedule>? = null
    private var localSchedules: ArrayList<LocalPatientSchedule>? = null
    private var patientSchedules: ArrayList<PatientSchedule>? = null
    private var scheduleAdapter: ScheduleAdapter? = null
    private var pagerFragment: CareRecordPagerFragment? = null
    private var localConsultations: ArrayList<LocalConsultation>? = null
    private var tasks: ArrayList<LocalTask>? = null
    private var localMedications: ArrayList<LocalMedication>? = null
    private var consentAdapter: ConsentListAdapter? = null
    private var consents: ArrayList<PatientConsent>? = null
    /**
     * Created in onViewCreated. Before that every presenter?. call returns null or does nothing,
     * so the pending lists stay null.
     */
    private var presenter: CareRecordStore? = null
    private var inboundReferralAdapter: PendingReferralAdapter? = null
    private var inboundReferrals: ArrayList<LocalInboundReferral>? = null
    private var taskAdapter: PendingTaskAdapter? = null
    private var medicationAdapter: MedicationAdapter? = null
    private var changeServiceAdapter: ChangeServiceAdapter? = null
    private var changeServices: ArrayList<LocalPatientOutcomeChangeService>? = null
    private var dischargeAdapter: OutcomeAdapter? = null
    private var rejectReferralOutcomes: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
    private var dischargeOutcomes: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
    private var rejectReferralAdapter: OutcomeAdapter? = null
    private var consultationAdapter: ConsultationAdapter? = null
    private var deleteConsultationAdapter: DeleteConsultationAdapter? = null
    private var deleteConsultations: ArrayList<LocalDeleteConsultation>? = null
    private var carePlanAdapter: PendingCarePlanAdapter? = null
    private var endCarePlanAdapter: PendingEndCarePlanAdapter? = null
    private var deleteCarePlanAdapter: PendingDeleteCarePlanAdapter? = null
    private var carePlans: ArrayList<LocalCarePlan>? = null
    private var endCarePlans: ArrayList<LocalEndCarePlan>? = null
    private var deleteCarePlans: ArrayList<LocalDeleteCarePlan>? = null
    private var referralStatusAdapter: ReferralStatusAdapter? = null
    private var referralStatuses: ArrayList<LocalReferralStatus>? = null
    private var consultation: LocalConsultation? = null
    private var patientConsent: PatientConsent? = null
    /**
     * Read from the arguments in onCreate and passed to ConsentReasonDialogFragment each time a
     * consent is opened.
     */
    private var inactiveAccessConsentRequired = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is tracked only while the fragment is attached to an activity.
        if (activity != null) {
            AnalyticsHelper.trackScreen(activity as Activity, "PatientSummary Screen")
        }
        // requireArguments throws IllegalStateException when no bundle was set. newInstance always
        // sets both keys; a bundle built elsewhere without them gives 0 and false.
        patientId = requireArguments().getInt("patientId")
        inactiveAccessConsentRequired = requireArguments().getBoolean("isInactivePatientAccessConsentRequired")
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The lateinit binding is first set here. Any method that touches it before onCreateView
        // runs throws UninitializedPropertyAccessException.
        fragmentSummaryBinding = CareRecordScreenBinding.bind(inflater.inflate(R.layout.fragment_summary, container, false))
        return fragmentSummaryBinding.rootLayout
    }
    companion object Factory {
        /**
         * The bundle keys written here must match the ones onCreate reads, or onCreate falls back
         * to 0 and false.
         */
        fun newInstance(patientId: Int, isInactivePatientAccessConsentRequired: Boolean): SummaryFragment {
            val summaryFragment = SummaryFragment()
            val arguments = Bundle()
            arguments.putInt("patientId", patientId)
            arguments.putBoolean("isInactivePatientAccessConsentRequired", isInactivePatientAccessConsentRequired)
            summaryFragment.arguments = arguments
            return summaryFragment
        }
    }
    private lateinit var fragmentSummaryBinding: CareRecordScreenBinding
    /**
     * The raw cached medications. splitMedications sorts them by medicationId, and updateCounts
     * shows their total.
     */
    private var medicationEntries: List<MedicationEntry>? = null
    // Loads the patient's pending items and shows a section for each non-empty list.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // True only when the activity is present and showSharedData is false. With no activity
        // this gives false, and loadData passes the flag to every cache getter.
        val sharedDataHidden = careRecordActivity?.showSharedData == false

        // A new store is created each time the view is created, so every pending list below is
        // read again whenever the view is rebuilt.
        presenter = GsonProvider.create()
        // The safe-typed cast yields null when there is no parent, but it throws
        // ClassCastException if the parent is some other fragment type.
        pagerFragment = parentFragment as CareRecordPagerFragment?
        loadData(sharedDataHidden)
        presenter?.let { store ->
            patientConsent = store.getPatientConsent(patientId)
            // filterNotNullTo drops null rows. When the store returns null the field stays null,
            // so the later size == 0 checks treat the list as neither empty nor non-empty.
            localConsultations = store.getLocalConsultations(patientId)?.filterNotNullTo(ArrayList())
            tasks = store.getLocalTasks(patientId)?.filterNotNullTo(ArrayList())
            val slot = careRecordActivity?.slot
            // The slot status is read only when the activity holds a slot; otherwise it stays null
            // and scanPanel is not shown.
            slotStatus = if (slot == null) null else store.getSlotStatus(slot.slotId)
            localMedications = store.getLocalMedications(patientId)?.filterNotNullTo(ArrayList())
            localSchedules = store.getLocalSchedules(patientId)?.filterNotNullTo(ArrayList())
            patientSchedules = store.getScheduleHistory(patientId)?.filterNotNullTo(ArrayList())
            consents = store.getPatientConsents(patientId)?.filterNotNullTo(ArrayList())
            // Assigned as returned, with no null-row filtering, unlike the lists around it.
            changeServices = store.getLocalOutcomeChanges(patientId)
            // Discharge and reject-referral outcomes come from the same query and are split by the
            // string passed as the outcome type.
            dischargeOutcomes = store.getReferralOutcomes(patientId,
                    getString(R.string.pa_outcome_discharge))
            rejectReferralOutcomes = store.getReferralOutcomes(patientId,
                    getString(R.string.reject_referral))
            // Schedules come from the cache, not the store. updateSchedules and
            // updateScheduleCount use them, and countPendingItems does not count them.
            schedules = CareRecordCache.getPatientSchedules(patientId)
            inboundReferrals = store.getInboundReferrals(patientId)?.filterNotNullTo(ArrayList())
            referralStatuses = store.getReferralStatuses(patientId)?.filterNotNullTo(ArrayList())
            deleteCarePlans = store.getDeletedCarePlans(patientId)?.filterNotNullTo(ArrayList())
            deleteConsultations = store.getDeletedConsultations(patientId)?.filterNotNullTo(ArrayList())
            endCarePlans = store.getEndedCarePlans(patientId)?.filterNotNullTo(ArrayList())
            carePlans = store.getLocalCarePlans(patientId)?.filterNotNullTo(ArrayList())
        }

        careRecordActivity?.updateAllergyIcon()
        // Layout managers are set here, and the click and swipe listeners are attached, before any
        // section below binds an adapter to a list.
        initViews()

        // The slot-status row opens the pending header and shows its label. The icon is shown and
        // made clickable only when the status carries an error message.
        if (slotStatus != null) {
            fragmentSummaryBinding.linkHeaderPanel.visibility = View.VISIBLE
            // Every pending section that has items sets this tag. updateSectionVisibility clears
            // it to "" when every pending list is empty.
            fragmentSummaryBinding.imageLabel.tag = "sticky"
            fragmentSummaryBinding.scanPanel.visibility = View.VISIBLE

            slotStatus?.newStatus?.let {
                // The label is set only when newStatus is non-null; otherwise it keeps its
                // previous text.
                fragmentSummaryBinding.swipeActionLabel.text = SlotStatusLabels.getSlotStatusText(it)
            }
            if (slotStatus?.errorMessage != null) {
                fragmentSummaryBinding.videoIcon.setOnClickListener(this)
                careRecordActivity?.let {
                    // The error tint needs a Context, so it is applied only while the activity is
                    // known. The icon is made visible either way.
                    fragmentSummaryBinding.videoIcon
                            .setColorFilter(ContextCompat.getColor(it, R.color.slot_status_error))
                }
                fragmentSummaryBinding.videoIcon.visibility = View.VISIBLE
            } else
                fragmentSummaryBinding.videoIcon.visibility = View.GONE
        }
        // This must run after patientConsent has been read above; with no consent, or empty notes,
        // nothing is shown.
        showConsentReason()
        // A null or empty consent list leaves recallPanel in its layout state, and consentAdapter
        // is never created.
        if (consents?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.recallPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                // The adapter exists only when the activity is attached. Otherwise the list below
                // is given a null adapter and shows nothing, although the panel is visible.
                consentAdapter = ConsentListAdapter(consents!!, it, this)
            }
            fragmentSummaryBinding.recallList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
            fragmentSummaryBinding.recallList?.adapter = consentAdapter
        }
        if (localConsultations?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel.tag = "sticky"
            fragmentSummaryBinding.linkPanel.visibility = View.VISIBLE
            careRecordActivity?.let {
                // Local consultations go in letterList. Pending consultation deletes go in
                // contactList below, and both share linkPanel.
                consultationAdapter = ConsultationAdapter(localConsultations, it, this)
            }
            fragmentSummaryBinding.letterList.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
            fragmentSummaryBinding.letterList.adapter = consultationAdapter
        }
        if (deleteConsultations?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel.tag = "sticky"
            fragmentSummaryBinding.linkPanel.visibility = View.VISIBLE
            careRecordActivity?.let {
                deleteConsultationAdapter = DeleteConsultationAdapter(deleteConsultations, it, this)
            }
            fragmentSummaryBinding.contactList
                    ?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
            fragmentSummaryBinding.contactList?.adapter = deleteConsultationAdapter
        }
        if (tasks?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.taskPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                // Unlike most sections here, the task list gets its decoration and adapter only
                // inside the activity check.
                taskAdapter = PendingTaskAdapter(tasks as ArrayList<LocalTask>, it, this)
                fragmentSummaryBinding.imageList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
                fragmentSummaryBinding.imageList?.adapter = taskAdapter
            }
        }
        if (inboundReferrals?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.reportPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                inboundReferralAdapter = PendingReferralAdapter(inboundReferrals, it, this)
                fragmentSummaryBinding.reportList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
                fragmentSummaryBinding.reportList?.adapter = inboundReferralAdapter
            }
        }
        if (localMedications?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.immunisationPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                medicationAdapter = MedicationAdapter(localMedications!!, it, this)
            }
            fragmentSummaryBinding.diaryList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
            fragmentSummaryBinding.diaryList?.adapter = medicationAdapter

        }
        if (localSchedules?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.schedulePanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                // Local schedules go in scanList and schedule history goes in taskList. Both share
                // schedulePanel, which is hidden only when both lists are loaded and empty.
                scheduleAdapter = ScheduleAdapter(localSchedules!!, it, this)
            }
            fragmentSummaryBinding.scanList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
            fragmentSummaryBinding.scanList?.adapter = scheduleAdapter
        }
        if (patientSchedules?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.schedulePanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                // This adapter is kept only as a local variable, so later deletes and reloads
                // never reach it directly.
                val historyAdapter = PatientScheduleAdapter(this, patientSchedules!!, it, this)
                fragmentSummaryBinding.taskList?.addItemDecoration(DividerItemDecoration(it, null))

                fragmentSummaryBinding.taskList?.adapter = historyAdapter
            }

        }
        // Change-service outcomes are shown through the same helper that loadData() calls, so the
        // panel is set up the same way in both places.
        showOutcomeChanges()

        if (dischargeOutcomes?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.contentPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                dischargeAdapter = OutcomeAdapter(dischargeOutcomes!!, it, this)
            }
            // Discharge outcomes are shown in contentList, and reject outcomes use resultList
            // below. Both use OutcomeAdapter with different data.
            fragmentSummaryBinding.contentList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
            fragmentSummaryBinding.contentList?.adapter = dischargeAdapter
        }
        if (rejectReferralOutcomes?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.reportHeaderPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                rejectReferralAdapter = OutcomeAdapter(rejectReferralOutcomes!!, it, this)
            }
            fragmentSummaryBinding.resultList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
            fragmentSummaryBinding.resultList?.adapter = rejectReferralAdapter
        }

        if (referralStatuses?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.labHeaderPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                // Referral statuses are bound only while the activity is attached, like the task
                // list.
                referralStatusAdapter = ReferralStatusAdapter(referralStatuses, it, this)
                fragmentSummaryBinding.appointmentList
                        ?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
                fragmentSummaryBinding.appointmentList?.adapter = referralStatusAdapter
            }
        }

        if (carePlans?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.linkRowPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                carePlanAdapter = PendingCarePlanAdapter(carePlans!!, it, this)
                fragmentSummaryBinding.referralList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
                fragmentSummaryBinding.referralList?.adapter = carePlanAdapter
            }
        }
        if (deleteCarePlans?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.deleteCarePlanPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                deleteCarePlanAdapter = PendingDeleteCarePlanAdapter(deleteCarePlans!!, it, this)
                fragmentSummaryBinding.linkList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
                fragmentSummaryBinding.linkList?.adapter = deleteCarePlanAdapter
            }
        }
        if (endCarePlans?.isNotEmpty() == true) {
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.VISIBLE
            fragmentSummaryBinding.imageLabel?.tag = "sticky"
            fragmentSummaryBinding.appointmentPanel?.visibility = View.VISIBLE
            careRecordActivity?.let {
                endCarePlanAdapter = PendingEndCarePlanAdapter(endCarePlans!!, it, this)
                fragmentSummaryBinding.endCarePlanList?.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
                fragmentSummaryBinding.endCarePlanList?.adapter = endCarePlanAdapter
            }
        }
        // The count in the pending header is taken after every pending list above has been loaded.
        updateTitle()
        // The cached sections are derived and bound after the pending panel.
        refreshAll()
    }
    /**
     * The flag is passed unchanged to each cache getter. getAllergies also gets a fixed false as
     * its third argument.
     */
    private fun loadData(account: Boolean) {
        problemEntries = CareRecordCache.getProblems(patientId, account)
        medicationEntries = CareRecordCache.getMedications(patientId, account)
        allergies = CareRecordCache.getAllergies(patientId, account, false)
        diaryEntries = CareRecordCache.getDiaryEntries(patientId, account)
        consultations = CareRecordCache.getConsultations(patientId, account)
        healthStatuses = CareRecordCache.getHealthStatuses(patientId, account)
    }
    /**
     * Each heading is built as resource text, " (", the list size and ')'. For example, 4 problem
     * entries give "Problems (4)" if the resource reads "Problems". A null list leaves its label's
     * text unchanged, and each `!!` throws if that label is absent from the binding.
     */
    private fun updateCounts() {
        if (problemEntries != null) {
            // The problems heading is stored as well as shown, because onClick compares the tab
            // title against it.
            problemsHeading = (AppUtils.getStringResource(R.string.problems) + " (").toString() + problemEntries
                ?.size + ')'
            fragmentSummaryBinding.countLabel!!.text = problemsHeading
        }
        // The schedule count has its own method so that reloadSchedules can refresh it without
        // redoing the other headings.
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
        if (consultations != null) {
            fragmentSummaryBinding.subtitleLabel!!.text = (AppUtils.getStringResource(R.string.consultations) + " (").toString() + consultations
                ?.size + ')'
        }
        if (healthStatuses != null) {
            fragmentSummaryBinding.statusLabel!!.text = (AppUtils.getStringResource(R.string.health_status) + " (").toString() + healthStatuses
                ?.size + ')'
        }
    }
    private fun updateScheduleCount() {
        if (schedules != null) {
            fragmentSummaryBinding.contentLabel!!.text = (AppUtils.getStringResource(R.string.schedules) + " (").toString() + schedules?.size + ')'
        }
    }
    override fun onResume() {
        super.onResume()
        // The keyboard is hidden with a delay on return, because this screen is often reached by
        // going back from an editor that used it.
        AppUtils.hideKeyboardDelayed(getView())
        careRecordActivity?.setHeaderExpanded(false)
        getView()
        // initViews runs on every resume. It gives each list a new layout manager and attaches the
        // click and swipe listeners again.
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

        // Runs after focus is moved, so the parent's slot count is refreshed every time this
        // screen returns to the foreground.
        pagerFragment?.syncSlotCount()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if this fragment is attached to any other activity
        // type.
        careRecordActivity = context as CareRecordActivity
    }
    override fun onStop() {
        super.onStop()
    }
    override fun onDetach() {
        super.onDetach()
        // The shared label is cleared so that a later summary screen does not restore focus to
        // this one's last section.
        ResourceConstants.label = ""
    }
    private fun initViews() {

        CustomLinearLayoutManager(requireContext().applicationContext)
        // One layout manager per list, because a RecyclerView layout manager cannot be shared
        // between lists.
        val itemsLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(requireContext())
        val medicationsLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(requireContext())
        val allergyLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(requireContext())
        val historyLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(requireContext())
        val attachmentsLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(requireContext())
        val notesLayoutManager: RecyclerView.LayoutManager = CustomLinearLayoutManager(requireContext())
        val problemsLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(requireContext())
        // recallList's layout manager uses the application context, as observationList's does
        // below. That one gets a null context when the activity is not set.
        val recallLayoutManager: RecyclerView.LayoutManager =
            CustomLinearLayoutManager(requireContext().applicationContext)

        // All these views route their taps to onClick, which tells them apart by view id.
        fragmentSummaryBinding.referralLabel!!.setOnClickListener(this)
        fragmentSummaryBinding.summaryContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.toolbarContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.searchContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.filterContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.detailContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.sortContainer!!.setOnClickListener(this)
        fragmentSummaryBinding.eventContainer!!.setOnClickListener(this)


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

        // This fragment is added as a swipe listener, but all of its SwipeListener callbacks are
        // empty.
        fragmentSummaryBinding.swipeLayout!!.addSwipeListener(this)
        fragmentSummaryBinding.videoLabel!!.setOnClickListener(this)

        setupSurfaceClick()
    }
    override fun onDestroy() {
        super.onDestroy()
    }
    // Sorts the medications into the acute list and the repeat / repeat dispensing list
    private fun splitMedications() {
        // Both lists are replaced, not cleared, so the adapters from a previous refresh keep their
        // old list objects until setMedications passes the new ones.
        activeMedications = ArrayList<MedicationEntry>()
        medications = ArrayList<MedicationEntry>()
        val entries = medicationEntries
        // A null medicationEntries leaves both lists empty, and refreshMedications then shows the
        // two "none" labels.
        if (entries != null) {
            for (m in entries) {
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
    /**
     * The first call with allergies creates the adapter. Later calls re-attach it to historyList
     * and pass it the new list.
     */
    private fun updateAllergies() {
        if (allergies?.isNotEmpty() == true) {
            if (allergyAdapter != null) {
                fragmentSummaryBinding.historyList.adapter = allergyAdapter
                allergies?.let { allergyAdapter?.updateAllergies(it) }
            } else {
                allergies?.let {
                    allergyAdapter = AllergyListAdapter(it, careRecordActivity, false)
                    fragmentSummaryBinding.historyList?.adapter = allergyAdapter
                }
            }
        } else {
            // The empty branch only hides historyList and shows reviewLabel. The non-empty
            // branches do not change either view's visibility.
            fragmentSummaryBinding.historyList?.visibility = View.GONE
            fragmentSummaryBinding.reviewLabel?.visibility = View.VISIBLE
        }
    }
    private fun updateDiaryAndAppointments() {
        if (dueDiaryEntries?.isNotEmpty() == true) {
            if (diaryAdapter != null) {
                // The decoration is added only when none is present, so repeated refreshes do not
                // stack divider lines.
                if (fragmentSummaryBinding.attachmentList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.attachmentList.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
                }

                fragmentSummaryBinding.attachmentList.adapter = diaryAdapter
                dueDiaryEntries?.let { diaryAdapter?.updateEntries(it) }
            } else {
                // On first creation the divider is added without checking the decoration count.
                fragmentSummaryBinding.attachmentList.addItemDecoration(DividerItemDecoration(careRecordActivity, null))
                diaryAdapter = DiaryEntryAdapter(dueDiaryEntries, careRecordActivity)
                fragmentSummaryBinding.attachmentList.adapter = diaryAdapter
            }
        } else {
            fragmentSummaryBinding.attachmentList.visibility = View.GONE
            fragmentSummaryBinding.reviewDateLabel.visibility = View.VISIBLE
        }
        // Update appointments
        val futureAppointments = presenter?.getAppointments(patientId, AppointmentCategory.FUTURE)

        if (!futureAppointments.isNullOrEmpty()) {
            // The `!!` throws NullPointerException if the first list element is null.
            val appt: AppointmentInformation = futureAppointments[0]!!

            fragmentSummaryBinding.noteDateLabel.visibility = View.VISIBLE
            fragmentSummaryBinding.noteHeaderPanel.visibility = View.VISIBLE
            // The author text reads sessionOwners, then " at ", then the start time converted from
            // "yyyy-MM-dd HH:mm:ss" to "dd-MMM-yyyy HH:mm". The title label shows the same start
            // time as "dd-MMM-yyyy" only.
            var authorText = "${appt.sessionOwners}"
            authorText += " at "
            authorText += DateTimeUtils.reformatDate(appt.startDateTime, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy HH:mm")

            fragmentSummaryBinding.noteAuthorLabel.text = authorText
            careRecordActivity?.let {
                fragmentSummaryBinding.noteAuthorLabel.setTextColor(ContextCompat.getColor(it, R.color.appointment_text))
            }
            fragmentSummaryBinding.noteTitleLabel.text = DateTimeUtils.reformatDate(appt.startDateTime, "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy")
        }
    }
    private fun updateSchedules() {
        val user = UserSessionCache.getUser()

        // The schedules section is shown only when the current user's session has a token.
        // Otherwise the container, the list and the empty label are all hidden.
        if (AppUtils.hasSessionToken(user?.session)) {
            fragmentSummaryBinding.eventContainer.visibility = View.VISIBLE
            fragmentSummaryBinding.eventList.visibility = View.VISIBLE

            // A null or empty schedules list shows dueLabel in place of the list.
            if (schedules?.isNotEmpty() != true) {
                fragmentSummaryBinding.dueLabel.visibility = View.VISIBLE
                fragmentSummaryBinding.eventList.visibility = View.GONE
            } else {
                fragmentSummaryBinding.dueLabel.visibility = View.GONE

                careRecordActivity?.let {
                    // A new adapter is built on every call, so the list always reflects the latest
                    // schedules value.
                    fragmentSummaryBinding.eventList.adapter = ServiceScheduleAdapter(schedules, it)
                }
            }
        } else {
            fragmentSummaryBinding.eventContainer.visibility = View.GONE
            fragmentSummaryBinding.eventList.visibility = View.GONE
            fragmentSummaryBinding.dueLabel.visibility = View.GONE
        }
    }
    private fun updateHealthStatuses() {
        // attachmentPanel is made visible only when the adapter is first built. Later calls reuse
        // the adapter and leave the panel's visibility as it is.
        if (healthStatuses?.isNotEmpty() == true) {
            healthStatuses?.let { statuses ->
                if (healthStatusAdapter != null) {
                    fragmentSummaryBinding.problemList.adapter = healthStatusAdapter
                    healthStatusAdapter?.updateHealthStatuses(statuses)
                } else {
                    healthStatusAdapter = HealthStatusAdapter(statuses, careRecordActivity, false, this@SummaryFragment)
                    fragmentSummaryBinding.attachmentPanel.visibility = View.VISIBLE
                    fragmentSummaryBinding.problemList.adapter = healthStatusAdapter
                }
            }
        } else {
            // With no health statuses both the panel and the list are hidden, and
            // reviewStatusLabel is shown.
            fragmentSummaryBinding.attachmentPanel.visibility = View.GONE
            fragmentSummaryBinding.problemList.visibility = View.GONE
            fragmentSummaryBinding.reviewStatusLabel.visibility = View.VISIBLE
        }
    }
    /**
     * Taps are told apart by view id. Most branches set ResourceConstants.label and then ask the
     * parent pager to switch to the tab whose title matches a string resource.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.allergies_title) {
            showAllergies()
        } else if (v.id == R.id.view_all) {
            // Opens the section whose heading matches the current tab title
            if (getTabTitle() == problemsHeading) {
                ResourceConstants.label = "P"
                val message = resources.getString(R.string.problems)
                setParentTitle(message)
            } else if (getTabTitle() == fragmentSummaryBinding.typeLabel?.text) {
                showMedications()
            } else if (getTabTitle() == fragmentSummaryBinding.titleLabel?.text) {
                showAllergies()
            } else if (getTabTitle() == fragmentSummaryBinding.dateLabel?.text) {
                showDiary()
            } else if (getTabTitle() == fragmentSummaryBinding.subtitleLabel?.text) {
                showConsultations()
            } else if (getTabTitle() == fragmentSummaryBinding.statusLabel?.text) {
                showHealthStatuses()
            }
        } else if (v.id == R.id.medications_title) {
            showMedications()
        } else if (v.id == R.id.diary_title) {
            showDiary()
        } else if (v.id == R.id.schedules_title) {
            ResourceConstants.label = "SH"
            val message = resources.getString(R.string.schedules)
            setParentTitle(message)
        } else if (v.id == R.id.consultations_title) {
            showConsultations()
        } else if (v.id == R.id.health_status_title) {
            showHealthStatuses()
        } else if (v.id == R.id.last_consultation) {
            // The label is set before the dialog opens so that onResume can focus noteList when
            // the screen comes back.
            ResourceConstants.label = "C"

            if (careRecordActivity != null) {
                // selectedConsultation may be null here when the user has no consultation in the
                // list; it is passed to the dialog as it is.
                val detailDialog = ConsultationDetailDialog.newInstance(selectedConsultation)
                careRecordActivity?.showDialogFragment(detailDialog, "Consultation_Detail")
            }
        } else if (v.id == R.id.patient_consent) {
            // open consent detail
            openPatientConsent(patientConsent)
        } else if (v.id == R.id.pending_delete) {
            val title = AppUtils.getStringResource(R.string.delete_pending_title)
            val message = AppUtils.getStringResource(R.string.delete_pending_message)

            // Position 0 and the current slot status go to the warning dialog. onDeleteConfirmed
            // acts on a LocalSlotStatus only while slotStatus is still set, and ignores a null
            // item.
            showDeleteWarning(title, message, 0, slotStatus)
        } else if (v.id == R.id.pending_error) {
            val errorMessage = slotStatus?.errorMessage
            // TextUtils.isEmpty is true for both null and "", so the sync error is shown only when
            // there is actual message text.
            if (!TextUtils.isEmpty(errorMessage)) {
                careRecordActivity?.showSyncError(errorMessage)
            }
        }

    }
    private fun openPatientConsent(patientConsent: PatientConsent?) {
        if (careRecordActivity != null) {
            // The consent may be null, for example when opened from the patient_consent view with
            // no stored consent. The dialog also gets the inactive-access flag from the arguments.
            val consentDialog = ConsentReasonDialogFragment.newInstance(patientConsent, inactiveAccessConsentRequired)
            careRecordActivity?.showDialogFragment(consentDialog, "PatientConsent_Detail")
        }
    }
    /**
     * Each show* helper sets the label that onResume uses to focus a list, then selects the pager
     * tab by its localized title. The title must equal the pager's tab title exactly for the
     * switch to happen.
     */
    private fun showMedications() {
        ResourceConstants.label = "M"
        val message = resources.getString(R.string.medications)
        setParentTitle(message)
    }
    private fun showAllergies() {
        ResourceConstants.label = "A"
        val message = resources.getString(R.string.allergies)
        setParentTitle(message)
    }
    private fun showDiary() {
        ResourceConstants.label = "D"
        val message = resources.getString(R.string.diary)
        setParentTitle(message)
    }
    private fun showConsultations() {
        ResourceConstants.label = "C"
        val message = resources.getString(R.string.consultations)
        setParentTitle(message)
    }
    private fun showHealthStatuses() {
        ResourceConstants.label = "H"
        val message = resources.getString(R.string.health_status)
        setParentTitle(message)
    }
    private fun getTabTitle(): String {
        // When countLabel is null, the safe call yields null and toString() returns the text
        // "null", which matches no heading.
        return fragmentSummaryBinding.countLabel?.text.toString()
    }
    // Splits the problem entries into active and significant past problems
    private fun groupProblems() {
        problems = ArrayList()
        problemHistory = ArrayList()

        problemEntries?.forEach { entry ->
            val category = entry.category
            if (category == ProblemType.ACTIVE.value) {
                problems?.add(entry)
            } else if (category == ProblemType.SIGNIFICANTPAST.value) {
                problemHistory?.add(entry)
            }
        }
    }
    // set recent consult consultations and detail for display
    private fun selectRecentConsultations() {

        // holds all displayable consultations
            consultationList = ArrayList<Consultation>()

        // A null or empty consultations list leaves consultationList empty, so
        // refreshConsultations shows signoffDateLabel.
        if(consultations!= null && consultations!!.size > 0){
            val size = consultations!!.size

            var outerCount = 0

            while(outerCount< size){

                var consultation: Consultation?
                consultation = consultations!![outerCount]
                // examine for display
                // count
                var count = 0
                count = consultationList?.size ?: 0

                // firstly if is current user consultation
                if((selectedConsultation == null)){

                    // is user consultation
                    if(consultation?.author == careRecordActivity?.currentUser){
                        selectedConsultation = consultation
                    }else{
                        if((count < 3) && consultation != null) {
                            consultationList!!.add(consultation)
                        }
                    }

                }else{
                    if((count < 3) && consultation != null){
                        consultationList!!.add(consultation)
                    }
                }

                // ah, just for safe count value
                count = consultationList!!.size
                // The loop ends early only when both three consultations are listed and one is
                // selected. Otherwise it scans the whole list, keeping the list at three at most.
                if((count >=3) && (selectedConsultation != null)) {
                    break
                }
                outerCount++

            }
        }

    }
    // this method filters all diary entries for ones that are due
    private fun filterDiaryEntries() {
        if (diaryEntries != null) {

            // Rebuilt only when diaryEntries is non-null. Otherwise the previous dueDiaryEntries is
            // kept.
            dueDiaryEntries = ArrayList<DiaryEntry>()

            var i = 0
            while (i < diaryEntries!!.size) {
                val diaryEntry = diaryEntries!!.get(i)

                if (AppUtils.isDueWithinSixWeeks(diaryEntry.status)) {
                    dueDiaryEntries?.add(diaryEntry)
                }

                i++
            }
        }
    }
    // show change services to called summary window for display
    private fun showOutcomeChanges(){
        if(changeServices != null && !changeServices!!.isEmpty()) {
            fragmentSummaryBinding.linkHeaderPanel?.setVisibility(View.VISIBLE)
            // sticky header
            fragmentSummaryBinding.imageLabel?.tag = "sticky"

            fragmentSummaryBinding.labPanel?.visibility = View.VISIBLE

            careRecordActivity?.apply {
                // Inside apply, `this` is the activity. That is why the adapter's listener has to
                // be written as this@SummaryFragment.
                changeServiceAdapter = ChangeServiceAdapter(changeServices!!, this, this@SummaryFragment)

                val replyList: EmisRecyclerView? = fragmentSummaryBinding.labList
                replyList?.addItemDecoration(DividerItemDecoration(this, null))
                replyList?.adapter = changeServiceAdapter
            }

        }
    }
    /**
     * Does nothing when there is no consent or its notes are null or empty. Otherwise it opens the
     * pending header and letterPanel, then shows the notes as a ConsentReason.
     */
    private fun showConsentReason(){
        if(patientConsent != null){
            if (TextUtils.isEmpty(patientConsent!!.consentNotes)) {
                return
            }else{
                fragmentSummaryBinding.linkHeaderPanel?.setVisibility(View.VISIBLE)
                fragmentSummaryBinding.imageLabel?.setTag("sticky")

                fragmentSummaryBinding.letterPanel?.setVisibility(View.VISIBLE)
                try {
                    val referralLabel = fragmentSummaryBinding.referralLabel
                    if (referralLabel != null) {
                        // The notes must equal a ConsentReason constant name exactly. Any other
                        // text makes valueOf throw IllegalArgumentException, which is logged, and
                        // referralLabel keeps its previous text while letterPanel stays visible.
                        val consent = ConsentReason.valueOf(patientConsent?.consentNotes!!)
                        referralLabel.text = consent.displayText
                    }
                } catch (e: IllegalArgumentException) {
                    AnalyticsHelper.logException(e)
                }
            }
        }
    }
    /**
     * Re-reads schedules from the cache, then redraws the schedules list and its heading count;
     * the pending schedule lists are left untouched.
     */
    private fun reloadSchedules() {

        schedules = CareRecordCache.getPatientSchedules(patientId)
        updateSchedules()
        updateScheduleCount()

    }
    // Reloads the given pending section, hides it when it became empty and hides the
    // whole pending panel once no pending item is left.
    private fun updateSectionVisibility(type: PendingSectionType?) {

        // The parent's slot count is synced before any list is reloaded, on every call, whatever
        // the section type.
        pagerFragment?.syncSlotCount()

        // Each branch reloads its own list from the store and hides its panel only when the reload
        // gives size 0. A null reload leaves the panel visible.
        when (type) {

            PendingSectionType.CarePlan -> {
                carePlans = presenter?.getLocalCarePlans(patientId)?.filterNotNullTo(ArrayList())
                if (carePlans?.size == 0) fragmentSummaryBinding.linkRowPanel?.visibility = View.GONE
            }

            PendingSectionType.EndCarePlan -> {
                endCarePlans = presenter?.getEndedCarePlans(patientId)?.filterNotNullTo(ArrayList())
                if (endCarePlans?.size == 0) fragmentSummaryBinding.appointmentPanel?.visibility = View.GONE
            }

            PendingSectionType.DeleteCarePlan -> {
                deleteCarePlans = presenter?.getDeletedCarePlans(patientId)?.filterNotNullTo(ArrayList())
                if (deleteCarePlans?.size == 0) fragmentSummaryBinding.deleteCarePlanPanel?.visibility = View.GONE
            }

            PendingSectionType.Task -> {
                tasks = presenter?.getLocalTasks(patientId)?.filterNotNullTo(ArrayList())
                if (tasks?.size == 0) fragmentSummaryBinding.taskPanel?.visibility = View.GONE
            }

            PendingSectionType.ReferralStatus -> {
                referralStatuses = presenter?.getReferralStatuses(patientId)?.filterNotNullTo(ArrayList())
                if (referralStatuses?.size == 0) fragmentSummaryBinding.labHeaderPanel?.visibility = View.GONE
            }

            PendingSectionType.ChangeService -> {
                changeServices = presenter?.getLocalOutcomeChanges(patientId)
                if (changeServices?.size == 0) fragmentSummaryBinding.labPanel?.visibility = View.GONE
            }
            PendingSectionType.SlotStatus -> {

                // Only the field and the panel are cleared here. The store's copy is cleared by
                // onDeleteConfirmed before this call.
                slotStatus = null
                fragmentSummaryBinding.scanPanel?.visibility = View.GONE

            }

            PendingSectionType.RejectReferral -> {
                rejectReferralOutcomes = presenter?.getReferralOutcomes(patientId, getString(R.string.reject_referral))
                if (rejectReferralOutcomes?.size == 0) fragmentSummaryBinding.reportHeaderPanel?.visibility = View.GONE
            }

            PendingSectionType.SelfReferral -> {
                inboundReferrals = presenter?.getInboundReferrals(patientId)?.filterNotNullTo(ArrayList())
                if (inboundReferrals?.size == 0) fragmentSummaryBinding.reportPanel?.visibility = View.GONE
            }

            PendingSectionType.DeleteConsultation -> {
                localConsultations = presenter?.getLocalConsultations(patientId)?.filterNotNullTo(ArrayList())
                deleteConsultations = presenter?.getDeletedConsultations(patientId)?.filterNotNullTo(ArrayList())
                // The delete and end consultation branches share linkPanel, so both lists
                // are reloaded and the layout is hidden only when neither has an item. Here a null
                // list counts as empty.
                if (deleteConsultations.isNullOrEmpty() && localConsultations.isNullOrEmpty()) {
                    fragmentSummaryBinding.linkPanel?.visibility = View.GONE
                }
            }

            PendingSectionType.Consultation -> {
                localConsultations = presenter?.getLocalConsultations(patientId)?.filterNotNullTo(ArrayList())
                deleteConsultations = presenter?.getDeletedConsultations(patientId)?.filterNotNullTo(ArrayList())
                // Unlike the delete branch, a null localConsultations fails this check, so the layout
                // stays visible when the store returned no list.
                if (localConsultations?.size == 0 && deleteConsultations.isNullOrEmpty()) {
                    fragmentSummaryBinding.linkPanel?.visibility = View.GONE
                }
            }

            PendingSectionType.Discharge -> {
                dischargeOutcomes = presenter?.getReferralOutcomes(patientId, getString(R.string.pa_outcome_discharge))
                if (dischargeOutcomes?.size == 0) fragmentSummaryBinding.contentPanel?.visibility = View.GONE
            }

            // A medication change also reloads both schedule lists, so schedulePanel is hidden
            // whenever both come back empty.
            PendingSectionType.Medication -> {
                localMedications = presenter?.getLocalMedications(patientId)?.filterNotNullTo(ArrayList())
                if (localMedications?.size == 0) fragmentSummaryBinding.immunisationPanel?.visibility = View.GONE
                localSchedules = presenter?.getLocalSchedules(patientId)?.filterNotNullTo(ArrayList())
                patientSchedules = presenter?.getScheduleHistory(patientId)?.filterNotNullTo(ArrayList())
                if (localSchedules?.size == 0 && patientSchedules?.size == 0) {
                    fragmentSummaryBinding.schedulePanel?.visibility = View.GONE
                }
            }
            PendingSectionType.Schedule -> {
                localSchedules = presenter?.getLocalSchedules(patientId)?.filterNotNullTo(ArrayList())
                patientSchedules = presenter?.getScheduleHistory(patientId)?.filterNotNullTo(ArrayList())
                if (localSchedules?.size == 0 && patientSchedules?.size == 0) {
                    fragmentSummaryBinding.schedulePanel?.visibility = View.GONE
                }

            }
            else -> {

            }

        }

        // The header hides only when every list is non-null and empty, and both patientConsent and
        // slotStatus are null. For example, after the last task is removed while every other list
        // is loaded and empty, the tag is cleared and the panel hidden. If any list is still null,
        // updateTitle runs instead.
        if (tasks?.size == 0 &&
            localConsultations?.size == 0 &&
            deleteConsultations?.size == 0 &&
            localMedications?.size == 0 &&
            localSchedules?.size == 0 &&
            patientSchedules?.size == 0 &&
            patientConsent == null &&
            consents?.size == 0 &&
            dischargeOutcomes?.size == 0 &&
            rejectReferralOutcomes?.size == 0 &&
            changeServices?.size == 0 &&
            slotStatus == null &&
            inboundReferrals?.size == 0 &&
            referralStatuses?.size == 0 &&
            deleteCarePlans?.size == 0 &&
            endCarePlans?.size == 0 &&
            carePlans?.size == 0
        ) {

            fragmentSummaryBinding.imageLabel?.tag = ""
            fragmentSummaryBinding.linkHeaderPanel?.visibility = View.GONE

        } else {

            updateTitle()

        }

    }
    private fun updateTitle() {

        // The header reads the pending_changes text followed by the count in brackets. For
        // example, four pending items give "<pending_changes> (4)".
        fragmentSummaryBinding.imageLabel?.text = getString(R.string.pending_changes) + " (" + countPendingItems() + ")"

    }
    /**
     * Returns the number of pending records. A pending consent and a slot status add one each, and
     * each list adds its size. A null or empty list adds nothing. For example, a consent plus 2
     * tasks plus a slot status, with everything else null, gives 4. Problems, medications, health
     * statuses and endCarePlanAdapter are not counted.
     */
    private fun countPendingItems(): Int {
        var i = if (patientConsent != null) 1 else 0
        if (tasks != null) {
            if ((tasks!!.size) > 0) {
                i += (tasks!!.size)
            }
        }
        if (localConsultations != null) {
            if ((localConsultations!!.size) > 0) {
                i += (localConsultations!!.size)
            }
        }
        if (changeServices != null) {
            if ((changeServices!!.size) > 0) {
                i += (changeServices!!.size)
            }
        }
        if (localMedications != null) {
            if ((localMedications!!.size) > 0) {
                i += (localMedications!!.size)
            }
        }
        if (inboundReferrals != null) {
            if ((inboundReferrals!!.size) > 0) {
                i += (inboundReferrals!!.size)
            }
        }
        if (localSchedules != null) {
            if ((localSchedules!!.size) > 0) {
                i += (localSchedules!!.size)
            }
        }
        if (patientSchedules != null) {
            if ((patientSchedules!!.size) > 0) {
                i += (patientSchedules!!.size)
            }
        }
        if (consents != null) {
            if ((consents!!.size) > 0) {
                i += (consents!!.size)
            }
        }
        if (dischargeOutcomes != null) {
            if ((dischargeOutcomes!!.size) > 0) {
                i += (dischargeOutcomes!!.size)
            }
        }
        if (rejectReferralOutcomes != null) {
            if ((rejectReferralOutcomes!!.size) > 0) {
                i += (rejectReferralOutcomes!!.size)
            }
        }
        if (slotStatus != null) {
            i++
        }
        if (referralStatuses != null) {
            if ((referralStatuses!!.size) > 0) {
                i += (referralStatuses!!.size)
            }
        }
        if (deleteCarePlans != null) {
            if ((deleteCarePlans!!.size) > 0) {
                i += (deleteCarePlans!!.size)
            }
        }
        if (deleteConsultations != null) {
            if ((deleteConsultations!!.size) > 0) {
                i += (deleteConsultations!!.size)
            }
        }
        if (endCarePlans != null) {
            if ((endCarePlans!!.size) > 0) {
                i += (endCarePlans!!.size)
            }
        }
        if (carePlans != null) {
            if ((carePlans!!.size) > 0) {
                i += (carePlans!!.size)
            }
        }
        return i
    }
    /**
     * Every branch that opens an editor or detail screen first sets ResourceConstants.label. That
     * way onResume can focus the matching list when the user comes back.
     */
    override fun onItemSelected(position: Int, item: Parcelable) {
        if (item is LocalConsultation) {
            ResourceConstants.label = "P_C"
            val consultation = item
            if (consultation != null && careRecordActivity != null) {
                val fragment = AddConsultationFragment.newInstance(consultation, null)
                careRecordActivity?.showFragment(ViewIds.fragment_container, fragment, "Add_Consultation", true)
            }
        } else if (item is LocalTask) {
            ResourceConstants.label = "P_T"
            if (careRecordActivity != null) {
                careRecordActivity?.showFragment(ViewIds.fragment_container, AddTaskFragment.newInstance(item), "Add_Task", true)
            }
        } else if (item is LocalMedication) {
            ResourceConstants.label = "P_M"
            if (careRecordActivity != null) {
                careRecordActivity?.showFragment(ViewIds.fragment_container, AddMedicationFragment.newInstance(item), "Add_Medication", true)
            }
        } else if (item is LocalInboundReferral) {
            ResourceConstants.label = "R"
            if (careRecordActivity != null) {
                // Unlike the other editors, the referral screen is shown with false as the last
                // showFragment argument.
                careRecordActivity?.showFragment(ViewIds.fragment_container, InboundReferralFragment.newInstance(item, false, false), "Add_Referral", false)
            }
        } else if (item is LocalPatientSchedule) {
            ResourceConstants.label = "P_S"
            if (careRecordActivity != null) {
                careRecordActivity?.showFragment(ViewIds.fragment_container, AddAppointmentScheduleFragment.newInstance(item, false), "add_appointment_schedule", true)
            }
        } else if (item is PatientConsent) {
            openPatientConsent(item)
        } else if (item is LocalDischargeOrRejectReferralOutcome) {
            val consultation = item
            // Care episodes are looked up only when the activity holds a slot, using the slot's
            // patient id rather than this fragment's patientId.
            var episodes: ArrayList<CareEpisodeWrapper>? = null
            if (careRecordActivity != null) {
                val slot = careRecordActivity?.slot
                slot?.let {
                    episodes = presenter?.getCareEpisodes(it.patientId)?.filterNotNullTo(ArrayList())
                }
            }
            var episodeWrapper: CareEpisodeWrapper? = null
            if (careRecordActivity != null) {
                // With no slot, episodes stays null and findEpisodeByGuid gets null.
                episodeWrapper = CareRecordActivity.findEpisodeByGuid(consultation.careEpisodeGuid, episodes)
            }
            // When no episode matches the outcome's careEpisodeGuid, nothing is opened and the tap
            // has no visible effect.
            episodeWrapper?.let {
                careRecordActivity?.showPatientOutcomeActions(PatientOutcomeParams(consultation.localConsultationId, consultation.localPatientScheduleId, PatientOutcomeEnum.ACTION_LIST.outcome, null, careRecordActivity?.patientDetails, it, careRecordActivity?.slot, consultation, null))
            }

        } else if (item is LocalPatientOutcomeChangeService) {
            val consultation = item
            val activity = careRecordActivity
            if (activity != null) {
                var episodes: ArrayList<CareEpisodeWrapper>? = null
                activity.slot?.let {
                    episodes = presenter?.getCareEpisodes(it.patientId)?.filterNotNullTo(ArrayList())
                }
                val episode = CareRecordActivity.findEpisodeByGuid(consultation.episodeGuid, episodes)
                if (episode != null) {
                    var targetServiceAndStates: ServiceAndStates? = null
                    // The view model is built directly with the slot's patient id and the episode
                    // id, so its outcomes come from a new instance each tap.
                    val outcomes = activity.slot?.let { AdminOutcomeViewModel(it.patientId, episode.episode?.id) }
                    val serviceAndStates = outcomes?.getOutcomes()?.serviceAndStates
                    if (serviceAndStates != null) {
                        // the last entry offering the target service wins
                        for (entry in serviceAndStates) {
                            if (entry.service?.serviceId == consultation.targetServiceId) {
                                targetServiceAndStates = entry
                            }
                        }
                    }

                    // targetServiceAndStates stays null when no service matches targetServiceId. The outcome screen
                    // is still opened, with no service preselected.
                    activity.showPatientOutcomeActions(PatientOutcomeParams(consultation.localConsultationId, consultation.localPatientScheduleId, PatientOutcomeEnum.CHANGE_SERVICE_DETAIL.outcome, targetServiceAndStates, activity.patientDetails, episode, activity.slot, null, consultation))
                }
            }
        } else if (item is LocalCarePlan) {
            if (careRecordActivity != null) {
                careRecordActivity?.showFragment(ViewIds.fragment_container, EditCarePlanPagerFragment.newInstance(item, item.selectedCarePlanMenuOption), "care_plan_pager_edit", true)
            }
        } else if (item is LocalEndCarePlan) {
            careRecordActivity?.let {
                // The view model is scoped to the activity, so CarePlanFragment can read
                // localEndCarePlan from the same instance once it opens.
                val viewModel = ViewModelProvider(it).get(CarePlanViewModel::class.java)
                viewModel.localEndCarePlan = item
                careRecordActivity?.showFragment(ViewIds.fragment_container, CarePlanFragment.newInstance(true), "care_plan_pager", true)
            }
        }
    }
    /**
     * Adapters call this after changing an item themselves. Only schedules, pending care-plan
     * deletes and ends, and consultation deletes are handled; other types are ignored.
     */
    override fun onValueSelected(item: Parcelable) {
        if (item is LocalPatientSchedule || item is PatientSchedule) {
            updateSectionVisibility(PendingSectionType.Schedule)
            // Schedules also refresh the cached schedule section, because a schedule change can
            // affect both the pending list and the summary list.
            reloadSchedules()
        } else if (item is LocalDeleteCarePlan) {
            updateSectionVisibility(PendingSectionType.DeleteCarePlan)
        } else if (item is LocalEndCarePlan) {
            updateSectionVisibility(PendingSectionType.EndCarePlan)
        } else if (item is LocalDeleteConsultation) {
            updateSectionVisibility(PendingSectionType.DeleteConsultation)
        }
    }
    /**
     * Picks a title and a message for the item's type and opens the delete warning. Types with no
     * entry in either list, such as LocalDeleteCarePlan or PatientConsent, give null, and
     * showDeleteWarning then shows nothing.
     */
    override fun onItemChanged(position: Int, item: Parcelable) {
        if (item != null){
            val title : String? = when (item) {
                is LocalConsultation -> getString(Strings.delete_consultation_title)
                is LocalPatientOutcomeChangeService -> getString(Strings.delete_change_service_title)
                is LocalTask -> getString(Strings.delete_task_title)
                is LocalMedication -> getString(Strings.delete_medication_title)
                is LocalPatientSchedule -> getString(Strings.delete_schedule_title)
                is LocalDischargeOrRejectReferralOutcome -> {
                    // One class covers both outcome kinds. The wording is chosen by comparing
                    // patientOutcomeType with the outcome_reject string; any other value gets the
                    // discharge wording.
                    if (item.patientOutcomeType == getString(Strings.outcome_reject)) getString(Strings.delete_reject_title) else getString(Strings.delete_discharge_title)
                }
                is LocalInboundReferral -> getString(Strings.delete_referral_title)
                is LocalReferralStatus -> getString(Strings.delete_referral_status_title)
                is LocalCarePlan -> getString(Strings.delete_care_plan_title)
                else -> null
            }
            val msg : String? = when (item) {
                is LocalConsultation -> getString(Strings.delete_consultation_message)
                is LocalPatientOutcomeChangeService -> getString(Strings.delete_change_service_message)
                is LocalTask -> getString(Strings.delete_task_message)
                is LocalMedication -> getString(Strings.delete_medication_message)
                is LocalPatientSchedule -> getString(Strings.delete_schedule_message)
                is LocalDischargeOrRejectReferralOutcome -> {
                    if (item.patientOutcomeType == getString(Strings.outcome_reject)) getString(Strings.delete_reject_message) else getString(Strings.delete_discharge_message)
                }
                is LocalInboundReferral -> getString(Strings.delete_referral_message)
                is LocalReferralStatus -> getString(Strings.delete_referral_status_message)
                is LocalCarePlan -> getString(Strings.delete_care_plan_message)
                else -> null
            }
            showDeleteWarning(title,msg,position,item)
        }
    }
  /**
   * Runs when the delete warning is confirmed. Each branch first checks that the position is
   * inside its list (size >= position + 1). For example, with 3 items positions 0 to 2 are
   * deleted, while position 3 only redraws the adapter.
   */
  override fun onDeleteConfirmed(position: Int, deleted: Parcelable?) {
    if (deleted != null) {
      if (deleted is LocalConsultation) {
          // Both the check and the removal use the adapter position against localConsultations, so
          // the two must index the same list.
          if (localConsultations != null && localConsultations!!.size >= position + 1) {
            consultation = deleted
            // The deletion and refreshOutcomes run before any photo or draft cleanup, so the
            // record is gone even if a later step throws.
            presenter?.deleteLocalConsultation(consultation!!)
            refreshOutcomes(consultation, null)
            // Photo and draft cleanup runs only when the phase-two flag is on and the store still
            // reports pending deletes for this patient.
            if (UserFeatureFlags.isPhaseTwoEnabled()) {
              if (presenter?.hasPendingDeletes(patientId) == true) {
                val consultationPatientId = consultation!!.patientId
                val consultationGuid = consultation!!.consultationGuid
                if (consultationGuid != null) {
                  // Remove the photo files stored for this consultation
                  val photos = presenter?.getConsultationPhotos(consultationPatientId, consultationGuid)
                  if (photos != null) {
                    for (photo in photos.filterNotNull()) {
                      // Only the photo's path is used. File.delete returns false rather than
                      // throwing, so a missing file is skipped silently.
                      val photoPath = photo.photoFilePath
                      // The `!!` throws NullPointerException when a photo row has no file path.
                      val photoFile = File(photoPath!!)
                      photoFile.delete()
                    }
                  }
                }
                val user = UserSessionCache.getUser()
                if (user != null) {
                  val userInRoleId = user.userInRoleId
                  if (consultationGuid != null) {
                    // The draft is deleted for the current user's userInRoleId, and only when a
                    // session user exists.
                    presenter?.onDeleteDraft(consultationGuid, userInRoleId)
                  }
                }
              }
            }
            consultationAdapter?.removeItem(position)
            updateSectionVisibility(PendingSectionType.Consultation)
            // The slot is updated from the deleted consultation's own patient and slot ids, not
            // from this fragment's patientId.
            consultation?.let { careRecordActivity?.updateSlotIfUnset(it.patientId, it.slotId) }
            if (careRecordActivity != null) {
              // The Snackbar is anchored to mainLayout, the root of this screen's layout.
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.consultation_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            consultationAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.Consultation)
        } else if (deleted is LocalPatientOutcomeChangeService) {
          if (changeServices != null && changeServices!!.size >= position + 1) {
            presenter?.deleteOutcomeChange(deleted)
            if (changeServiceAdapter != null) {
              // The adapter's selection is cleared with -1 before the row is removed, so no
              // remaining row is shown as selected.
              changeServiceAdapter!!.selectedPosition = -1
              changeServiceAdapter!!.items?.removeAt(position)
              changeServiceAdapter!!.notifyItemRemoved(position)
              // Rows after the removed one are rebound so their bound positions stay current. For
              // example, with 5 items and position 1 removed, 4 remain and the range (1, 3) is
              // refreshed.
              changeServiceAdapter!!.items?.size?.let { changeServiceAdapter!!.notifyItemRangeChanged(position, it - position) }
            }
            updateSectionVisibility(PendingSectionType.ChangeService)
            careRecordActivity?.updateSlotIfUnset(deleted.patientId, deleted.slotId)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.change_service_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            changeServiceAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.ChangeService)
        } else if (deleted is LocalTask) {
          if (tasks != null && tasks!!.size >= position + 1) {
            presenter?.deleteTask(deleted)
            if (taskAdapter != null) {
              // The task row is removed the same way as the change-service row above: clear the
              // selection, remove at position, notify the removal, then rebind the rows that
              // follow.
              taskAdapter!!.selectedPosition = -1
              taskAdapter!!.tasks?.removeAt(position)
              taskAdapter!!.notifyItemRemoved(position)
              taskAdapter!!.tasks?.size?.let { taskAdapter!!.notifyItemRangeChanged(position, it - position) }
            }
            updateSectionVisibility(PendingSectionType.Task)
            careRecordActivity?.updateSlotIfUnset(deleted.status, deleted.priority)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.task_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            taskAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.Task)
        } else if (deleted is LocalMedication) {
          if (localMedications != null && localMedications!!.size >= position + 1) {
            presenter?.getAllergyCount(deleted.localMedicationId)
            if (medicationAdapter != null) {
              medicationAdapter!!.selectedPosition = -1
              // The medication row is removed from the adapter's own list in the same order as the
              // task row.
              medicationAdapter!!.medications?.removeAt(position)
              medicationAdapter!!.notifyItemRemoved(position)
              medicationAdapter!!.medications?.size?.let { medicationAdapter!!.notifyItemRangeChanged(position, it - position) }
            }
            // Reloading medications here also reloads both schedule lists, because the Medication
            // branch of updateSectionVisibility covers both.
            updateSectionVisibility(PendingSectionType.Medication)
            careRecordActivity?.updateSlotIfUnset(deleted.patientId, deleted.slotId)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.medication_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            medicationAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.Medication)
        } else if (deleted is LocalPatientSchedule) {
          if (localSchedules != null && localSchedules!!.size >= position + 1) {
            presenter?.deleteLocalSchedule(deleted)
            // Outcome sections tied to this schedule are refreshed before the row is removed from
            // the adapter.
            refreshOutcomes(null, deleted)
            scheduleAdapter?.removeItem(position)
            // Reloads the whole summary, because a removed schedule can change the cached sections
            // and the pending header.
            loadData()
            careRecordActivity?.updateSlotIfUnset(patientId, deleted.slotId)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.schedule_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            scheduleAdapter?.notifyDataSetChanged()
          }
          updateSectionVisibility(PendingSectionType.Schedule)
        } else if (deleted is LocalDischargeOrRejectReferralOutcome) {
          // The outcome kind is chosen here by comparing with the reject_referral string. That
          // decides which list, adapter and message are used.
          if (deleted.patientOutcomeType == getString(R.string.reject_referral)) {
            if (rejectReferralOutcomes != null && rejectReferralOutcomes!!.size >= position + 1) {
              // handleOutcome runs first and reloads the outcome list. After that, removeOutcome
              // takes the row out of the adapter at the same position.
              handleOutcome(deleted, PendingSectionType.RejectReferral, getString(R.string.reject_referral_removed))
              rejectReferralAdapter?.removeOutcome(position)
            } else {
              rejectReferralAdapter?.notifyDataSetChanged()
            }
            updateSectionVisibility(PendingSectionType.RejectReferral)
          } else {
            if (dischargeOutcomes != null && dischargeOutcomes!!.size >= position + 1) {
              handleOutcome(deleted, PendingSectionType.Discharge, getString(R.string.discharge_removed))
              dischargeAdapter?.removeOutcome(position)
            } else {
              dischargeAdapter?.notifyDataSetChanged()
            }
            updateSectionVisibility(PendingSectionType.Discharge)
          }
        } else if (deleted is LocalSlotStatus) {
          if (slotStatus != null) {
            // The slot id comes from the deleted status passed back by the dialog, which is the
            // slotStatus given in onClick.
            val slot = deleted.slotId
            presenter?.clearSlotStatus(slot)
            updateSectionVisibility(PendingSectionType.SlotStatus)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.slot_status_removed), Snackbar.LENGTH_SHORT).show()
            }
          }
        } else if(deleted is LocalInboundReferral){
          if(inboundReferrals != null &&  inboundReferrals!!.size >= position+1 ){
            presenter?.deleteInboundReferral(deleted)
            // The referral's panel is hidden by the SelfReferral branch of updateSectionVisibility
            // once the reloaded list is empty.
            inboundReferralAdapter?.removeItem(position)
            careRecordActivity?.updateSlotIfUnset(deleted.patientId, deleted.slotId)
            if(careRecordActivity != null){
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.self_referral_removed), Snackbar.LENGTH_SHORT).show()
            }
          }else{
            inboundReferralAdapter?.notifyDataSetChanged()
          }
          updateSectionVisibility(PendingSectionType.SelfReferral)
        } else if(deleted is LocalReferralStatus) {
          if (referralStatuses != null && referralStatuses!!.size >= position + 1) {
            presenter?.countAppointments(deleted.referralId)
            if (referralStatusAdapter != null) {
              referralStatusAdapter?.selectedPosition = -1
              referralStatusAdapter?.items?.removeAt(position)
              referralStatusAdapter?.notifyItemRemoved(position)
              referralStatusAdapter?.items?.size?.let { referralStatusAdapter?.notifyItemRangeChanged(position, it - position) }
            }
            if(careRecordActivity != null){
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.referral_status_removed), Snackbar.LENGTH_SHORT).show()
            }
          }else {
              referralStatusAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.ReferralStatus)
        } else if(deleted is LocalCarePlan) {
          if (carePlans != null && carePlans!!.size >= position + 1) {
            // The store delete runs only for a care plan with a local id. The row is removed from
            // the adapter either way.
            if (deleted.localCarePlanId != null) {
              presenter?.deleteLocalCarePlan(deleted)
            }
            carePlanAdapter!!.selectedPosition = -1
            carePlanAdapter!!.carePlans.removeAt(position)
            carePlanAdapter!!.notifyItemRemoved(position)
            carePlanAdapter!!.notifyItemRangeChanged(position, carePlanAdapter!!.carePlans.size - position)
            if (deleted.patientId != null) {
              // The care plan's patientId is converted with toInt before the slot update, which is
              // skipped when the id is null.
              careRecordActivity?.updateSlotIfUnset(deleted.patientId!!.toInt(), deleted.slotId)
            }
            if(careRecordActivity != null){
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.care_plan_removed), Snackbar.LENGTH_SHORT).show()
            }
          }else{
            carePlanAdapter?.notifyDataSetChanged()
          }
          updateSectionVisibility(PendingSectionType.CarePlan)
        }
      }
  }
    /**
     * Reads the outcome's patient and slot ids before deleting it, then reloads the section,
     * updates the slot and shows the given message.
     */
    private fun handleOutcome(
        item: Parcelable,
        sectionType: PendingSectionType,
        title: String
    ) {
        // The cast throws ClassCastException for any other Parcelable. onDeleteConfirmed passes
        // only LocalDischargeOrRejectReferralOutcome items.
        val outcome = item as LocalDischargeOrRejectReferralOutcome
        val outcomePatientId = outcome.patientId
        val outcomeSlotId = outcome.slotId
        presenter?.deleteReferralOutcome(outcome)
        updateSectionVisibility(sectionType)
        careRecordActivity?.updateSlotIfUnset(outcomePatientId, outcomeSlotId)
        // The snackbar is shown only while attached to a CareRecordActivity, on this screen's
        // mainLayout.
        careRecordActivity?.let { act ->
            Snackbar.make(
                act.findViewById<View>(R.id.mainLayout),
                title,
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }
    // Each pending outcome section that has entries is flagged and its list reloaded.
    fun refreshOutcomes(consultation: LocalConsultation?, schedule: LocalPatientSchedule?) {

        changeServices?.let { cl ->
            if (cl.size > 0) {
                presenter?.let {
                    // The `!!` on localScheduleId throws NullPointerException when a schedule is
                    // passed without an id.
                    it.countByPatientAndCode(
                        0,
                        if (consultation != null) consultation.localConsultationId.toString() else "0",
                        if (schedule != null) schedule.localScheduleId!! else "0"
                    )
                }

                updateSectionVisibility(PendingSectionType.ChangeService)

                // The list is re-read after updateSectionVisibility has already reloaded it, and
                // the new list is handed to the existing adapter.
                changeServices = presenter?.getLocalOutcomeChanges(patientId)
                changeServiceAdapter?.updateItems(changeServices!!)
            }
        }

        rejectReferralOutcomes?.let { dl ->
            if (dl.size > 0) {
                presenter?.let {
                    it.countByPatientAndText(
                        0,
                        if (consultation != null) consultation.localConsultationId.toString() else "0",
                        if (schedule != null) schedule.localScheduleId!! else "0"
                    )
                }

                // rejectReferralOutcomes holds the reject-referral section and dischargeOutcomes holds
                // the discharge section.
                updateSectionVisibility(PendingSectionType.RejectReferral)

                // The adapter gets the reloaded list even when the reload returns null.
                rejectReferralOutcomes = presenter?.getReferralOutcomes(patientId, getString(R.string.reject_referral))
                rejectReferralAdapter?.setOutcomes(rejectReferralOutcomes)
            }
        }

        dischargeOutcomes?.let { dl ->
            if (dl.size > 0) {
                presenter?.let {
                    it.countByPatientAndText(
                        0,
                        if (consultation != null) consultation.localConsultationId.toString() else "0",
                        if (schedule != null) schedule.localScheduleId!! else "0"
                    )
                }

                updateSectionVisibility(PendingSectionType.Discharge)

                dischargeOutcomes = presenter?.getReferralOutcomes(patientId, getString(R.string.pa_outcome_discharge))
                dischargeAdapter?.setOutcomes(dischargeOutcomes)
            }
        }
    }
    /**
     * Shows nothing unless both title and message are set. The dialog is given the adapter
     * position and the item, which later come back to onDeleteConfirmed.
     */
    private fun showDeleteWarning(
        title: String?,
        message: String?,
        position: Int,
        item: Parcelable?
    ) {
        if (title != null && message != null) {
            val newFragment = DeleteWarningFragment.newInstance(
                title, message, position, item
            )
            // The dialog is shown on the child fragment manager, so it belongs to this fragment
            // rather than to the activity.
            newFragment.show(childFragmentManager, "dialog_delete_warning")
        }
    }
    private fun setupSurfaceClick() {
        // The `!!` throws NullPointerException when the swipe layout or its surface view is
        // absent. Setting the listener again on each initViews replaces the previous one.
        fragmentSummaryBinding.swipeLayout?.surfaceView!!.setOnClickListener {
            ResourceConstants.label = "SL"
            careRecordActivity?.let {
                val slotStatusFragment = SlotStatusFragment()
                val bundle = Bundle()
                // slotStatus may be null here, and it is put in the bundle under "slot_status" as
                // it is.
                bundle.putParcelable("slot_status", slotStatus)
                slotStatusFragment.arguments = bundle

                careRecordActivity?.showDialogFragment(slotStatusFragment, "Slot_Status_Detail")
            }
        }
    }
    private fun setParentTitle(title: String) {
        // Tab switching goes through the parent pager. When there is no parent nothing happens,
        // and a parent of another type makes the cast throw.
        val parentFragment: CareRecordPagerFragment? = this.parentFragment as CareRecordPagerFragment?
        parentFragment?.selectFragmentByTitle(title)
    }
    override fun showHistory(orgName: SharedOrgListener?) {
        // The `!!` throws NullPointerException when the listener passes null. The history screen
        // replaces fragment_container and goes on the back stack under the same name.
        val fragment = CareRecordHistoryFragment.newInstance(orgName!!)
        careRecordActivity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.fragment_container, fragment, "CareRecordHistory")
            ?.addToBackStack("CareRecordHistory")
            ?.commit()
    }
    /**
     * Each derive step must run before the method that binds its list: selectRecentConsultations
     * before refreshConsultations, groupProblems before updateProblemLists, splitMedications
     * before refreshMedications, and filterDiaryEntries before updateDiaryAndAppointments.
     */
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
    /**
     * Re-reads the cached sections and the consent, then redraws the consent, change-service
     * panel, header count and summary. The other pending lists keep the values they already hold.
     */
    fun loadData() {
        val sharedDataHidden = careRecordActivity?.showSharedData == false
        loadData(sharedDataHidden)
        patientConsent = presenter?.getPatientConsent(patientId)
        showOutcomeChanges()
        showConsentReason()
        updateTitle()
        refreshAll()
    }
    private fun updateProblemLists() {
        if (problems?.isNotEmpty() == true) {
            // The active-problems heading label is shown on tablets only.
            fragmentSummaryBinding.thumbnailLabel.visibility = if (AppUtils.isTablet()) View.VISIBLE else View.GONE
            if (problemsAdapter != null) {
                // The divider is added only when none is present, so repeated refreshes do not
                // stack divider lines.
                if (fragmentSummaryBinding.observationList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.observationList.addItemDecoration(DividerItemDecoration(careRecordActivity,
                        null))
                }
                problems?.let { list ->
                    problemsAdapter = ProblemListAdapter(list, careRecordActivity, false)
                    fragmentSummaryBinding.observationList.adapter = problemsAdapter
                    problemsAdapter?.updateProblems(list)
                }
            } else {
                fragmentSummaryBinding.observationList.addItemDecoration(DividerItemDecoration(careRecordActivity,
                    null))
                problems?.let { list ->
                    problemsAdapter = ProblemListAdapter(list, careRecordActivity, false)
                    fragmentSummaryBinding.observationList.adapter = problemsAdapter
                }
            }
        } else {
            // With no active problems the whole panel is hidden and alertLabel is shown.
            fragmentSummaryBinding.observationPanel.visibility = View.GONE
            fragmentSummaryBinding.alertLabel.visibility = View.VISIBLE
            fragmentSummaryBinding.thumbnailLabel.visibility = View.GONE
        }
        if (problemHistory?.isNotEmpty() == true) {
            fragmentSummaryBinding.thumbnailDateLabel.visibility = if (AppUtils.isTablet()) View.VISIBLE else View.GONE
            // problemHistoryAdapter is a ProblemListAdapter over problemHistory. Once built it is
            // reused, and only its items are replaced.
            if (problemHistoryAdapter != null) {
                if (fragmentSummaryBinding.itemList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.itemList.addItemDecoration(DividerItemDecoration(careRecordActivity,
                        null))
                }
                fragmentSummaryBinding.itemList.adapter = problemHistoryAdapter

                problemHistory?.let { list ->
                    problemHistoryAdapter?.updateProblems(list)
                }
            } else {
                fragmentSummaryBinding.itemList.addItemDecoration(DividerItemDecoration(careRecordActivity,
                    null))
                problemHistory?.let { list ->
                    problemHistoryAdapter = ProblemListAdapter(list, careRecordActivity, false)
                    fragmentSummaryBinding.itemList.adapter = problemHistoryAdapter
                }
            }
        } else {
            // With no significant past problems, videoPanel is hidden and priorityLabel is shown.
            fragmentSummaryBinding.videoPanel.visibility = View.GONE
            fragmentSummaryBinding.priorityLabel.visibility = View.VISIBLE
            fragmentSummaryBinding.thumbnailDateLabel.visibility = View.GONE
        }
    }
    /**
     * Acute medications are bound to medicationList and repeat ones to allergyList. Each adapter
     * is built once and later given the new list through setMedications.
     */
    private fun refreshMedications() {
        if (activeMedications?.isNotEmpty() == true) {
            if (activeMedicationAdapter != null) {
                if (fragmentSummaryBinding.medicationList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.medicationList.addItemDecoration(
                        DividerItemDecoration(careRecordActivity, null)
                    )
                }
                fragmentSummaryBinding.medicationList.adapter = activeMedicationAdapter
                activeMedications?.let { activeMedicationAdapter?.setMedications(it) }
            } else {
                fragmentSummaryBinding.medicationList.addItemDecoration(
                    DividerItemDecoration(careRecordActivity, null)
                )
                activeMedications?.let {
                    activeMedicationAdapter = MedicationsAdapter(
                        it, careRecordActivity, false
                    )
                    fragmentSummaryBinding.medicationList.adapter = activeMedicationAdapter
                }
            }
        } else {
            //active
            fragmentSummaryBinding.observationHeaderPanel.visibility = View.GONE
            fragmentSummaryBinding.alertDetailLabel.visibility = View.VISIBLE
        }
        if (medications?.isNotEmpty() == true) {
            if (inactiveMedicationAdapter != null) {
                // The decoration count is checked so that repeated refreshes add only one divider
                // to allergyList.
                if (fragmentSummaryBinding.allergyList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.allergyList.addItemDecoration(
                        DividerItemDecoration(careRecordActivity, null)
                    )
                }
                fragmentSummaryBinding.allergyList.adapter = inactiveMedicationAdapter
                medications?.let { inactiveMedicationAdapter?.setMedications(it) }
            } else {
                fragmentSummaryBinding.allergyList.addItemDecoration(
                    DividerItemDecoration(careRecordActivity, null)
                )
                medications?.let {
                    inactiveMedicationAdapter = MedicationsAdapter(
                        it, careRecordActivity, false
                    )
                    fragmentSummaryBinding.allergyList.adapter = inactiveMedicationAdapter
                }
            }
        } else {
            //inactive
            fragmentSummaryBinding.thumbnailPanel.visibility = View.GONE
            fragmentSummaryBinding.authorLabel.visibility = View.VISIBLE
        }
    }
    private fun refreshConsultations() {
        // On phones the organisation line reads author, a space, source, a space, each sized and
        // coloured separately. On tablets only the author goes in this line, and the source goes
        // in profileNhsLabel.
        val ssb = SpannableStringBuilder()
        val consultation = selectedConsultation
        // With no selected consultation, alertPanel is hidden and signoffLabel is shown.
        if (consultation != null) {
            // A null author adds nothing, not even the space. When the activity is missing, the
            // space is still added but the styled author text is not.
            consultation.author?.let { author ->
                careRecordActivity?.let { activity ->
                    ssb.append(
                        AppUtils.buildSizedColoredText(
                            author,
                            AppUtils.getFontSize(
                                activity, CareRecordResources.DimensionIds.textSize
                            ),
                            ContextCompat.getColor(activity, CareRecordResources.ColorResources.textColor)
                        )
                    )
                }
                ssb.append(" ")
            }
            if (!AppUtils.isTablet()) {
                consultation.source?.let { source ->
                    careRecordActivity?.let { activity ->
                        ssb.append(
                            AppUtils.buildSizedColoredText(
                                source,
                                AppUtils.getFontSize(
                                    activity, CareRecordResources.DimensionIds.textSize
                                ),
                                ContextCompat.getColor(
                                    activity, CareRecordResources.ColorResources.secondaryTextColor
                                )
                            )
                        )
                    }
                    ssb.append(" ")
                }
            } else {
                if (!TextUtils.isEmpty(consultation.source)) {
                    fragmentSummaryBinding.profileNhsLabel?.visibility = View.VISIBLE
                    fragmentSummaryBinding.profileNhsLabel?.text = consultation.source
                }
            }
            fragmentSummaryBinding.organisationLabel.text = ssb
            // The consultation date is shown in the "dd-MMM-yyyy" form.
            fragmentSummaryBinding.profileNameLabel.text = DateFormatter.formatIsoDate(
                consultation.date, "dd-MMM-yyyy"
            )
            if (fragmentSummaryBinding.alertPanel != null) {
                fragmentSummaryBinding.alertPanel.setOnClickListener(this)
            }
            // The organisation icon is drawn at the start of the label only when organisationIdVal
            // is non-empty. Otherwise any earlier icon is cleared, which matters because the label
            // is reused across refreshes.
            if (consultation.organisationIdVal?.isNotEmpty() == true) {
                careRecordActivity?.let {
                    fragmentSummaryBinding.organisationLabel.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(it, CareRecordResources.DrawableIds.organisationIcon),
                        null,
                        null,
                        null
                    )
                }
            } else {
                fragmentSummaryBinding.organisationLabel.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null
                )
            }
        } else {
            fragmentSummaryBinding.alertPanel.visibility = View.GONE
            fragmentSummaryBinding.signoffLabel.visibility = View.VISIBLE
        }

        if (consultationList?.isNotEmpty() == true) {
            consultationList?.let { list ->
                if (consultationListAdapter != null) {
                    // The divider is added only when none is present, and then the existing
                    // adapter takes the new list and redraws every row.
                    if (fragmentSummaryBinding.noteList.itemDecorationCount == 0) {
                        fragmentSummaryBinding.noteList.addItemDecoration(
                            DividerItemDecoration(
                                activity, null
                            )
                        )
                    }
                    fragmentSummaryBinding.noteList.adapter = consultationListAdapter
                    consultationListAdapter?.let {
                        it.consultations = list
                        it.notifyDataSetChanged()
                    }
                } else {
                    consultationListAdapter = ConsultationListAdapter(
                        list, careRecordActivity
                    )
                    fragmentSummaryBinding.noteList.addItemDecoration(
                        DividerItemDecoration(
                            activity,
                            null
                        )
                    )
                    fragmentSummaryBinding.noteList.adapter = consultationListAdapter
                }
            }
        } else {
            // With no recent consultations the list panel is hidden and signoffDateLabel is shown.
            fragmentSummaryBinding.imageRowPanel.visibility = View.GONE
            fragmentSummaryBinding.signoffDateLabel.visibility = View.VISIBLE
        }
    }
    /**
     * The swipe callbacks are needed by SwipeLayout.SwipeListener but do nothing; swipe deletes
     * reach this fragment through onItemChanged.
     */
    override fun onStartOpen(layout: SwipeLayout) {}
    override fun onHandRelease(layout: SwipeLayout) {}
    override fun onOpen(layout: SwipeLayout) {}
    override fun onClose(layout: SwipeLayout) {}
    override fun onUpdate(layout: SwipeLayout) {}
    override fun onStartClose(layout: SwipeLayout) {}
}
