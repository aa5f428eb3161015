/*
 * Shows a mixed list of AnnotationResourceDetail and Code items in a RecyclerView, narrows it by a
 * case-insensitive substring filter, and reports a tapped item through a Callback. The constructor
 * copies the source list into filteredItems, and the Filter produces a replacement list that
 * publishResults installs before redrawing. Binding, item count and click handling all read
 * filteredItems, so a position means a row in the current filtered view, not in the source list.
 */
package com.beltalia.emismobile.templates.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.framework.appinfo.Callback
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.binding.HeaderBinding
import com.beltalia.emismobile.templates.customview.EmisTextView
import java.util.ArrayList
import java.util.Locale

class FilterableCodeAdapter(private val items: ArrayList<Any>?,
                            private val onItemSelectedListener: Callback) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Holds what is shown. It starts as a copy of items and is later replaced as a whole by
     * publishResults, never edited in place.
     */
    private var filteredItems = ArrayList<Any>()

    init {
        if (items != null) {
            filteredItems.addAll(items)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(ResourceIds.Layout2.itemFilterableCode, parent, false)
        // Fails fast, naming the missing resource, instead of building a binding around a null
        // label.
        val labelText = view.findViewById<EmisTextView>(ResourceIds.ViewIds.labelText)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(ResourceIds.ViewIds.labelText))
        // Assumes the inflated layout's root is a ConstraintLayout; any other root throws
        // ClassCastException here.
        val binding = HeaderBinding(view as ConstraintLayout, labelText)
        return CodeViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as CodeViewHolder
        val item = filteredItems[position]

        // The label shows displayText, while filtering matches on title or term, so a row can
        // match on text it does not display.
        when(item) {
            is AnnotationResourceDetail -> vh.binding.labelText.text = item.displayText
            is Code -> vh.binding.labelText.text = item.displayText
        }

    }

    override fun getItemCount(): Int {
        return this.filteredItems.size
    }

    override fun getFilter(): Filter {
        val me = this
        val filterResults = object : Filter() {
            override fun performFiltering(constraint: CharSequence): Filter.FilterResults {

                // A new list is built here; publishResults swaps it in on the UI thread.
                val filteredItems = ArrayList<Any>()
                if (!TextUtils.isEmpty(constraint)) {

                    // For example, the constraint "  Asth " becomes "asth"; the trim drops spaces
                    // and control characters at both ends.
                    val str = constraint.toString().toLowerCase(Locale.getDefault()).trim { it <= ' ' }

                    // A null source list gives an empty result for any non-empty constraint.
                    me.items?.forEach() {
                        // Items of any other type get null text and are never matched, though an
                        // empty constraint still includes them.
                        val text = when (it) {
                            is AnnotationResourceDetail -> it.title
                            is Code -> it.term
                            else -> null
                        }

                        if (text != null) {
                            // Both sides are lowercased with the default locale, so "asth" matches
                            // "Asthma" and "chronic asthma".
                            if (text.toLowerCase(Locale.getDefault()).contains(str)) {
                                filteredItems.add(it)
                            }
                        }
                    }

                } else if (me.items != null) {
                    // An empty constraint restores the full source list.
                    filteredItems.addAll(me.items)
                }

                val results = Filter.FilterResults()
                results.values = filteredItems
                results.count = filteredItems.size

                return results
            }

            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                // performFiltering always stores an ArrayList<Any> in values, so this cast holds.
                @Suppress("UNCHECKED_CAST")
                me.filteredItems = results.values as ArrayList<Any>
                // Notifies the whole list, because the new list can differ at every position.
                me.notifyDataSetChanged()
            }
        }

        return filterResults
    }

    inner class CodeViewHolder(val binding: HeaderBinding) : RecyclerView.ViewHolder(binding.rootLayout), View.OnClickListener {

        init {
            binding.labelText.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // Only taps on the label view report back. The item comes from filteredItems, so the
            // filtered entry at that row is passed to onResult.
            if (view != null && view.id == ResourceIds.ViewIds.labelText) {
                //Report back the selected item
                onItemSelectedListener.onResult(filteredItems[bindingAdapterPosition])
            }
        }
    }

}
