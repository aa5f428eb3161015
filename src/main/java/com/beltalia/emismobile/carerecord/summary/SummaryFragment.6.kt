package com.beltalia.emismobile.carerecord.summary

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.binding.CareRecordScreenBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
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
import com.beltalia.emismobile.entities.PendingSectionType
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.careplan.LocalDeleteCarePlan
import com.beltalia.emismobile.entities.careplan.LocalEndCarePlan
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.entities.referral.detail.LocalReferralStatus
import com.beltalia.emismobile.framework.components.SwipeLayout

class SummaryFragment : Fragment(), View.OnClickListener, ItemSelectionListener, HistoryCountListener, DeleteConfirmListener, SwipeLayout.SwipeListener {

    companion object Factory {

        @JvmStatic
        fun newInstance(patientId: Int, inactivePatientAccessConsentRequired: Boolean): SummaryFragment {

            val fragment = SummaryFragment()
            val args = Bundle()
            // These key strings are the only link to whoever reads the arguments, so any reader
            // must use exactly the same names.
            args.putInt("patientId", patientId)
            args.putBoolean("isInactivePatientAccessConsentRequired", inactivePatientAccessConsentRequired)
            fragment.arguments = args
            return fragment

        }

    }

    private lateinit var fragmentSummaryBinding: CareRecordScreenBinding
    private var patientId = 0
    private var healthStatuses: List<HealthStatus>? = null
    private var problems: List<ProblemsEntry>? = null
    private var medications2: List<MedicationEntry>? = null
    private var slotStatus: LocalSlotStatus? = null
    private var schedules: List<PatientSchedule>? = null
    private var problemHistory: List<ProblemsEntry>? = null
    private var patientSchedules: ArrayList<PatientSchedule>? = null
    private var localSchedules: ArrayList<LocalPatientSchedule>? = null
    private var consultations2: ArrayList<LocalConsultation>? = null
    private var localMedications: ArrayList<LocalMedication>? = null
    private var consents: ArrayList<PatientConsent>? = null
    private var dischargeOutcomes2: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
    private var changeServices: ArrayList<LocalPatientOutcomeChangeService>? = null
    private var deleteConsultations: ArrayList<LocalDeleteConsultation>? = null
    private var endCarePlans: ArrayList<LocalEndCarePlan>? = null
    private var referralStatuses: ArrayList<LocalReferralStatus>? = null
    private var tasks: ArrayList<LocalTask>? = null
    private var inboundReferrals: ArrayList<LocalInboundReferral>? = null
    private var carePlans: ArrayList<LocalCarePlan>? = null
    private var pagerFragment: CareRecordPagerFragment? = null
    private var dischargeOutcomes: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
    private var patientConsent: PatientConsent? = null
    private var deleteCarePlans: ArrayList<LocalDeleteCarePlan>? = null
    private var presenter: CareRecordStore? = null

    private fun loadData2() {

        // schedules is assigned before the two update calls, so they run after the cache has been
        // read for the current patientId.
        schedules = CareRecordCache.getPatientSchedules(patientId)
        updateSchedules()
        updateScheduleCount()

    }

    // Reloads the given pending section, hides it when it became empty and hides the
    // whole pending panel once no pending item is left.
    private fun updateSectionVisibility(type: PendingSectionType?) {

        // This runs for every type, including null and the else branch, before any section is
        // reloaded.
        pagerFragment?.syncSlotCount()

        when (type) {

            PendingSectionType.CARE_PLAN -> {
                // If presenter is null the list becomes null, the size check fails and the section
                // stays visible. A missing store never hides a section.
                carePlans = presenter?.getLocalCarePlans(patientId)
                if (carePlans?.size == 0) fragmentSummaryBinding.carePlanLayout?.visibility = View.GONE
            }

            PendingSectionType.END_CARE_PLAN -> {
                endCarePlans = presenter?.getEndedCarePlans(patientId)
                if (endCarePlans?.size == 0) fragmentSummaryBinding.endCarePlanLayout?.visibility = View.GONE
            }

            PendingSectionType.DELETE_CARE_PLAN -> {
                deleteCarePlans = presenter?.getDeletedCarePlans(patientId)
                if (deleteCarePlans?.size == 0) fragmentSummaryBinding.deleteCarePlanLayout?.visibility = View.GONE
            }

            PendingSectionType.TASK -> {
                tasks = presenter?.getLocalTasks(patientId)
                if (tasks?.size == 0) fragmentSummaryBinding.taskLayout?.visibility = View.GONE
            }

            PendingSectionType.REFERRAL -> {
                referralStatuses = presenter?.getReferralStatuses(patientId)
                if (referralStatuses?.size == 0) fragmentSummaryBinding.referralStatusLayout?.visibility = View.GONE
            }

            PendingSectionType.OUTCOME_CHANGE -> {
                changeServices = presenter?.getLocalOutcomeChanges(patientId)
                if (changeServices?.size == 0) fragmentSummaryBinding.outcomeChangeLayout?.visibility = View.GONE
            }
            PendingSectionType.PATIENT_CONSENT -> {

                // Consent has no list to reload. Clearing slotStatus here lets the final check
                // treat the slot status as resolved.
                slotStatus = null
                fragmentSummaryBinding.slotStatusLayout?.visibility = View.GONE

            }

            PendingSectionType.DISCHARGE_OUTCOME -> {
                dischargeOutcomes = presenter?.getReferralOutcomes(patientId, getString(R.string.reject_referral))
                if (dischargeOutcomes?.size == 0) fragmentSummaryBinding.rejectReferralLayout?.visibility = View.GONE
            }

            PendingSectionType.ACCEPT_INBOUND_REFERRAL -> {
                inboundReferrals = presenter?.getInboundReferrals(patientId)
                if (inboundReferrals?.size == 0) fragmentSummaryBinding.inboundReferralLayout?.visibility = View.GONE
            }

            PendingSectionType.DELETE_CONSULTATION -> {
                consultations2 = presenter?.getLocalConsultations(patientId)
                deleteConsultations = presenter?.getDeletedConsultations(patientId)
                // The delete and end consultation branches share consultationLayout, so both lists
                // are reloaded and the layout is hidden only when neither has an item. Here a null
                // list counts as empty.
                if (deleteConsultations.isNullOrEmpty() && consultations2.isNullOrEmpty()) {
                    fragmentSummaryBinding.consultationLayout?.visibility = View.GONE
                }
            }

            PendingSectionType.END_CONSULTATION -> {
                consultations2 = presenter?.getLocalConsultations(patientId)
                deleteConsultations = presenter?.getDeletedConsultations(patientId)
                // Unlike the delete branch, a null consultations2 fails this check, so the layout
                // stays visible when the store returned no list.
                if (consultations2?.size == 0 && deleteConsultations.isNullOrEmpty()) {
                    fragmentSummaryBinding.consultationLayout?.visibility = View.GONE
                }
            }

            PendingSectionType.REJECT_INBOUND_REFERRAL -> {
                dischargeOutcomes2 = presenter?.getReferralOutcomes(patientId, getString(R.string.pa_outcome_discharge))
                if (dischargeOutcomes2?.size == 0) fragmentSummaryBinding.dischargeLayout?.visibility = View.GONE
            }

            PendingSectionType.MEDICATION -> {
                localMedications = presenter?.getLocalMedications(patientId)
                if (localMedications?.size == 0) fragmentSummaryBinding.medicationLayout?.visibility = View.GONE
                // Medication changes also reload the schedule lists. The schedule layout is hidden
                // only when both the local schedules and the schedule history are empty.
                localSchedules = presenter?.getLocalSchedules(patientId)
                patientSchedules = presenter?.getScheduleHistory(patientId)
                if (localSchedules?.size == 0 && patientSchedules?.size == 0) {
                    fragmentSummaryBinding.scheduleLayout?.visibility = View.GONE
                }
            }
            PendingSectionType.MEDICATION_SCHEDULE -> {
                localSchedules = presenter?.getLocalSchedules(patientId)
                patientSchedules = presenter?.getScheduleHistory(patientId)
                if (localSchedules?.size == 0 && patientSchedules?.size == 0) {
                    fragmentSummaryBinding.scheduleLayout?.visibility = View.GONE
                }

            }
            else -> {

            }

        }

        // A list that was never loaded is still null, and null?.size == 0 is false, so one
        // unloaded list keeps the pending panel visible. The panel is hidden only when every list
        // has been fetched and is empty and both patientConsent and slotStatus are null.
        if (tasks?.size == 0 &&
            consultations2?.size == 0 &&
            deleteConsultations?.size == 0 &&
            localMedications?.size == 0 &&
            localSchedules?.size == 0 &&
            patientSchedules?.size == 0 &&
            patientConsent == null &&
            consents?.size == 0 &&
            dischargeOutcomes2?.size == 0 &&
            dischargeOutcomes?.size == 0 &&
            changeServices?.size == 0 &&
            slotStatus == null &&
            inboundReferrals?.size == 0 &&
            referralStatuses?.size == 0 &&
            deleteCarePlans?.size == 0 &&
            endCarePlans?.size == 0 &&
            carePlans?.size == 0
        ) {

            // The title's tag is reset whenever the whole pending panel is hidden.
            fragmentSummaryBinding.pendingTitle?.tag = ""
            fragmentSummaryBinding.pendingLayout?.visibility = View.GONE

        } else {

            // When anything is still pending, the title count is refreshed instead of hiding the
            // panel.
            updateTitle()

        }

    }

    private fun updateTitle() {

        // The count is appended in brackets. For example, with 3 pending items the text is the
        // pending_changes string followed by " (3)".
        fragmentSummaryBinding.pendingTitle?.text = getString(R.string.pending_changes) + " (" + countPendingItems() + ")"

    }

}
