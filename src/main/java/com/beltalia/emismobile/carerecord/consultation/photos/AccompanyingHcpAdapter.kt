/*
 * Shows a filterable, checkable list of accompanying HCPs and keeps the caller's selection list in
 * step with the checkboxes. The full list is kept in allHCPs, and the shown list is hcpList, which
 * the filter swaps out. Each HCP object carries its own isSelected flag. That flag is set from
 * selectedHCPs when the adapter is built and when the filter is cleared. Checkbox changes then
 * update both the flag and selectedHCPs, which is the same list instance the caller passed in.
 */
package com.beltalia.emismobile.carerecord.consultation.photos

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Filter
import android.widget.Filterable
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.entities.AccompanyingHCP

class AccompanyingHcpAdapter(
    hcpList: List<AccompanyingHCP>,
    var selectedHCPs: ArrayList<AccompanyingHCP>?,
    private val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    /**
     * Kept as the unfiltered source for every search, so each query filters the full list rather
     * than the last result.
     */
    private val allHCPs = hcpList
    /**
     * Set from the constructor list after allHCPs, so both start out as the same list instance.
     */
    private var hcpList: List<AccompanyingHCP> = markSelectedHcps(hcpList)

    // Marks every HCP that is already in the selection as selected.
    private fun markSelectedHcps(hcpList: List<AccompanyingHCP>): List<AccompanyingHCP> {
        // The flags are changed on the HCP objects in place, so filtered and unfiltered lists see
        // the same marks. This step only ever sets a flag to true and never clears one; unmatched
        // HCPs keep whatever flag they already had.
        if (selectedHCPs != null && !selectedHCPs!!.isEmpty()) {
            for (hcp in hcpList) {
                for (selectedHcp in selectedHCPs!!) {
                    // Matching is by hcpId, not by object identity, so a selected copy still marks
                    // the matching list entry.
                    if (selectedHcp.hcpId == hcp.hcpId) {
                        hcp.isSelected = true
                    }
                }
            }
        }
        return hcpList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(CareRecordResources.LayoutIds.accompanyingHcpItem, parent, false)
        return AccompanyingHcpViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val accompanyingHcpHolder = holder as AccompanyingHcpViewHolder
        // The holder keeps its HCP so its listeners can reach the item without searching for it.
        accompanyingHcpHolder.hcp = hcpList[position]
        accompanyingHcpHolder.checkBox.setText(accompanyingHcpHolder.hcp?.hcpName)
        accompanyingHcpHolder.checkBox.setChecked(accompanyingHcpHolder.hcp?.isSelected == true)
    }

    override fun getItemCount(): Int {

        return hcpList.size
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): Filter.FilterResults? {
                // A null query becomes the text "null" here rather than an empty string, so it is
                // filtered like any other search.
                val charString = charSequence.toString()
                val resultList: List<AccompanyingHCP>

                // An empty query restores the full list; publishResults reapplies the selection marks.
                if (charString.isEmpty()) {
                    resultList = allHCPs
                } else {
                    val filteredList: MutableList<AccompanyingHCP> = ArrayList()
                    for (hcp in allHCPs) {
                        // The match is case-insensitive and on any part of the name: the query
                        // "sm" matches "Dr Smith". HCPs with a null name never match.
                        if (hcp.hcpName != null && hcp.hcpName!!.lowercase().contains(
                                charString.lowercase()
                            )
                        ) {
                            filteredList.add(hcp)
                        }
                    }

                    resultList = filteredList
                }

                val filterResults = FilterResults()
                // publishResults replaces hcpList with these results on the UI thread.
                filterResults.values = resultList
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                @Suppress("UNCHECKED_CAST")
                val results = filterResults?.values as? List<AccompanyingHCP>
                if (results != null) {
                    // Only a cleared query reapplies the selection marks; filtered results keep
                    // whatever flags their objects already hold.
                    hcpList = if (charSequence.toString().isEmpty()) markSelectedHcps(results) else results
                }
                // Runs even when the results are null or not a list, so the view is refreshed with
                // the current hcpList.
                notifyDataSetChanged()
            }
        }
    }

    inner class AccompanyingHcpViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        var hcp: AccompanyingHCP? = null
        var checkBox: AppCompatCheckBox

        init {
            checkBox = view.findViewById(CareRecordResources.ViewIds.hcpCheckBox)
            // Both listeners are set. When the checkbox is tapped, it toggles before the click
            // listener runs, so onClick reads the new checked state.
            checkBox.setOnCheckedChangeListener(this)
            checkBox.setOnClickListener(this)
        }

        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {

            // Keeps the item's flag in step with the box, so rebinding shows the same state.
            hcpList[bindingAdapterPosition].isSelected = isChecked
        }

        override fun onClick(view: View?) {

            if (view?.getId() == CareRecordResources.ViewIds.hcpCheckBox) {
                val hcp = hcpList[bindingAdapterPosition]
                if (checkBox.isChecked) {
                    // The HCP is added to the caller's selection on check and removed by hcpId on
                    // uncheck. If selectedHCPs is null, neither step does anything.
                    selectedHCPs?.add(hcp)
                } else {
                    selectedHCPs?.removeAll { it.hcpId == hcp.hcpId }
                }
            }
        }
    }
}
