/*
 * Shows a date picker dialog that opens on a given date and is limited by optional earliest and
 * latest dates, and passes a pick on only when it falls within those days. newInstance packs the
 * dates into the fragment's arguments. onCreate unpacks them and finds the listener, and
 * onCreateDialog sets the start date and limits the picker. onDateSet checks the limits again and
 * shows a Snackbar instead of passing on a pick outside them.
 */
package com.beltalia.emismobile.carerecord.common.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import com.beltalia.emismobile.carerecord.R
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    private var currentDate: Calendar? = null
    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null
    var listener: DatePickerDialog.OnDateSetListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each limit is optional, and newInstance stores null for a missing one. The field then
        // stays null and its check is skipped.
        currentDate = arguments?.getSerializable("currentDate") as Calendar?

        minDate = arguments?.getSerializable("minDate") as Calendar?
        maxDate = arguments?.getSerializable("maxDate") as Calendar?

        if (listener == null)
            // A listener set before creation takes priority. Otherwise the parent fragment must
            // implement OnDateSetListener for picks to be passed on.
            listener = parentFragment as DatePickerDialog.OnDateSetListener?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val year = currentDate?.get(Calendar.YEAR) ?: Calendar.getInstance().get(Calendar.YEAR)
        val month = currentDate?.get(Calendar.MONTH) ?: Calendar.getInstance().get(Calendar.MONTH)
        val day = currentDate?.get(Calendar.DAY_OF_MONTH) ?: Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        val dialog = DatePickerDialog(requireActivity(), this, year, month, day)

        // The limits are given to the picker in epoch milliseconds so it blocks days outside them,
        // and onDateSet checks them again.
        minDate?.time?.let {
            dialog.datePicker?.minDate = it.time
        }

        maxDate?.time?.let {
            dialog.datePicker?.maxDate = it.time
        }

        return dialog
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()

        maxDate?.let {
            // Midnight of the picked day is compared, so the max day itself passes: with a max of
            // 10 May 15:00, picking 10 May gives 00:00, which is not after the max.
            c.set(year, month, dayOfMonth, 0, 0, 0)
            c.set(Calendar.MILLISECOND, 0)
            if (c.after(maxDate)) {
                activity?.let{
                    val view = it.findViewById<View>(R.id.snackbar_container)
                    // The hosting activity must contain a snackbar_container view for this message
                    // to show.
                    Snackbar.make(view!!, R.string.date_after_max_date, Snackbar.LENGTH_SHORT).show()
                }

                return
            }
        }

        minDate?.let {
            // The end of the picked day is compared, so the min day itself passes: with a min of
            // 10 May 09:00, picking 10 May gives 23:59:59, which is not before the min.
            c.set(year, month, dayOfMonth, 23, 59, 59)
            if (c.before(minDate)) {
                activity?.let{
                    val view = it.findViewById<View>(R.id.snackbar_container)
                    Snackbar.make(view!!, R.string.date_before_min_date, Snackbar.LENGTH_SHORT).show()
                }

                return
            }
        }

        if (listener != null)
            listener!!.onDateSet(view, year, month, dayOfMonth)
    }

    companion object {

        @JvmStatic
        fun newInstance(currentDate: Calendar, minDate: Calendar?, maxDate: Calendar?): DatePickerFragment {
            val args = Bundle()

            args.putSerializable("currentDate", currentDate)
            args.putSerializable("minDate", minDate)
            args.putSerializable("maxDate", maxDate)

            val fragment = DatePickerFragment()

            fragment.arguments = args
            return fragment
        }
    }
}
