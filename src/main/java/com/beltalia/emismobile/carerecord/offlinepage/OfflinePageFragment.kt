/*
 * Hosts an offline consultation or inbound-referral page inside CareRecordActivity. A companion
 * factory puts the patient id, the local item, the e-paper flag and the page kind into the
 * arguments. onCreate reads them, sets the activity's slotId, loads patient details from the
 * store, and adds an AddConsultationFragment or InboundReferralFragment to fragment_container with
 * arguments of its own. onAttach must run before this, because onCreate uses the activity
 * reference it stores. run forwards the Action to whichever child page it finds by fragment tag.
 */
package com.beltalia.emismobile.carerecord.offlinepage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.edit.CareRecordTemplateFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.inboundreferral.InboundReferralFragment
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.enums.OfflinePageEnum
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.resources.ResourceConstants

class OfflinePageFragment : Fragment(), Action {

    private var patientId: Int? = null
    private var patientDetails: PatientDetails? = null
    private var consultation: LocalConsultation? = null
    private var referral: LocalInboundReferral? = null
    private var offlinePage: String? = null
    /**
     * This is assigned in onAttach. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var careRecordDetailsDataAccess: CareRecordStore
    private var fromEPaper = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment is built without a layout id, so super inflates nothing and the visible
        // page comes from the child fragment added in onCreate.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is retained across configuration changes, so the fields read below survive
        // without onCreate running again.
        retainInstance = true

        // getInt returns 0 for a missing key, so patientId is null only when there are no
        // arguments at all. In that case requireArguments two lines down throws.
        patientId = arguments?.getInt("localPatientId")
        consultation = arguments?.getParcelable("localConsultation")
        referral = arguments?.getParcelable("localInboundReferral")
        fromEPaper = requireArguments().getBoolean("isFromEPaper")
        offlinePage = arguments?.getString("offlinePage")

        // This relies on careRecordActivity already being set by onAttach.
        patientId?.let { careRecordActivity.slotId = it }

        careRecordDetailsDataAccess = GsonProvider.create()
        patientDetails = patientId?.let { careRecordDetailsDataAccess.getPatientDetails(it) }

        // The page string is compared with the enum values. Any other value, including null, adds
        // no child page.
        if (offlinePage == OfflinePageEnum.CONSULTATION.value) {
            val fragment = AddConsultationFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("localConsultation", consultation)
                    putBoolean("isEPaperConsultation", true)
                    putBoolean("isFromEPaper", fromEPaper)
                    putString("isEPaper", ResourceConstants.ePaperLabel)
                }
            }

            careRecordActivity.addFragment(
                R.id.fragment_container,
                fragment,
                "Add_Consultation", true
            )
        } else if (offlinePage == OfflinePageEnum.REFERRAL.value) {
            val fragment = InboundReferralFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("pendingLocalInboundReferral", referral)
                    putBoolean("isEPaperReferral", true)
                    putBoolean("isFromEPaper", fromEPaper)
                    putString("sourceType", ResourceConstants.ePaperLabel)
                }
            }
            careRecordActivity.addFragment(
                R.id.fragment_container,
                fragment,
                "Add_Referral",
                false
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any host other than CareRecordActivity makes this cast throw ClassCastException.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so the header and warning are restored each time the page
        // comes back into view.
        careRecordActivity.setHeaderExpanded(true)
        careRecordActivity.setWarningVisible(true)
    }

    // Passes the action to the open template, consultation or referral page, in that order.
    override fun run() {
        // When the fragment is not attached, activity is null and run does nothing.
        val fragmentManager: FragmentManager? = activity?.supportFragmentManager

        fragmentManager?.let { it ->
            when {
                // These tags match the ones passed to addFragment in onCreate.
                it.hasFragment("Template") -> {
                    (it.findFragmentByTag("Template") as CareRecordTemplateFragment).run()
                }
                it.hasFragment("Add_Consultation") -> {
                    (it.findFragmentByTag("Add_Consultation") as AddConsultationFragment).onConsultationAction()
                }
                it.hasFragment("Add_Referral") -> {
                    (it.findFragmentByTag("Add_Referral") as InboundReferralFragment).handleBackPress()
                }
                else -> {
                    // With none of the known pages present, the top back-stack entry is popped.
                    activity?.supportFragmentManager?.popBackStack()
                }
            }
        }
    }

    /**
     * A fragment counts as present when the manager finds any fragment under the given tag.
     */
    private fun FragmentManager.hasFragment(tag: String): Boolean {
        return findFragmentByTag(tag) != null
    }

    companion object {
        /**
         * The argument keys written here are exactly the ones onCreate reads. "offlinePage" holds
         * the consultation value, which selects the consultation branch.
         */
        fun newConsultationInstance(
            patientId: Int,
            consultation: LocalConsultation?,
            fromEPaper: Boolean
        ): OfflinePageFragment {
            val fragment = OfflinePageFragment()
            val page = OfflinePageEnum.CONSULTATION.value
            val args = Bundle()
            args.putInt("localPatientId", patientId)
            args.putParcelable("localConsultation", consultation)
            args.putBoolean("isFromEPaper", fromEPaper)
            args.putString("offlinePage", page)
            fragment.arguments = args

            return fragment
        }

        /**
         * This mirrors newConsultationInstance, except the item goes under "localInboundReferral"
         * and the page value selects the referral branch in onCreate.
         */
        fun newReferralInstance(
            patientId: Int,
            referral: LocalInboundReferral?,
            fromEPaper: Boolean
        ): OfflinePageFragment {
            val fragment = OfflinePageFragment()
            val page = OfflinePageEnum.REFERRAL.value
            val args = Bundle()
            args.putInt("localPatientId", patientId)
            args.putParcelable("localInboundReferral", referral)
            args.putBoolean("isFromEPaper", fromEPaper)
            args.putString("offlinePage", page)
            fragment.arguments = args

            return fragment
        }
    }
}
