/*
 * Adapts a list of TimeOfDayFilter values for a drop-down widget, showing each item's displayText
 * in a single TextView and using that same view for the drop-down list.
 */
package com.beltalia.emismobile.carerecord.referral.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.timefilter.TimeOfDayFilter

class ReferralTimeAdapter(context: Context, referralTimes: List<TimeOfDayFilter>) :
        ArrayAdapter<TimeOfDayFilter>(context, R.layout.simple_textview, referralTimes) {

    /**
     * Kept in the row's tag so a reused row skips findViewById.
     */
    private class ViewHolder {
        internal var textView: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        val holder: ViewHolder

        // A new row is inflated here and its holder stored in the tag. A reused row must have been
        // made here too, since its tag is cast straight back to ViewHolder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.simple_textview, parent, false)
            holder = ViewHolder()
            holder.textView = convertView!!.findViewById<View>(R.id.simple_text) as TextView
            convertView.tag = holder

        } else {
            holder = convertView.tag as ViewHolder
        }

        // A null item leaves the row's previous text in place.
        val timeOfDay = getItem(position)
        timeOfDay?.let { _item ->
            holder.textView?.let { _holder ->
                _holder.text = timeOfDay.displayText
            }
        }


        return convertView

    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

}
