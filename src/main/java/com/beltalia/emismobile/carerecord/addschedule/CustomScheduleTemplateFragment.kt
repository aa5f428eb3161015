/*
 * Edits a custom recurrence: the screen is filled from an optional rule passed as JSON, and on
 * save the entries are read back into a RecurrencePattern with a description. Both are wrapped in
 * a ScheduleTemplate. The fragment then pops itself off the back stack and passes that template to
 * the fragment tagged add_appointment_schedule. Weekdays are kept as bits, one per checkbox in
 * dayBoxes order. The template keeps the rule both as JSON and as an object, and the JSON form is
 * what newInstance takes back for editing.
 */
package com.beltalia.emismobile.carerecord.addschedule

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.DailyPattern
import com.beltalia.emismobile.entities.RecurrenceDaily
import com.beltalia.emismobile.entities.RecurrenceEndDetails
import com.beltalia.emismobile.entities.RecurrencePattern
import com.beltalia.emismobile.entities.RecurrenceWeekly
import com.beltalia.emismobile.entities.ScheduleTemplate
import com.beltalia.emismobile.entities.WeeklyPattern
import com.beltalia.emismobile.framework.util.JsonUtils

/**
 * Builds a custom recurrence (every n days, or every n weeks on chosen days, with an optional
 * number of visits) and hands it as a template to the patient schedule screen, which predicts the
 * next visit from it.
 */
class CustomScheduleTemplateFragment : Fragment(), View.OnClickListener {

    private var careRecordActivity: CareRecordActivity? = null
    private lateinit var dailyButton: RadioButton
    private lateinit var intervalEdit: EditText
    private lateinit var occurrencesEdit: EditText
    private lateinit var errorText: TextView
    private lateinit var dayBoxes: List<CheckBox>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity; any other host makes this cast throw.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_custom_schedule_template, container, false)
        dailyButton = view.findViewById(R.id.custom_schedule_daily)!!
        intervalEdit = view.findViewById(R.id.custom_schedule_interval)!!
        occurrencesEdit = view.findViewById(R.id.custom_schedule_occurrences)!!
        errorText = view.findViewById(R.id.custom_schedule_error)!!
        // Calendar order, Sunday first, matching the weekly pattern's day bits.
        dayBoxes = listOf(R.id.custom_schedule_sunday, R.id.custom_schedule_monday, R.id.custom_schedule_tuesday,
            R.id.custom_schedule_wednesday, R.id.custom_schedule_thursday, R.id.custom_schedule_friday,
            R.id.custom_schedule_saturday).map { view.findViewById<CheckBox>(it)!! }
        view.findViewById<View>(R.id.custom_schedule_save)!!.setOnClickListener(this)
        // No rule argument, or a rule that parses to null, leaves every control at its layout
        // default.
        val pattern = (arguments?.getString(RULE))?.let { JsonUtils.fromJson<RecurrencePattern?>(it, RecurrencePattern::class.java) }
        pattern?.weekly?.let { weekly ->
            view.findViewById<RadioButton>(R.id.custom_schedule_weekly)!!.isChecked = true
            intervalEdit.setText(weekly.pattern?.count?.toString())
            // Box i is checked when bit 1 shl i is set. For example, days 10, which is 2 plus 8,
            // checks the Monday and Wednesday boxes. Null days counts as 0, which checks none.
            dayBoxes.forEachIndexed { i, box -> box.isChecked = (weekly.pattern?.days ?: 0) and (1 shl i) != 0 }
        }
        // Runs after the weekly branch, so a rule holding both patterns shows the daily interval.
        pattern?.daily?.pattern?.dayPattern?.let { intervalEdit.setText(it) }
        return view
    }

    override fun onClick(view: View) {
        if (view.id != R.id.custom_schedule_save) return
        // Empty or non-numeric input becomes 1, and values below 1 are raised to 1. For example,
        // "0" and "abc" both give 1, and "3" stays 3.
        val interval = intervalEdit.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 1
        // Empty or non-numeric input gives 0, which adds no count to the description.
        val occurrences = occurrencesEdit.text.toString().toIntOrNull() ?: 0
        val end = RecurrenceEndDetails()
        end.occurrences = occurrences
        val pattern = RecurrencePattern()
        var description: String
        if (dailyButton.isChecked) {
            val daily = RecurrenceDaily()
            daily.pattern = DailyPattern()
            // The daily interval is stored as text, which is the form that the pre-fill reads
            // back.
            daily.pattern?.dayPattern = interval.toString()
            daily.end = end
            pattern.daily = daily
            description = getString(R.string.custom_schedule_every_days, interval)
        } else {
            var days = 0
            dayBoxes.forEachIndexed { i, box -> if (box.isChecked) days = days or (1 shl i) }
            // With no weekday checked, the error line is shown and nothing is saved; the fragment
            // stays open.
            if (days == 0) {
                errorText.visibility = View.VISIBLE
                return
            }
            val weekly = RecurrenceWeekly()
            weekly.pattern = WeeklyPattern()
            weekly.pattern?.count = interval
            weekly.pattern?.days = days
            weekly.endDetails = end
            pattern.weekly = weekly
            // Labels of the checked boxes are joined with ", " in Sunday-first order.
            description = getString(R.string.custom_schedule_every_weeks, interval,
                dayBoxes.filter { it.isChecked }.joinToString(", ") { it.text })
        }
        // The count text is appended only for a positive count.
        if (occurrences > 0) description += getString(R.string.custom_schedule_times, occurrences)
        pattern.description = description
        val template = ScheduleTemplate()
        // Stored both as JSON and as an object. newInstance passes the JSON back in when the
        // template is edited.
        template.recurrenceRule = JsonUtils.toJson(pattern)
        template.recurrence = pattern
        template.description = description
        template.repeatCount = occurrences
        // Without an attached activity, save does nothing, not even the pop.
        val manager = careRecordActivity?.supportFragmentManager ?: return
        // Found before the pop so the reference is in hand. popBackStack only queues the pop, so
        // accept runs while this fragment is still on the stack.
        val scheduleFragment = manager.findFragmentByTag("add_appointment_schedule") as AddAppointmentScheduleFragment?
        manager.popBackStack()
        // If no fragment has that tag, the template is dropped without notice.
        scheduleFragment?.let { it.accept(it.createTemplateItem(template, true)) }
    }

    companion object {
        private const val RULE = "recurrenceRule"
        private const val IS_EDIT = "isEdit"

        /** Opens on the given template's rule when there is one. */
        @JvmStatic
        fun newInstance(template: ScheduleTemplate?, isEdit: Boolean): CustomScheduleTemplateFragment {
            val fragment = CustomScheduleTemplateFragment()
            val args = Bundle()
            args.putString(RULE, template?.recurrenceRule)
            args.putBoolean(IS_EDIT, isEdit)
            fragment.arguments = args
            return fragment
        }
    }
}
