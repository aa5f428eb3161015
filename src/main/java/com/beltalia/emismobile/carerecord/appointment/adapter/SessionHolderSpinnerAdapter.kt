/*
 * Backs a spinner of SessionHolder entries, writing each entry's sessionHolderType into the
 * second-line text view of a two-line row. getView builds a row once and caches its label in a
 * ViewHolder set as the view tag, and recycled rows are refilled through that tag. Drop-down rows
 * for non-null entries come from the same getView.
 */
package com.beltalia.emismobile.carerecord.appointment.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.entities.SessionHolder

internal class SessionHolderSpinnerAdapter(context: Context, items: MutableList<SessionHolder>) : ArrayAdapter<SessionHolder?>(context, R.layout.spinner_item_two_line, items as MutableList<SessionHolder?>) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return if (getItem(position) == null) {
            null
        } else {
            getView(position, convertView, parent)
        }

    }

    /**
     * A recycled convertView must have been made by this getView, because its tag is cast straight
     * to ViewHolder. A null item leaves the label unchanged.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // CONSTRUCTION
        val holder: ViewHolder
        var viewToUse = convertView
        val item: SessionHolder?
        viewToUse = if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            viewToUse = inflater.inflate(R.layout.spinner_item_two_line, parent, false)
            holder = ViewHolder()
            holder.label = viewToUse.findViewById<View>(R.id.secondlineTextView) as TextView
            viewToUse.tag = holder
            viewToUse
        } else {
            holder = convertView.tag as ViewHolder
            convertView
        } // FILL THE DATA
        item = getItem(position)
        if (item != null) {
            holder.label?.text = item.sessionHolderType
        }
        return viewToUse!!
    }

    private class ViewHolder {
        var label: TextView? = null
    }
}
