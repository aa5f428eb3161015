/*
 * Spinner adapter over a list of strings that draws every row, both in the closed spinner and in
 * its drop-down, from a single text layout. A recycled row is reused through a holder kept in the
 * view tag. The first item, or every item of a read-only list, is tinted with the hint colour.
 */
package com.beltalia.emismobile.carerecord.common.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.R

class GenericSpinnerAdapter(context: Context, itemList: List<String>, private val readOnly: Boolean) :
    ArrayAdapter<String>(context, R.layout.simple_textview, itemList) {

    private class ViewHolder {
        lateinit var textView: TextView
    }

    /**
     * Drop-down rows go through getView, so they get the same layout and colouring as the closed
     * spinner.
     */
    override fun getDropDownView(position: Int, convertView: View?,parent: ViewGroup): View {
        return getView(position,convertView, parent)
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.simple_textview, parent, false)
            holder = ViewHolder()
            holder.textView = view.findViewById<View>(R.id.text_view) as TextView
            view.tag = holder
        } else {
            // A recycled view carries the holder that was attached when it was inflated above.
            holder = view.tag as ViewHolder
        }
        val item = getItem(position)
        if (item != null) {
            holder.textView.text = item
            // The first entry and read-only lists are shown in the hint colour
            holder.textView.setTextColor(ContextCompat.getColor(context, if (position == 0 || readOnly) R.color.spinner_hint_color else R.color.spinner_text_color))
        }

        return view!!
    }
}
