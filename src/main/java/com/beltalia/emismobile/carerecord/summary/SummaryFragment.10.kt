package com.beltalia.emismobile.carerecord.summary

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.CareRecordScreenBinding
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.util.DateFormatter
import com.beltalia.emismobile.carerecord.consultation.photos.ConsultationAdapter
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.carerecord.adapters.MedicationsAdapter
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.DividerItemDecoration

/**
 * Summary screen of the care record: fills the medication, consultation and note sections from the
 * fields below. Each section with no data is hidden and its fallback label shown.
 */
class SummaryFragment : Fragment(), View.OnClickListener, ItemSelectionListener,
    HistoryCountListener, DeleteWarningFragment.DeleteConfirmListener, SwipeLayout.SwipeListener {

    private var careRecordActivity: CareRecordActivity? = null
    private lateinit var fragmentSummaryBinding: CareRecordScreenBinding
    private var problems: List<ProblemsEntry>? = null
    private var problemHistory: List<ProblemsEntry>? = null
    private var medications: ArrayList<MedicationEntry>? = null
    private var medications2: List<MedicationEntry>? = null
    private var healthStatuses: List<HealthStatus>? = null
    private var selectedConsultation: Consultation? = null
    private var consultationList: ArrayList<Consultation>? = null
    private var consultationAdapter2: ConsultationAdapter? = null
    private var inactiveMedicationAdapter: MedicationsAdapter? = null
    private var activeMedicationAdapter: MedicationsAdapter? = null

    private var activeMedications: ArrayList<MedicationEntry>? = null

    private var consultations2: ArrayList<LocalConsultation>? = null

    private var dischargeOutcomes2: ArrayList<LocalDischargeOrRejectReferralOutcome>? = null

    private fun refreshMedications() {
        if (activeMedications?.isNotEmpty() == true) {
            if (activeMedicationAdapter != null) {
                // Refreshes reuse the same list, so a divider is added only when none is present.
                // Without this check each refresh would stack another divider.
                if (fragmentSummaryBinding.medicationList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.medicationList.addItemDecoration(
                        DividerItemDecoration(activity, null)
                    )
                }
                fragmentSummaryBinding.medicationList.adapter = activeMedicationAdapter
                // A reused adapter gets the new list here, not a fresh adapter, so the list keeps
                // its adapter across refreshes.
                activeMedications?.let { activeMedicationAdapter?.setMedications(it) }
            } else {
                // First fill: the adapter is created once and reused by every later refresh.
                fragmentSummaryBinding.medicationList.addItemDecoration(
                    DividerItemDecoration(activity, null)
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
                // Same divider guard as the active list, applied to the list shown by the inactive
                // adapter.
                if (fragmentSummaryBinding.allergyList.itemDecorationCount == 0) {
                    fragmentSummaryBinding.allergyList.addItemDecoration(
                        DividerItemDecoration(activity, null)
                    )
                }
                fragmentSummaryBinding.allergyList.adapter = inactiveMedicationAdapter
                medications?.let { inactiveMedicationAdapter?.setMedications(it) }
            } else {
                fragmentSummaryBinding.allergyList.addItemDecoration(
                    DividerItemDecoration(activity, null)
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
        val ssb = SpannableStringBuilder()
        val consultation = selectedConsultation
        if (consultation != null) {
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
            // On phones the source is appended after the author in the secondary colour. On
            // tablets it goes to its own label and is never added to the text here.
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
                    // This label is nullable in the binding, so it exists only in some layouts. It
                    // is only made visible when the source is non-empty.
                    fragmentSummaryBinding.profileNhsLabel?.visibility = View.VISIBLE
                    fragmentSummaryBinding.profileNhsLabel?.text = consultation.source
                }
            }
            fragmentSummaryBinding.organisationLabel.text = ssb
            // Date is shown as two-digit day, abbreviated month and four-digit year, separated by
            // hyphens.
            fragmentSummaryBinding.profileNameLabel.text = DateFormatter.formatIsoDate(
                consultation.date, "dd-MMM-yyyy"
            )
            if (fragmentSummaryBinding.alertPanel != null) {
                fragmentSummaryBinding.alertPanel.setOnClickListener(this)
            }
            // The organisation icon appears only when an organisation id is present.
            if (consultation.getOrganisationIdVal()?.isNotEmpty() == true) {
                careRecordActivity?.let {
                    fragmentSummaryBinding.organisationLabel.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(it, CareRecordResources.DrawableIds.organisationIcon),
                        null,
                        null,
                        null
                    )
                }
            } else {
                // The drawable is cleared explicitly so the label does not keep an icon set by an
                // earlier consultation.
                fragmentSummaryBinding.organisationLabel.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, null, null
                )
            }
        } else {
            // With no selected consultation the panel is hidden and the sign-off label shown.
            fragmentSummaryBinding.alertPanel.visibility = View.GONE
            fragmentSummaryBinding.signoffLabel.visibility = View.VISIBLE
        }

        if (consultationList?.isNotEmpty() == true) {
            consultationList?.let { list ->
                if (consultationAdapter2 != null) {
                    // Same divider guard as the medication lists, so repeated refreshes add no
                    // extra dividers.
                    if (fragmentSummaryBinding.noteList.itemDecorationCount == 0) {
                        fragmentSummaryBinding.noteList.addItemDecoration(
                            DividerItemDecoration(
                                activity, null
                            )
                        )
                    }
                    fragmentSummaryBinding.noteList.adapter = consultationAdapter2
                    consultationAdapter2?.let {
                        // The list is swapped on the existing adapter and a full redraw requested.
                        it.consultations = list
                        it.notifyDataSetChanged()
                    }
                } else {
                    consultationAdapter2 = ConsultationAdapter(
                        list, careRecordActivity
                    )
                    fragmentSummaryBinding.noteList.addItemDecoration(
                        DividerItemDecoration(
                            activity,
                            null
                        )
                    )
                    fragmentSummaryBinding.noteList.adapter = consultationAdapter2
                }
            }
        } else {
            fragmentSummaryBinding.imageRowPanel.visibility = View.GONE
            fragmentSummaryBinding.signoffDateLabel.visibility = View.VISIBLE
        }
    }

    /**
     * Fragments are built through this factory so the values travel in the arguments Bundle, which
     * Android restores when it recreates the fragment.
     */
    companion object Factory {
        @JvmStatic
        fun newInstance(
            patientId: Int, isInactivePatientAccessConsentRequired: Boolean
        ): SummaryFragment {
            val fragment = SummaryFragment()
            val bundle = Bundle()
            // Whatever reads these arguments must use these exact key strings.
            bundle.putInt("patientId", patientId)
            bundle.putBoolean("isInactivePatientAccessConsentRequired",
                isInactivePatientAccessConsentRequired)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The swipe callbacks are required by SwipeLayout.SwipeListener and do nothing on this screen.
     */
    override fun onSwipeStart(layout: SwipeLayout) {}
    override fun onSwipeEnd(layout: SwipeLayout) {}
    override fun onSwipeOpen(layout: SwipeLayout) {}
    override fun onSwipeClose(layout: SwipeLayout) {}
    override fun onSwipeMove(layout: SwipeLayout) {}
    override fun onSwipeReset(layout: SwipeLayout) {}
}
