/*
 * Supplies the views for a list of care-episode RTT statuses. Each row shows the status's term,
 * and the same layout is used for both the closed view and the dropdown.
 */
package com.beltalia.emismobile.carerecord.consultation.photos

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.entities.CareEpisodeRttStatus

/**
 * Both arguments are forced non-null, so a null context or a null list throws at construction.
 */
class RttStatusAdapter(context: Context?, statuses: List<CareEpisodeRttStatus>?) :
    ArrayAdapter<CareEpisodeRttStatus>(context!!, CareRecordResources.LayoutIds.rttStatusItem, statuses!!) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // A null item gives no dropdown view; otherwise the dropdown reuses getView.
        if (getItem(position) == null) {
            return null
        }
        return getView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        // Reuses convertView when one is given and inflates a new row only when it is null.
        if (view == null)
            view =
                LayoutInflater.from(context)
                    .inflate(CareRecordResources.LayoutIds.rttStatusItem, parent, false)
        getItem(position)?.let {
            val text = view?.findViewById<TextView>(CareRecordResources.ViewIds.rttStatusText)
            text?.text = it.term
        }
        return view!!
    }
}
