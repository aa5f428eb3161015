/*
 * Shows a nullable list of patient schedules as swipeable rows and sends row actions back to the
 * hosting activity and an ItemSelectionListener. onBindViewHolder derives each row's title,
 * status, style and error icon from its schedule. It also stores the schedule on the holder so
 * that onClick can act on it later. A schedule without a start time offers delete, which goes to
 * the listener; a started one offers an action that clears the schedule cache, dismisses the
 * schedule and removes its row. selectedPosition keeps only one row swiped open, and removeItem
 * resets it whenever the list shrinks.
 */
package com.beltalia.emismobile.carerecord.adapters2

import android.text.TextUtils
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
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.RecurrencePattern
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.view.EmisTextView
import com.google.android.material.snackbar.Snackbar
import com.beltalia.emismobile.carerecord.CareRecordResources

/**
 * RecyclerView adapter class for providing schedule items
 */
class ScheduleAdapter(
    private val schedules: ArrayList<LocalPatientSchedule>?,
    private val activity: CareRecordActivity,
    private val callback: ItemSelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Position of the row whose swipe was last opened, or -1 when none is open; removeItem resets
     * it because positions shift after a removal.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_patient_schedule, parent, false)
        return ScheduleViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val schedule = schedules?.get(position)
        val itemHolder = holder as ScheduleViewHolder
        // The schedule is kept on the holder so that later clicks act on the item from the latest
        // bind.
        itemHolder.schedule = schedule

        var scheduleTitle = schedule?.scheduleTitle
        // A null or empty title falls back to the recurrence pattern's description, parsed from
        // the stored JSON. If parsing yields null or the description is null, the title keeps its
        // current value.
        if (scheduleTitle.isNullOrEmpty()) {
            val scheduleRecurrence =
                JsonUtils.fromJson(schedule?.scheduleRecurrenceJson,
                    RecurrencePattern::class.java) as RecurrencePattern?
            if (scheduleRecurrence != null) {
                if (scheduleRecurrence.description != null) {
                    scheduleTitle = scheduleRecurrence.description
                }
            }
        }
        itemHolder.titleView.text = scheduleTitle
        // A recycled view may still be swiped open from its previous row, so every row except the
        // recorded one is closed.
        if (selectedPosition != position) {
            itemHolder.swipeLayout.close()
        }

        // Without a start time the delete option is shown, otherwise the action option
        if (TextUtils.isEmpty(schedule?.scheduleStartTime)) {
            itemHolder.statusView.text = activity.getString(R.string.schedule_status_unstarted)
            itemHolder.deleteView.visibility = View.VISIBLE
            itemHolder.actionView.visibility = View.GONE
        } else {
            itemHolder.statusView.text = activity.getString(R.string.schedule_status_started)
            itemHolder.deleteView.visibility = View.GONE
            itemHolder.actionView.visibility = View.VISIBLE
        }

        // Locked schedules show the locked label and a different title style
        val isLocked = schedule?.isLocked
        // A null isLocked takes the unlocked branch for the label and style, but the error icon
        // rule below treats null differently.
        if (isLocked != null && isLocked) {
            itemHolder.statusText.visibility = View.VISIBLE
            AppUtils.setTextAppearanceCompat(activity, itemHolder.titleView, R.style.TextAppearance_ScheduleTitle_Locked)

            // Fallback title for a locked schedule without a title
            if (scheduleTitle == null) {
                // Only a null title is replaced here; an empty title that found no recurrence
                // description keeps its empty text.
                itemHolder.titleView.text = activity.getString(R.string.locked_schedule_untitled)
            }
        } else {
            if (itemHolder.statusText != null) {
                itemHolder.statusText.visibility = View.GONE
            }
            // The style is set on every bind because a recycled view may still carry the locked
            // style from an earlier row.
            AppUtils.setTextAppearanceCompat(activity, itemHolder.titleView, R.style.TextAppearance_ScheduleTitle)
        }

        // Set sync error icon
        val errorIcon = itemHolder.errorIcon
        val syncError = schedule?.scheduleError
        // The icon shows only when an error exists and isLocked is explicitly false; a locked
        // schedule or a null flag hides it even when an error is set.
        if (syncError != null && isLocked != null && !isLocked) {
            errorIcon?.setColorFilter(ContextCompat.getColor(activity, R.color.error_icon_tint))
            errorIcon?.visibility = View.VISIBLE
        } else {
            errorIcon?.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        if (schedules == null) {
            return 0
        }
        return schedules.size
    }

    /**
     * RecyclerView view holder inner class for custom representation of an item
     */
    inner class ScheduleViewHolder(private val rowView: View): RecyclerView.ViewHolder(rowView),
        View.OnClickListener, SwipeLayout.SwipeListener {
        val titleView: TextView
        val statusView: TextView
        val deleteView: TextView
        val actionView: TextView
        val swipeLayout: SwipeLayout
        val statusText: EmisTextView
        val errorIcon: ImageView
        private val deleteLayout: RelativeLayout
        /**
         * Set by onBindViewHolder and read by onClick; it stays null until the first bind.
         */
        var schedule: LocalPatientSchedule? = null


        init {
            titleView = rowView.findViewById(R.id.patient_schedule_title)
            statusView = rowView.findViewById(R.id.patient_schedule_status)
            statusText = rowView.findViewById(R.id.patient_schedule_locked_label)
            errorIcon = rowView.findViewById(R.id.patient_schedule_error_info_icon)
            deleteView = rowView.findViewById(R.id.tv_patient_schedule_delete)
            actionView = rowView.findViewById(R.id.tv_patient_schedule_action)
            deleteLayout = rowView.findViewById(R.id.patient_schedule_delete_layout)
            swipeLayout = rowView.findViewById(R.id.patient_schedule_swipe_layout)
            // Clicks from the row, the delete and action texts, the error icon and the swipe
            // surface all go to one onClick, which branches on the view id.
            errorIcon.setOnClickListener(this)
            rowView.setOnClickListener(this)
            deleteView.setOnClickListener(this)
            actionView.setOnClickListener(this)

            //Swipe Layout
            configureSwipe(swipeLayout, deleteLayout)
            swipeLayout.surfaceView.setOnClickListener(this)
            swipeLayout.addSwipeListener(this)
        }

        override fun onClick(v: View) {
            val id = v.id
            // Position at tap time, so it reflects any moves since the bind.
            val position = bindingAdapterPosition
            if (id == R.id.tv_patient_schedule_delete) {
                // schedule!! throws if the holder was never bound to a schedule; the listener
                // receives the current position and the bound schedule.
                callback.onItemChanged(position, schedule!!)
            } else if (id == R.id.tv_patient_schedule_action) {
                // The cache is cleared first, then the schedule is dismissed and its row removed,
                // and a short Snackbar in the activity's care record container confirms it.
                CareRecordCache.clearPatientSchedules()
                dismissSchedule(bindingAdapterPosition)
                Snackbar.make(
                    activity.findViewById(CareRecordResources.ViewIds.care_record_container),
                    activity.getString(R.string.schedule_dismissed_message),
                    Snackbar.LENGTH_SHORT
                ).show()
            } else if (id == R.id.patient_schedule_content) {
                callback.onItemSelected(position, schedule!!)
            } else if (id == R.id.patient_schedule_error_info_icon) {
                schedule?.let {
                    it.scheduleError?.let { error -> activity.showSyncError(error) }
                }
            }
        }

        /**
         * Notifies the previously open row before recording this one, so that row's rebind sees a
         * different selectedPosition and closes.
         */
        override fun onStartOpen(layout: SwipeLayout) {
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition)
            }
            selectedPosition = adapterPosition
        }

        /**
         * The remaining SwipeListener callbacks are required by the interface and need no action
         * here.
         */
        override fun onStartClose(layout: SwipeLayout) {}
        override fun onOpen(layout: SwipeLayout) {}
        override fun onClose(layout: SwipeLayout) {}
        override fun onUpdate(layout: SwipeLayout) {}
        override fun onHandRelease(layout: SwipeLayout) {}
    }

    /**
     * Removes an item at a position from the adapter list
     */
    fun removeItem(position: Int) {
        // Selection is cleared because every row after the removed one shifts down by one
        // position.
        selectedPosition = -1
        schedules?.removeAt(position)
        notifyItemRemoved(position)
        // Rows after the removed one are rebound with their new positions. Example: with 5 items,
        // removing position 1 leaves 4, so the changed range starts at 1 with count 4 - 1 = 3.
        schedules?.let { notifyItemRangeChanged(position, it.size - position) }
    }

    /**
     * Dismisses the schedule at a position and removes it from the list
     */
    fun dismissSchedule(position: Int) {
        // Requires a non-null list and a valid position: get throws for an out-of-range index, and
        // schedule!! below throws when the list is null.
        val provider = GsonProvider.create()
        val schedule = schedules?.get(position)
        // The outcome count and the slot update run before the listener is told, and the row is
        // removed last.
        schedule?.let { provider.countOutcomes(it.scheduleId) }
        schedule?.let {
            activity.updateSlotIfUnset(it.scheduleUserId, it.slotId)
        }

        callback.onValueSelected(schedule!!)
        removeItem(position)
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so RecyclerView only reuses a holder for the same
        // position and never shares one across rows.
        return position
    }

    companion object {
        /**
         * Shared swipe setup: PullOut mode, left swipes disabled, and the delete layout registered
         * as the left-side drag view.
         */
        fun configureSwipe(swipeLayout: SwipeLayout, deleteLayout: RelativeLayout) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, deleteLayout)
        }
    }
}
