/*
 * Spinner adapter over locations that shows each location's display name. Any entry whose name
 * equals the location placeholder string is treated as a hint: it is disabled and, when it sits at
 * position 0, tinted with the hint colour. Two helpers look up entries in the same list the
 * adapter holds, one by external id and one by location id.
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
import com.beltalia.emismobile.entities.Location

class LocationSpinnerAdapter(context: Context, locationList: ArrayList<Location>) : ArrayAdapter<Location>(context,
    R.layout.simple_textview, locationList) {

    private val locations: ArrayList<Location> = locationList

    private class ViewHolder {
        var textView: TextView? = null
    }

    /**
     * A null item gives a null drop-down row; any other item gets the same row as getView.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val item = getItem(position)
        return if (item == null) {
            null
        } else getView(position, convertView, parent)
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
            holder.textView!!.text = item.displayName
        }

        // Only a placeholder at position 0 gets the hint colour, so a placeholder elsewhere keeps
        // the normal colour but is still disabled by isEnabled.
        holder.textView!!.setTextColor(ContextCompat.getColor(context, if (position ==0 && isPlaceholder(item)) R.color.spinner_hint_color else R.color.spinner_text_color))
        return view!!
    }

    override fun isEnabled(position: Int): Boolean {
        // Indexes the constructor list directly, so a placeholder entry cannot be picked from the
        // drop-down.
        return !isPlaceholder(locations[position]) && super.isEnabled(position)
    }


    // The placeholder entry is recognised by its display text
    private fun isPlaceholder(location: Location?): Boolean {
        return location!!.displayName == context.resources.getString(R.string.location_placeholder)
    }

    /**
     * Returns the first location whose externalId equals the code, and null when the code is null
     * or nothing matches.
     */
    fun findByCode(code: String?): Location? {

        for (i in locations.indices) {
            val location = locations[i]
            if (code != null && location.externalId != null) {
                if (location.externalId == code) {
                    return location
                }
            }
        }

        return null
    }

    /**
     * Returns the index of the first location whose locationId matches. It gives null when the
     * code is null, zero or negative, or when no entry matches. For example, code 7 against ids
     * [0, 7] gives 1.
     */
    fun indexOfCode(code: Int?): Int? {

        if (locations != null && locations.isNotEmpty()) {

            for (i in 0..locations.size - 1) {
                val location = locations[i]
                if (code != null && code > 0 && location.locationId != null && location.locationId!! > 0) {
                    if (location.locationId == code) {
                        return i
                    }
                }
            }

        }

        return null
    }
}
