/*
 * Feeds a spinner of care episode wrappers and shows each one as its episode's display text in the
 * shared spinner row layout. Position 0 is a hint row: getView draws it in the hint colour and
 * isEnabled reports it disabled, so it shows but cannot be picked. Rows are recycled through a
 * ViewHolder kept in the view tag, and getDropDownView reuses getView so open and closed rows
 * match. findWrapperById scans the list given to the constructor to map a stored episode id back
 * to its wrapper.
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
import com.beltalia.emismobile.entities.CareEpisodeWrapper

class CareEpisodeAdapter(context: Context,
                         private val careEpisodeWrappers: List<CareEpisodeWrapper>): ArrayAdapter<CareEpisodeWrapper> (
    context, CareRecordResources.LayoutIds.spinnerItem, careEpisodeWrappers)
    {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ViewHolder

            // A new row is inflated with attachToRoot false, so it gets the parent's layout params
            // while the spinner attaches it. The holder caches the TextView, so recycled rows skip
            // findViewById.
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
                // A wrapper with no episode, or an episode with no display text, shows an empty
                // label.
                holder.textView?.text = if (it.episode?.displayText != null) it.episode?.displayText!! else ""
            }
            // The colour is set on every bind, not only on inflation, because a recycled view that
            // last showed the hint at position 0 would otherwise keep the hint colour.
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

        //returns the wrapper whose care episode id matches the given id (a null id matches an empty one)
        fun findWrapperById(id: String?): CareEpisodeWrapper? {

            for (wrapper in careEpisodeWrappers) {
                // Wrappers with no episode or a null episode id are skipped. If ids repeat, the
                // first match in list order is returned.
                if (wrapper.episode != null && wrapper.episode?.id != null && wrapper.episode?.id == id ?: "") {
                    return wrapper
                }
            }
            return null
        }

        class ViewHolder {
            var textView: TextView? = null
        }
    }
