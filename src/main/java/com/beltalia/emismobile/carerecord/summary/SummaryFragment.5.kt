package com.beltalia.emismobile.carerecord.summary

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.binding.CareRecordScreenBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.adapters2.ChangeServiceAdapter
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.resources.DividerItemDecoration

class SummaryFragment : Fragment(), View.OnClickListener, ItemSelectionListener, HistoryCountListener, DeleteWarningFragment.DeleteConfirmListener, SwipeLayout.SwipeListener {

    private var patientConsent: PatientConsent? = null
    private lateinit var fragmentSummaryBinding: CareRecordScreenBinding

    private var problems: List<ProblemsEntry>? = null
    private var medications2: List<MedicationEntry>? = null
    private var diaryEntries: List<DiaryEntry>? = null
    private var consultations: List<Consultation>? = null
    private var healthStatuses: List<HealthStatus>? = null
    private var diaryEntries2: ArrayList<DiaryEntry>? = null

    private var selectedConsultation: Consultation? = null

    private  var consultationList: ArrayList<Consultation>? = null
    private var careRecordActivity: CareRecordActivity? = null
    private var consultations2: ArrayList<LocalConsultation>? = null
    private var localMedications: ArrayList<LocalMedication>? = null

    private var localSchedules: ArrayList<LocalPatientSchedule>? = null
    private var patientSchedules: ArrayList<PatientSchedule>? = null

    private var changeServices: ArrayList<LocalPatientOutcomeChangeService>? = null
    private var changeServiceAdapter: ChangeServiceAdapter? = null
    companion object Factory {
        /**
         * Creates the fragment with its arguments in a Bundle under the keys "patientId" and
         * "isInactivePatientAccessConsentRequired", which readers of the arguments must use as
         * written.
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

    // set recent consult consultations and detail for display
    private fun selectRecentConsultations() {

        // holds all displayable consultations
            consultationList = ArrayList<Consultation>()

        if(consultations!= null && consultations!!.size > 0){
            val size = consultations!!.size

            var outerCount = 0

            while(outerCount< size){

                var consultation: Consultation?
                consultation = consultations!![outerCount]
                // examine for display
                // count
                var count = 0
                // Re-read each pass because adds happen only for non-null entries below the cap.
                count = consultationList?.size ?: 0

                // firstly if is current user consultation
                if((selectedConsultation == null)){

                    // is user consultation
                    if(consultation?.author == careRecordActivity?.currentUser){
                        // Only the first consultation by the current user is selected, and it
                        // never enters consultationList. selectedConsultation is not reset here,
                        // so if it is already set, every consultation goes straight to the list.
                        selectedConsultation = consultation
                    }else{
                        if((count < 3) && consultation != null) {
                            consultationList!!.add(consultation)
                        }
                    }

                }else{
                    // Once a consultation is selected, later ones by the current user are listed
                    // like any other, still capped at three.
                    if((count < 3) && consultation != null){
                        consultationList!!.add(consultation)
                    }
                }

                // ah, just for safe count value
                count = consultationList!!.size
                // Stops once three consultations are listed and one is selected. For authors
                // [other, me, other, other, other], index 1 is selected, indexes 0, 2 and 3 are
                // listed, and the loop breaks after index 3.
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

            // Rebuilt only when diaryEntries is non-null. Otherwise the previous diaryEntries2 is
            // kept.
            diaryEntries2 = ArrayList<DiaryEntry>()

            var i = 0
            while (i < diaryEntries!!.size) {
                val diaryEntry = diaryEntries!!.get(i)

                if (AppUtils.isDueWithinSixWeeks(diaryEntry.status)) {
                    diaryEntries2?.add(diaryEntry)
                }

                i++
            }
        }
    }

    // show change services to called summary window for display
    private fun showOutcomeChanges(){
        // With a null or empty list, the panels stay in whatever state they were in.
        if(changeServices != null && !changeServices!!.isEmpty()) {
            fragmentSummaryBinding.linkHeaderPanel?.setVisibility(View.VISIBLE)
            // sticky header
            fragmentSummaryBinding.imageLabel?.tag = "sticky"

            fragmentSummaryBinding.labPanel?.visibility = View.VISIBLE

            careRecordActivity?.apply {
                // Inside apply, this is the activity, so it is passed along with the fragment as
                // separate arguments.
                changeServiceAdapter = ChangeServiceAdapter(changeServices!!, this, this@SummaryFragment)

                val replyList: EmisRecyclerView? = fragmentSummaryBinding.labList
                replyList?.addItemDecoration(DividerItemDecoration(this, null))
                replyList?.adapter = changeServiceAdapter
            }

        }
    }


    private fun showConsentReason(){
        if(patientConsent != null){
            // Null or empty notes leave the consent panels untouched.
            if (TextUtils.isEmpty(patientConsent!!.consentNotes)) {
                return
            }else{
                fragmentSummaryBinding.linkHeaderPanel?.setVisibility(View.VISIBLE)
                fragmentSummaryBinding.imageLabel?.setTag("sticky")

                // The panel is shown before the notes are parsed, so it stays visible even if
                // parsing fails.
                fragmentSummaryBinding.letterPanel?.setVisibility(View.VISIBLE)
                try {
                    val referralLabel = fragmentSummaryBinding.referralLabel
                    if (referralLabel != null) {
                        // valueOf needs the notes to match a ConsentReason constant name exactly,
                        // case included. Any other text throws IllegalArgumentException.
                        val consent = ConsentReason.valueOf(patientConsent?.consentNotes!!)
                        referralLabel.text = consent.displayText
                    }
                } catch (e: IllegalArgumentException) {
                    // On unknown notes the exception is logged and referralLabel keeps its
                    // previous text.
                    AnalyticsHelper.logException(e)
                }
            }
        }
    }
}
