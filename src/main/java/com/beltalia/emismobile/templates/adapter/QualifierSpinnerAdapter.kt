/*
 * Shows qualifier items in a spinner by their term, with the same view used for the closed spinner
 * and for the open list. Each time an item is drawn, its displayText is overwritten with the code
 * of the current codeDefinition. Because codeDefinition can be reassigned, items drawn after a
 * change carry the new code. The first row is highlighted when its term contains the blank label
 * string.
 */
package com.beltalia.emismobile.templates.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.entities.templates.CodeDefinition
import com.beltalia.emismobile.entities.templates.QualifierItems
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.templates.ResourceIds

class QualifierSpinnerAdapter(
        context: Context,
        itemList: List<QualifierItems>,
        var codeDefinition: CodeDefinition
) : ArrayAdapter<QualifierItems>(
        context,
        ResourceIds.Layout2.simpleTextView,
        itemList
) {

    private class TextViewHolder {
        lateinit var textView: TextView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val viewHolder: TextViewHolder
        var view = convertView

        // Row views are inflated once and their text view cached in the tag; a reused view is
        // expected to carry that holder.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(ResourceIds.Layout2.simpleTextView, parent, false)
            viewHolder = TextViewHolder()
            viewHolder.textView = view.findViewById(ResourceIds.ViewIds.textView)
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as TextViewHolder
        }

        val listItem = getItem(position)

        listItem?.let {
            // Writes into the item object itself, so the code stays on the item after the view is
            // drawn, not just on screen.
            it.displayText = codeDefinition.code
        }
        
        listItem?.let {
            viewHolder.textView.text = it.term
            viewHolder.textView.setTextColor(
                    ContextCompat.getColor(
                            context, when (position) {
                        // Only position 0 can get the highlight color, and only when its term
                        // contains the blank label; a null term there gets the normal color.
                        // Example: position 2 is always normal, even if its term contains the
                        // blank label.
                        0 -> {
                            it.term?.let {
                                if (it.contains(AppUtils.getStringResource(ResourceIds.StringIds.blankLabel)))
                                    ResourceIds.ColorIds.textHighlight
                                else
                                    ResourceIds.ColorIds.textNormal
                            } ?: ResourceIds.ColorIds.textNormal
                        }
                        else -> ResourceIds.ColorIds.textNormal
                    }
                    )
            )
        }

        return view!!
    }
}
