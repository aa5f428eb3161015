/*
 * Shows IDisplayText items as single text rows in a list or drop-down. Each row's ViewHolder is
 * stored in its view tag so reused views skip the lookup. When the first row holds the placeholder
 * or hint text, it is drawn in the placeholder colour. isEnabledAt disables a row at any position
 * whose text equals either of those strings.
 */
package com.beltalia.emismobile.framework.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.framework.ResourceIds

class SettingsFragmentAdapter(contextVal: Context, list: List<IDisplayText>) : ListArrayAdapter<Any>(contextVal, list) {

    override fun getCustomView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val viewHolder: ViewHolder
        var currentView : View?
        if (convertView == null) {
            currentView = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.simple_txtview, parent, false)
            viewHolder = ViewHolder()

            viewHolder.textView = currentView.findViewById<View>(ResourceIds.ViewIds.simple_textview) as TextView

            // The holder is kept in the tag so a later call with this convertView can reuse the
            // TextView without searching again.
            currentView.tag = viewHolder
        }else{
            currentView = convertView
            // This assumes every convertView was created by this adapter and so carries a
            // ViewHolder tag.
            viewHolder = convertView.tag as ViewHolder
        }

        val user = getItem(position) as IDisplayText?
        if (user != null) {

            val text =  user.displayText

            // Display the item entry text in the TextView widget
            viewHolder.textView?.text = text

            // The placeholder in the first row is shown in its own colour
            viewHolder.textView?.setTextColor(ContextCompat.getColor(context,
                    if (position == 0 && isPlaceholderText(text)) ResourceIds.ColorIds.text_placeholder else ResourceIds.ColorIds.text_default))
        }

        return currentView!!
    }

    /**
     * A row is enabled only if its text is not placeholder or hint text and the base adapter also
     * enables it. For example, the hint row is disabled even when default is true.
     */
    override fun isEnabledAt(position: Int, default: Boolean) : Boolean{
        val user = getItems()?.get(position) as IDisplayText
        return !isPlaceholderText(user.displayText) && default
    }

    /**
     * The text is compared against the current resource strings each time, so it follows the
     * active locale. A null text matches neither string.
     */
    private fun isPlaceholderText(text : String?): Boolean {
        return text == context.resources.getString(ResourceIds.CommonStrings.spinner_placeholder) || text == context.resources.getString(ResourceIds.CommonStrings.spinner_hint)
    }

    internal inner class ViewHolder {
        var textView: TextView? = null
    }
}
