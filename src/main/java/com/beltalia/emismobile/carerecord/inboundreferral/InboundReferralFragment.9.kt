package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.common.adapter.LocationSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.adapter.ReferralGenericAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.adapter.ReferralTimeAdapter
import com.beltalia.emismobile.carerecord.timefilter.TimeOfDayFilter
import com.beltalia.emismobile.carerecord.referral.state.ReferralState
import com.beltalia.emismobile.carerecord.offlinepage.PendingNotesFragment
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.enums.ReferralDaysEnum
import com.beltalia.emismobile.entities.volley.TimeOfDay
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken
import java.util.Calendar

class InboundReferralFragment : Fragment(), DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, Consumer, Action,
        BaseDialogFragment.ResultListener2 {


    private lateinit var referralMadeDateTimeText: TextView
    private lateinit var referralDateText: TextView
    private lateinit var referralDateTimeText: TextView
    private lateinit var commentText: EmisMobileTextInputEditText
    private lateinit var ubrnText: TextView
    private lateinit var startTimeVal: TextView
    private lateinit var endTimeVal: TextView
    private var featureFlag: Boolean? = null
    private var isEditable: Boolean? = null
    private lateinit var edPreferenceVal: TextView
    private lateinit var episodeTitleText: TextView
    private var inboundReferral: LocalInboundReferral? = null
    private lateinit var inboundReferralViewModel: ReferralState
    private lateinit var careRecordDetailsDataAccess: CareRecordStore

    private var comment: String = ""
    private var descriptionValue: String = ""
    private var notesValue: String = ""
    private var linkedProblemsFreeText: String = ""

    /**
     * Reports unsaved changes if the view model's edited flag is set or any field differs from its
     * cached value. The first difference found returns true.
     */
    private fun hasUnsavedChanges(): Boolean {
        val editedFlag = inboundReferralViewModel.edited
        if (editedFlag != null && editedFlag) return true
        if (comment != commentText.text.toString()) return true
        if (descriptionValue != ubrnText.text.toString()) return true
        if (notesValue != edPreferenceVal.text.toString()) return true
        // The current problem rows are serialised with JsonUtils.toJsonList, so the cached
        // linkedProblemsFreeText must be in that same format. Reordering or retyping a row also
        // counts as a change.
        if (linkedProblemsFreeText != JsonUtils.toJsonList(readOfflineLinkedProblems())) return true
        return false
    }

    private lateinit var urgencyRadioGroup: RadioGroup
    private lateinit var nhsPrivateRadioGroup: RadioGroup

    /*Day of the week check box*/
    private lateinit var monCheckBox: AppCompatCheckBox
    private lateinit var tueCheckBox: AppCompatCheckBox
    private lateinit var wedCheckBox: AppCompatCheckBox
    private lateinit var thursCheckBox: AppCompatCheckBox
    private lateinit var friCheckBox: AppCompatCheckBox
    private lateinit var satCheckBox: AppCompatCheckBox
    private lateinit var sunCheckBox: AppCompatCheckBox

    lateinit var offlineLinkedProblemContainer: LinearLayout
    private var linkedProblemChildIndex = 0

    private var careRecordActivity: CareRecordActivity? = null


    private lateinit var commonHelper: ReferralGenericAdapter
    private lateinit var locationSpinner: AppCompatSpinner
    private lateinit var careRecordCommonHelper: LocationSpinnerAdapter

    private var referralTimeTypes: List<TimeOfDayFilter>? = null
    private lateinit var referralTimeTypesSpinner: AppCompatSpinner
    private lateinit var adapter: ReferralTimeAdapter


    private var selectedDate: Calendar? = null

    private lateinit var referralReceivedDateText: TextView

    private lateinit var referralMadeDateText: TextView

    private lateinit var referralReceivedDateTimeText: TextView

    private fun getSelectedUrgency(): String? {
        val checkedRadioButtonId = urgencyRadioGroup.checkedRadioButtonId
        // A RadioGroup reports -1 when no button is checked. Urgency then stays unset (null),
        // unlike NHS/private, which falls back to an empty string.
        if (checkedRadioButtonId == -1) {
            return null
        }
        return (urgencyRadioGroup.findViewById<View>(checkedRadioButtonId) as RadioButton).text.toString()
    }

    private fun getSelectedNhsPrivate(): String {
        val checkedRadioButtonId = nhsPrivateRadioGroup.checkedRadioButtonId
        if (checkedRadioButtonId == -1) {
            return ""
        }
        return (nhsPrivateRadioGroup.findViewById<View>(checkedRadioButtonId) as RadioButton).text.toString()
    }

    /**
     * Returns null until referralTimeTypes has been loaded. Options other than the specific-time
     * one send a null start and end time.
     */
    private fun getSelectedTimeOfDay(): TimeOfDay? {
        val timeTypes = referralTimeTypes
        var startTime: String? = null
        if (timeTypes != null) {
            // The spinner position indexes referralTimeTypes directly, so the spinner items must
            // stay in the same order as that list.
            val displayText = timeTypes[referralTimeTypesSpinner.selectedItemPosition].displayText
            val endTime: String?
            // Start and end times are only sent for the specific-time option
            if (displayText == getString(CareRecordResources.Strings.specificTimeLabel)) {
                // Each time is prefixed with today's date, as in formatDateTime.
                startTime = formatDateTime(startTimeVal.text.toString())
                endTime = formatDateTime(endTimeVal.text.toString())
            } else {
                endTime = null
            }
            // The selected label is mapped back through TimeOfDayFilter, so the display text must
            // match a filter's label.
            return TimeOfDay(startTime, TimeOfDayFilter.fromDisplayText(displayText).value, endTime)
        }
        return null
    }

    private fun getSelectedDays(): List<Int> {
        // Days are added Sunday first through Saturday, whatever the checkbox layout. Each
        // checkbox label must be text that ReferralDaysEnum.fromText recognises.
        val days: MutableList<Int> = ArrayList()
        if (sunCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(sunCheckBox.text.toString()).value)
        }
        if (monCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(monCheckBox.text.toString()).value)
        }
        if (tueCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(tueCheckBox.text.toString()).value)
        }
        if (wedCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(wedCheckBox.text.toString()).value)
        }
        if (thursCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(thursCheckBox.text.toString()).value)
        }
        if (friCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(friCheckBox.text.toString()).value)
        }
        if (satCheckBox.isChecked) {
            days.add(ReferralDaysEnum.fromText(satCheckBox.text.toString()).value)
        }
        return days
    }

    private fun shakeView(view: TextView) {
        view.startAnimation(AnimationUtils.loadAnimation(careRecordActivity, CareRecordResources.Anims.shake))
    }

    private fun openCareRecordPager() {
        // Does nothing when the activity or its patient details are missing.
        careRecordActivity?.patientDetails?.let {
            val fragment = CareRecordPagerFragment.newInstance(it.patientId, it.patientName, it.dateOfBirth)
            careRecordActivity?.loadFragment(CareRecordResources.Ids.fragmentContainer, fragment as Fragment, "care_record_pager", false)
        }
    }

    private fun isEditEnabled(): Boolean {
        // Both values must be true. A null in either counts as not editable.
        return isEditable == true && featureFlag == true
    }

    /**
     * A service chosen in the view model takes precedence over the referral's stored
     * referralTarget JSON. With neither, the result is null rather than false.
     */
    private fun getServiceAllowsBooking(): Boolean? {
        if (inboundReferralViewModel.getSelectedService() != null) {
            return inboundReferralViewModel.getSelectedService()?.allowsBooking
        }
        val hasReferralTarget = inboundReferral?.referralTarget?.isNotEmpty()
        if (hasReferralTarget == true) {
            val service = JsonUtils.fromJson<Service>(inboundReferral?.referralTarget, object : TypeToken<Service>() {}.type)
            return service?.allowsBooking
        }
        return null
    }

    /**
     * Uses the same precedence as getServiceAllowsBooking: view model first, then the stored
     * referralTarget, otherwise null.
     */
    private fun getServiceAcceptsReferrals(): Boolean? {
        if (inboundReferralViewModel.getSelectedService() != null) {
            return inboundReferralViewModel.getSelectedService()?.acceptsReferrals
        }
        val hasReferralTarget = inboundReferral?.referralTarget?.isNotEmpty()
        if (hasReferralTarget == true) {
            val service = JsonUtils.fromJson<Service>(inboundReferral?.referralTarget, object : TypeToken<Service>() {}.type)
            return service?.acceptsReferrals
        }
        return null
    }

    private fun openEPaperNotes() {
        // Without a slot no fragment is created and the screen stays where it is.
        val slot = careRecordActivity?.slot
        var fragment: PendingNotesFragment? = null
        if (slot != null) {
            fragment = PendingNotesFragment.newInstance(slot.slotId)
        }
        if (fragment != null) {
            careRecordActivity?.loadFragment(CareRecordResources.Ids.fragmentContainer, fragment as Fragment, "EPaper_notes_Container", true)
        }
    }

    /**
     * The dialog appears only for an unflagged ePaper referral whose isEReferral is 0. A null
     * isEReferral returns without showing it. The tag lookup stops a second copy being stacked
     * when one is already showing.
     */
    private fun showReviewSaveDialog() {
        inboundReferral?.let {
            val patientFlagged = careRecordDetailsDataAccess.isPatientFlagged(it.localInboundReferralId)
            if (inboundReferral?.sourceType != ResourceConstants.ePaperLabel) {
                return // only for epaper
            }
            val isEReferral = inboundReferral?.isEReferral ?: return
            if (isEReferral != 0) {
                return // not for eReferrals
            }
            if (patientFlagged) {
                return // not for flagged patients
            }

            val dialogFragment = childFragmentManager.findFragmentByTag("ReviewSaveDialog") as AlertDialogFragment?
            if (dialogFragment == null) {
                AlertDialogFragment.newInstance(AppUtils.getStringResource(CareRecordResources.Strings.reviewSaveTitle),
                        AppUtils.getStringResource(CareRecordResources.Strings.reviewSaveMessage),
                        null,
                        null,
                        getString(CareRecordResources.Strings.reviewSaveButton),
                        RequestCode.REQ_CODE_REVIEW_SAVE.value).show(childFragmentManager, "ReviewSaveDialog")
            }
        }
    }

    /**
     * Nothing is saved and there is no navigation unless validation passes. After saving, ePaper
     * referrals go to the pending notes screen and all others to the care record pager.
     */
    private fun saveReferral(closeAfterSave: Boolean) {
        if (validateForm()) {
            saveReferral(false, closeAfterSave)
            if (inboundReferralViewModel.isEPaperReferral == true) {
                openEPaperNotes()
            } else {
                openCareRecordPager()
            }
        }
    }


    /**
     * Only ePaper referrals load linked problems. On the first load the view model holds no list,
     * so the stored free text is parsed and the method returns. After that, rows are rebuilt from
     * the view model's list. With no referral it goes straight to the view model's list.
     */
    private fun loadLinkedProblems() {
        if (inboundReferralViewModel.isEPaperReferral == true) {
            if (inboundReferral != null) {
                if (inboundReferralViewModel.getOfflineLinkedProblems() == null) {
                    val problems = parseLinkedProblems(inboundReferral?.linkedProblemsFreeText)
                    if (problems != null) {
                        addOfflineLinkedProblems(problems)
                    }
                    return
                }
            }
            populateLinkedProblems()
        }
    }

    /**
     * Every child of the container must be a ViewGroup holding a TextView at
     * linkedProblemChildIndex, or the casts throw. An empty container gives an empty list.
     */
    private fun readOfflineLinkedProblems(): List<String> {
        var problem: String
        val problems = ArrayList<String>()

        val childCount = offlineLinkedProblemContainer.childCount
        if (childCount > 0) {
            var i = 0
            while (i < childCount) {
                val row = offlineLinkedProblemContainer.getChildAt(i) as ViewGroup
                problem = (row.getChildAt(linkedProblemChildIndex) as TextView).text.toString()
                problems.add(problem)
                i++
            }
        }
        return problems
    }

    private fun populateLinkedProblems() {
        val problems = inboundReferralViewModel.getOfflineLinkedProblems()
        if (problems != null && !problems.isEmpty()) {
            addOfflineLinkedProblems(problems)
        }
    }


    companion object Factory {

        /**
         * These argument keys must match the keys read when the fragment is restored.
         */
        fun newInstance3(referral: LocalInboundReferral, isFromReferralTab: Boolean, isFromAppointment: Boolean): InboundReferralFragment {
            val fragment = InboundReferralFragment()
            val args = Bundle()
            args.putParcelable("pendingLocalInboundReferral", referral)
            args.putBoolean("isFromReferralTab", isFromReferralTab)
            args.putBoolean("isFromAppointment", isFromAppointment)
            fragment.arguments = args
            return fragment
        }


        /**
         * Builds the current date as yyyy-MM-dd, then ResourceConstants.typeCode, then the given
         * time text.
         */
        private fun formatDateTime(time: String): String {
            val currentDate = DateTimeUtils.formatCurrentDate("yyyy-MM-dd")
            return currentDate + ResourceConstants.typeCode + time
        }


        private fun extractDatePart(value: String): String {
            // Returns the segment at index ResourceConstants.initialPage after splitting on
            // typeCode. If the separator is absent, split returns the whole string as the only
            // element.
            return value.split(ResourceConstants.typeCode)[ResourceConstants.initialPage]
        }


        /**
         * Null or empty input returns null, not an empty list, so callers must treat null as
         * nothing stored.
         */
        private fun parseLinkedProblems(jsonString: String?): List<String>? {
            var problems: List<String>? = null
            if (jsonString != null && !jsonString.isEmpty()) {
                val listType = object : TypeToken<List<String>>() {}.type
                problems = JsonUtils.fromJson<List<String>>(jsonString, listType)
            }
            return problems
        }

        /**
         * Follows the same rule as parseLinkedProblems: blank or null input gives null.
         */
        private fun parseProblemsEntries(jsonString: String?): List<ProblemsEntry>? {
            var problems: List<ProblemsEntry>? = null
            if (jsonString != null && !jsonString.isEmpty()) {
                val listType = object : TypeToken<List<ProblemsEntry>>() {}.type
                problems = JsonUtils.fromJson<List<ProblemsEntry>>(jsonString, listType)
            }
            return problems
        }
    }
}
