package com.beltalia.emismobile.carerecord.inboundreferral

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.book.TimePickerFragment
import com.beltalia.emismobile.carerecord.binding.CarePlanFormBinding2
import com.beltalia.emismobile.carerecord.common.adapter.LocationSpinnerAdapter
import com.beltalia.emismobile.carerecord.common.adapter.ReferralGenericAdapter
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.referral.state.ReferralState
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralReason
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.components.EmisMobileTextInputEditText
import com.beltalia.emismobile.framework.sync.BaseDialogFragment.ResultListener2
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextInputLayout
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class InboundReferralFragment : Fragment(),
	DatePickerDialog.OnDateSetListener,
	TimePickerDialog.OnTimeSetListener,
	View.OnClickListener,
	AdapterView.OnItemSelectedListener,
	CompoundButton.OnCheckedChangeListener,
	RadioGroup.OnCheckedChangeListener,
	Consumer<Any>,
	Action,
	ResultListener2 {

	private var rttStatuses: List<SystemRttStatus>? = null
	private var isExistingReferral: Boolean = false
	private var inboundReferral: LocalInboundReferral? = null
	private lateinit var inboundReferralViewModel: ReferralState

	private lateinit var inboundReferralBinding: CarePlanFormBinding2
	private var careRecordActivity: CareRecordActivity? = null
	private lateinit var careRecordDetailsDataAccess: CareRecordStore
	private var commonHelper: ReferralGenericAdapter? = null
	private lateinit var locationSpinner: AppCompatSpinner
	private var careRecordCommonHelper: LocationSpinnerAdapter? = null
	private var selectedDate: Calendar? = null
	private lateinit var referralEpisodeManagementContainerHeader: TextView
	private lateinit var episodeManagementContainer: LinearLayout
	private lateinit var commentInputLayout: EmisTextInputLayout
	private lateinit var commentText: EmisMobileTextInputEditText
	private lateinit var assignedServiceText: TextView
	private var assignedServiceModels: ArrayList<InboundReferralAssignedToServiceUIModel>? = null
	private lateinit var referralDateText: TextView
	private lateinit var referralDateTimeText: TextView
	private lateinit var referralReceivedDateText: TextView
	private lateinit var referralMadeDateText: TextView
	private lateinit var referralReceivedDateTimeText: TextView
	private lateinit var referralMadeDateTimeText: TextView
	private var referralReasons: List<ReferralReason> = ArrayList()
	private var linkedProblems: List<ProblemsEntry> = ArrayList()
	private lateinit var ubrnText: TextView
	private lateinit var startTimeVal: TextView
	private lateinit var endTimeVal: TextView
	lateinit var offlineLinkedProblemContainer: LinearLayout
	companion object Factory {
		fun newInstance3(
			referralsBeingHandled: LocalInboundReferral,
			isFromReferralTab: Boolean,
			isFromAppointment: Boolean
		): InboundReferralFragment {
			return InboundReferralFragment().apply {
				arguments = Bundle().apply {
					putParcelable(
						"pendingLocalInboundReferral",
						referralsBeingHandled
					)
					putBoolean("isFromReferralTab", isFromReferralTab)
					putBoolean("isFromAppointment", isFromAppointment)
				}
			}
		}

		/**
		 * Joins the reasons one per line, bolding primary ones. Every reason, the last included,
		 * is followed by a line separator; an empty list gives an empty builder.
		 */
		private fun buildReasonText(reasons: List<ReferralReason>): SpannableStringBuilder {
			val builder = SpannableStringBuilder()
			if (reasons.isNotEmpty()) {
				reasons.forEach { reason ->
					if (reason.isPrimary()) {
						val boldSpan = StyleSpan(Typeface.BOLD)
						// The start is taken before appending, so the bold span covers only this
						// reason's text.
						val start = builder.length
						builder.append(reason.getDisplayText())
						builder.setSpan(
							boldSpan,
							start,
							builder.length,
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE
						)
					} else {
						builder.append(reason.getDisplayText())
					}
					builder.append(System.lineSeparator())
				}
			}
			return builder
		}
	}
	private fun addOfflineLinkedProblems(problems: List<String>?) {
		problems?.forEach { problem ->
			val problemContainer = inflateLayout(R.layout.offline_linked_problem_item) as LinearLayout
			val editText = problemContainer.findViewById<EditText>(R.id.simple_textview)
			val problemText = Editable.Factory.getInstance().newEditable(problem)
			editText.setText(problemText)
			// Every item is inflated from the same layout, so each EditText gets a fresh id.
			// Otherwise they would share one id and collide when view state is saved and restored.
			editText.id = View.generateViewId()
			val deleteCross = problemContainer.findViewById<EmisImageView>(R.id.iv_liked_problem_delete)
			// Keeps the delete cross drawn above the text field in the item.
			deleteCross.bringToFront()
			addViewIfPresent(offlineLinkedProblemContainer, problemContainer)
		}
	}

	/**
	 * Returns the patient's own problem entries, not the passed ones, and marks each match
	 * archived on that entry. A guid that appears twice in the input adds the same entry twice.
	 * The result is empty when there are no patient details or no stored problems.
	 */
	private fun getMatchingPatientProblems(problems: List<ProblemsEntry>): List<ProblemsEntry> {
		val referralsLinkedProblems: MutableList<ProblemsEntry> = ArrayList()
		val mPatientDetails = careRecordActivity?.patientDetails
		if (mPatientDetails != null) {
			val patientProblems: List<ProblemsEntry>? = careRecordDetailsDataAccess.getProblems(mPatientDetails.internalId)

			patientProblems?.forEach { patientProblem ->
				problems.forEach { problem ->
					if (problem.problemGuid == patientProblem.problemGuid) {
						patientProblem.archived = true
						referralsLinkedProblems.add(patientProblem)
					}
				}
			}
		}
		return referralsLinkedProblems
	}

	private fun selectLocation(referralsBeingHandled: LocalInboundReferral) {
		val id: Int? = referralsBeingHandled.locationId?.toInt()

		// A location id that is null or not above zero leaves the spinner on its current
		// selection.
		if (id ?: 0 <= 0) return
		val indexToSelect: Int? = careRecordCommonHelper?.indexOfCode(id)

		if (indexToSelect != null) {
			locationSpinner.setSelection(indexToSelect)
		}
	}

	/**
	 * Starts from the current instant, so the time of day is now. The month is zero-based, as
	 * Calendar.MONTH expects. This also replaces the fragment's selectedDate.
	 */
	private fun buildDate(year: Int, monthOfYear: Int, dayOfMonth: Int): Calendar? {
		selectedDate = Calendar.getInstance()
		selectedDate!!.set(Calendar.YEAR, year)
		selectedDate!!.set(Calendar.MONTH, monthOfYear)
		selectedDate!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
		return selectedDate
	}

	private fun showReferralTargetPicker(itemList: ArrayList<Parcelable>?, itemPickerType: ItemPickerType?) {
		val dialog = ItemPickerDialog.newInstance(itemList, null, itemPickerType)
		// The picked item comes back to this fragment through ResultListener2.
		dialog.yesNoListener = this
		dialog.show(childFragmentManager, "Referral_Target")
	}

	private fun showTimePicker(selectedDate: Calendar?) {
		val timePickerFragment = TimePickerFragment.newInstance(selectedDate)
		timePickerFragment.show(childFragmentManager, "TimePicker")
	}

	private fun updateDates() {
		// An existing referral keeps its dates; only new referrals take the picked value.
		if (isExistingReferral) return
		selectedDate?.let { date ->
			referralReceivedDateText.text = DateTimeUtils.formatDate(date.time, "EEE, d MMM yyyy")
			referralMadeDateText.text = DateTimeUtils.formatDate(date.time, "EEE, d MMM yyyy")
			// Locale.UK fixes the digits and separators of the stored string whatever the device
			// locale is.
			val receivedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).format(date.time)
			inboundReferralViewModel.setReferralReceivedDate(receivedDate)
			val madeDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).format(date.time)
			inboundReferralViewModel.setReferralMadeDate(madeDate)
			// Both fields get the same Calendar instance, so a later change to one is seen through
			// the other.
			inboundReferralViewModel.referralReceivedDateCalendar = date
			inboundReferralViewModel.referralMadeDateCalendar = date
			referralDateText.text = DateTimeUtils.formatDate(date.time, "EEE, d MMM yyyy")
		}
	}

	private fun updateTimes() {
		if (isExistingReferral) return
		// HH:mm is shown on screen; the view model keeps HH:mm:ss.
		selectedDate?.let { date ->
			referralReceivedDateTimeText.text = DateTimeUtils.formatDate(date.time, "HH:mm")
			referralMadeDateTimeText.text = DateTimeUtils.formatDate(date.time, "HH:mm")
			inboundReferralViewModel.setReferralReceivedTime(
				DateTimeUtils.formatDate(date.time, "HH:mm:ss")
			)
			inboundReferralViewModel.setReferralMadeTime(
				DateTimeUtils.formatDate(date.time, "HH:mm:ss")
			)
			referralDateTimeText.text = DateTimeUtils.formatDate(date.time, "HH:mm")
		}
	}

	private fun updateSectionVisibility() {
		val flagsSet = areFlagsSet()
		if (flagsSet) {
			commentInputLayout.hint = resources.getString(R.string.comment_hint_with_episode)
			episodeManagementContainer.visibility = View.VISIBLE
			referralEpisodeManagementContainerHeader.visibility = View.VISIBLE
			// Preselect the first RTT status, if there is one
			rttStatuses?.takeIf { it.isNotEmpty() }?.let {
				accept(it[0])
			}
			setBottomSectionVisibility(View.VISIBLE, View.VISIBLE, View.GONE)
			val isSelected =
				inboundReferral?.referralTarget != null && inboundReferral?.referralTarget?.length?.let {
					it > 0
				} ?: true
			if (isSelected || inboundReferralViewModel.selectedReferralTarget != null) {
				// The service flags are nullable. A null flag matches neither branch and falls
				// through to showing every row.
				if (getServiceAcceptsReferrals() == true && getServiceAllowsBooking() == false) {
					//if the service accepts referrals but does not allow inbound bookings
				inboundReferralBinding.tailRowFour.visibility = View.GONE
				inboundReferralBinding.scoreRow.visibility = View.GONE
			} else if(getServiceAcceptsReferrals() == false && getServiceAllowsBooking() == false) {
				inboundReferralBinding.tailRowFive.visibility = View.GONE
				inboundReferralBinding.tailRowFour.visibility = View.GONE
				inboundReferralBinding.scoreRow.visibility = View.GONE
			} else {
				inboundReferralBinding.tailRowFive.visibility = View.VISIBLE
				inboundReferralBinding.tailRowFour.visibility = View.VISIBLE
				inboundReferralBinding.scoreRow.visibility = View.VISIBLE
				}
			}

		} else if (!areFlagsSet()) {
			commentInputLayout.hint = resources.getString(R.string.comment_hint)
			episodeManagementContainer.visibility = View.GONE
			referralEpisodeManagementContainerHeader.visibility = View.GONE
			inboundReferralBinding.tailRowFive.visibility = View.GONE
			setBottomSectionVisibility(View.GONE, View.GONE, View.VISIBLE)
		}
	}

	/**
	 * Arguments map in order to tailRowOne, summaryRow and actionRow.
	 */
	private fun setBottomSectionVisibility(tailEndOne: Int, tailEndTwo: Int, tailEndThree: Int) {
		inboundReferralBinding.tailRowOne.visibility = tailEndOne
		inboundReferralBinding.summaryRow.visibility = tailEndTwo
		inboundReferralBinding.actionRow.visibility = tailEndThree
	}

	private fun setDefaultTimes() {
		// %02d pads to two digits, so an hour of 9 and a minute of 5 give "09:05".
		val startTime = String.format(
			Locale.getDefault(),
			"%02d:%02d",
			resources.getInteger(R.integer.default_start_hour),
			resources.getInteger(R.integer.default_start_minute)
		)
		startTimeVal.text = startTime
		val endTime = String.format(
			Locale.getDefault(),
			"%02d:%02d",
			resources.getInteger(R.integer.default_end_hour),
			resources.getInteger(R.integer.default_end_minute)
		)
		endTimeVal.text = endTime
	}

	private fun clearInputFocus() {
		commentText.clearFocus()
		ubrnText.clearFocus()
	}

	private fun showDatePicker(selectedDate: Calendar?) {
		// The maximum is now, so no future date can be picked; no minimum is set.
		val maxDate = Calendar.getInstance()
		val dateFragment: DialogFragment = DatePickerFragment.newInstance(selectedDate, null, maxDate)
		dateFragment.show(childFragmentManager, "DatePicker")
	}

	/**
	 * Also starts from the current instant, so the date part is today's and seconds are the
	 * current ones. This replaces selectedDate too.
	 */
	private fun buildTime(hourOfDay: Int, minute: Int): Calendar? {
		selectedDate = Calendar.getInstance()
		selectedDate!![Calendar.HOUR_OF_DAY] = hourOfDay
		selectedDate!![Calendar.MINUTE] = minute
		return selectedDate
	}

	private fun openDatePicker(selectedDate: Calendar?) {
		// Hides the keyboard and drops input focus before the dialog opens, so neither sits behind
		// it.
		hideKeyboardAndClearFocus()
		showDatePicker(selectedDate)
	}

	private fun openTimePicker(selectedDate: Calendar?) {
		hideKeyboardAndClearFocus()
		showTimePicker(selectedDate)
	}

	private fun hideKeyboardAndClearFocus() {
		careRecordActivity?.hideKeyboard(view)
		clearInputFocus()
	}

	private fun loadReferralReasons() {
		if (AppUtils.hasActiveSession()) {
			inboundReferralBinding.detailExtraRow.visibility = View.VISIBLE

			val existingReasons: List<ReferralReason>? = inboundReferralViewModel.selectedReferralReasons
			// A non-empty list already in the view model wins over the fragment's list. The chosen
			// list is then written back, so both hold the same one.
			if (!existingReasons.isNullOrEmpty()) {
				referralReasons = existingReasons
			}
			inboundReferralViewModel.selectedReferralReasons = referralReasons
		}
	}

	private fun loadProblems() {
		val problems: List<ProblemsEntry>? = inboundReferralViewModel.selectedLinkedProblems
		// This follows the same rule as the reasons: a non-empty view-model list is kept,
		// otherwise the fragment's list is stored.
		if (!problems.isNullOrEmpty()) {
			linkedProblems = problems
		}
		inboundReferralViewModel.selectedLinkedProblems = linkedProblems
	}

	private fun updateAssignedService() {
		// With no target selected, the assigned-service text is left unchanged.
		val referralTarget = inboundReferralViewModel.selectedReferralTarget ?: return
		val targetOrganisationId = referralTarget.organisationId
		// The text is cleared first, so a previous service is not shown when nothing matches.
		assignedServiceText.text = ""
		// The first wrapper that matches wins. Within a wrapper, the any-service check runs before
		// the user-service check.
		assignedServiceModels?.forEach { assignedServiceWrapper ->
			//if the service can assign to any other service and the assigned service organisation id
			//is the same as the selected target service then display the assigned service
			if (assignedServiceWrapper.canAssignToAnyService &&
				assignedServiceWrapper.service?.id == targetOrganisationId) {
				assignedServiceText.text = assignedServiceWrapper.service?.getDisplayText()
				inboundReferralViewModel.selectedAssignedService = assignedServiceWrapper
				return
			}
			//if the user service id matches the selected target service
			//then display the user service
			if (assignedServiceWrapper.userServices?.id == targetOrganisationId?.toInt()) {
				assignedServiceText.text = assignedServiceWrapper.userServices?.getDisplayText()
				inboundReferralViewModel.selectedAssignedService = assignedServiceWrapper
				return
			}
		}
	}

}
