package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.CarePlanFormBinding2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.util.CarePlanListUtils
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.state.ReferralState
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralReason
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import java.util.Calendar
import java.util.Locale

/**
 * Form for an inbound referral. The fragment is itself the listener for its pickers, clicks,
 * selections, toggles and dialog results, and user edits mark the view model as edited.
 */
class InboundReferralFragment : Fragment(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    View.OnClickListener,
    AdapterView.OnItemSelectedListener,
    CompoundButton.OnCheckedChangeListener,
    RadioGroup.OnCheckedChangeListener,
    Consumer<Any>,
    Action,
    BaseDialogFragment.ResultListener2 {

    private lateinit var referralReceivedDateText: TextView
    private lateinit var referralMadeDateText: TextView
    private lateinit var referralReceivedDateTimeText: TextView
    private lateinit var referralMadeDateTimeText: TextView
    private lateinit var referralDateText: TextView
    private lateinit var referralDateTimeText: TextView
    private lateinit var startTimeVal: TextView
    private lateinit var endTimeVal: TextView

    private lateinit var urgencyErrorMsg: TextView
    private lateinit var nhsPrivateErrorMsg: TextView
    private lateinit var referralReasonValidationErrorMessage: TextView
    private var clickedViewId: Int? = null

    private lateinit var referralTargetText: TextView
    private lateinit var assignedServiceText: TextView
    private lateinit var serviceTypeText: TextView
    private lateinit var referralReasonText: TextView

    private lateinit var onlineLinkedProblemContainer: LinearLayout

    private var selectedDate:Calendar? = null

    private var isExistingReferral: Boolean = false
    private var inboundReferral: LocalInboundReferral? = null
    private lateinit var inboundReferralViewModel: ReferralState

    /*** inbound referral model ***/
    private var linkedProblems: List<ProblemsEntry> = mutableListOf()
    private var referralReasons: MutableList<ReferralReason> = mutableListOf()

    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var careRecordDetailsDataAccess: CareRecordStore
    /*** view binding ***/
    private lateinit var inboundReferralBinding: CarePlanFormBinding2

    override fun onBackPressed() {
        handleBack()
    }

    /**
     * The toolbar home button goes through the same back handling as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                handleBack()
                true
            }
            else-> super.onOptionsItemSelected(item)
        }
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == RequestCode.REQ_CODE_LINKED_PROBLEMS.value &&
                    resultCode == Activity.RESULT_OK -> {
                if (data != null) {
                    val selected = data.extras?.getParcelableArrayList<ProblemsEntry>("selectedProblems")

                    // Each chosen problem is copied and marked archived before it is stored. A
                    // null or empty selection replaces the earlier list with an empty one.
                    linkedProblems = arrayListOf<ProblemsEntry>().also { temp ->
                        if (selected != null && selected.size > 0) {
                            selected.forEach{
                                val model = it.copy().apply {
                                    archived = true
                                }
                                temp.add(model)
                            }
                        }
                    }

                    inboundReferralViewModel.setSelectedLinkedProblems(linkedProblems)
                    // Any returned selection marks the referral as edited, even an empty one.
                    inboundReferralViewModel.setEdited(true)

                    // The display text is trimmed before it is shown.
                    inboundReferralBinding.linkedProblemsInputInfo.text = CarePlanListUtils.converter.buildDisplayText(linkedProblems).trim()
                }
            }
            requestCode == RequestCode.REQ_CODE_REFERRAL_REASONS.value &&
                    resultCode == Activity.RESULT_OK -> {
                if (data != null) {
                    val selected =
                        data.extras?.getParcelableArrayList<ReferralReason>("selectedReferralReasons")

                    // A null or empty selection still replaces the list with an empty one,
                    // clearing any earlier reasons.
                    referralReasons = mutableListOf<ReferralReason>().also { temp ->
                        if (selected != null && selected.size > 0) {
                            selected.forEach {
                                val model = it.clone().apply {
                                    isChecked = true
                                }
                                temp.add(model)
                            }
                            // The first chosen reason becomes the primary one. This only runs when
                            // the selection is non-empty, so temp[0] always exists.
                            temp[0].primary = true
                        }
                    }

                    inboundReferralViewModel.setSelectedReferralReasons(referralReasons)
                    inboundReferralViewModel.setEdited(true)

                    clearValidationError(
                        inboundReferralBinding.referralReasonDivider,
                        referralReasonValidationErrorMessage
                    )
                    referralReasonText.text = buildReasonText(referralReasons).trim()
                }
            }
            requestCode == RequestCode.REQ_CODE_DISCARD.value -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        if (isExistingReferral){
                            // Only an explicit false goes straight to the pager for an existing
                            // referral; a null ePaper flag falls through to the checks below.
                            if (inboundReferralViewModel.isEPaperReferral() == false) {
                                openCareRecordPager()
                                return
                            }
                        }
                        // A null from isLaunchedFromAppointment() counts as launched from an
                        // appointment here, so discarding then closes the screen rather than
                        // opening the care record pager.
                        if (inboundReferralViewModel.isLaunchedFromAppointment() != false){
                            closeScreen()
                        }
                        else{
                            // A null ePaper flag counts as ePaper here and closes the screen.
                            if (inboundReferralViewModel.isEPaperReferral() != false) {
                                closeScreen()
                            }
                            else{
                                openCareRecordPager()
                            }
                        }
                    }
                    // save requested from the dialog
                    1 -> {
                        saveReferral(edited = true, closing = false)

                        if (inboundReferralViewModel.isEPaperReferral() == true) {
                            openEPaperNotes()
                        }
                        else{
                            openCareRecordPager()
                        }
                    }
                }
            }
            requestCode == RequestCode.REQ_CODE_PROBLEMS_REVIEW_DIALOG.value && resultCode == Activity.RESULT_OK -> {
                saveReferral(edited = true)
            }
            // Result code 1 from the problems review dialog saves with closing = true and then
            // moves on the same way as the discard dialog's save.
            requestCode == RequestCode.REQ_CODE_PROBLEMS_REVIEW_DIALOG.value && resultCode == 1 -> {
                saveReferral(edited = true, closing = true)

                if (inboundReferralViewModel.isEPaperReferral() == true) {
                    openEPaperNotes()
                }
                else{
                    openCareRecordPager()
                }

            }
            // Result code 0 is Activity.RESULT_CANCELED. Focus then moves back to the linked
            // problems container.
            requestCode == RequestCode.REQ_CODE_REVIEW_SAVE.value && resultCode == 0 -> {
                inboundReferral?.let {
                    careRecordDetailsDataAccess.countSessions(it.localInboundReferralId)
                }

                onlineLinkedProblemContainer.requestFocus()

            }
        }
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        inboundReferralViewModel.setEdited(true)
        // clickedViewId picks the field the picker was opened for. If it is null or an unknown id,
        // only the edited flag changes.
        when(clickedViewId){
            R.id.start_time_val->{
                // The picker result is shown zero-padded, e.g. hour 9 and minute 5 become "09:05".
                startTimeVal.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                buildTime(hourOfDay, minute)?.let { inboundReferralViewModel.setFromTimeCalendar(it) }
            }
            R.id.end_time_val->{
                endTimeVal.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                buildTime(hourOfDay, minute)?.let {  inboundReferralViewModel.setToTimeCalendar(it) }
            }
            // This combined row sets the received and made times to the same value, both as an
            // "HH:mm:ss" string and as a calendar.
            R.id.referral_date_time_text ->{
                referralDateTimeText.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                selectedDate = buildTime(hourOfDay, minute)
                selectedDate?.let {
                    //referral receive time
                    inboundReferralViewModel.setReferralReceivedTime(
                        DateTimeUtils.formatDate(
                            (it).time,
                            "HH:mm:ss"
                        )
                    )
                    inboundReferralViewModel.setReferralReceivedTimeCalendar(it)
                    //referral made time
                    inboundReferralViewModel.setReferralMadeTime(
                        DateTimeUtils.formatDate(
                            (it).time,
                            "HH:mm:ss"
                        )
                    )
                    inboundReferralViewModel.setReferralMadeTimeCalendar(it)
                }
            }

            R.id.referral_received_date_time ->{
                referralReceivedDateTimeText.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                selectedDate = buildTime(hourOfDay, minute)
                selectedDate?.let {
                    //referral receive time
                    inboundReferralViewModel.setReferralReceivedTime(
                        DateTimeUtils.formatDate(
                            (it).time,
                            "HH:mm:ss"
                        )
                    )
                    inboundReferralViewModel.setReferralReceivedTimeCalendar(it)

                }
            }
            R.id.referral_made_date_time ->{
                referralMadeDateTimeText.text = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)
                selectedDate = buildTime(hourOfDay, minute)
                selectedDate?.let {
                    //referral made time
                    inboundReferralViewModel.setReferralMadeTime(
                        DateTimeUtils.formatDate(
                            (it).time,
                            "HH:mm:ss"
                        )
                    )
                    inboundReferralViewModel.setReferralMadeTimeCalendar(it)

                }
            }
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        inboundReferralViewModel.setEdited(true)
        when (checkedId) {
            // The five urgency options share this group, and picking any of them clears the
            // urgency error.
            R.id.option_one, R.id.option_two, R.id.option_three, R.id.option_four, R.id.option_five -> {
                urgencyErrorMsg.visibility = View.GONE
                hideKeyboardAndClearFocus()
            }
            R.id.nhs_option, R.id.private_option -> {
                nhsPrivateErrorMsg.visibility = View.GONE
            }
        }
    }

    /**
     * Toggling any checkbox marks the form as edited, whatever its new state.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        inboundReferralViewModel.setEdited(true)
    }

    /**
     * Binds the referral target, service type and assigned service into their views.
     */

    private fun bindServices(inboundReferral: LocalInboundReferral){

        // Each field is stored as a JSON string and decoded only when it is non-empty. An empty
        // string leaves its view unchanged.
        if (inboundReferral.referralTarget.isNotEmpty()) {
            val referralTarget = JsonUtils.fromJson<Service>(
                inboundReferral.referralTarget,
                ServiceRecordToken().type
            )

            referralTargetText.text = referralTarget.displayText
        }

        if (inboundReferral.serviceType.isNotEmpty()) {
            val serviceType = JsonUtils.fromJson<ServiceType>(
                inboundReferral.serviceType,
                ServiceTypeToken().type
            )

            serviceTypeText.text = serviceType.displayText
        }

        if (inboundReferral.assignedService.isNotEmpty()) {
            val assignedService = JsonUtils.fromJson<InboundReferralAssignedToServiceUIModel>(
                inboundReferral.assignedService,
                InboundReferralUIModelToken().type
            )

            // If the service cannot be assigned to any service, the user's own service is shown
            // instead. That value is null when userServices is null.
            assignedServiceText.text =
                if (assignedService.canAssignToAnyService) {
                    assignedService.displayText
                } else {
                    assignedService.userServices?.displayText
                }
        }

    }

    private fun bindDates(inboundReferral: LocalInboundReferral){
        // With the flags set, received and made dates and times show in separate rows. Otherwise
        // one combined row shows, filled from the received values only.
        if (areFlagsSet()) {
            // Stored dates use "yyyy-MM-dd'T'HH:mm:ss" and are shown as "EEE, d MMM yyyy", which
            // drops the time part.
            referralReceivedDateText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralReceivedDate,
                "yyyy-MM-dd'T'HH:mm:ss",
                "EEE, d MMM yyyy"
            )

            referralMadeDateText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralMadeDate,
                "yyyy-MM-dd'T'HH:mm:ss",
                "EEE, d MMM yyyy"
            )


            // Stored times lose their seconds for display, e.g. "14:30:00" becomes "14:30".
            referralReceivedDateTimeText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralReceivedTime,
                "HH:mm:ss",
                "HH:mm"
            )

            referralMadeDateTimeText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralMadeTime,
                "HH:mm:ss",
                "HH:mm"
            )
            return
        }

        if (!areFlagsSet()){
            referralDateText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralReceivedDate,
                "yyyy-MM-dd'T'HH:mm:ss",
                "EEE, d MMM yyyy"
            )


            referralDateTimeText.text = DateTimeUtils.reformatDate(
                inboundReferral.referralReceivedTime,
                "HH:mm:ss",
                "HH:mm"
            )
        }
    }

    companion object {
        /**
         * The referral may be null. The three values go into the arguments under these keys, so
         * any code that reads them must use the same key strings.
         */
        fun newInstance(
            referral: LocalInboundReferral?,
            isFromReferralTab: Boolean,
            isFromAppointment: Boolean
        ): InboundReferralFragment {
            val fragment = InboundReferralFragment()
            val bundle = Bundle()
            bundle.putParcelable("pendingLocalInboundReferral", referral)
            bundle.putBoolean("isFromReferralTab", isFromReferralTab)
            bundle.putBoolean("isFromAppointment", isFromAppointment)
            fragment.arguments = bundle
            return fragment
        }

        // Builds a calendar from the given date and time, keeping the current time if parsing fails
        private fun toCalendar(
            referralDate: String,
            referralTime: String
        ): Calendar {
            val selectedDate: Calendar = Calendar.getInstance()

            DateTimeUtils.parseDateLondon(referralDate, referralTime)?.let {
                selectedDate.time= it
            }

            return selectedDate
        }

    }

}
