/*
 * Shows filled templates as swipeable rows and reports taps back through an ItemSelectionListener.
 * onBindViewHolder stores each FilledTemplate on its TemplateViewHolder and sets the title, the
 * unfinished label and whether a right swipe is allowed. Each holder wires its click listeners
 * once, at creation, and calls the companion's configureSwipeLayout to attach the delete panel. A
 * tap on the delete text then goes to onItemChanged, and a tap on the row surface goes to
 * onItemSelected, each with the adapter position and the template at that position.
 */
package com.beltalia.emismobile.carerecord.consultation.photos

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.templates.customview.EmisTextView

class TemplateListAdapter(private val filledTemplates: List<FilledTemplate>, private val careRecordActivity: CareRecordActivity, private val adapterCallback: ItemSelectionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself once the holder is
        // returned.
        val view = LayoutInflater.from(careRecordActivity).inflate(R.layout.pending_template_item, parent, false)
        return TemplateViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as TemplateViewHolder
        viewHolder.template = filledTemplates[position]
        viewHolder.titleView.text = viewHolder.template?.body
        // The label is VISIBLE only when isComplete is exactly true; a false flag or a null
        // template gives GONE, so the row takes no space for it.
        viewHolder.unfinishedLabel.visibility = if(viewHolder.template?.isComplete == true) { View.VISIBLE } else { View.GONE }
        // Archived templates get right swipe switched off; any other row, including one whose
        // isArchived is null, keeps it on.
        viewHolder.swipeLayout.setRightSwipeEnabled(if(viewHolder.template?.isArchived == true) false else true)
    }

    //---------------------------------------------------------------------------------------------
    //RETRIEVE ITEM COUNT
    //---------------------------------------------------------------------------------------------
    override fun getItemCount(): Int {
        return filledTemplates.size
    }

    //---------------------------------------------------------------------------------------------
    //TEMPLATE VIEW HOLDER
    //---------------------------------------------------------------------------------------------
    inner class TemplateViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        var template: FilledTemplate? = null
        val titleView: TextView = view.findViewById(R.id.medication_details_drug_val)
        val swipeLayout: SwipeLayout = view.findViewById(R.id.swipe_layout)
        val deleteView: TextView = view.findViewById(R.id.summary_pending_delete)
        val deleteLayout: RelativeLayout = view.findViewById(R.id.pending_consultation_delete_layout)
        val unfinishedLabel: EmisTextView = view.findViewById(R.id.template_unfinished_label)

        /**
         * Dispatches on the clicked view's id, so a click on any view whose id is neither of these
         * two does nothing.
         */
        override fun onClick(view: View) {
            val viewId = view.id
            val position = this.adapterPosition
            when (viewId) {
                R.id.summary_pending_delete -> {
                    // The cast requires FilledTemplate to implement Parcelable at runtime,
                    // otherwise it throws ClassCastException.
                    adapterCallback.onItemChanged(position, filledTemplates[position] as Parcelable)
                }
                R.id.pending_consultation_surface -> {
                    adapterCallback.onItemSelected(position, filledTemplates[position] as Parcelable)
                }
            }
        }

        //-----------------------------------------------------------------------------------------
        //TEMPLATE VIEW HOLDER - INIT
        //-----------------------------------------------------------------------------------------
        init {
            view.setOnClickListener(this)
            deleteView.setOnClickListener (this)
            // The swipe setup is done once per holder rather than on each bind, because it does
            // not depend on which template the row shows.
            configureSwipeLayout(swipeLayout, deleteLayout)
            swipeLayout.surfaceView.setOnClickListener(this)
        }

    }

    //---------------------------------------------------------------------------------------------
    //COMPANION - STATIC
    //---------------------------------------------------------------------------------------------
    companion object {

        /**
         * Sets pull-out mode, blocks left swipes and registers deleteLayout as the drag view for
         * the Left side; onBindViewHolder later decides per row whether right swipes are allowed.
         */
        fun configureSwipeLayout(swipeLayout: SwipeLayout, deleteLayout: RelativeLayout) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, deleteLayout)
        }

    }

}
