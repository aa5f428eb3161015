/*
 * Supplies spinner rows for consent reasons and picks each row's text and colour from three public
 * flags. getView reuses a row's TextView through a tag holder and sets its text size only when the
 * row is first inflated. getDropDownView returns the same row for non-null items.
 */
package com.beltalia.emismobile.carerecord.consentreason.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.CareRecordResources

// This class is used to customise the default ArrawAdapter
class ConsentReasonSpinnerAdapter(private val contextVal: Context, private val consentReasonList: List<String>) : ArrayAdapter<String>(contextVal, CareRecordResources.LayoutIds.consent_reason_spinner_item, consentReasonList) {

    /**
     * Text shown in every row while the spinner is editable.
     */
    var placeholderText: String? = null
    var isPlaceholderShown: Boolean = false
    var isReadOnly: Boolean = false

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // A null item gives no drop-down row.
        if (getItem(position) == null) {
            return null
        }
        return getView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder

        // A new row is inflated and its TextView stored in the tag; a recycled row takes the
        // stored holder back.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(CareRecordResources.LayoutIds.consent_reason_spinner_item, parent, false)
            holder = ViewHolder()
            holder.textView = view.findViewById(CareRecordResources.ViewIds.consent_reason_spinner_text) as TextView
            holder.textView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(CareRecordResources.DimenResources.spinner_text_size))
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val value = getItem(position)

        // Editable spinners show placeholderText on every row, whatever the item: it is in the
        // placeholder colour until isPlaceholderShown is set, then in the primary colour.
        // Read-only spinners show the item itself, and a null item leaves the recycled text
        // unchanged.
        if (!isReadOnly && !isPlaceholderShown) {
             holder.textView?.text = placeholderText
             holder.textView?.setTextColor(ContextCompat.getColor(context, CareRecordResources.ColorResources.placeholder_text_color))
        } else if (!isReadOnly) {
             holder.textView?.text = placeholderText
             holder.textView?.setTextColor(ContextCompat.getColor(context, CareRecordResources.ColorResources.primary_text_color))
        } else if (value != null) {
             holder.textView?.text = value
             holder.textView?.setTextColor(ContextCompat.getColor(context, CareRecordResources.ColorResources.primary_text_color))
        }

        return view!!
    }

    class ViewHolder {
        var textView: TextView? = null
    }
}
