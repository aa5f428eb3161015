/*
 * Keeps a full list of dosages and a separate display list that the list view reads through
 * getCount, getItem and getView. The filter runs on a worker thread. It lowercases and trims the
 * query. It keeps every dosage whose text starts with or contains the query, or the query's
 * digit/word alias. collectMatches then puts prefix matches first and the rest after them, sorted
 * by text. publishResults replaces displayList and notifies the view, so the rows always reflect
 * the last published result.
 */
package com.beltalia.emismobile.carerecord.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.entities.Dosage
import java.util.Locale

/**
 * Adapter for the Dosage administration items.
 *
 */
class DosageSearchAdapter(
    private val activity: Activity,
    private val mTextViewResourceId: Int,
    private val searchList: ArrayList<Dosage>
) :
    ArrayAdapter<Dosage>(activity, mTextViewResourceId, searchList) {
    /**
     * Nullable because publishResults assigns whatever results.values holds, which is null when a
     * null constraint was filtered.
     */
    var displayList: ArrayList<Dosage>?
    private val filter: Filter = DosageFilter(this)
    override fun getFilter(): Filter {
        return filter
    }

    /**
     * A null displayList counts as zero rows.
     */
    override fun getCount(): Int {
        var count = 0
        if (displayList != null) {
            count = displayList!!.size
        }
        return count
    }

    /**
     * Positions index the filtered displayList, not searchList.
     */
    override fun getItem(position: Int): Dosage? {
        return displayList?.get(position)
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var tempView: View? = null
        tempView = convertView
        // A recycled row is reused. A new one is inflated from mTextViewResourceId only when none
        // is given.
        if (convertView == null) {
            val inflater = activity.layoutInflater
            tempView = inflater.inflate(mTextViewResourceId, parent, false)
        }
        // With an empty display list, the row is returned without setting its text.
        if (displayList != null && displayList!!.size > 0) {
            val tvDosageText =
                tempView!!.findViewById<View>(CareRecordResources.ViewIds.dosageSearchItemText) as TextView
            val dosage = displayList?.get(position)
            tvDosageText.text = dosage?.text
        }
        return tempView!!
    }

    private inner class DosageFilter(private val searchDrugAdapter: DosageSearchAdapter) : Filter() {
        /**
         * Holds the trimmed, lowercased query of the current run, which collectMatches receives
         * after either branch.
         */
        private var query = ""
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filteredItems = ArrayList<Dosage>()
            val result = FilterResults()
            if (constraint != null) {
                synchronized(constraint) {
                    filteredItems.clear()
                    val length = constraint.length
                    // An empty query keeps every item. Then in collectMatches every non-null text
                    // starts with "", so those keep their original order, and only null-text items
                    // go to the sorted tail.
                    if (length == 0 || constraint == "") {
                        query = ""
                        filteredItems.addAll(searchList)
                    } else {
                        query = constraint.toString().lowercase(Locale.getDefault())
                        // Strips characters at or below a space from both ends. For example, "  5
                        // mg " becomes "5 mg".
                        run {
                            var start = 0
                            var end = query.length - 1
                            var stopped = false
                            while (start <= end) {
                                // Inspects the start character until a non-blank is found, then
                                // inspects the end character.
                                val space = query[if (stopped) end else start] <= ' '
                                if (stopped) {
                                    if (space) {
                                        --end
                                    } else {
                                        break
                                    }
                                } else if (space) {
                                    ++start
                                } else {
                                    stopped = true
                                }
                            }
                            // For an all-blank query such as "  ", start reaches 2 and end stays
                            // 1, giving "". Since contains("") is true, every non-null text then
                            // matches.
                            query = query.subSequence(start, end + 1).toString()
                        }
                        var i = 0
                        while (i < searchList.size) {
                            val dosage = searchList[i]
                            // The alias depends only on the whole query, so it resolves only for
                            // exact keys. "5" gives "five", but "5 mg" gives "".
                            val alias = toNumberAlias(query)
                            val dosageLowerCase = dosage.text?.lowercase(Locale.getDefault())
                            // The else-if chain adds each dosage at most once, even when several
                            // conditions hold.
                            if (hasText(alias) && dosageLowerCase?.startsWith(alias) == true) {
                                filteredItems.add(dosage)
                            } else if (dosageLowerCase?.startsWith(query) == true || dosageLowerCase?.contains(query) == true) {
                                filteredItems.add(dosage)
                            } else if (hasText(alias) && dosageLowerCase?.contains(alias) == true) {
                                filteredItems.add(dosage)
                            }
                            ++i
                        }
                    }
                    // Reorders the matches so that prefix matches come before the rest.
                    val dosages = collectMatches(query, filteredItems)
                    result.values = dosages
                    result.count = dosages.size
                }
            }
            return result
        }

        override fun publishResults(
            constraint: CharSequence?,
            results: FilterResults?
        ) {
            // Becomes null when results or their values are null, and getCount then reports zero.
            displayList = results?.values as ArrayList<Dosage>?
            if (results != null && results.count > 0) {
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }
    }

    companion object {
        private fun hasText(text: String?): Boolean {
            return text != null && text != ""
        }

        /**
         * Maps a digit from 1 to 9 to its word and a word to its digit.
         *
         * @param numberText The digit or word to be mapped.
         * @return The mapped value, or an empty string if there is none.
         */
        private fun toNumberAlias(numberText: String): String {
            // The map is rebuilt on every call, and this runs once per searched item.
            val aliasMap = HashMap<String, String>()
            aliasMap["1"] = "one"
            aliasMap["2"] = "two"
            aliasMap["3"] = "three"
            aliasMap["4"] = "four"
            aliasMap["5"] = "five"
            aliasMap["6"] = "six"
            aliasMap["7"] = "seven"
            aliasMap["8"] = "eight"
            aliasMap["9"] = "nine"
            aliasMap["one"] = "1"
            aliasMap["two"] = "2"
            aliasMap["three"] = "3"
            aliasMap["four"] = "4"
            aliasMap["five"] = "5"
            aliasMap["six"] = "6"
            aliasMap["seven"] = "7"
            aliasMap["eight"] = "8"
            aliasMap["nine"] = "9"
            var retText: String? = ""
            retText = aliasMap[numberText]
            // An unknown key yields "", which hasText treats as no alias.
            if (retText == null) retText = ""
            return retText
        }

        /**
         * Collects all dosages matching the specified query.
         *
         * @param query    The query string.
         * @param filtered The list of dosages that may contain the
         * specified query string.
         * @return A list of dosages matching the specified query.
         */
        fun collectMatches(
            query: String,
            filtered: ArrayList<Dosage>
        ): ArrayList<Dosage> {
            val matches = ArrayList<Dosage>()
            matches.addAll(filterByPrefix(query, filtered))
            // removeAll relies on Dosage equality to drop the prefix matches from the remainder.
            filtered.removeAll(matches)
            if (filtered.size > 1) {
                // Sorts by text with Kotlin's natural ordering, which places null texts first.
                filtered.sortBy { it.text }
            }
            matches.addAll(filtered)
            return matches
        }

        /**
         * Collects all dosages that have names starting with the specified
         * query string.
         *
         * @param query    The query string.
         * @param filtered The list of dosages that may contain the
         * specified query string.
         * @return A list of dosages with names starting with the specified
         * query string.
         */
        private fun filterByPrefix(
            query: String,
            filtered: ArrayList<Dosage>
        ): ArrayList<Dosage> {
            val prefixItems = ArrayList<Dosage>()
            val alias = toNumberAlias(query)
            // For query "2" the alias is "two", so "two tablets" matches through the alias and "2
            // puffs" matches through the query.
            for (i in filtered.indices) {
                val dosageLowerCase =
                    filtered[i].text?.lowercase(Locale.getDefault())
                if (hasText(alias) && dosageLowerCase?.startsWith(alias) == true) {
                    prefixItems.add(filtered[i])
                } else if (dosageLowerCase?.startsWith(query) == true) {
                    prefixItems.add(filtered[i])
                }
            }
            return prefixItems
        }
    }

    /**
     * Constructor.
     *
     * @param activity  The Activity in which the Adapter resides.
     * @param mTextViewResourceId The ID of the item layout.
     * @param searchList The list of items to be searched for matching
     * items.
     */
    init {
        // Starts with a copy of every item, so the list shows everything before any filtering.
        displayList = ArrayList()
        displayList!!.addAll(searchList)
    }
}
