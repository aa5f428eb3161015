/*
 * Supplies string items to a list or spinner using one layout for both the collapsed view and the
 * drop-down rows. Both paths go through createItemView, which reuses a recycled view when it is
 * given one and writes the item's text into that view's item_text field.
 */
package com.beltalia.emismobile.carerecord.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources

class StringArrayAdapter(
    private val activity: Activity,
    private val layoutResId: Int,
    private val listOfItem: List<String>
) : ArrayAdapter<String>(activity, layoutResId, listOfItem) {
    override fun getCount(): Int {
        return listOfItem.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemView(position, convertView, parent)
    }

    private fun createItemView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v: View = convertView ?: activity.getLayoutInflater().inflate(layoutResId, parent, false)

        bindItem(v, position)
        return v
    }

    private fun bindItem(v: View, position: Int) {
        // The layout must contain item_text, or the non-null assertion throws.
        val second: TextView = v.findViewById<TextView>(CareRecordResources.ViewIds.item_text)!!
        second.setText(listOfItem[position])
    }
}
