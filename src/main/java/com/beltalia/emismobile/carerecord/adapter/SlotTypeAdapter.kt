/*
 * Feeds a spinner of SlotType entries and labels each row with its display name. A slot type
 * counts as a placeholder when its display name equals the placeholder string resource.
 * Placeholder entries are disabled at any position, but the hint colour is used only when the
 * placeholder sits at position 0. Rows are recycled through a ViewHolder in the view tag, and
 * dropdown rows come from getView. findSlotTypeById returns the first entry in the constructor
 * list with the given id.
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
import com.beltalia.emismobile.entities.SlotType

class SlotTypeAdapter (context: Context,
                       private val slotTypesList: ArrayList<SlotType>
) :
    ArrayAdapter<SlotType>(
        context,
        CareRecordResources.LayoutIds.spinnerItem,
        slotTypesList
    )
{
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View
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

        val slotType: SlotType? = getItem(position)

        slotType?.let {
            holder.textView?.text = it.displayName
        }
        // Both conditions are needed. A real slot type at position 0 keeps the normal text colour,
        // and a placeholder further down is disabled by isEnabled but keeps the text colour.
        holder.textView?.setTextColor(ContextCompat.getColor(context, if (position == 0 && isPlaceholderType(slotType)) CareRecordResources.ColorResources.hintColor else CareRecordResources.ColorResources.textColor))

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return if (getItem(position) == null) {
            null
        } else getView(position, convertView, parent)
    }

    override fun isEnabled(position: Int): Boolean {
        return if (isPlaceholderType(slotTypesList[position])) {
            false
        } else super.isEnabled(position)
    }

    private fun isPlaceholderType(slotType: SlotType?): Boolean {
        // The comparison uses the string resolved from resources on each call, so placeholders are
        // matched by their current localised text.
        return slotType?.displayName == context.resources.getString(CareRecordResources.Strings.placeholder)
    }

    fun findSlotTypeById(slotTypeId: String): SlotType? {

        for (type in slotTypesList) {
            if (type.id != null && type.id == slotTypeId) {
                return type
            }
        }

        return null
    }


    class ViewHolder {
        var textView: TextView? = null
    }
}
