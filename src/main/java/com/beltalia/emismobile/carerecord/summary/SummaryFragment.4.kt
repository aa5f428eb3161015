package com.beltalia.emismobile.carerecord.summary

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.allergy.list.AllergyListAdapter
import com.beltalia.emismobile.carerecord.binding.CareRecordScreenBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.consentreason.dialog.ConsentReasonDialogFragment
import com.beltalia.emismobile.carerecord.consultation.view.ConsultationDetailDialog
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.diary.adapter.DiaryEntryAdapter
import com.beltalia.emismobile.carerecord.healthstatus.HealthStatusAdapter
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.adapters2.ServiceScheduleAdapter
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.AppointmentCategory
import com.beltalia.emismobile.entities.AppointmentInformation
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalSlotStatus
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.ProblemType
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.referral.detail.LocalReferralStatus
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ListDividerDecoration
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * Summary screen for one patient, acting as the click, selection, history count, swipe and pending
 * delete listener for its own sections.
 */
class SummaryFragment : Fragment(), View.OnClickListener, ItemSelectionListener, HistoryCountListener, PendingSectionAdapter.DeleteConfirmListener, SwipeLayout.SwipeListener {

    private var patientId: Int = 0

    private var problems: MutableList<ProblemsEntry>? = null
    private var problemHistory: MutableList<ProblemsEntry>? = null
    private var patientConsent: PatientConsent? = null
    private var problemEntries: List<ProblemsEntry>? = null
    private var medications2: List<MedicationEntry>? = null
    private var allergies: List<Allergy>? = null
    private var healthStatuses: List<HealthStatus>? = null
    private var diaryEntries2: ArrayList<DiaryEntry>? = null
    private var schedules: List<PatientSchedule>? = null
    private var selectedConsultation: Consultation? = null

    private var allergyAdapter: AllergyListAdapter? = null
    private var diaryAdapter: DiaryEntryAdapter? = null
    private var healthStatusAdapter: HealthStatusAdapter? = null

    private var careRecordActivity: CareRecordActivity? = null
    private var presenter: CareRecordStore? = null

    private lateinit var fragmentSummaryBinding: CareRecordScreenBinding
    private var problemsHeading: String? = null
    private var slotStatus: LocalSlotStatus? = null
    private var inactiveAccessConsentRequired: Boolean = false
    private var consultations2: ArrayList<LocalConsultation>? = null
    private var localMedications: ArrayList<LocalMedication>? = null
    private var referralStatuses: ArrayList<LocalReferralStatus>? = null

    private fun updateAllergies() {
        // A null or empty allergy list hides the list and shows the review label; an existing
        // adapter is reattached before being refilled.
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
            fragmentSummaryBinding.historyList?.visibility = View.GONE
            fragmentSummaryBinding.reviewLabel?.visibility = View.VISIBLE
        }
    }

    private fun updateDiaryAndAppointments() {
        // A null or empty diary hides the list and shows the review date label, but the
        // appointment block below still runs.
        if (diaryEntries2?.isNotEmpty() == true) {
            if (diaryAdapter != null) {
                // Divider decorations stack on every addItemDecoration call, so refreshes add one
                // only when the list has none.
                if (fragmentSummaryBinding.attachmentList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.attachmentList.addItemDecoration(ListDividerDecoration(activity, null))
                }

                fragmentSummaryBinding.attachmentList.adapter = diaryAdapter
                diaryEntries2?.let { diaryAdapter?.updateEntries(it) }
            } else {
                // Adding here without a check relies on the adapter being null only before the
                // first successful build.
                fragmentSummaryBinding.attachmentList.addItemDecoration(ListDividerDecoration(activity, null))
                diaryAdapter = DiaryEntryAdapter(diaryEntries2, careRecordActivity)
                fragmentSummaryBinding.attachmentList.adapter = diaryAdapter
            }
        } else {
            fragmentSummaryBinding.attachmentList.visibility = View.GONE
            fragmentSummaryBinding.reviewDateLabel.visibility = View.VISIBLE
        }
        // Update appointments
        val futureAppointments = presenter?.getAppointments(patientId, AppointmentCategory.FUTURE)

        // Only the first appointment returned for the FUTURE category is shown; the rest are
        // ignored.
        if (!futureAppointments.isNullOrEmpty()) {
            val appt: AppointmentInformation = futureAppointments[0]

            fragmentSummaryBinding.noteDateLabel.visibility = View.VISIBLE
            fragmentSummaryBinding.noteHeaderPanel.visibility = View.VISIBLE
            var authorText = "${appt.sessionOwners}"
            authorText += " at "
            // Input must match yyyy-MM-dd HH:mm:ss; the author line reads "<owners> at
            // <dd-MMM-yyyy HH:mm>", while the title below keeps only the day.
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

        // Without a session token the whole schedules area is hidden, including the due label.
        if (AppUtils.hasSessionToken(user?.session)) {
            fragmentSummaryBinding.eventContainer.visibility = View.VISIBLE
            fragmentSummaryBinding.eventList.visibility = View.VISIBLE

            // A null schedule list counts as empty, so the due label is shown instead of the list.
            if (schedules?.isNotEmpty() != true) {
                fragmentSummaryBinding.dueLabel.visibility = View.VISIBLE
                fragmentSummaryBinding.eventList.visibility = View.GONE
            } else {
                fragmentSummaryBinding.dueLabel.visibility = View.GONE

                careRecordActivity?.let {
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
        if (healthStatuses?.isNotEmpty() == true) {
            healthStatuses?.let { statuses ->
                if (healthStatusAdapter != null) {
                    fragmentSummaryBinding.problemList.adapter = healthStatusAdapter
                    healthStatusAdapter?.updateHealthStatuses(statuses)
                } else {
                    // The attachment panel is made visible only when the adapter is first created;
                    // later refreshes reuse the adapter and rely on the panel already being shown.
                    healthStatusAdapter = HealthStatusAdapter(statuses, careRecordActivity, false, this@SummaryFragment)
                    fragmentSummaryBinding.attachmentPanel.visibility = View.VISIBLE
                    fragmentSummaryBinding.problemList.adapter = healthStatusAdapter
                }
            }
        } else {
            fragmentSummaryBinding.attachmentPanel.visibility = View.GONE
            fragmentSummaryBinding.problemList.visibility = View.GONE
            fragmentSummaryBinding.reviewStatusLabel.visibility = View.VISIBLE
        }
    }


    override fun onClick(v: View) {
        if (v.id == R.id.allergies_title) {
            showAllergies()
        } else if (v.id == R.id.view_all) {
            // Opens the section whose heading matches the current tab title
            if (getTabTitle() == problemsHeading) {
                // Each section opener sets the shared ResourceConstants label before changing the
                // parent title.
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
            // The label is set to "C" even when no activity is attached and no dialog is shown.
            ResourceConstants.label = "C"

            if (careRecordActivity != null) {
                val detailDialog = ConsultationDetailDialog.newInstance(selectedConsultation)
                careRecordActivity?.showDialogFragment(detailDialog, "Consultation_Detail")
            }
        } else if (v.id == R.id.patient_consent) {
            // open consent detail
            openPatientConsent(patientConsent)
        } else if (v.id == R.id.pending_delete) {
            val title = AppUtils.getStringResource(R.string.delete_pending_title)
            val message = AppUtils.getStringResource(R.string.delete_pending_message)

            // The pending delete warning is given the current slotStatus, which may be null.
            showDeleteWarning(title, message, 0, slotStatus)
        } else if (v.id == R.id.pending_error) {
            val errorMessage = slotStatus?.errorMessage
            // TextUtils.isEmpty is true for both null and "", so no sync error is shown when
            // slotStatus or its message is missing.
            if (!TextUtils.isEmpty(errorMessage)) {
                careRecordActivity?.showSyncError(errorMessage)
            }
        }

    }

    private fun openPatientConsent(patientConsent: PatientConsent?) {
        // The dialog opens only while an activity is attached, and it receives the inactive access
        // consent flag along with the consent, which may be null.
        if (careRecordActivity != null) {
            val consentDialog = ConsentReasonDialogFragment.newInstance(patientConsent, inactiveAccessConsentRequired)
            careRecordActivity?.showDialogFragment(consentDialog, "PatientConsent_Detail")
        }
    }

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
        // If countLabel is null, Kotlin's toString on the null text gives the string "null", so
        // view_all then matches no heading unless a heading reads "null".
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

    companion object Factory {
        /**
         * Stores the patient id and the consent flag under fixed keys, and anything that reads
         * these arguments must use the same keys.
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
}
