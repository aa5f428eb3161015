/*
 * Shows each date string as one text row of a spinner, using the same layout and binding for the
 * closed spinner and its drop-down list. getDropDownView hands off to getView, which inflates the
 * row layout only when no recycled view is given. It stores the row's TextView in a holder kept in
 * the view's tag, so recycled views skip the lookup.
 */
package com.beltalia.emismobile.appointments.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltalia.emismobile.appointments.R

/**
 * Adapter for the date selection spinner.
 */
class DateSpinnerAdapter(context: Context, private var dateList: ArrayList<String>) : ArrayAdapter<String>(context, R.layout.date_spinner_item, dateList) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // A null entry gives no drop-down row; otherwise the row is built exactly as for the
        // closed spinner.
        if(getItem(position) == null) return null;
        return getView(position, convertView, parent);
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemView: View
        val holder: ViewHolder

        // Build a holder for the view
        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.date_spinner_item, parent, false)
            holder = ViewHolder()
            holder.dateText = itemView.findViewById<View>(R.id.spinnerDateText) as TextView
            itemView.tag = holder
        } else {
            itemView = convertView
            // A recycled view is expected to carry the holder set when it was inflated; the cast
            // throws if its tag holds anything else.
            holder = convertView.tag as ViewHolder
        }

        // Assign the date text to the holder
        holder.dateText?.text = dateList[position]

        return itemView
    }

    /**
     * Internal view holder to enable recycling items
     */
    private class ViewHolder {
        var dateText: TextView? = null
    }

}
