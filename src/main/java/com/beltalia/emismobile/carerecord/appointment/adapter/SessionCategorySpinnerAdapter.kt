/*
 * Backs a spinner of SessionCategory entries, where both the closed field and the drop-down rows
 * use a two-line layout and show each category's displayName on the second line. Rows are recycled
 * through a ViewHolder kept in the view's tag, and the drop-down path depends on this because it
 * goes through getView.
 */
package com.beltalia.emismobile.carerecord.appointment.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.entities.SessionCategory

internal class SessionCategorySpinnerAdapter(context: Context, items: List<SessionCategory?>) : ArrayAdapter<SessionCategory?>(context, R.layout.spinner_item_two_line, items) {

    /**
     * A null entry yields a freshly inflated, unfilled row. Other entries reuse the closed-spinner row layout.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return if (getItem(position) == null) {
            getView(position, null, parent)
        } else {
            getView(position, convertView, parent)
        }
    }

    /**
     * Inflates and tags a new row only when convertView is null, so any recycled row must carry
     * the ViewHolder tag set here. A null item leaves the label as it was, which is why
     * getDropDownView passes no convertView for null entries.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // CONSTRUCTION
        val holder: ViewHolder
        var viewToUse = convertView
        val item: SessionCategory?
        viewToUse = if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            viewToUse = inflater.inflate(R.layout.spinner_item_two_line, parent, false)
            holder = ViewHolder()
            holder.label = viewToUse
                    .findViewById<View>(R.id.secondlineTextView) as TextView
            viewToUse.tag = holder
            viewToUse
        } else {
            holder = convertView.tag as ViewHolder
            convertView
        }

        // FILL THE DATA
        item = getItem(position)
        if (item != null) {
            holder.label?.text = item.displayName
        }
        return viewToUse!!
    }

    private class ViewHolder {
        var label: TextView? = null
    }
}
