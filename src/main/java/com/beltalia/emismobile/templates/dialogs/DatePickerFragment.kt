/*
 * Wraps a platform DatePickerDialog in a DialogFragment that opens on a given date with optional
 * lower and upper limits. It forwards the chosen date to a listener only when that date is not
 * later than the upper limit. The factory stores the dates as Serializable Calendars in the
 * arguments, onCreate reads them back, and onCreateDialog applies them. The listener field is not
 * saved, so after recreation it stays null unless set again.
 */
package com.beltalia.emismobile.templates.dialogs

import android.view.View
import android.app.Dialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import com.beltalia.emismobile.templates.IndexProvider
import com.beltalia.emismobile.templates.ResourceIds
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar

class DatePickerFragment
: DialogFragment(), DatePickerDialog.OnDateSetListener, IndexProvider
{
    companion object DatePickerFactory
    {
        @JvmStatic
        fun newInstance(componentInternalId: String?, adapterPosition: Int, currentDate: Calendar, minDate: Calendar?, maxDate: Calendar?): DatePickerFragment
        {
            val args = Bundle()
            args.putString("componentInternalId", componentInternalId)
            args.putInt("adapterPosition", adapterPosition)
            args.putSerializable("currentDate", currentDate)
            args.putSerializable("minDate", minDate)
            args.putSerializable("maxDate", maxDate)
            val fragment = DatePickerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    @JvmField var componentInternalId: String? = null

    private var adapterPosition = 0
    private var currentDate: Calendar? = null
    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null

    // Callers assign this directly; while it is null, accepted dates are dropped.
    @JvmField var listener: DatePickerDialog.OnDateSetListener? = null

    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        componentInternalId = requireArguments().getString("componentInternalId")
        adapterPosition = requireArguments().getInt("adapterPosition")
        currentDate = requireArguments().getSerializable("currentDate") as Calendar?
        minDate = requireArguments().getSerializable("minDate") as Calendar?
        maxDate = requireArguments().getSerializable("maxDate") as Calendar?
    }

    override fun getIndex(): Int
    {
        return adapterPosition
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // Each field falls back to today when no current date is stored; Calendar months are
        // zero-based, as DatePickerDialog expects.
        val year = currentDate?.get(Calendar.YEAR) ?: Calendar.getInstance().get(Calendar.YEAR)
        val month = currentDate?.get(Calendar.MONTH) ?: Calendar.getInstance().get(Calendar.MONTH)
        val day = currentDate?.get(Calendar.DAY_OF_MONTH) ?: Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(requireActivity(), this, year, month, day)
        // The picker limits take epoch milliseconds, read from each Calendar's Date.
        minDate?.let { dialog.datePicker.minDate = minDate!!.time.time }
        maxDate?.let { dialog.datePicker.maxDate = maxDate!!.time.time }
        dialog.setTitle("")
        return dialog
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int)
    {
        val selectedDate = Calendar.getInstance()
        // Year, month, day and the time fields are set, and milliseconds are cleared.
        // With maxDate at 10 March 14:00, picking 10 March gives about 00:00 and is accepted,
        // while 11 March is rejected.
        selectedDate.set(year, month, day, 0, 0, 0)
        selectedDate.set(Calendar.MILLISECOND, 0)
        // Only the upper limit is checked here. A later date shows a short Snackbar in the
        // activity's snackbarContainer view while the fragment is attached, and the listener is
        // not called.
        if (maxDate != null && maxDate!!.before(selectedDate))
        {
            if (activity != null)
                Snackbar.make(activity!!.findViewById<View>(ResourceIds.ViewIds.snackbarContainer), ResourceIds.StringIds.dateAfterMaxDate, Snackbar.LENGTH_SHORT).show()
        }
        else
        {
            // The listener gets the raw year, zero-based month and day, not the normalised
            // Calendar.
            listener?.onDateSet(view, year, month, day)
        }
    }
}
