/*
 * Shows appointment booking reasons in an Android list or dropdown and narrows them by typed text.
 * The adapter keeps the full reason list and a separate filtered list, and both getCount and
 * getView read the filtered one, so rows follow the latest filter result. ReasonFilter builds its
 * matches from the full list on the filter's worker thread. publishResults then swaps the matches
 * in on the UI thread and notifies listeners. Rows reuse an inflated view through a ViewHolder
 * kept in the view's tag.
 */
package com.beltalia.emismobile.carerecord.appointment.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.entities.AppointmentBookingReason
import java.util.Locale

class AppointmentBookingReasonAdapter(
    context: Context,
    items: List<AppointmentBookingReason>
) : ArrayAdapter<AppointmentBookingReason>(
    context,
    R.layout.book_appointment_reason_item, items
) {
    /**
     * The list passed in must be an ArrayList at runtime, or this cast throws when the adapter is
     * built; it is the unfiltered source that every filter pass searches.
     */
    private val bookingReasons = items as ArrayList<AppointmentBookingReason>
    private val reasonFilter = ReasonFilter()
    private var filteredReasons: ArrayList<AppointmentBookingReason>? = ArrayList()


    init {
        // Starts with every reason visible, so the whole list shows before any text is typed.
        filteredReasons?.addAll(items)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // Gives no view when the base adapter has no item at this position; otherwise the dropdown
        // row is drawn the same way as the main row.
        val item = getItem(position) ?: return null
        return getView(position, convertView, parent)
    }

    override fun getCount(): Int {
        return filteredReasons?.size ?: 0
    }

    override fun getFilter(): Filter {
        return reasonFilter
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        var holder: ViewHolder? = null

        // A null convertView means there is no row to recycle, so a fresh one is inflated and its
        // label is cached in the tag; a recycled row gets its holder back from the tag.
        if (convertView == null) {
            convertView =
                LayoutInflater.from(context).inflate(R.layout.book_appointment_reason_item, parent, false)
            holder = ViewHolder()
            holder.label = convertView.findViewById(R.id.book_appointment_reason_text)!!
            holder.label?.ellipsize = TextUtils.TruncateAt.END
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        val reason = filteredReasons?.get(position)
        // A null reason leaves the recycled label showing whatever text it had before.
        if (null != reason) {
            holder.label?.text = reason.text
        }
        return convertView!!
    }

    internal class ViewHolder {
        var label: TextView? = null
    }

    inner class ReasonFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val resultList = ArrayList<AppointmentBookingReason>()
            synchronized(constraint) {
                // An empty constraint restores the whole list.
                if (constraint.isEmpty() || constraint == "") {
                    resultList.addAll(bookingReasons)
                }
                else
                {
                    val filterStr = constraint.toString().lowercase(Locale.getDefault())
                    // Trims leading and trailing characters at or below the space character, so "
                    // Flu " becomes "flu" and matches "Annual flu review"; reasons with null text
                    // never match.
                    val strMatcher = filterStr.trim { it <= ' ' }.lowercase(Locale.getDefault())
                    for (itemTypeIndex in 0 until bookingReasons.size) {
                        val item = bookingReasons[itemTypeIndex]
                        val name = item.text?.lowercase(Locale.getDefault())
                        if (name?.contains(strMatcher)==true || name == strMatcher) {
                            resultList.add(item)
                        }
                    }
                }
                val results = FilterResults()
                results.values = resultList
                results.count = resultList.size
                return results
            }
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // A result with matches replaces the filtered list with the new list.
            if (results != null && results.count > 0) {
                filteredReasons = results.values as ArrayList<AppointmentBookingReason>
                notifyDataSetChanged()
            } else {
                // With no matches, filteredReasons is emptied here on the UI thread. Listeners are
                // told the data is invalid instead.
                filteredReasons?.clear()
                notifyDataSetInvalidated()
            }
        }
    }
}
