package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.CarePlanFormBinding2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.state.ReferralState
import com.beltalia.emismobile.carerecord.timefilter.TimeOfDayFilter
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Hosts the inbound referral form. Date, spinner, switch and radio callbacks all route here, and
 * each edit goes into the ReferralState held in inboundReferralViewModel.
 */
class InboundReferralFragment : Fragment(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, View.OnClickListener, AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
    Consumer<Any>, Action,
    BaseDialogFragment.ResultListener2 {
    private var careRecordActivity: CareRecordActivity? = null
    private var clickedViewId: Int? = null
    private var selectedDate: Calendar? = null
    private var referralTimeTypes: List<TimeOfDayFilter>? = null
    private lateinit var timeOfDayChildContainer: LinearLayout

    lateinit var offlineLinkedProblemContainer: LinearLayout

    private var isEPaperReferral: Boolean = false

    private lateinit var inboundReferralViewModel: ReferralState
    private lateinit var inboundReferralBinding: CarePlanFormBinding2
    private lateinit var referralReceivedDateText: TextView
    private lateinit var referralMadeDateText: TextView
    private lateinit var referralDateText: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not a CareRecordActivity, so this fragment can
        // only be attached to that activity.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        AppUtils.hideKeyboardDelayed(view)
        val viewId = parent?.id

        // Choosing the first entry (position 0) sets edited to false, even if other fields were
        // changed before.
        inboundReferralViewModel.setEdited(position > 0)
        when (viewId) {
            CareRecordResources.ViewIds.timeOfDaySpinner -> {
                val displayText = referralTimeTypes?.get(position)?.displayText
                // Matching is by display text against the string resource, so both must hold the
                // same text for the child rows to appear.
                if (displayText == getString(CareRecordResources.Strings.timeOfDayChildOption)) {
                    timeOfDayChildContainer.visibility = View.VISIBLE
                    // The extra rows are shown here but not hidden again in the else branch; only
                    // the child container is hidden.
                    inboundReferralBinding.extraRowOne.visibility = View.VISIBLE
                    inboundReferralBinding.extraRowThree.visibility = View.VISIBLE
                } else {
                    timeOfDayChildContainer.visibility = View.GONE
                }
            }
            CareRecordResources.ViewIds.tailSpinner -> {
                // The tail value is hidden once a non-first entry is chosen; nothing here shows it
                // again.
                if (position > 0) {
                    inboundReferralBinding.tailValue.visibility = View.GONE
                }
            }
            CareRecordResources.ViewIds.detailSpinner -> {
                if (position > 0) {
                    inboundReferralBinding.detailLabel.visibility = View.GONE
                }
            }

            CareRecordResources.ViewIds.summarySpinner -> {
                if (position > 0) {
                    inboundReferralBinding.summaryLabel.visibility = View.GONE
                }
            }
            else -> Unit
        }
    }

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
        inboundReferralViewModel.setEdited(true)
        // clickedViewId must be set to the tapped view before the picker opens; otherwise no
        // branch matches and only the edited flag changes.
        when (clickedViewId) {
            CareRecordResources.ViewIds.referralReceivedDate -> {
                // The month arrives zero-based from the DatePicker.
                val calendarDate = buildDate(year, month, day)
                // selectedDate is overwritten even when buildDate returns null, in which case no
                // field is updated.
                this.selectedDate = calendarDate
                if (calendarDate != null) {
                    referralReceivedDateText.text = DateTimeUtils.formatDate(
                        calendarDate.time,
                        "EEE, d MMM yyyy"
                    )
                    // Locale.UK keeps the stored digits in a fixed form whatever the device
                    // locale. The result has the shape year-month-dayThour:minute:second.
                    val referralReceivedDate = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    inboundReferralViewModel.setReferralReceivedDate(referralReceivedDate)
                    inboundReferralViewModel.setReferralReceivedDateCalendar(calendarDate)
                }
            }
            CareRecordResources.ViewIds.referralMadeDate -> {
                val calendarDate = buildDate(year, month, day)
                this.selectedDate = calendarDate
                if (calendarDate != null) {
                    referralMadeDateText.text = DateTimeUtils.formatDate(
                        calendarDate.time,
                        "EEE, d MMM yyyy"
                    )
                    val referralMadeDate = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    inboundReferralViewModel.setReferralMadeDate(referralMadeDate)
                    inboundReferralViewModel.setReferralMadeDateCalendar(calendarDate)
                }
            }
            CareRecordResources.ViewIds.referralDate -> {
                val calendarDate = buildDate(year, month, day)
                this.selectedDate = calendarDate
                if (calendarDate != null) {
                    referralDateText.text = DateTimeUtils.formatDate(
                        calendarDate.time,
                        "EEE, d MMM yyyy"
                    )
                    // A single referral date fills both the received and the made date, each as a
                    // string plus a Calendar.
                    val referralReceivedDate = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    inboundReferralViewModel.setReferralReceivedDate(referralReceivedDate)
                    inboundReferralViewModel.setReferralReceivedDateCalendar(calendarDate)
                    val referralMadeDate = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    inboundReferralViewModel.setReferralMadeDate(referralMadeDate)
                    inboundReferralViewModel.setReferralMadeDateCalendar(calendarDate)
                }
            }
            CareRecordResources.ViewIds.earliestClinicalAppropriateDate -> {
                val calendarDate = buildDate(year, month, day)
                this.selectedDate = calendarDate
                if (calendarDate != null) {
                    inboundReferralBinding.endLabel.text = DateTimeUtils.formatDate(
                        calendarDate.time,
                        "EEE, d MMM yyyy"
                    )
                    val date = SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.UK
                    ).format(calendarDate.time)
                    // This date has no setter; it goes into the state map under these two keys,
                    // which readers must match exactly.
                    inboundReferralViewModel.state["earliestClinicalAppropriateDate"] = date
                    inboundReferralViewModel.state["earliestClinicalAppropriateDateValueCalendar"] =
                        calendarDate
                }
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val didNotAttendReferralText = resources.getString(CareRecordResources.Strings.menuActionTitle)
        AppUtils.setupMenuAction(menu, this, didNotAttendReferralText)
    }

    override fun onPause() {
        super.onPause()
        val readLinkedProblems = readOfflineLinkedProblems()
        // Linked problems are saved on every pause so the state keeps them when the view is
        // rebuilt.
        inboundReferralViewModel.state["offlineLinkedProblems"] = readLinkedProblems
    }

    override fun onResume() {
        super.onResume()
        // Re-attach this fragment as the listener of an already shown picker
        val listFragment = this.childFragmentManager.findFragmentByTag("Referral_Target")
        if (listFragment is ItemPickerDialog) {
            listFragment.listener = this
        }
        // The header and warning are forced open when either flag says ePaper; they are only reset
        // in onDestroy.
        if (this.isEPaperReferral || inboundReferralViewModel.ePaperReferral == true) {
            careRecordActivity?.setHeaderExpanded(true)
            careRecordActivity?.setWarningVisible(true)
        }
        careRecordActivity?.setFabVisible(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the shared activity header and warning, so the next screen does not inherit the
        // ePaper display.
        careRecordActivity?.setHeaderExpanded(false)
        careRecordActivity?.setWarningVisible(false)
    }

    companion object Factory {
        @JvmStatic
        fun newInstance3(
            referral: LocalInboundReferral?, isFromReferralTab: Boolean, isFromAppointment: Boolean
        ): InboundReferralFragment {
            val inboundReferralFragment = InboundReferralFragment()
            val bundle = Bundle()
            // These argument keys must match the keys used when the fragment reads its arguments.
            bundle.putParcelable("pendingLocalInboundReferral", referral)
            bundle.putBoolean("isFromReferralTab", isFromReferralTab)
            bundle.putBoolean("isFromAppointment", isFromAppointment)
            inboundReferralFragment.arguments = bundle
            return inboundReferralFragment
        }
    }
}
