/*
 * Shows any list in a spinner, using each item's toString as the text of the closed view. Row
 * views are reused through a holder kept in the view's tag. The open drop-down list is left to
 * ArrayAdapter's own handling of the same layout.
 */
package com.beltalia.emismobile.templates.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.templates.ResourceIds

class GenericSpinnerAdapter<T>(context: Context, itemList: List<T>) : ArrayAdapter<T>(
        context,
        ResourceIds.Layout2.simpleTextView,
        itemList
) {

    private class TextViewHolder {
        lateinit var textView: TextView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return super.getDropDownView(position, convertView, parent)
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var view: View? = convertView
        val viewHolder: TextViewHolder

        // A view is inflated and its text view cached in the tag only when there is nothing to
        // reuse; a recycled view is expected to have come from here, so its tag holds a
        // TextViewHolder.
        if (view == null) {
            view =
                    LayoutInflater.from(context).inflate(ResourceIds.Layout2.simpleTextView, parent, false)
            viewHolder = TextViewHolder()
            viewHolder.textView = view!!.findViewById(ResourceIds.ViewIds.textView)
            view.tag = viewHolder
        } else
            viewHolder = view.tag as TextViewHolder

        val listItem = getItem(position)

        // A null item leaves a reused view showing its previous text and color.
        listItem?.let {

            viewHolder.textView.text = listItem.toString()
            viewHolder.textView.setTextColor(
                    ContextCompat.getColor(
                            context,
                            ResourceIds.ColorIds.textDefault
                    )
            )
        }


        return view
    }
}
