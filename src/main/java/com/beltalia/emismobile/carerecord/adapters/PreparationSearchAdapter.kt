package com.beltalia.emismobile.carerecord.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.Preparation
import java.util.Locale

/**
 * Class to create a suggested preparation list for the Preparation
 * administration items.
 *
 */
class PreparationSearchAdapter(private val context: Context) : BaseAdapter(),
    Filterable {
    /**
     * Null after a pass with a null constraint; getCount then returns 0 and getItem returns null.
     */
    var displayList: ArrayList<Preparation>?
    private var prefixList: ArrayList<Preparation>? = ArrayList()
    private var containsList: ArrayList<Preparation>? = ArrayList()
    private var fallbackList: ArrayList<Preparation>? = ArrayList()
    private val inflater: LayoutInflater
    // Initialise the repository
    private val repository: CareRecordStore = GsonProvider.create()
    private val filter: Filter = PreparationFilter(this)

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // The root of the item layout must be a LinearLayout, or this cast throws.
        val retView = (convertView ?: inflater.inflate(
            CareRecordResources.LayoutIds.preparationSearchItem, parent, false
        )) as LinearLayout
        if (displayList?.isNotEmpty() == true) {
            val list =
                retView.findViewById<View>(CareRecordResources.ViewIds.preparationSearchItemText) as TextView
            val preparation = displayList?.get(position)
            list.text = preparation?.term
        }
        return retView
    }

    override fun getCount(): Int {
        var count = 0
        if (displayList != null) count = displayList!!.size
        return count
    }

    override fun getFilter(): Filter {
        return filter
    }

    /**
     * The entry may be the no-match placeholder built in performFiltering, which is not a real
     * preparation.
     */
    override fun getItem(position: Int): Any? {
        return if (displayList != null && !displayList!!.isEmpty())
             displayList!![position]
        else null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private inner class PreparationFilter(private val searchDrugAdapter: PreparationSearchAdapter) : Filter() {
        /**
         * this method is invoked from background thread
         * filter method is not executed in main thread rather it is executed in
         * background thread. who ever needs filtering this method will be used.
         */
        override fun performFiltering(
            constraint: CharSequence?
        ): FilterResults {
            val result = FilterResults()
            // Display list contains the results set from the search.
            val displayList = ArrayList<Preparation>()
            if (constraint != null) {
                synchronized(constraint) {
                    prefixList?.clear()
                    containsList?.clear()
                    fallbackList?.clear()
                    // Empty input runs no query, so only the placeholder below is shown.
                    if (constraint.isNotEmpty()) {
                        var query = constraint.toString().lowercase(Locale.ROOT)
                        // Strips leading and trailing characters up to and including space, as
                        // String.trim() does, so " para " queries "para".
                        var start = 0
                        var stopped = false
                        var end = query.length - 1
                        while (start <= end) {
                            val isWhiteSpace: Boolean =
                                query[if (stopped) end else start] <= ' '

                            if (stopped) {
                                if (isWhiteSpace)
                                    --end
                                else
                                    break
                            }
                            else {
                                if (isWhiteSpace)
                                    ++start
                                else
                                    stopped = true
                            }
                        }
                        query = query.subSequence(start, end + 1).toString()

                        // The order of the combined list is fixed. The getPreparations results
                        // come first, reordered by mergeSearchResults. Next come the
                        // getPreparationsByName results as returned, then the
                        // getPreparationsByType results sorted by term.
                        prefixList = repository.getPreparations(query)?.filterNotNullTo(ArrayList())
                        val prefixMatches = mergeSearchResults(query, prefixList)
                        displayList.addAll(prefixMatches)
                        containsList = repository.getPreparationsByName(query)?.filterNotNullTo(ArrayList())
                        containsList?.let { displayList.addAll(it) }
                        fallbackList = repository.getPreparationsByType(query)?.filterNotNullTo(ArrayList())
                        sortPreparationsByName(fallbackList)
                        fallbackList?.let { displayList.addAll(it) }
                    }
                    // When nothing matched, one Preparation carrying the no-match message is
                    // added. The count is then 1, and getItem returns that entry like any other.
                    if(displayList.count()==0) {
                        val em = Preparation()
                        em.term = context.resources.getString(CareRecordResources.Strings.noMatchingPreparations)
                        displayList.add(em)
                    }
                    result.values = displayList
                    result.count = displayList.size
                }
            }
            return result
        }

        override fun publishResults(
            constraint: CharSequence?,
            results: FilterResults?
        ) {
            // The view is always told the data changed, even when results are null.
            this@PreparationSearchAdapter.displayList =
                results?.values as ArrayList<Preparation>?
            searchDrugAdapter.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Sorts the specified list of medications in ascending order by name.
         *
         * @param preparations The list of medications to be sorted.
         */
        private fun sortPreparationsByName(
            preparations: ArrayList<Preparation>?
        ) {
            // sortBy on term places preparations with a null term first.
            if (preparations != null) {
                if (preparations.size > 1) {
                    preparations.sortBy{it.term}
                }
            }
        }

        /**
         * Returns a list of medications with names that start with the
         * specified term.
         *
         * @param query The term to be used to filter the medication names.
         * @param preparations The list of medications to be filtered.
         * @return The list of medications with names that start with the
         * specified term.
         */
        private fun prefixMatches(
            query: String,
            preparations: ArrayList<Preparation>?
        ): ArrayList<Preparation> {
            val matches = ArrayList<Preparation>()
            if (preparations != null) {
                for (preparation in preparations) {
                    val termLowerCase =
                        preparation.term?.lowercase(Locale.getDefault())
                    if (termLowerCase?.startsWith(query) == true) {
                        matches.add(preparation)
                    }
                }
                sortPreparationsByName(matches)
            }
            return matches
        }

        /**
         * Returns a list of medications from the specified list of medications
         * with names that contain the specified term, but not start with the term.
         *
         * @param query The term to be found within the medication names.
         * @param preparations The list of medications to be filtered.
         * @return A list of medications from the specified list of medications
         * with names that contain the specified term but not start with
         * the term.
         */
        private fun containsMatches(
            query: String,
            preparations: ArrayList<Preparation>?
        ): ArrayList<Preparation> {
            val matches = ArrayList<Preparation>()
            if (preparations != null) {
                for (preparation in preparations) {
                    val termLowerCase =
                        preparation.term?.lowercase(Locale.getDefault())
                    // The == false test holds only for a non-null term, which lets contains be
                    // called directly. Null terms never match.
                    if (termLowerCase?.startsWith(query) == false
                        && termLowerCase.contains(query)) {
                        matches.add(preparation)
                    }
                }
                sortPreparationsByName(matches)
            }
            return matches
        }

        /**
         * Merges the results of a "starts with" search with a "contains"
         * search.
         *
         * @param query The query term used to find medications with names
         * starting with the term and then containing the term.
         * @param filtered The list of filtered medications to be operated on.
         * @return The list of prioritised medications based on the specified
         * query.
         */
        fun mergeSearchResults(
            query: String,
            filtered: ArrayList<Preparation>?
        ): ArrayList<Preparation> {
            // Orders terms that start with the query first, then terms that contain it elsewhere,
            // then the rest, each group sorted by term. For example, "par" over ["Sodium
            // paracetamol", "Aspirin", "Paracetamol"] gives ["Paracetamol", "Sodium paracetamol",
            // "Aspirin"]. Null input gives an empty list.
            val retVal = ArrayList<Preparation>()
            if (filtered != null) {
                val prioritisedMeds = ArrayList<Preparation>()
                prioritisedMeds.addAll(prefixMatches(query, filtered))
                prioritisedMeds.addAll(containsMatches(query, filtered))
                // Changes the passed list in place, so the caller's prefixList keeps only the
                // unmatched remainder, sorted.
                filtered.removeAll(prioritisedMeds)
                sortPreparationsByName(filtered)
                prioritisedMeds.addAll(filtered)
                retVal.addAll(prioritisedMeds)
            }
            return retVal
        }
    }

    /**
     * Constructor.
     */
    init {
        inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        displayList = ArrayList()
    }

}
