package com.beltalia.emismobile.carerecord.summary

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.CareRecordResources.Strings
import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds
import com.beltalia.emismobile.carerecord.addmedication.AddMedicationFragment
import com.beltalia.emismobile.carerecord.addschedule.AddAppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.addtask.AddTaskFragment
import com.beltalia.emismobile.carerecord.careplan.adapter.PendingEndCarePlanAdapter
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlanFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanFragment2
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.viewmodel.AdminOutcomeViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.inboundreferral.InboundReferralFragment
import com.beltalia.emismobile.entities.CareEpisodeWrapper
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
import com.beltalia.emismobile.entities.PatientOutcomeParams
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.PendingSectionType
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ServiceAndStates
import com.beltalia.emismobile.entities.careplan.LocalDeleteCarePlan
import com.beltalia.emismobile.entities.careplan.LocalEndCarePlan
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.entities.enums.PatientOutcomeEnum
import com.beltalia.emismobile.entities.referral.detail.LocalReferralStatus
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.resources.ResourceConstants

// Summary screen of the patient's pending records: tapping an item opens its add or edit
// screen, swiping one asks for confirmation before deleting it.
class SummaryFragment : Fragment(), View.OnClickListener, ItemSelectionListener,
        HistoryCountListener, DeleteWarningFragment.DeleteConfirmListener, SwipeLayout.SwipeListener {

    private var dischargeOutcomes: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
    private var inboundReferrals: ArrayList<LocalInboundReferral>? = null
    private var deleteConsultations: ArrayList<LocalDeleteConsultation>? = null
    private var presenter: CareRecordStore? = null
    private var patientConsent: PatientConsent? = null
    private var referralStatuses: ArrayList<LocalReferralStatus>? = null
    private var deleteCarePlans: ArrayList<LocalDeleteCarePlan>? = null
    private var endCarePlans: ArrayList<LocalEndCarePlan>? = null
    private var carePlans: ArrayList<LocalCarePlan>? = null
    private var carePlanEnder: PendingEndCarePlanAdapter? = null
    private var problems: List<ProblemsEntry>? = null
    private var medications: List<MedicationEntry>? = null
    private var healthStatuses: List<HealthStatus>? = null
    private var careRecordActivity: CareRecordActivity? = null
    private var slotStatus: LocalSlotStatus? = null
    private var consultations2: ArrayList<LocalConsultation>? = null
    private var tasks: ArrayList<LocalTask>? = null
    private var localMedications: ArrayList<LocalMedication>? = null
    private var localSchedules: ArrayList<LocalPatientSchedule>? = null
    private var patientSchedules: ArrayList<PatientSchedule>? = null
    private var consents: ArrayList<PatientConsent>? = null
    private var changeServices: ArrayList<LocalPatientOutcomeChangeService>? = null
    private var dischargeOutcomes2: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null

    companion object {
        val factory = Factory()
    }

    /**
     * The constructor is internal, so code outside this module uses the single instance in the
     * companion.
     */
    class Factory internal constructor() {

        /**
         * The argument keys must match the ones the fragment reads back: "patientId" and
         * "isInactivePatientAccessConsentRequired".
         */
        fun newInstance(patientId: Int, consentRequired: Boolean): SummaryFragment {
            val fragment = SummaryFragment()
            val arguments = Bundle()
            arguments.putInt("patientId", patientId)
            arguments.putBoolean("isInactivePatientAccessConsentRequired", consentRequired)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Returns the number of pending records. A pending consent and a slot status add one each, and
     * each list adds its size. A null or empty list adds nothing. For example, a consent plus 2
     * tasks plus a slot status, with everything else null, gives 4. Problems, medications, health
     * statuses and carePlanEnder are not counted.
     */
    private fun countPendingItems(): Int {
        // A pending consent counts as one item.
        var i = if (patientConsent != null) 1 else 0
        if (tasks != null) {
            if ((tasks!!.size) > 0) {
                i += (tasks!!.size)
            }
        }
        if (consultations2 != null) {
            if ((consultations2!!.size) > 0) {
                i += (consultations2!!.size)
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
        // Both discharge outcome lists are summed, so an outcome held in both is counted twice.
        if (dischargeOutcomes2 != null) {
            if ((dischargeOutcomes2!!.size) > 0) {
                i += (dischargeOutcomes2!!.size)
            }
        }
        if (dischargeOutcomes != null) {
            if ((dischargeOutcomes!!.size) > 0) {
                i += (dischargeOutcomes!!.size)
            }
        }
        // A slot status counts as one item however much it holds.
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
     * Only the types tested here react to a tap. Items of any other type, and null, are ignored.
     */
    override fun onItemSelected2(position: Int, item: Parcelable?) {
        if (item is LocalConsultation) {
            // The label is set on shared state before navigating, so the opened screen sees the
            // kind of pending item it came from.
            ResourceConstants.label = "P_C"
            val consultation = item
            if (consultation != null && careRecordActivity != null) {
                val fragment = AddConsultationFragment.factory.newInstance2(consultation, null)
                careRecordActivity?.showFragment(ViewIds.fragment_container, fragment, "Add_Consultation", true)
            }
        } else if (item is LocalTask) {
            ResourceConstants.label = "P_T"
            if (careRecordActivity != null) {
                careRecordActivity?.showFragment(ViewIds.fragment_container, AddTaskFragment.FACTORY.newInstance5(item), "Add_Task", true)
            }
        } else if (item is LocalMedication) {
            ResourceConstants.label = "P_M"
            if (careRecordActivity != null) {
                careRecordActivity?.showFragment(ViewIds.fragment_container, AddMedicationFragment.factory.newInstance(item), "Add_Medication", true)
            }
        } else if (item is LocalInboundReferral) {
            ResourceConstants.label = "R"
            if (careRecordActivity != null) {
                // The referral screen is the only one here opened with the last showFragment flag
                // set to false.
                careRecordActivity?.showFragment(ViewIds.fragment_container, InboundReferralFragment.factory.newInstance3(item, false, false), "Add_Referral", false)
            }
        } else if (item is LocalPatientSchedule) {
            ResourceConstants.label = "P_S"
            if (careRecordActivity != null) {
                careRecordActivity?.showFragment(ViewIds.fragment_container, AddAppointmentScheduleFragment.FACTORY.newInstance4(item, false), "add_appointment_schedule", true)
            }
        } else if (item is PatientConsent) {
            // Opening a consent needs no careRecordActivity check here, unlike the other branches.
            openPatientConsent(item)
        } else if (item is LocalDischargeOrRejectReferralOutcome) {
            val consultation = item
            var episodes: ArrayList<CareEpisodeWrapper>? = null
            if (careRecordActivity != null) {
                val slot = careRecordActivity?.slot
                slot?.let {
                    episodes = presenter?.getCareEpisodes(it.patientId)
                }
            }
            var episodeWrapper: CareEpisodeWrapper? = null
            if (careRecordActivity != null) {
                episodeWrapper = CareRecordActivity.findEpisodeByGuid(consultation.careEpisodeGuid, episodes)
            }
            // Nothing is shown if there is no slot, no presenter, or no episode whose guid matches
            // careEpisodeGuid. In that case the tap does nothing.
            episodeWrapper?.let {
                careRecordActivity?.showPatientOutcomeActions(PatientOutcomeParams(consultation.localConsultationId, consultation.localPatientScheduleId, PatientOutcomeEnum.ACTION_LIST.outcome, null, careRecordActivity?.patientDetails, it, careRecordActivity?.slot, consultation, null))
            }

        } else if (item is LocalPatientOutcomeChangeService) {
            val consultation = item
            val activity = careRecordActivity
            if (activity != null) {
                var episodes: ArrayList<CareEpisodeWrapper>? = null
                activity.slot?.let {
                    episodes = presenter?.getCareEpisodes(it.patientId)
                }
                val episode = CareRecordActivity.findEpisodeByGuid(consultation.episodeGuid, episodes)
                if (episode != null) {
                    var pai: ServiceAndStates? = null
                    // Outcomes are loaded for the episode matching the change's episodeGuid. The
                    // screen is reached only when that episode exists.
                    val outcomes = activity.slot?.let { AdminOutcomeViewModel(it.patientId, episode.episode?.id) }
                    val serviceAndStates = outcomes?.outcomes?.serviceAndStates
                    if (serviceAndStates != null) {
                        // the last entry offering the target service wins
                        for (pa in serviceAndStates) {
                            if (pa.service?.serviceId == consultation.targetServiceId) {
                                pai = pa
                            }
                        }
                    }

                    // pai stays null when no service matches targetServiceId. The outcome screen
                    // is still opened, with no service preselected.
                    activity.showPatientOutcomeActions(PatientOutcomeParams(consultation.localConsultationId, consultation.localPatientScheduleId, PatientOutcomeEnum.CHANGE_SERVICE_DETAIL.outcome, pai, activity.patientDetails, episode, activity.slot, null, consultation))
                }
            }
        } else if (item is LocalCarePlan) {
            if (careRecordActivity != null) {
                careRecordActivity?.showFragment(ViewIds.fragment_container, EditCarePlanFragment2.factory.newInstance(item, item.selectedCarePlanMenuOption), "care_plan_pager_edit", true)
            }
        } else if (item is LocalEndCarePlan) {
            careRecordActivity?.let {
                // The view model is scoped to the activity, so CarePlanFragment gets the
                // end-care-plan item through this shared instance rather than through its
                // arguments. Setting it before showFragment means the item is already there when
                // the new screen reads it.
                val viewModel = ViewModelProvider(it).get(CarePlanViewModel::class.java)
                viewModel.localEndCarePlan = item
                careRecordActivity?.showFragment(ViewIds.fragment_container, CarePlanFragment.factory.newInstance(true), "care_plan_pager", true)
            }
        }
    }

    override fun onValueSelected(item: Parcelable?) {
        // Only schedule changes reload the data. The other handled types only refresh their own
        // section's visibility.
        if (item is LocalPatientSchedule || item is PatientSchedule) {
            updateSectionVisibility(PendingSectionType.Schedule)
            loadData2()
        } else if (item is LocalDeleteCarePlan) {
            updateSectionVisibility(PendingSectionType.DeleteCarePlan)
        } else if (item is LocalEndCarePlan) {
            updateSectionVisibility(PendingSectionType.EndCarePlan)
        } else if (item is LocalDeleteConsultation) {
            updateSectionVisibility(PendingSectionType.DeleteConsultation)
        }
    }

    /**
     * This is called when an item is swiped. Deletion is never done here; it is left to the
     * confirmation in the delete warning.
     */
    override fun onItemChanged(position: Int, item: Parcelable?) {
        if (item != null){
            val title : String? = when (item) {
                is LocalConsultation -> getString(Strings.delete_consultation_title)
                is LocalPatientOutcomeChangeService -> getString(Strings.delete_change_service_title)
                is LocalTask -> getString(Strings.delete_task_title)
                is LocalMedication -> getString(Strings.delete_medication_title)
                is LocalPatientSchedule -> getString(Strings.delete_schedule_title)
                is LocalDischargeOrRejectReferralOutcome -> {
                    // The reject or discharge wording depends on patientOutcomeType matching the
                    // current locale's outcome_reject string exactly; any other value, including
                    // null, gets the discharge title.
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
                    // This must use the same reject test as the title above so that the title and
                    // message always describe the same outcome.
                    if (item.patientOutcomeType == getString(Strings.outcome_reject)) getString(Strings.delete_reject_message) else getString(Strings.delete_discharge_message)
                }
                is LocalInboundReferral -> getString(Strings.delete_referral_message)
                is LocalReferralStatus -> getString(Strings.delete_referral_status_message)
                is LocalCarePlan -> getString(Strings.delete_care_plan_message)
                else -> null
            }
            // The warning is shown for every non-null item. Types not listed above reach it with a
            // null title and message.
            showDeleteWarning(title,msg,position,item)
        }
    }

}
