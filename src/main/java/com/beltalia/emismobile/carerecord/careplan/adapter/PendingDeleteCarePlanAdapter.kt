/*
 * Lists care plans queued for deletion; each row shows the plan's name, its delete reason, a date,
 * and an error icon when a sync error message exists. Swiping a row reveals an undo action.
 * Tapping undo clears the cached care plans, removes the row through deleteCarePlanAt and shows a
 * short snackbar. deleteCarePlanAt calls countByCodeAndTime on the GsonProvider object, hands the
 * removed entry to the listener's onValueSelected, then removes it from the backing list and
 * notifies the RecyclerView. The list passed in is changed in place, so the caller and the adapter
 * share it.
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

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.careplan.LocalDeleteCarePlan
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.google.android.material.snackbar.Snackbar

import java.util.Calendar

class PendingDeleteCarePlanAdapter(private val deleteCarePlans: ArrayList<LocalDeleteCarePlan>,
                                   internal val activity: CareRecordActivity,
                                   private val listener: ItemSelectionListener?) :
    RecyclerView.Adapter<PendingDeleteCarePlanAdapter.PendingDeleteViewHolder>() {

    inner class PendingDeleteViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        val nameText = view.findViewById(CareRecordResources.ViewIds.pending_deleted_care_plan_name) as TextView
        val reasonText = view.findViewById(CareRecordResources.ViewIds.pending_deleted_care_plan_reason) as TextView
        val dateText = view.findViewById(CareRecordResources.ViewIds.pending_delete_care_plan_last_modified_date) as TextView
        private val undoText = view.findViewById(CareRecordResources.ViewIds.tv_pending_undo_delete_care_plan) as TextView
        private val swipeLayout = view.findViewById(CareRecordResources.ViewIds.pending_delete_care_plan_swipe_layout) as SwipeLayout
        private val undoLayout = view.findViewById(CareRecordResources.ViewIds.pending_undo_delete_care_plan_layout) as RelativeLayout
        val errorIcon = view.findViewById(CareRecordResources.ViewIds.pending_delete_care_plan_error_info_icon) as ImageView

        init {
            undoText.setOnClickListener(this)
            configureSwipe(swipeLayout, undoLayout)
            swipeLayout.surfaceView.setOnClickListener(this)
            errorIcon.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            if (view != null) {
                val viewId = view.id
                val position = adapterPosition
                // adapterPosition is NO_POSITION while a removal is still waiting for layout, for
                // instance right after an undo; indexing the list with it would throw, so such a
                // tap is dropped.
                if (position == RecyclerView.NO_POSITION) return

                if (viewId == CareRecordResources.ViewIds.pending_delete_care_plan_error_info_icon) {
                    activity.showSyncError(deleteCarePlans[position].errorMessage)
                } else if (viewId == CareRecordResources.ViewIds.tv_pending_undo_delete_care_plan) {
                    // Cached care plans are cleared before the row is removed; the snackbar is
                    // then attached to the activity's snackbar_container view.
                    CareRecordCache.clearCarePlans()
                    deleteCarePlanAt(position)
                    val snackbar = Snackbar.make(activity.findViewById(CareRecordResources.ViewIds.snackbar_container),
                        activity.getString(CareRecordResources.Strings.care_plan_delete_undone), Snackbar.LENGTH_SHORT)
                    snackbar.show()
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingDeleteViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(CareRecordResources.LayoutIds.item_pending_delete_care_plan, parent, false)

        return PendingDeleteViewHolder(itemView)
    }

    override fun onBindViewHolder(vh: PendingDeleteViewHolder, position: Int) {
        if (deleteCarePlans != null) {
            val deleteCarePlan = deleteCarePlans[position]
            vh.nameText.text = deleteCarePlan.carePlanName
            vh.reasonText.text = deleteCarePlan.deleteReason
            // The date comes from the current time adjusted by adjustForDaylightSaving with false.
            // It is written as yyyy-MM-dd HH:mm:ss and reparsed into dd-MMM-yyyy, so only the day
            // part reaches the view.
            val calendar = Calendar.getInstance()
            val dt = DateTimeUtils.adjustForDaylightSaving(calendar, false)

            val adjustedTime = dt.time
            val timestampText = DateTimeUtils.formatDate(adjustedTime, "yyyy-MM-dd HH:mm:ss")

            vh.dateText.text = DateTimeUtils.reformatDate(timestampText ,"yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy")

            // Both branches set visibility, since a reused holder would otherwise keep an earlier
            // row's icon state.
            if (deleteCarePlan.errorMessage != null) {
                vh.errorIcon.visibility = View.VISIBLE
                vh.errorIcon.setColorFilter(ContextCompat.getColor(activity, CareRecordResources.ColorResources.error_icon_color))
            } else {
                vh.errorIcon.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int = deleteCarePlans.size

    /**
     * position must be a valid index of deleteCarePlans, or the first line throws; the entry is
     * read before removal so the listener receives the removed object.
     */
    fun deleteCarePlanAt(position: Int) {
        val deleteCarePlan = deleteCarePlans[position]

        val gson = GsonProvider.create()
        val carePlanCode = deleteCarePlan.carePlanId
        val patientId = deleteCarePlan.patientId

        // The store delete runs only when both the care plan id and the patient id are present. The
        // row is removed either way.
        if (carePlanCode != null && patientId != null) {
            gson.countByCodeAndTime(carePlanCode, patientId)
        }

        // The listener is called before the list changes, so during the callback the entry still
        // sits at position.
        listener?.onValueSelected(deleteCarePlan)
        deleteCarePlans.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds the rows from position onward, which each moved up by one. For example, removing
        // index 1 of 4 leaves 3 rows and calls (1, 2).
        notifyItemRangeChanged(position, deleteCarePlans.size - position)
    }

    companion object {
        /**
         * Same setup as PendingCarePlanAdapter.configureSwipe: PullOut mode, left swipe off, and
         * here the undo layout as the Left drag view.
         */
        fun configureSwipe(swipeLayout: SwipeLayout, deleteLayout: RelativeLayout) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, deleteLayout)
        }
    }

}
