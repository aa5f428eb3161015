package com.beltalia.emismobile.carerecord.summary

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.adapters2.ChangeServiceAdapter
import com.beltalia.emismobile.carerecord.adapters2.ConsultationAdapter
import com.beltalia.emismobile.carerecord.adapters2.MedicationAdapter
import com.beltalia.emismobile.carerecord.adapters2.OutcomeAdapter
import com.beltalia.emismobile.carerecord.adapters2.PendingReferralAdapter
import com.beltalia.emismobile.carerecord.adapters2.PendingTaskAdapter
import com.beltalia.emismobile.carerecord.adapters2.ReferralStatusAdapter
import com.beltalia.emismobile.carerecord.adapters2.ScheduleAdapter
import com.beltalia.emismobile.carerecord.careplan.adapter.PendingCarePlanAdapter
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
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
import com.beltalia.emismobile.entities.PendingSectionType
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.referral.detail.LocalReferralStatus
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.google.android.material.snackbar.Snackbar
import java.io.File

class SummaryFragment : Fragment(), View.OnClickListener, ItemSelectionListener, HistoryCountListener, DeleteConfirmDialog.DeleteConfirmListener, SwipeLayout.SwipeListener {

  companion object Factory {
    /**
     * Both flags travel in the arguments bundle, which the fragment framework keeps when it
     * recreates the fragment, so these key strings are the ones to read back.
     */
    fun newInstance(patientId: Int, isInactivePatientAccessConsentRequired: Boolean): SummaryFragment {
      val fragment = SummaryFragment()
      val args = Bundle()
      args.putInt("patientId", patientId)
      args.putBoolean("isInactivePatientAccessConsentRequired", isInactivePatientAccessConsentRequired)
      fragment.arguments = args
      return fragment
    }
  }

  private var slotStatus: LocalSlotStatus? = null
  private var consultations: ArrayList<LocalConsultation>? = null
  private var tasks: ArrayList<LocalTask>? = null
  private var medications: ArrayList<LocalMedication>? = null
  private var schedules: ArrayList<LocalPatientSchedule>? = null
  private var consents: ArrayList<PatientConsent>? = null
  private var changeServices: ArrayList<LocalPatientOutcomeChangeService>? = null
  private var outcomes: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null
  private var pendingReferrals: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null

  private var selfReferrals: ArrayList<LocalInboundReferral>? = null
  private var statuses: ArrayList<LocalReferralStatus>? = null
  private var carePlans: ArrayList<LocalCarePlan>? = null

  private var patientId = 0
  private var presenter: CareRecordStore? = null

  private var consultationsAdapter: ConsultationAdapter? = null
  private var tasksAdapter: PendingTaskAdapter? = null
  private var medicationsAdapter: MedicationAdapter? = null
  private var schedulesAdapter: ScheduleAdapter? = null
  private var changeServiceAdapter: ChangeServiceAdapter? = null
  private var outcomesAdapter: OutcomeAdapter? = null
  private var pendingReferralsAdapter: OutcomeAdapter? = null
  private var selfReferralAdapter: PendingReferralAdapter? = null
  private var statusAdapter: ReferralStatusAdapter? = null
  private var carePlanAdapter: PendingCarePlanAdapter? = null

  private var consultation:LocalConsultation? = null
  private var problems:List<ProblemsEntry>? = null
  private var problemHistory:List<ProblemsEntry>? = null
  private var medications2:List<MedicationEntry>? = null
  private var healthStatus:List<HealthStatus>? = null


  private var careRecordActivity: CareRecordActivity? = null

  /**
   * Dispatches on the runtime type of the confirmed item. A null item does nothing at all, so no
   * list or adapter is refreshed.
   */
  override fun onDeleteConfirmed(position: Int, `object`: Parcelable?) {
    if (`object` != null) {
      if (`object` is LocalConsultation) {
          // The check is position < size, made against the fragment's own list. When it fails, the
          // else branch only redraws the adapter so the swiped row shows again.
          if (consultations != null && consultations!!.size >= position + 1) {
            consultation = `object`
            val consultationId = consultation!!.id
            // The deletion, the entry count and handleRemoval all run before any photo or draft
            // cleanup, so the record is gone even if a later step throws.
            presenter?.deleteConsultation(consultationId)
            presenter?.countEntries(consultationId)
            handleRemoval(consultation, null)
            if (UserFeatureFlags.isPhaseTwoEnabled()) {
              if (presenter?.hasPendingDeletes(patientId) == true) {
                val consultationPatientId = consultation!!.patientId
                val consultationGuid = consultation!!.consultationGuid
                // Photos are looked up by patient and GUID, so a consultation without a GUID
                // leaves its files untouched.
                if (consultationGuid != null) {
                  // Remove the photo files stored for this consultation
                  val photos = presenter?.getConsultationPhotos(consultationPatientId, consultationGuid)
                  if (photos != null) {
                    for (photo in photos) {
                      // Only the fourth component of each photo (its path) is used. File.delete
                      // returns false rather than throwing, so a missing file is skipped silently.
                      val (_, _, _, photoPath) = photo
                      val photoFile = File(photoPath!!)
                      photoFile.delete()
                    }
                  }
                }
                // The draft is removed only when a user is cached for the session and the
                // consultation has a GUID. The draft is keyed by both the GUID and the user's role
                // id.
                val cu = UserSessionCache.getUser()
                if (cu != null) {
                  val userInRoleId = cu.userInRoleId
                  if (consultationGuid != null) {
                    presenter?.onDeleteDraft(consultationGuid, userInRoleId)
                  }
                }
              }
            }
            // The adapter removal happens after the store calls, so the row vanishes only once the
            // data side has been updated.
            consultationsAdapter?.removeItem(position)
            updateSectionVisibility(PendingSectionType.Consultation)
            // The patient and slot come from the deleted consultation, read after its removal from
            // the adapter.
            consultation?.let { careRecordActivity?.updateSlotIfUnset(it.patientId, it.slotId) }
            if (careRecordActivity != null) {
              // The Snackbar is anchored to the activity's mainLayout, so that view must exist in
              // the activity layout.
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.consultation_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            consultationsAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.Consultation)
        } else if (`object` is LocalPatientOutcomeChangeService) {
          if (changeServices != null && changeServices!!.size >= position + 1) {
            presenter?.countByPatientAndCode(`object`.id, "", "")
            if (changeServiceAdapter != null) {
              // Selection is cleared before the removal so that a stored index cannot point at the
              // row that shifts into this position.
              changeServiceAdapter!!.selectedPosition = -1
              changeServiceAdapter!!.services?.removeAt(position)
              changeServiceAdapter!!.notifyItemRemoved(position)
              // Rows after the removed one are rebound so their bound positions stay current. For
              // example, with 5 items and position 1 removed, 4 remain and the range (1, 4) is
              // refreshed.
              changeServiceAdapter!!.services?.size?.let { changeServiceAdapter!!.notifyItemRangeChanged(position, it) }
            }
            updateSectionVisibility(PendingSectionType.ChangeService)
            careRecordActivity?.updateSlotIfUnset(`object`.patientId, `object`.slotId)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.change_service_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            changeServiceAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.ChangeService)
        } else if (`object` is LocalTask) {
          if (tasks != null && tasks!!.size >= position + 1) {
            presenter?.getBookingReasonCount(`object`.taskType)
            if (tasksAdapter != null) {
              tasksAdapter!!.selectedPosition = -1
              tasksAdapter!!.tasks?.removeAt(position)
              tasksAdapter!!.notifyItemRemoved(position)
              tasksAdapter!!.tasks?.size?.let { tasksAdapter!!.notifyItemRangeChanged(position, it) }
            }
            updateSectionVisibility(PendingSectionType.Task)
            careRecordActivity?.updateSlotIfUnset(`object`.status, `object`.priority)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.task_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            tasksAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.Task)
        } else if (`object` is LocalMedication) {
          if (medications != null && medications!!.size >= position + 1) {
            presenter?.getAllergyCount(`object`.id)
            if (medicationsAdapter != null) {
              medicationsAdapter!!.selectedPosition = -1
              medicationsAdapter!!.medications?.removeAt(position)
              medicationsAdapter!!.notifyItemRemoved(position)
              medicationsAdapter!!.medications?.size?.let { medicationsAdapter!!.notifyItemRangeChanged(position, it) }
            }
            updateSectionVisibility(PendingSectionType.Medication)
            careRecordActivity?.updateSlotIfUnset(`object`.patientId, `object`.slotId)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.medication_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            medicationsAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.Medication)
        } else if (`object` is LocalPatientSchedule) {
          if (schedules != null && schedules!!.size >= position + 1) {
            presenter?.countOutcomes(`object`.id)
            handleRemoval(null, `object`)
            schedulesAdapter?.removeItem(position)
            // A schedule removal reloads all data instead of patching individual lists, because
            // removing a schedule can change other sections.
            loadData()
            careRecordActivity?.updateSlotIfUnset(`object`.patientId, `object`.slotId)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.schedule_removed), Snackbar.LENGTH_SHORT).show()
            }
          } else {
            schedulesAdapter?.notifyDataSetChanged()
          }
          updateSectionVisibility(PendingSectionType.Schedule)
        } else if (`object` is LocalDischargeOrRejectReferralOutcome) {
          // The outcome type is compared with a string resource. A rejection goes to the
          // pending-referrals list and every other type is treated as a discharge, so that string
          // must match what is stored.
          if (`object`.outcomeType == getString(R.string.reject_referral)) {
            if (pendingReferrals != null && pendingReferrals!!.size >= position + 1) {
              handleOutcome(`object`, PendingSectionType.RejectReferral, getString(R.string.reject_referral_removed))
              // The store side is handled in handleOutcome first, then the row is dropped from its
              // adapter.
              pendingReferralsAdapter?.removeItem(position)
            } else {
              pendingReferralsAdapter?.notifyDataSetChanged()
            }
            updateSectionVisibility(PendingSectionType.RejectReferral)
          } else {
            if (outcomes != null && outcomes!!.size >= position + 1) {
              handleOutcome(`object`, PendingSectionType.Discharge, getString(R.string.discharge_removed))
              outcomesAdapter?.removeItem(position)
            } else {
              outcomesAdapter?.notifyDataSetChanged()
            }
            updateSectionVisibility(PendingSectionType.Discharge)
          }
        } else if (`object` is LocalSlotStatus) {
          // This branch has no position check and updates no adapter. It needs only a loaded slot
          // status, and it clears the status by the id of the confirmed item.
          if (slotStatus != null) {
            val slot = `object`.id
            presenter?.clearSlotStatus(slot)
            updateSectionVisibility(PendingSectionType.SlotStatus)
            if (careRecordActivity != null) {
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.slot_status_removed), Snackbar.LENGTH_SHORT).show()
            }
          }
        } else if(`object` is LocalInboundReferral){
          if(selfReferrals != null &&  selfReferrals!!.size >= position+1 ){
            // The self-referral list shrinks through the adapter's removeItem rather than a direct
            // removeAt.
            presenter?.countPatientSessions(`object`.localInboundReferralId)
            selfReferralAdapter?.removeItem(position)
            careRecordActivity?.updateSlotIfUnset(`object`.patientId, `object`.slotId)
            if(careRecordActivity != null){
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.self_referral_removed), Snackbar.LENGTH_SHORT).show()
            }
          }else{
            selfReferralAdapter?.notifyDataSetChanged()
          }
          updateSectionVisibility(PendingSectionType.SelfReferral)
        } else if(`object` is LocalReferralStatus) {
          if (statuses != null && statuses!!.size >= position + 1) {
            presenter?.countAppointments(`object`.referralId)
            if (statusAdapter != null) {
              // Safe calls are used here, so a missing adapter simply skips the list update while
              // the Snackbar still shows.
              statusAdapter?.selectedPosition = -1
              statusAdapter?.statuses?.removeAt(position)
              statusAdapter?.notifyItemRemoved(position)
              statusAdapter?.statuses?.size?.let { statusAdapter?.notifyItemRangeChanged(position, it) }
            }
            if(careRecordActivity != null){
              Snackbar.make(careRecordActivity!!.findViewById(R.id.mainLayout), getString(R.string.referral_status_removed), Snackbar.LENGTH_SHORT).show()
            }
          }else {
              statusAdapter?.notifyDataSetChanged()
          }

          updateSectionVisibility(PendingSectionType.ReferralStatus)
        } else if(`object` is LocalCarePlan) {
          if (carePlans != null && carePlans!!.size >= position + 1) {
            // The count call runs only when the plan has a local id; a plan without one is still
            // removed from the list.
            if (`object`.localCarePlanId != null) {
              presenter?.countActiveCarePlans(`object`.localCarePlanId!!)
            }
            carePlanAdapter!!.selectedPosition = -1
            // The adapter is dereferenced with !! here, so it must already be set whenever care
            // plans are loaded.
            carePlanAdapter!!.carePlans.removeAt(position)
            carePlanAdapter!!.notifyItemRemoved(position)
            carePlanAdapter!!.notifyItemRangeChanged(position, carePlanAdapter!!.carePlans.size)
            if (`object`.patientId != null) {
              // The patient id is nullable on a care plan and is converted to Int before the slot
              // update. A plan without one leaves the slot untouched.
              careRecordActivity?.updateSlotIfUnset(`object`.patientId!!.toInt(), `object`.slotId)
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

}
