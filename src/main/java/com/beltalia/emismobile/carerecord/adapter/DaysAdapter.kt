/*
 * Works like the day-type spinner adapter, but over DaysEnum. Each entry's value is written into
 * the day_label TextView of spinner_day_item, and getView builds both the closed view and the
 * drop-down rows.
 */
package com.beltalia.emismobile.carerecord.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.entities.enums.DaysEnum

class DaysAdapter(context: Context, dayTypes: List<DaysEnum>) :
    ArrayAdapter<DaysEnum?>(context, R.layout.spinner_day_item, dayTypes) {

    /**
     * A null item yields no row, and every other position is rendered through getView.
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

            // The explicit cast fails if day_label in the layout is not a TextView.
            holder.dayLabel = view.findViewById<View>(R.id.day_label) as TextView

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        val dayTypeEnum = getItem(position)
        if (dayTypeEnum != null) {
            // The label is only overwritten for a non-null item, so a recycled row with a null
            // item would keep its previous text.
            holder.dayLabel?.text = dayTypeEnum.value
        }

        return view
    }

    class ViewHolder {
        var dayLabel: TextView? = null
    }
}
