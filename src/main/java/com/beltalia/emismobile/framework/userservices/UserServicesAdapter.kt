/*
 * Shows a searchable list of UserServices in a RecyclerView and hands the row the user taps back
 * to an ItemPickerDialog. Rows are drawn from filteredItems, which starts as a copy of itemList.
 * UserServicesFilter rebuilds filteredItems from itemList on each search. A tap reads
 * filteredItems at the tapped position, so it returns what is on screen. It passes the item to the
 * dialog's onActivityResult under the extra "selectedService".
 */
package com.beltalia.emismobile.framework.userservices

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.framework.binding.FormBinding
import com.beltalia.emismobile.framework.itempicker.ItemPickerDialog
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextView
import java.util.Locale

class UserServicesAdapter(private val requestCode: Int, fullItemList: ArrayList<UserServices>, userServicesDialogFragment: ItemPickerDialog) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable {
    /**
     * This holds the caller's list itself, not a copy, so later changes to it show up only after
     * the next filter run.
     */
    private val itemList: ArrayList<UserServices> = fullItemList
    /**
     * Rows are drawn from this list, and both the positions and getItemCount use it, so it must
     * only be changed on the UI thread, followed by a notify call.
     */
    private val filteredItems: MutableList<UserServices> = mutableListOf()
    private val filter: Filter = UserServicesFilter(this)
    /**
     * Besides getting the tapped item, the dialog supplies the context used for row backgrounds.
     */
    private val dialogFragment: ItemPickerDialog = userServicesDialogFragment
    init {
        filteredItems.addAll(itemList)
    }
    inner class UserServicesViewHolder(val binding: FormBinding) :
        RecyclerView.ViewHolder(binding.rootLayout), View.OnClickListener {
        /**
         * This is set on every bind but not read by onClick, which looks up the item by position.
         */
        var services : UserServices? = null

        init {
            binding.iconView.visibility = View.VISIBLE
            // row9Layout is bound to the root view in onCreateViewHolder, so a tap anywhere on the
            // row triggers onClick.
            binding.row9Layout.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition is NO_POSITION when the holder is being removed or a refresh
            // is still pending, so such taps are ignored rather than indexing a stale row.
            val position = bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return
            val resultIntent = Intent()
            resultIntent.putExtra("selectedService", filteredItems[position])
            // Results go through onActivityResult with the adapter's requestCode and RESULT_OK, so
            // the dialog can tell them apart from other result sources.
            dialogFragment.onActivityResult(requestCode, Activity.RESULT_OK, resultIntent)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(ResourceIds.LayoutIds.form, parent, false)

        // Looks up a child view that the layout must contain, failing with its resource name otherwise
        fun <T : View> requireView(id: Int): T =
            view.findViewById<T>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // FormBinding takes every view of the shared form layout, but this adapter only uses
        // iconView, titleView and row9Layout; the root LinearLayout is passed both as rootLayout
        // and as row9Layout.
        val binding = FormBinding(
            view as LinearLayout,
            requireView<EmisImageView>(ResourceIds.id.iconView),
            requireView<EmisTextView>(ResourceIds.id.titleView),
            requireView<LinearLayout>(ResourceIds.id.row1Layout),
            requireView<EmisTextView>(ResourceIds.id.row1TextLeft),
            requireView<EmisTextView>(ResourceIds.id.row1TextRight),
            requireView<EmisTextView>(ResourceIds.id.row1Icon),
            requireView<LinearLayout>(ResourceIds.id.row2Layout),
            requireView<EmisTextView>(ResourceIds.id.row2TextLeft),
            requireView<EmisTextView>(ResourceIds.id.row2TextRight),
            requireView<LinearLayout>(ResourceIds.id.row3Layout),
            requireView<EmisTextView>(ResourceIds.id.row3TextLeft),
            requireView<EmisTextView>(ResourceIds.id.row3TextRight),
            requireView<EmisImageView>(ResourceIds.id.row3Icon),
            requireView<LinearLayout>(ResourceIds.id.row4Layout),
            requireView<EmisTextView>(ResourceIds.id.row4TextLeft),
            requireView<EmisTextView>(ResourceIds.id.row4TextRight),
            requireView<LinearLayout>(ResourceIds.id.row5Layout),
            requireView<EmisTextView>(ResourceIds.id.row5TextLeft),
            requireView<EmisTextView>(ResourceIds.id.row5TextRight),
            requireView<LinearLayout>(ResourceIds.id.row6Layout),
            requireView<EmisTextView>(ResourceIds.id.row6TextLeft),
            requireView<EmisTextView>(ResourceIds.id.row6TextRight),
            requireView<LinearLayout>(ResourceIds.id.row7Layout),
            requireView<EmisTextView>(ResourceIds.id.row7TextLeft),
            requireView<EmisTextView>(ResourceIds.id.row7TextRight),
            requireView<AppCompatCheckBox>(ResourceIds.id.row7CheckBox),
            requireView<LinearLayout>(ResourceIds.id.row8Layout),
            requireView<EmisTextView>(ResourceIds.id.row8TextLeft),
            view as LinearLayout,
            requireView<EmisImageView>(ResourceIds.id.row9Icon),
            requireView<LinearLayout>(ResourceIds.id.row10Layout),
            requireView<EmisTextView>(ResourceIds.id.row10TextLeft),
            requireView<EmisTextView>(ResourceIds.id.row10TextRight),
            requireView<LinearLayout>(ResourceIds.id.row11Layout),
            requireView<EmisTextView>(ResourceIds.id.row11TextLeft),
            requireView<EmisTextView>(ResourceIds.id.row11TextRight)
        )
        return UserServicesViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val services = filteredItems[position]
        (holder as UserServicesViewHolder).services = services
        // The fragment's context is null when it is detached; the background is then left as it
        // was, but the title text is still set.
        dialogFragment.context?.let {
            holder.binding.titleView.background = ContextCompat.getDrawable(
                it,
                ResourceIds.Drawable2.titleBackground
            )
        }
        holder.binding.titleView.text = services.name
    }

    override fun getItemCount(): Int {
        return filteredItems.size
    }

    override fun getFilter(): Filter {
        return filter
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    private inner class UserServicesFilter(private val userServicesAdapter: UserServicesAdapter) : Filter() {
        /**
         * Matching is a case-insensitive substring test on name using the default locale, so
         * "Bank" matches "Online Banking". Items with a null name never match a non-empty
         * constraint.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            // A new list is built here, on the filter's worker thread; publishResults puts it into
            // filteredItems on the UI thread.
            val matched = mutableListOf<UserServices>()

            if (!TextUtils.isEmpty(constraint)) {
                // The emptiness check runs before trimming, so a constraint of "  " becomes the
                // query "". Every item with a non-null name contains "", so all of those are
                // shown, while null-named items are dropped.
                val query = constraint.toString().lowercase(Locale.getDefault()).trim { it <= ' ' }

                // Filter the itemList based on the query string
                for (wp in itemList) {
                    if (wp != null) {
                        if (wp.name != null && wp.name!!.lowercase(Locale.getDefault())
                                .contains(query)
                        ) {
                            matched.add(wp)
                        }
                    }
                }
            } else {
                // If no query, show all items
                matched.addAll(itemList)
            }

            val filterResults = FilterResults()
            filterResults.values = matched
            filterResults.count = matched.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Rows are redrawn from filteredItems, refilled here from the results.
            filteredItems.clear()
            @Suppress("UNCHECKED_CAST")
            filteredItems.addAll(results.values as List<UserServices>)
            // The whole list is replaced, so a full refresh is used instead of per-item change
            // events.
            userServicesAdapter.notifyDataSetChanged()
        }
    }
}
