/*
 * Feeds a spinner with DayTypeEnum entries and shows each entry's value text in the
 * spinner_day_item layout. The same layout serves the closed spinner and its drop-down list,
 * because the drop-down path reuses getView. getView keeps the label lookup in a ViewHolder stored
 * as the row's tag.
 */
package com.beltalia.emismobile.carerecord.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.entities.enums.DayTypeEnum

class DayTypeAdapter(context: Context, sessionHolderUIViews: List<DayTypeEnum>) :
    ArrayAdapter<DayTypeEnum?>(context, R.layout.spinner_day_item, sessionHolderUIViews) {

    /**
     * Returns null for a null item. Any other item goes through getView, so drop-down rows match
     * the selected view.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var dropDownView = convertView

        if (getItem(position) == null) {
            return null
        } else {
            dropDownView = getView(position, dropDownView, parent)
        }

        return dropDownView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            // If convertView is null then inflate the appropriate layout file
            view = LayoutInflater.from(context).inflate(R.layout.spinner_day_item, parent, false)

            holder = ViewHolder()

            holder.dayLabel = view.findViewById(R.id.day_label)

            view.tag = holder
        } else {
            view = convertView
            // A recycled row must carry the ViewHolder that was set when it was inflated, because
            // any other tag fails this cast.
            holder = view.tag as ViewHolder
        }

        val dayTypeEnum = getItem(position)
        if (dayTypeEnum != null) {
            holder.dayLabel?.text = dayTypeEnum.value
        }

        return view
    }

    class ViewHolder {
        var dayLabel: TextView? = null
    }
}
