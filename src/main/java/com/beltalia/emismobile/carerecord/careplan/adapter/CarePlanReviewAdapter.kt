/*
 * Binds a list of care plan review notes to RecyclerView rows, each showing date, time, author,
 * organisation and note text. A parallel list of Calendars is filled per position during binding
 * and holds each row's working date and time. The view holder's date and time picker callbacks
 * update that Calendar, redraw the row and write the result back to the note's reviewNoteDate
 * string. Each change made through a row (delete, date, time or differing note text) sets the
 * shared EditCarePlanViewModel's goal-items-edited flag. That view model is resolved at
 * construction from the fragment tagged care_plan_pager_edit, so that fragment must already be
 * attached.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.book.TimePickerFragment
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.common.dialog.DatePickerFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanReviewNotes
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.view.EmisEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * reviewNotes is edited in place: deletes remove from it, and picker and text changes rewrite
 * fields of its elements, so the caller sees each edit in the same list. When editable is true,
 * rows get disabled styling and clicks are ignored.
 */
class CarePlanReviewAdapter(
    private var selectedDate: Calendar?,
    var reviewNotes: ArrayList<CarePlanReviewNotes>,
    private val activity: CareRecordActivity,
    private val fragment: Fragment,
    private val editable: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Indexed like reviewNotes, it holds the row Calendar that picks modify, so a date pick keeps
     * the earlier time and a time pick keeps the date.
     */
    private val calendars: ArrayList<Calendar> = ArrayList()
    /**
     * Throws at construction, with the activity's error string as message, if no fragment with
     * that tag is found.
     */
    private val viewModel: EditCarePlanViewModel = activity.supportFragmentManager
        .findFragmentByTag("care_plan_pager_edit")
        ?.let {
            ViewModelProvider(it).get(EditCarePlanViewModel::class.java)
        }  ?: activity.run {
            throw Exception(getString(R.string.error_edit_care_plan_view_model))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val reviewViewHolder = holder as ReviewViewHolder
        val carePlanReviewNote: CarePlanReviewNotes = reviewNotes[position]

        // When editable is true, the labels, values and notes get the disabled style, the delete
        // button is hidden and the notes field is disabled; there is no else branch that resets
        // these.
        if (editable) {
            AppUtils.run {
                setTextAppearanceCompat(activity, reviewViewHolder.dateLabel, R.style.disabled_text)
                setTextAppearanceCompat(activity, reviewViewHolder.dateText, R.style.disabled_text)
                setTextAppearanceCompat(activity, reviewViewHolder.timeLabel, R.style.disabled_text)
                setTextAppearanceCompat(activity, reviewViewHolder.timeText, R.style.disabled_text)
                setTextAppearanceCompat(activity, reviewViewHolder.notesEditText, R.style.disabled_text)
            }
            reviewViewHolder.deleteButton.visibility = View.GONE
            reviewViewHolder.notesEditText.isEnabled = false
        }

        // The time and the date below are both taken from the same stored string: a stored time
        // part of 14:05:00 shows here as 14:05.
        reviewViewHolder.timeText.text = DateTimeUtils.reformatDate(carePlanReviewNote.reviewNoteDate, "yyyy-MM-dd'T'HH:mm:ss", "HH:mm")

        reviewViewHolder.userNameText.text = carePlanReviewNote.reviewNoteAddedByUserDisplayName
        reviewViewHolder.organisationText.text = carePlanReviewNote.reviewNoteOrganisationDisplayName

        reviewViewHolder.dateText.text = DateTimeUtils.reformatDate(carePlanReviewNote.reviewNoteDate, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")

        // The row Calendar is parsed as London time; a null result from toUkCalendar throws
        // NullPointerException through the !! below.
        val reviewCalendar = DateTimeUtils.toUkCalendar(DateTimeUtils.parseDateLondon(carePlanReviewNote.reviewNoteDate, "yyyy-MM-dd'T'HH:mm:ss"))
        // One calendar per position: a rebind replaces the entry instead of appending
        if (position < calendars.size) calendars[position] = reviewCalendar!! else calendars.add(reviewCalendar!!)

        // Setting the text fires the watcher added in init; because it equals the stored note,
        // afterTextChanged leaves the edited flag alone.
        reviewViewHolder.notesEditText.text = Editable.Factory.getInstance().newEditable(carePlanReviewNote.reviewNote)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_care_plan_review_notes, parent, false)
        return ReviewViewHolder(view)
    }

    override fun getItemCount(): Int {
        return reviewNotes.size
    }

    inner class ReviewViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView),
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, View.OnClickListener {
        val dateText: TextView = rootView.findViewById(R.id.edit_review_dates)
        val timeText: TextView = rootView.findViewById(R.id.edit_review_time)
        private val timeErrorText: TextView = rootView.findViewById(R.id.edit_review_time_error)
        val notesEditText: EmisEditText = rootView.findViewById(R.id.tv_review_notes_description)
        val userNameText: TextView = rootView.findViewById(R.id.tv_review_notes_user)
        val organisationText: TextView = rootView.findViewById(R.id.tv_review_notes_organisation)
        val deleteButton: TextView = rootView.findViewById(R.id.delete_review_notes)
        val dateLabel: TextView = rootView.findViewById(R.id.edit_review_date_label)
        val timeLabel: TextView = rootView.findViewById(R.id.edit_review_time_label)
        val descriptionErrorText: TextView = rootView.findViewById(R.id.review_notes_description_error_msg)
        /**
         * Returns at once when editable is true; otherwise dispatches on the clicked view's id.
         */
        override fun onClick(view: View?) {
            if (editable) return

            when (view?.id) {
                R.id.delete_review_notes -> {
                    viewModel.setGoalItemsEdited(true)
                    // NO_POSITION means the holder is no longer bound to an item, so nothing is
                    // removed, although the edited flag has already been set.
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    reviewNotes.removeAt(position)
                    notifyItemRemoved(position)
                    notifyDataSetChanged()
                }
                R.id.edit_review_dates -> {
                    run {
                        // The picker is seeded from the adapter-wide selectedDate, not this row's
                        // Calendar; the other two arguments are fresh Calendars for the current
                        // moment.
                        val mCalendar: Calendar? = selectedDate
                        val minDate = Calendar.getInstance()
                        val maxDate = Calendar.getInstance()
                        // Focus is cleared and the keyboard hidden before the dialog opens; the
                        // chosen date comes back through onDateSet via the listener set below.
                        notesEditText.clearFocus()
                        activity.hideKeyboard(view)
                        DatePickerFragment.newInstance(
                            maxDate,
                            mCalendar,
                            minDate,
                        ).apply {
                            listener = this@ReviewViewHolder
                            show(fragment.childFragmentManager, "DatePicker")
                        }
                    }
                }
                R.id.edit_review_time -> {
                    run {
                        val minDate = Calendar.getInstance()
                        notesEditText.clearFocus()
                        activity.hideKeyboard(view)
                        // The chosen time comes back through onTimeSet; the only argument is a
                        // Calendar for the current moment.
                        TimePickerFragment.newInstance(minDate).apply {
                            timeSetListener = this@ReviewViewHolder
                            show(fragment.childFragmentManager, "TimePicker")
                        }
                    }
                }
            }
        }

        /**
         * Changes only year, month and day of the row Calendar, keeping its hour and minute, then
         * writes the full value back to the note in the Calendar's own time zone.
         */
        override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            viewModel.setGoalItemsEdited(true)
            calendars[adapterPosition].apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, monthOfYear)
                set(Calendar.DAY_OF_MONTH, dayOfMonth)
                calendars[adapterPosition] = this
            }
            dateText.text = DateTimeUtils.formatDate(calendars[adapterPosition].time, "dd-MMM-yyyy")
            reviewNotes[adapterPosition].reviewNoteDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).apply { timeZone = calendars[adapterPosition].timeZone }.format(calendars[adapterPosition].time)
        }

        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
            viewModel.setGoalItemsEdited(true)
            val minDate = Calendar.getInstance()

            val currentHour = minDate[Calendar.HOUR_OF_DAY]
            val currentMinute = minDate[Calendar.MINUTE]

            // Only a row dated today limits the time: with now at 14:30, picking 14:31 shows the
            // error and leaves Calendar, text and note unchanged, while 14:30 passes because the
            // minute must be strictly greater.
            if (DateUtils.isToday(calendars[adapterPosition].time.time)) { // today
                if (hourOfDay > currentHour || hourOfDay == currentHour && minute > currentMinute) {
                    timeErrorText.visibility = View.VISIBLE
                    return  // stop execution if time is after now
                }
            }
            timeErrorText.visibility = View.GONE
            calendars[adapterPosition].apply {
                set(Calendar.HOUR_OF_DAY, hourOfDay)
                set(Calendar.MINUTE, minute)
                calendars[adapterPosition] = this
            }
            // Zero-padded 24-hour text built from the picked values, e.g. hour 9 and minute 5 give
            // 09:05, matching the HH:mm used when binding.
            val timeString = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute) // 24h format
            timeText.text = timeString
            reviewNotes[adapterPosition].reviewNoteDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK).apply { timeZone = calendars[adapterPosition].timeZone }.format(calendars[adapterPosition].time)
        }

        /**
         * Listeners are attached once per holder and look up the current item through
         * adapterPosition on each event, so they follow the holder across rebinds.
         */
        init {
            deleteButton.setOnClickListener(this)
            dateText.setOnClickListener(this)
            timeText.setOnClickListener(this)
            notesEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    // An empty note shows the description error and moves focus to it; any
                    // non-empty text hides it again.
                    if (text.toString().isEmpty()) {
                        descriptionErrorText.visibility = View.VISIBLE
                        descriptionErrorText.requestFocus()
                    } else {
                        descriptionErrorText.visibility = View.GONE
                    }
                }

                override fun afterTextChanged(text: Editable?) {
                    // The flag is raised only when the text differs from the stored note; the note
                    // is overwritten either way.
                    if (reviewNotes[adapterPosition].reviewNote != text.toString()) {
                        viewModel.setGoalItemsEdited(true)
                    }
                    reviewNotes[adapterPosition].reviewNote = text.toString()
                }
            })
        }
    }

}
