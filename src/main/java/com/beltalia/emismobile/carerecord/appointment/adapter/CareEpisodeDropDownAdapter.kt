/*
 * Drop-down adapter for care episode wrappers that uses one header layout for both the closed
 * spinner view and the open list. Position 0 shows the item's key in the secondary colour as a
 * heading. Later positions show displayText in the primary colour, and any item flagged visible is
 * forced to the secondary colour.
 */
package com.beltalia.emismobile.carerecord.appointment.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.entities.CareEpisodeWrapper

/**
 * Resource id 0 is passed because both view methods inflate their own layout instead of using the
 * superclass's.
 */
class CareEpisodeDropDownAdapter protected constructor(context: Context) : ArrayAdapter<CareEpisodeWrapper>(context, 0){
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        if (getItem(position) != null) {
            return getView(position, convertView, parent)
        }
        return null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_care_episode_header, parent, false)
        val item = getItem(position)

        if(item != null){
            var view = layoutView.findViewById<View>(R.id.care_episode_header_text) as TextView
            view.setText(if (position == 0) item.key else item.displayText)

            view.setTextColor(ContextCompat.getColor(context,
                if (position == 0) R.color.text_secondary else R.color.text_primary))

            if(item.visible){
                view.setTextColor(ContextCompat.getColor(context,
                    R.color.text_secondary))
            }
        }

        return layoutView
    }
}
