/*
 * Builds a 24-hour TimePickerDialog whose start time comes from the calendar given to newInstance,
 * or from the current time when none is present.
 */
package com.beltalia.emismobile.carerecord.appointment.book

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Handle time picker dialog
 */

class TimePickerFragment : DialogFragment() {

    var timeSetListener: TimePickerDialog.OnTimeSetListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var cal = arguments?.getSerializable(CALENDAR) as Calendar?
        cal = cal ?: Calendar.getInstance()

        val hour = cal!!.get(Calendar.HOUR_OF_DAY)
        val minute = cal.get(Calendar.MINUTE)
        // A listener that was set explicitly is kept. Otherwise the parent fragment is cast to the
        // listener: this gives null when there is no parent and throws when the parent does not
        // implement it.
        timeSetListener = timeSetListener ?: parentFragment as TimePickerDialog.OnTimeSetListener?
        return TimePickerDialog(activity, timeSetListener, hour, minute, true)
    }

    companion object {
        private const val CALENDAR = "calendar"

        /**
         * Stores the calendar as a serializable argument so onCreateDialog can read it back.
         */
        fun newInstance(calendar: Calendar): TimePickerFragment {
            val fragment = TimePickerFragment()

            val arg = Bundle()
            arg.putSerializable(CALENDAR, calendar)
            fragment.arguments = arg

            return fragment
        }
    }
}
