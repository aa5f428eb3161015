/*
 * Binds investigation history items to trend rows and filters them to those dated within a given
 * number of months. The full list stays unchanged while filteredItems holds what is shown; it
 * starts as a copy of the full list and is replaced by each TrendsFilter result. After each filter
 * the adapter redraws and passes the new list to the Callback given at construction.
 */
package com.beltalia.emismobile.carerecord.investigations

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.entities.HistoryItem
import com.beltalia.emismobile.framework.appinfo.Callback
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class InvestigationTrendsAdapter(
    private val onItemSelectedListener: Callback, private val context: Context, private val historyItemList: List<HistoryItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Row binding and getItemCount read only this list, never historyItemList.
     */
    private var filteredItems: MutableList<HistoryItem>? = ArrayList(historyItemList)
    private val filter: Filter

    init {
        this.filter = TrendsFilter(this)
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets its own view type, so RecyclerView never reuses a holder that was
        // bound at a different position.
        return position
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val trendHolder = holder as TrendViewHolder

        trendHolder.dateText.text = filteredItems?.get(position)?.date
        trendHolder.valueText.text = filteredItems?.get(position)?.value

        val units: String? = filteredItems?.get(position)?.units
        // An item with null or empty units shows the units of the first shown item instead.
        trendHolder.unitsText.text = if (TextUtils.isEmpty(units)) filteredItems?.get(0)?.units else filteredItems?.get(position)?.units

        trendHolder.rangeText.text = filteredItems?.get(position)?.range
        if (filteredItems?.get(position)?.abnormal == true) {
            trendHolder.valueText
                    .setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(
                                    context, CareRecordResources.DrawableIds.ic_abnormal),
                            null, null, null)
                        } else {
            // Clearing the icon here keeps a rebound holder from showing a previous abnormal
            // marker.
            trendHolder.valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        val sharedOrganisationId = filteredItems?.get(position)?.sharedOrganisationId
        // Any non-empty shared organisation id puts the shared-organisation icon to the left of
        // the date.
        if (!TextUtils.isEmpty(sharedOrganisationId)) {
            trendHolder.dateText
                .setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        context, CareRecordResources.DrawableIds.ic_shared_organisation
                    ),
                    null, null, null
                )
        } else {
            trendHolder.dateText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                null,
                null
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(CareRecordResources.LayoutIds.fragment_investigation_trends_item, parent, false)
        return TrendViewHolder(view)
    }

    override fun getFilter(): Filter {
        return this.filter
    }

    override fun getItemCount(): Int {
        return filteredItems?.size ?: 0
    }

    inner class TrendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! throws if the item layout lacks one of these views.
         */
        val dateText: TextView = itemView.findViewById<TextView>(CareRecordResources.ViewIds.trend_on_set_date)!!
        val valueText: TextView = itemView.findViewById<TextView>(CareRecordResources.ViewIds.trend_oe_weights)!!
        val unitsText: TextView = itemView.findViewById<TextView>(CareRecordResources.ViewIds.trend_units)!!
        val rangeText: TextView = itemView.findViewById<TextView>(CareRecordResources.ViewIds.trend_normal_range)!!

    }

    // The constraint is a number of months back from today; "0" keeps every item
    private class TrendsFilter(private val adapter: InvestigationTrendsAdapter) : Filter() {

        /**
         * Runs on the Filter's worker thread, while publishResults runs on the UI thread.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val items: MutableList<HistoryItem> = ArrayList<HistoryItem>()

            synchronized(constraint) {
                // Only a constraint equal to the string "0" keeps every item unfiltered.
                if (constraint == "0") {
                    items.addAll(adapter.historyItemList)
                } else {

                    val interval = constraint.toString()

                    val today = Date()

                    for (historyItem in adapter.historyItemList) {
                        val sdf = SimpleDateFormat("dd-MMM-yyyy")
                        var itemDate: Date? = null

                        try {
                            // An item whose date cannot be parsed keeps itemDate null and is left
                            // out of the results.
                            itemDate = sdf.parse(historyItem.date)

                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }

                        val compareDate = today.clone() as Date
                        // Date normalises a negative month, so an interval of 3 in February moves
                        // the compare date to November of the previous year; a non-numeric
                        // constraint throws NumberFormatException here.
                        compareDate.month = compareDate.month - interval.toInt()

                        // Only items strictly after the compare date are kept, and the compare
                        // date carries the current time of day.
                        if (itemDate?.after(compareDate) == true) {
                            items.add(historyItem)
                        }
                    }
                }

                results.values = items
                results.count = items.size
            }



            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Replaces the shown list, redraws every row, then reports the filtered list to the
            // callback.
            adapter.filteredItems = results.values as MutableList<HistoryItem>?
            adapter.notifyDataSetChanged()
            adapter.onItemSelectedListener.onResult(adapter.filteredItems)
        }
    }
}
