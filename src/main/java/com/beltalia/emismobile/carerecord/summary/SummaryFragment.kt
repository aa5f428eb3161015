package com.beltalia.emismobile.carerecord.summary

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.adapters2.ChangeServiceAdapter
import com.beltalia.emismobile.carerecord.summary.adapter.ConsultationAdapter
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
import com.beltalia.emismobile.carerecord.consultation.adapter.ConsultationListAdapter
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

// Patient summary screen; built through newInstance with the patient id and
// whether consent is needed to access an inactive patient.
class SummaryFragment : Fragment(), View.OnClickListener, ItemSelectionListener, HistoryCountListener, DeleteConfirmation.DeleteConfirmListener, SwipeLayout.SwipeListener {

    private var summaryBinding: CareRecordScreenBinding? = null

    private var slotStatus: LocalSlotStatus? = null
    private var allergies: List<Allergy>? = null
    private var activeMedications: ArrayList<MedicationEntry>? = null
    private var inactiveMedications: ArrayList<MedicationEntry>? = null
    private var medications: List<MedicationEntry>? = null
    private var problemEntries: List<ProblemsEntry>? = null
    private var problems: List<ProblemsEntry>? = null
    private var problemHistory: List<ProblemsEntry>? = null
    private var diaryEntries: List<DiaryEntry>? = null
    private var consultations: List<Consultation>? = null
    private var diaryEntries2: ArrayList<DiaryEntry>? = null
    private var healthStatuses: List<HealthStatus>? = null
    private var selectedConsultation: Consultation? = null
    private var consultationList: ArrayList<Consultation>? = null
    private var careRecordActivity: CareRecordActivity? = null
    private var problemsHeading: String? = null
    /**
     * Stays 0 until onCreate reads it from the arguments.
     */
    private var patientId = 0

    private var problemsAdapter: ProblemListAdapter? = null
    private var medicationCache: ProblemListAdapter? = null
    private var activeMedicationAdapter: MedicationsAdapter? = null
    private var inactiveMedicationAdapter: MedicationsAdapter? = null
    private var allergyAdapter: AllergyListAdapter? = null
    private var diaryAdapter: DiaryEntryAdapter? = null
    private var consultationAdapter2: ConsultationListAdapter? = null
    private var healthStatusAdapter: HealthStatusAdapter? = null

    private var schedules: List<PatientSchedule>? = null
    private var localSchedules: ArrayList<LocalPatientSchedule>? = null
    private var patientSchedules: ArrayList<PatientSchedule>? = null
    private var scheduleAdapter: ScheduleAdapter? = null

    private var pagerFragment: CareRecordPagerFragment? = null
    private var consultations2: ArrayList<LocalConsultation>? = null
    private var tasks: ArrayList<LocalTask>? = null
    private var localMedications: ArrayList<LocalMedication>? = null
    private var consentAdapter: ConsentListAdapter? = null
    private var consents: ArrayList<PatientConsent>? = null
    private var presenter: CareRecordStore? = null
    private var inboundReferralAdapter: PendingReferralAdapter? = null
    private var inboundReferrals: ArrayList<LocalInboundReferral>? = null
    private var taskAdapter: PendingTaskAdapter? = null
    private var medicationAdapter: MedicationAdapter? = null
    private var changeServiceAdapter: ChangeServiceAdapter? = null
    private var changeServices: ArrayList<LocalPatientOutcomeChangeService>? = null
    private var dischargeAdapter: OutcomeAdapter? = null
    private var dischargeOutcomes: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
    private var dischargeOutcomes2: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
    private var rejectReferralAdapter: OutcomeAdapter? = null
    private var consultationAdapter: ConsultationAdapter? = null
    private var deleteConsultationAdapter: DeleteConsultationAdapter? = null
    private var deleteConsultations: ArrayList<LocalDeleteConsultation>? = null
    private var carePlanAdapter: PendingCarePlanAdapter? = null
    private var carePlanEnder: PendingEndCarePlanAdapter? = null
    private var carePlanSaver: PendingDeleteCarePlanAdapter? = null
    private var carePlans: ArrayList<LocalCarePlan>? = null
    private var endCarePlans: ArrayList<LocalEndCarePlan>? = null
    private var deleteCarePlans: ArrayList<LocalDeleteCarePlan>? = null
    private var referralStatusAdapter: ReferralStatusAdapter? = null
    private var referralStatuses: ArrayList<LocalReferralStatus>? = null
    private var consultation: LocalConsultation? = null
    private var patientConsent: PatientConsent? = null
    /**
     * Stays false until onCreate reads it, and it also stays false when the argument is missing.
     */
    private var inactiveAccessConsentRequired = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screen tracking is skipped when no activity is attached, because the cast to Activity
        // would throw on null.
        if (activity != null) {
            AnalyticsHelper.trackScreen(activity as Activity, "PatientSummary Screen")
        }
        // requireArguments throws IllegalStateException when no arguments bundle was set, so the
        // fragment must be built through newInstance. A missing "patientId" key reads as 0.
        patientId = requireArguments().getInt("patientId")
        // This key must match the one written in newInstance exactly. If it is absent, getBoolean
        // returns false, so consent is treated as not required.
        inactiveAccessConsentRequired = requireArguments().getBoolean("isInactivePatientAccessConsentRequired")
    }

    /**
     * Because the companion is named, callers may write either SummaryFragment.newInstance or
     * SummaryFragment.Factory.newInstance.
     */
    companion object Factory {
        /**
         * patientId is stored unchanged, with no range check, so 0 or a negative id reaches
         * onCreate as given.
         */
        fun newInstance(patientId: Int, isInactivePatientAccessConsentRequired: Boolean): SummaryFragment {
            val summaryFragment = SummaryFragment()
            val arguments = Bundle()
            // These keys are read back in onCreate. Renaming either one on only one side gives 0
            // or false without any error.
            arguments.putInt("patientId", patientId)
            arguments.putBoolean("isInactivePatientAccessConsentRequired", isInactivePatientAccessConsentRequired)
            // The values travel in the arguments bundle rather than constructor parameters because
            // the framework re-creates fragments through the no-argument constructor and restores
            // this bundle. That way the patient id and consent flag survive recreation.
            summaryFragment.arguments = arguments
            return summaryFragment
        }
    }
}
