/*
 * A RecyclerView adapter that lists services by name and lets the user narrow the list by typing
 * text. In init, every item of fullItemList is copied into filteredItems, which drives binding,
 * the item count and clicks. ChangeServiceFilter builds a new matching list in performFiltering,
 * which Android's Filter runs on a worker thread. publishResults then swaps that list in and
 * redraws. A click on a row hands that row's service, with consultationId and scheduleId, to
 * localChangeListener when one is set, and then reports a null result to onItemselected.
 */
package com.beltalia.emismobile.carerecord.consultation.adapter.patientoutcome

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.entities.OnLocalChangeServiceUpdate
import com.beltalia.emismobile.entities.ServiceAndStates
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.appinfo.Callback

class ChangeServiceAdapter(private var consultationId: String?, private var scheduleId: String?, private val fullItemList: List<ServiceAndStates>, private val onItemselected: Callback, private val localChangeListener: OnLocalChangeServiceUpdate?) : RecyclerView.Adapter<ChangeServiceAdapter.ChangeServiceViewHolder>(), Filterable {


    /**
     * Rows shown and clicked. It starts as a copy of fullItemList and the filter replaces it on
     * the UI thread, so positions always index this list.
     */
    private var filteredItems = mutableListOf<ServiceAndStates>()
    /**
     * One filter instance is built in init, after filteredItems is filled, and getFilter hands
     * back that same instance every time.
     */
    private val filter: ChangeServiceFilter

    init {
        // Copying keeps fullItemList untouched by filtering, so every search always runs against
        // the complete list.
        filteredItems.addAll(fullItemList)
        filter = ChangeServiceFilter(this)
    }

    override fun onBindViewHolder(contentViewHolder: ChangeServiceViewHolder, position: Int) {
        // The background is set only when the application instance is available; otherwise the row
        // keeps whatever background the layout or an earlier bind gave it.
        val context = EMISMobileApplication.getInstance()
        context?.let {
            contentViewHolder.outcomeText.background = ContextCompat.getDrawable(context, R.drawable.change_service_item_background)
        }
        // A row whose service or name is null gets null text, so it shows blank.
        contentViewHolder.outcomeText.text = filteredItems[position].service?.name
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChangeServiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_change_service, parent, false)
        return ChangeServiceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    override fun getFilter(): Filter {
        return filter
    }

    /**
     * Every position becomes its own view type, so RecyclerView never reuses a holder from one
     * position at another.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ChangeServiceViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val outcomeText: TextView = view.findViewById(R.id.pa_outcome_change_service_text)
        private val outcomeTextParent: LinearLayout = view.findViewById(R.id.pa_outcome_change_service_text_parent)

        init {
            // Clicks are taken on the inner LinearLayout, not on the holder's root view.
            outcomeTextParent.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // The position is NO_POSITION while the holder is being removed or laid out, and it
            // can exceed the current list if publishResults has just swapped in a shorter one.
            if (position == RecyclerView.NO_POSITION || position >= filteredItems.size) {
                return
            }
            // The local listener gets the picked service before onItemselected is told, so it runs
            // first.
            if (localChangeListener != null) {
                localChangeListener.onServiceUpdate(consultationId, scheduleId, filteredItems[position])
            }
            onItemselected?.onResult(
                null
            )
        }
    }

    private inner class ChangeServiceFilter(private val adapter: ChangeServiceAdapter) : Filter() {
        // Builds a new list of the services whose name contains the trimmed, lower-cased constraint
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val items = mutableListOf<ServiceAndStates>()
            // An empty query restores the full list.
            if (constraint.isEmpty() || constraint == "") {
                items.addAll(fullItemList)
            } else {
                // For example, "  Card " becomes "card", which matches "Cardiology". A query of
                // only spaces trims to "", and every name contains that, so all named services
                // match.
                val searchText = constraint.toString().toLowerCase().trim { it <= ' ' }
                for (i in fullItemList.indices) {
                    // Items with a null service or name never match.
                    if(fullItemList[i].service?.name?.toLowerCase()?.contains(searchText) == true) {
                        items.add(fullItemList[i])
                    }
                }
            }
            val results = FilterResults()
            results.values = items
            results.count = items.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // filteredItems is replaced on the UI thread with the new list, then the list is
            // redrawn.
            @Suppress("UNCHECKED_CAST")
            filteredItems = results.values as MutableList<ServiceAndStates>
            // The whole list is swapped at once, so every row is rebound.
            adapter.notifyDataSetChanged()
        }

    }
}
