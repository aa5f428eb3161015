/*
 * A spinner adapter that shows referral rejection reasons as single text rows using the
 * simple_textview layout. Both the closed spinner and its drop-down list are built by getView. A
 * new view stores a ViewHolder in its tag, so recycled views skip findViewById. Each bind sets the
 * reason's text and the spinner text colour.
 */
package com.beltalia.emismobile.carerecord.consultation.adapter.patientoutcome

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.entities.ReferralRejectedReasonItems

class ReferralRejectSpinnerAdapter(context: Context, referralRejectedReasonItems: ArrayList<ReferralRejectedReasonItems>) :
    ArrayAdapter<ReferralRejectedReasonItems>(context, R.layout.simple_textview, referralRejectedReasonItems) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The drop-down rows use exactly the same view as the closed spinner.
        return getView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var viewHolder: ViewHolder
        val view: View
        var convertView = convertView
        // Only freshly inflated views get a holder, so any recycled view must be one this adapter
        // created, or the tag cast fails.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.simple_textview, parent, false)
            viewHolder = ViewHolder()
            viewHolder.itemView = convertView.findViewById<View>(R.id.simple_text) as TextView
            convertView.setTag(viewHolder)
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        val item = getItem(position)
        // For a null item, the recycled view keeps the text and colour from its last bind.
        if (item != null) {
            viewHolder.itemView.text = item.text
            viewHolder.itemView.setTextColor(ContextCompat.getColor(context, R.color.spinner_text_color))
        }
        // Both branches leave convertView non-null here.
        view = convertView!!
        return view
    }

    private class ViewHolder {
        lateinit var itemView: TextView
    }
}
