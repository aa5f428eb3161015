/*
 * Feeds a spinner of QuarterlyDaysEnum entries and labels each row with the entry's value in the
 * shared spinner row layout. No position is set apart as a hint, so every entry stays enabled and
 * keeps the layout's text colour. A ViewHolder stored in the view tag lets recycled rows skip the
 * TextView lookup.
 */
package com.beltalia.emismobile.carerecord.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.entities.enums.QuarterlyDaysEnum

class QuarterlyDaysAdapter(context: Context, dayTypes: List<QuarterlyDaysEnum>) :
    ArrayAdapter<QuarterlyDaysEnum>(
        context,
        CareRecordResources.LayoutIds.spinnerItem,
        dayTypes
    )
{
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

        return view
    }

    /**
     * Dropdown rows are built by getView, so they share its recycling and labels and look the same
     * as the closed spinner.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return if (getItem(position) == null) {
            null
        } else getView(position, convertView, parent)
    }

    class ViewHolder {
        var textView: TextView? = null
    }
}
