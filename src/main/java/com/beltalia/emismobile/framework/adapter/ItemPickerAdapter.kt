/*
 * Shows consultation types in a searchable list. allItems keeps the list passed in, and
 * filteredItems is the adapter's own list of what is on screen. Each query given to ItemFilter
 * rebuilds filteredItems from allItems. A row click hands the item at that position in
 * filteredItems to listener, if one is set.
 */
package com.beltalia.emismobile.framework.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.appinfo.Callback
import com.beltalia.emismobile.framework.application.EMISMobileApplication

class ItemPickerAdapter(fullItemList : MutableList<ConsultationType> ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable{
    private val filteredItems: MutableList<ConsultationType> = mutableListOf()
    private val allItems: MutableList<ConsultationType> = fullItemList
    var listener : Callback? = null
    private val filter : ItemFilter = ItemFilter(this)

    /**
     * Until the first filter runs, every item is shown.
     */
    init {
        filteredItems.addAll(fullItemList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(ResourceIds.LayoutIds.item_picker_row, parent, false)
        return ItemViewHolder(view)
    }
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewHolder = holder as ItemViewHolder

        // The gradient background is applied only when the application instance is available;
        // otherwise the row keeps its layout's background.
        val application = EMISMobileApplication.getInstance()?.applicationContext
        application?.let {
            viewHolder.label.background = ContextCompat.getDrawable(it, ResourceIds.DrawableIds.control_gradient)
        }

        viewHolder.label.text = filteredItems.get(position).displayText
    }

    override fun getFilter(): Filter {
        return filter
    }

    private inner class ItemFilter(private val adapter: ItemPickerAdapter) : Filter(){
        override fun performFiltering(constraint: CharSequence): FilterResults {

            val matched = mutableListOf<ConsultationType>()

            // An empty query restores the full list.
            if(constraint.isEmpty() || constraint == "" ){
                matched.addAll(allItems)
            }else{
                // Matching is a case-insensitive substring test after trimming characters up to
                // space. For example, "  Phone " becomes "phone" and matches "Telephone consult".
                // Items whose displayText is null never match.
                val query = constraint.toString().lowercase().trim { it <= ' ' }
                for (item in allItems) {
                    if (item != null && item.displayText?.lowercase()?.contains(query) == true) {
                        matched.add(item)
                    }
                }
            }

            val results = FilterResults()
            results.values = matched
            results.count = matched.size

            return results
        }


        /**
         * Filter calls this on the UI thread after performFiltering. The list is cleared and
         * refilled in place before a full rebind.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            filteredItems.clear()
            filteredItems.addAll(results.values as List<ConsultationType>)
            adapter.notifyDataSetChanged()
        }
    }

    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener{

        val label : TextView

        init {
            label = view.findViewById<View>(ResourceIds.ViewIds.item_label) as TextView
            view.setOnClickListener(this)
        }

        /**
         * adapterPosition is NO_POSITION while the layout is being updated, so the click is
         * ignored then. The position indexes filteredItems because that is what is displayed.
         */
        override fun onClick(view: View) {
            val pos = adapterPosition
            if (pos == RecyclerView.NO_POSITION) return
            listener?.onResult(filteredItems.get(pos))
        }
    }
}
