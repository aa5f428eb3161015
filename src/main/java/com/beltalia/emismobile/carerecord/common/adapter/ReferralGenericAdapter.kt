/*
 * String spinner adapter for referral choices that draws every row from a single text layout and
 * reuses recycled rows through a view-tag holder. The first row is tinted as a hint only when its
 * text equals one of the three referral placeholder strings. A read-only list tints every row with
 * the hint colour. The firstItemDisabled flag makes the first row unselectable.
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

class ReferralGenericAdapter(context: Context, referralItems: List<String>, private val readOnly: Boolean, private val firstItemDisabled: Boolean) :
    ArrayAdapter<String>(context, R.layout.simple_textview, referralItems) {

    private class ViewHolder {
        var textView: TextView? = null
    }

    /**
     * The drop-down goes through getView, so its rows match the closed spinner's text and colour.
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
            holder = view.tag as ViewHolder
        }
        val item = getItem(position)
        if (item != null) {
            if (holder.textView != null) {
                holder.textView!!.text = item
            }
        }
        // A placeholder in the first position and read-only lists use the hint colour
        holder.textView?.setTextColor(ContextCompat.getColor(context, if (position == 0 && (context.resources.getString(R.string.referral_type_placeholder) == item ||
                    context.resources.getString(R.string.referral_reason_placeholder) == item ||
                    context.resources.getString(R.string.referral_service_placeholder) == item) ||
            readOnly
        ) R.color.spinner_hint_color else R.color.spinner_text_color))

        return view!!
    }

    override fun isEnabled(position: Int): Boolean {
        // With firstItemDisabled set, position 0 cannot be selected, so a placeholder there cannot
        // be chosen. Otherwise the base adapter's rule decides.
        return if (firstItemDisabled) position != 0 && super.isEnabled(position) else super.isEnabled(position)
    }

}
