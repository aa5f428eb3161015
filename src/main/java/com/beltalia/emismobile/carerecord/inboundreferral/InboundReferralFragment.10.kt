package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.CarePlanFormBinding2
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.adapter.ReferralTimeAdapter
import com.beltalia.emismobile.carerecord.referral.state.ReferralState
import com.beltalia.emismobile.carerecord.timefilter.TimeOfDayFilter
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Calendar

class InboundReferralFragment : Fragment(), DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener,
        Consumer<Any?>,
        Action,
        BaseDialogFragment.ResultListener2 {

    private lateinit var inboundReferralViewModel: ReferralState

    private var referralModeSpinner: AppCompatSpinner? = null
    private var referralPurposeSpinner: AppCompatSpinner? = null
    private var locationSpinner: AppCompatSpinner? = null
    private var isFromAppointment: Boolean = false

    private lateinit var ubrnText: TextView
    private lateinit var referralTargetText: TextView
    private lateinit var referralTargetValidationErrorMessage: TextView
    private lateinit var clinicalTermText: TextView
    private lateinit var clinicalTermValidationErrorMessage: TextView
    private lateinit var routineRadioButton: RadioButton
    private lateinit var soonRadioButton: RadioButton
    private lateinit var urgentRadioButton: RadioButton
    private lateinit var datedRadioButton: RadioButton
    private lateinit var twoWeekWaitRadioButton: RadioButton
    private lateinit var referralMadeDateValidationErrorMessage: TextView
    private lateinit var nhsRadioButton: RadioButton
    private lateinit var privateRadioButton: RadioButton
    private lateinit var nhsPrivateErrorMsg: TextView
    private lateinit var urgencyErrorMsg: TextView
    private lateinit var ubrnErrorMessage: TextView
    private lateinit var assignedServiceText: TextView
    private lateinit var serviceTypeText: TextView
    private lateinit var inboundReferralBinding: CarePlanFormBinding2
    private lateinit var serviceTypeValidationErrorMessage: TextView
    private lateinit var assignedServiceValidationErrorMessage: TextView
    private lateinit var episodeTitleText: TextView
    private lateinit var carePathwayValidationErrorMessage: TextView
    private lateinit var episodeTitleValidationErrorMessage: TextView
    private var careRecordActivity: CareRecordActivity? = null
    private var inboundReferral: LocalInboundReferral? = null
    private var selectedDate: Calendar? = null

    private lateinit var carePathwayText: TextView
    private var satCheckBox: AppCompatCheckBox? = null

    private var referralTimeTypes: List<TimeOfDayFilter?>? = null
    private lateinit var referralTimeTypesSpinner: AppCompatSpinner
    private lateinit var adapter: ReferralTimeAdapter
    private lateinit var timeOfDayStartTimeValidationErrorMessage: TextView

    lateinit var offlineLinkedProblemContainer: LinearLayout

    private lateinit var referralReceivedDateTimeText: TextView

    // Checks the fields in order; at the first invalid one it shows its error,
    // moves focus there and returns false.
    private fun validateForm(): Boolean {
        // Each failing check returns at once, so only the first invalid field shows an error per
        // call.
        var isValid = true


        if (referralTargetText.text.isEmpty()) {
            applyBackgroundColor(
                    inboundReferralBinding.referralTargetDivider,
                    CareRecordResources.ColorResources.validationError
            )
            referralTargetValidationErrorMessage.visibility = View.VISIBLE
            isValid = false
            inboundReferralBinding.tailLabelThree.requestFocus()
            animateView(referralTargetValidationErrorMessage)
            return isValid
        }

        // A null from getServiceAcceptsReferrals counts as false, so the service type is then
        // optional.
        if (areFlagsSet() && getServiceAcceptsReferrals() == true) {
            if (serviceTypeText.text.isEmpty()) {
                applyBackgroundColor(inboundReferralBinding.serviceTypeDivider, CareRecordResources.ColorResources.validationError)
                serviceTypeValidationErrorMessage.visibility = View.VISIBLE
                isValid = false
                inboundReferralBinding.lastLabelTwo.requestFocus()
                animateView(serviceTypeValidationErrorMessage)
                return isValid
            }
        }

        // The assigned service is required only when adding, or when no referral was passed in.
        // Editing an existing referral skips this check.
        if (inboundReferral?.modeType == ResourceConstants.addLabel || inboundReferral == null) {
            if (assignedServiceText.text.isEmpty()) {
                applyBackgroundColor(inboundReferralBinding.assignedServiceDivider, CareRecordResources.ColorResources.validationError)
                inboundReferralBinding.assignedServiceDivider.visibility = View.VISIBLE
                assignedServiceValidationErrorMessage.visibility = View.VISIBLE

                isValid = false
                inboundReferralBinding.statusLabel.requestFocus()
                animateView(assignedServiceValidationErrorMessage)
                return isValid
            }
        }

        // Calendar.after returns false when the argument is null, and the safe call gives null
        // when the made date is null, so a missing date on either side passes. An equal made and
        // received date also passes. Only this check and the time-of-day check clear their own
        // error when they pass.
        if (inboundReferralViewModel.referralMadeDateCalendar?.after(inboundReferralViewModel.referralReceivedDateCalendar) == true) {
            applyBackgroundColor(inboundReferralBinding.referralMadeDateDivider, CareRecordResources.ColorResources.validationError)
            referralMadeDateValidationErrorMessage.visibility = View.VISIBLE

            isValid = false
            inboundReferralBinding.footerTextTwo.requestFocus()
            return isValid
        } else {
            applyBackgroundColor(inboundReferralBinding.referralMadeDateDivider, CareRecordResources.ColorResources.divider)
            referralMadeDateValidationErrorMessage.visibility = View.GONE
        }

        // Any one of the five urgency options is enough.
        if (!routineRadioButton.isChecked
                && !soonRadioButton.isChecked
                && !urgentRadioButton.isChecked
                && !datedRadioButton.isChecked
                && !twoWeekWaitRadioButton.isChecked) {
            urgencyErrorMsg.visibility = View.VISIBLE
            isValid = false
            inboundReferralBinding.closingLabelTwo.requestFocus()
            return isValid
        }

        if (clinicalTermText.text.isEmpty()) {
            applyBackgroundColor(inboundReferralBinding.clinicalTermDivider, CareRecordResources.ColorResources.validationError)
            clinicalTermValidationErrorMessage.visibility = View.VISIBLE
            isValid = false
            inboundReferralBinding.typeLabel.requestFocus()
            animateView(clinicalTermValidationErrorMessage)
            return isValid
        }

        // An empty UBRN is allowed. A non-empty one must be at least 12 characters long.
        if (!ubrnText.text.isNullOrEmpty() && ubrnText.length() < 12) {
            // display the error red highlighted.
            val colorDrawable = ubrnText.background
            // The tint goes on a wrapped copy of the background so it also works on older API
            // levels. Without an attached activity the tint is skipped, but the message is still
            // shown and the form still fails.
            val wrappedDrawable = DrawableCompat.wrap(colorDrawable)
            careRecordActivity?.let {
                DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(it, CareRecordResources.ColorResources.validationError))
            }
            ubrnText.background = wrappedDrawable

            ubrnErrorMessage.visibility = View.VISIBLE
            isValid = false
            ubrnErrorMessage.requestFocus()
            animateView(ubrnErrorMessage)
            return isValid
        }

        referralPurposeSpinner?.let {
            // Position 0 is treated as "nothing chosen", and so is -1 (no selection). If the
            // spinner is absent, the check is skipped.
            if (it.selectedItemPosition <= 0) {
                inboundReferralBinding.detailLabel.visibility = View.VISIBLE
                isValid = false
                return isValid

            }
        }

        // Same rule as the purpose spinner: position 0 or below counts as no mode chosen.
        referralModeSpinner?.let {
            if (it.selectedItemPosition <= 0) {
                inboundReferralBinding.summaryLabel.visibility = View.VISIBLE
                isValid = false
                return isValid
            }
        }

        if (!nhsRadioButton.isChecked && !privateRadioButton.isChecked) {
            nhsPrivateErrorMsg.visibility = View.VISIBLE
            isValid = false
            return isValid
        }

        // Care pathway and episode title are required only when areFlagsSet() is true.
        if (areFlagsSet() && carePathwayText.text.isEmpty()) {
            applyBackgroundColor(inboundReferralBinding.carePathwayDivider, CareRecordResources.ColorResources.validationError)
            carePathwayValidationErrorMessage.visibility = View.VISIBLE
            isValid = false
            carePathwayValidationErrorMessage.requestFocus()
            animateView(carePathwayValidationErrorMessage)
            return isValid
        }

        if (areFlagsSet() && episodeTitleText.text.isEmpty()) {
            applyBackgroundColor(inboundReferralBinding.episodeTitleDivider, CareRecordResources.ColorResources.validationError)
            episodeTitleValidationErrorMessage.visibility = View.VISIBLE
            isValid = false
            episodeTitleValidationErrorMessage.requestFocus()
            animateView(episodeTitleValidationErrorMessage)
            return isValid
        }

        // If referralTimeTypes is null, selectedItem is null and the time-of-day range check below
        // is skipped.
        val selectedItem = referralTimeTypes?.get(referralTimeTypesSpinner.selectedItemPosition)?.displayText

        // The selection is matched by its localised display text, so the check runs only when that
        // text equals the time-of-day string.
        if (selectedItem == getString(CareRecordResources.Strings.timeOfDay)) {
            // A start time equal to the end time is accepted. A null start or end time also
            // passes.
            if (inboundReferralViewModel.fromTimeCalendar?.after(inboundReferralViewModel.toTimeCalendar) == true) {
                // set text divider as highlighted.
                inboundReferralBinding.fromValDivider.visibility = View.VISIBLE
                applyBackgroundColor(inboundReferralBinding.fromValDivider, CareRecordResources.ColorResources.validationError)
                timeOfDayStartTimeValidationErrorMessage.visibility = View.VISIBLE
                isValid = false
                timeOfDayStartTimeValidationErrorMessage.requestFocus()
                animateView(timeOfDayStartTimeValidationErrorMessage)
                return isValid
            } else {
                inboundReferralBinding.fromValDivider.visibility = View.GONE
                applyBackgroundColor(inboundReferralBinding.fromValDivider, CareRecordResources.ColorResources.divider)
                timeOfDayStartTimeValidationErrorMessage.visibility = View.GONE
            }
        }

        return isValid
    }

    /**
     * Empty because the listener interface requires it. Nothing needs doing when the selection is
     * cleared.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * A fragment must be built through arguments rather than a constructor, so these values
     * survive the fragment being recreated. The keys must match the ones used when the arguments
     * are read back.
     */
    companion object Factory {
        fun newInstance(inboundReferral: LocalInboundReferral?, isFromReferralTab: Boolean, isFromAppointment: Boolean): InboundReferralFragment {
            val fragment = InboundReferralFragment()
            val bundle = Bundle()
            // A null referral is stored as-is. The add-mode rule in validateForm treats null as a
            // new referral.
            bundle.putParcelable("pendingLocalInboundReferral", inboundReferral)
            bundle.putBoolean("isFromReferralTab", isFromReferralTab)
            bundle.putBoolean("isFromAppointment", isFromAppointment)
            fragment.arguments = bundle
            return fragment
        }
    }
}
