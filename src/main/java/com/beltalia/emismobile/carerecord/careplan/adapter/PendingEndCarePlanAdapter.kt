/*
 * Lists care plan endings recorded locally that are still pending, one swipeable row each. The
 * user can undo an ending, see its sync error or open the entry. The adapter works on the mutable
 * list it is given: onBindViewHolder reads from it by position, and removeItem edits it and then
 * notifies the RecyclerView. Each ViewHolder wires its own click targets in init and reports back
 * through the adapter's callback and CareRecordActivity.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.careplan.LocalEndCarePlan
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.google.android.material.snackbar.Snackbar
import java.util.ArrayList
import java.util.Calendar
import com.beltalia.emismobile.carerecord.CareRecordResources

class PendingEndCarePlanAdapter(private val localEndCarePlanList: ArrayList<LocalEndCarePlan>,
                                private val careRecordActivity: CareRecordActivity,
                                private val callback: ItemSelectionListener?):
        RecyclerView.Adapter<PendingEndCarePlanAdapter.ViewHolder>() {

    /**
     * Inner so it can reach the adapter's list, activity and removeItem.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Set on every bind, and the end-layout click relies on it being non-null.
         */
        var plan: LocalEndCarePlan? = null
        val nameView: TextView
        val reasonView: TextView
        val notesView: TextView
        val lastModifiedView: TextView
        private val undoButton: TextView
        private val swipeLayout: SwipeLayout
        private val undoLayout: RelativeLayout
        val errorIcon: ImageView
        private val endLayout: View

        init {
            nameView = itemView.findViewById(R.id.pending_ended_care_plan_name)
            reasonView = itemView.findViewById(R.id.pending_ended_care_plan_reason)
            notesView = itemView.findViewById(R.id.pending_ended_care_plan_notes)
            lastModifiedView = itemView.findViewById(R.id.pending_end_care_plan_last_modified_date)
            undoButton = itemView.findViewById(R.id.tv_pending_undo_end_care_plan)
            swipeLayout = itemView.findViewById(R.id.pending_end_care_plan_swipe_layout)
            undoLayout = itemView.findViewById(R.id.pending_undo_end_care_plan_layout)
            errorIcon = itemView.findViewById(R.id.pending_end_care_plan_error_info_icon)
            endLayout = itemView.findViewById(R.id.pending_care_plan_end_layout)
            undoButton.setOnClickListener(this)
            // Called once per holder from init, so every row gets the same swipe setup, with the
            // undo layout as its drag view.
            configureSwipe(swipeLayout, undoLayout)
            swipeLayout.surfaceView.setOnClickListener(this)
            endLayout.setOnClickListener(this)
            errorIcon.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Ignores clicks on a row that was removed or is not yet laid out, because such a
            // position cannot be used to index the list.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            when (v?.id) {
                R.id.tv_pending_undo_end_care_plan -> {
                    // Undo clears the cached care plans before removing the row, then shows a
                    // snackbar on the activity's care record container.
                    CareRecordCache.clearCarePlans()
                    removeItem(adapterPosition)
                    Snackbar.make(careRecordActivity.findViewById<View>(CareRecordResources.ViewIds.care_record_container),
                            careRecordActivity.getString(R.string.end_care_plan_undone), Snackbar.LENGTH_SHORT).show()
                }
                R.id.pending_end_care_plan_error_info_icon -> {
                    // Reads the message from the list at the current position, and the icon is
                    // visible only when that message is non-null.
                    careRecordActivity.showSyncError(localEndCarePlanList[adapterPosition].errorMessage)
                }
                R.id.pending_care_plan_end_layout -> {
                    // Reports the current position with the plan bound to this holder.
                    callback?.onItemSelected(adapterPosition, plan!!)
                }
            }
        }
    }

    private fun configureSwipe(swipeLayout: SwipeLayout, undoLayout: RelativeLayout) {
        swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
        swipeLayout.setLeftSwipeEnabled(false)
        swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, undoLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pending_end_care_plan, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val plan = localEndCarePlanList[position]
        holder.plan = plan
        holder.nameView.text = plan.carePlanName
        holder.reasonView.text = plan.reason
        holder.notesView.text = plan.notes
        // The date comes from the current clock at bind time, not from the plan. It is adjusted by
        // adjustForDaylightSaving, written as "yyyy-MM-dd HH:mm:ss" and reformatted to
        // "dd-MMM-yyyy", so every row bound on the same day shows the same date.
        holder.lastModifiedView.text = DateTimeUtils.reformatDate(
                DateTimeUtils.formatDate(DateTimeUtils
                        .adjustForDaylightSaving(Calendar.getInstance(), false)
                        .time, "yyyy-MM-dd HH:mm:ss"),
                "yyyy-MM-dd HH:mm:ss",
                "dd-MMM-yyyy")
        // Both branches set visibility so that a recycled row never keeps the icon from an earlier
        // plan.
        if (plan.errorMessage != null) {
            holder.errorIcon.visibility = View.VISIBLE
            holder.errorIcon.setColorFilter(
                    ContextCompat.getColor(careRecordActivity, R.color.error))
        } else {
            holder.errorIcon.visibility = View.GONE
        }
    }

    /**
     * The plan is read and reported before it leaves the list, and the RecyclerView is notified
     * only after the removal so that positions match the new list.
     */
    fun removeItem(position: Int) {
        val plan = localEndCarePlanList[position]
        val manager = GsonProvider.create()
        val carePlanId = plan.carePlanId
        val patientId = plan.patientId
        // The store call is skipped when either id is missing, but the callback and the removal
        // still happen.
        if (carePlanId != null && patientId != null) {
            manager.countByNameAndTime(carePlanId, patientId)
        }
        // The callback receives the plan being removed while it is still in the list.
        callback?.onValueSelected(plan)
        localEndCarePlanList.removeAt(position)
        notifyItemRemoved(position)
        // The count is the rows from the removed index to the end. For example, removing index 1
        // of 5 gives range (1, 3), which covers every row whose position shifted.
        notifyItemRangeChanged(position, localEndCarePlanList.size - position)
    }

    /**
     * Tracks the live list, which removeItem shrinks.
     */
    override fun getItemCount(): Int {
        return localEndCarePlanList.size
    }
}
