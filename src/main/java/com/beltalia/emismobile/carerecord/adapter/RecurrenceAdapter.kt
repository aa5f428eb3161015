/*
 * Feeds a spinner of RecurrenceEnum entries and labels each row with the entry's value. The first
 * position acts as a hint: getView gives it the hint colour and isEnabled returns false for it,
 * while every other position defers to ArrayAdapter. Rows are recycled with a ViewHolder kept in
 * the view tag, and dropdown rows are produced by getView.
 */
package com.beltalia.emismobile.carerecord.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.entities.enums.RecurrenceEnum

class RecurrenceAdapter(context: Context,
                        sessionHolderUIViews: List<RecurrenceEnum>
) :
    ArrayAdapter<RecurrenceEnum>(
        context,
        CareRecordResources.LayoutIds.spinnerItem,
        sessionHolderUIViews
    ) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            val layoutInflater = LayoutInflater.from(context)
            view = layoutInflater.inflate(CareRecordResources.LayoutIds.spinnerItem, parent, false)

            holder = ViewHolder()
            holder.textView = view.findViewById<View>(CareRecordResources.ViewIds.spinnerText) as TextView
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        getItem(position)?.let {
            holder.textView?.text = it.value
        }
        // The colour is reapplied on each bind because a recycled row can arrive still carrying
        // the hint colour. For example, a view first used at position 0 and later rebound at
        // position 2 is switched back to the text colour.
        holder.textView?.setTextColor(ContextCompat.getColor(context, if (position == 0) CareRecordResources.ColorResources.hintColor else CareRecordResources.ColorResources.textColor))

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return if (getItem(position) == null) {
            null
        } else getView(position, convertView, parent)
    }

    override fun isEnabled(position: Int): Boolean {
        return if (position == 0) {
            false
        } else super.isEnabled(position)
    }


    class ViewHolder {
        var textView: TextView? = null
    }
}
