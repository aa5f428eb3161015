/*
 * Feeds a spinner of Service entries and labels each row with the service name. Position 0 is the
 * hint row: it is shown in the hint colour and disabled, so only later services can be chosen from
 * the dropdown. Rows are recycled through a ViewHolder kept in the view tag, and getDropDownView
 * delegates to getView. findServiceById scans the list passed to the constructor to map a stored
 * service id back to its Service.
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
import com.beltalia.emismobile.entities.Service

class ScheduleServiceAdapter(context: Context,
                     private val scheduledServices: List<Service>
): ArrayAdapter<Service> (
    context, CareRecordResources.LayoutIds.spinnerItem, scheduledServices)
{
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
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

        getItem(position)?.let {
            holder.textView?.text = it.name
        }
        // This is set on each bind, so a recycled row gains or loses the hint colour according to
        // its new position.
        holder.textView?.setTextColor(ContextCompat.getColor(context, if (position == 0) CareRecordResources.ColorResources.hintColor else CareRecordResources.ColorResources.textColor))

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
        return if (getItem(position) == null) {
            null
        } else getView(position, convertView, parent)
    }

    override fun isEnabled(position: Int): Boolean {
        return if (position == 0) {
            false
        } else super.isEnabled(position)
    }

    //returns the service that matches the serviceId
    fun findServiceById(id: String): Service? {
        // A linear scan. Services with a null id never match, and when ids repeat the first
        // service in list order is returned.
        for (service in scheduledServices) {
            if (service.id != null && service.id == id) {
                return service
            }
        }

        return null
    }

    class ViewHolder {
        var textView: TextView? = null
    }
}
