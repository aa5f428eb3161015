/*
 * Shows a patient's schedules as swipeable rows and removes one when the delete button revealed by
 * the swipe is tapped. onBindViewHolder fills each ViewHolder from the schedules list, and
 * deleteSchedule edits that same list. The holder keeps the schedule it is bound to so that a tap
 * on its sync-error icon can use it. A delete first clears the patient schedules cache, then
 * deleteSchedule informs the listener, removes the row from the list and the adapter, and asks the
 * summary fragment to refresh outcomes for the removed id.
 */
package com.beltalia.emismobile.carerecord.adapters2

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
import com.beltalia.emismobile.carerecord.summary.SummaryFragment
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.google.android.material.snackbar.Snackbar

/**
 * This is the main class for the patient schedules adapter which
 * is used for displaying the schedules for a patient.
 */

class PatientScheduleAdapter(
    private val patientSummaryFragment: SummaryFragment,
    private val schedules: ArrayList<PatientSchedule>?,
    private val careRecordActivity: CareRecordActivity,
    private val adapterCallback: ItemSelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every row inflates the same layout, so viewType is ignored here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(CareRecordResources.LayoutIds.patient_schedule_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The position is always below getItemCount, so a null list never reaches this line with a
        // position to bind.
        val schedule = schedules?.get(position)
        (holder as ViewHolder).schedule = schedule

        // The title is tempText2 when it is non-empty, otherwise the recurrence description; if
        // both are null the title view shows no text.
        var title = schedule?.tempText2
        if (title.isNullOrEmpty()) {
            title = schedule?.recurrencePattern?.description
        }

        holder.titleText.text = title
        holder.subtitleText.text = careRecordActivity.getString(CareRecordResources.Strings.patient_schedule_subtitle_text)

        // A non-null extraText marks a sync error; the else branch hides the icon again when the
        // holder is rebound to a schedule without one.
        if (schedule?.extraText != null) {
            holder.actionImage.setColorFilter(ContextCompat.getColor(careRecordActivity, CareRecordResources.ColorResources.sync_error_color))
            holder.actionImage.visibility = View.VISIBLE
        } else {
            holder.actionImage.visibility = View.GONE
        }
    }

    /**
     * A null list gives zero rows rather than an exception.
     */
    override fun getItemCount(): Int = schedules?.size ?: 0

    /**
     * Returning the position gives every row its own view type, so RecyclerView pools holders by
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Holds the row views and the bound schedule; one onClick serves the icon, the root view, the
     * delete button and the swipe surface.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val rootView: View = view
        private val deleteButton: TextView = view.findViewById(CareRecordResources.ViewIds.swipe_delete_button)
        private val swipeLayout: SwipeLayout = view.findViewById(CareRecordResources.ViewIds.swipe_layout)
        private val deleteContainer: RelativeLayout = view.findViewById(CareRecordResources.ViewIds.patient_schedule_delete_container)
        val titleText: TextView = view.findViewById(CareRecordResources.ViewIds.patient_schedule_title)
        val subtitleText: TextView = view.findViewById(CareRecordResources.ViewIds.patient_schedule_subtitle)
        val actionImage: ImageView = view.findViewById(CareRecordResources.ViewIds.sync_error_icon)
        var schedule: PatientSchedule? = null

        /**
         * Listeners and the swipe setup run once per holder, not on each bind.
         */
        init {
            actionImage.setOnClickListener(this)
            view.setOnClickListener(this)
            deleteButton.visibility = View.VISIBLE
            deleteButton.setOnClickListener(this)

            setupSwipeLayout(swipeLayout, deleteContainer)

            swipeLayout.surfaceView.setOnClickListener(this)
        }

        /**
         * Only the delete button and the sync-error icon ids have branches, so a tap on the root
         * view or the swipe surface does nothing here unless its id matches one of them.
         */
        override fun onClick(v: View) {
            when (v.id) {
                CareRecordResources.ViewIds.swipe_delete_button -> {
                    // While a row is being removed or re-laid out, adapterPosition is NO_POSITION,
                    // and indexing the list with it would throw.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    //Remove the schedule from the DB layer and cache layer
                    CareRecordCache.clearPatientSchedules()
                    // deleteSchedule is private to the companion and is given the outer adapter so
                    // that it can reach the list and the collaborators.
                    deleteSchedule(this@PatientScheduleAdapter, adapterPosition)

                    //Show a short snackbar message after the removal
                    Snackbar.make(
                        careRecordActivity.findViewById(CareRecordResources.ViewIds.care_record_root),
                        careRecordActivity.getString(CareRecordResources.Strings.schedule_removed_message),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
                // The icon is only visible when extraText is non-null (see bind), and the let
                // skips the call if it has since become null.
                CareRecordResources.ViewIds.sync_error_icon -> schedule?.extraText?.let { careRecordActivity.showSyncError(it) }
            }
        }
    }

    companion object {

        /**
         * Called from each holder's init: sets pull-out mode, turns off left swipe, and registers
         * deleteContainer as the drag view for the Left side.
         */
        private fun setupSwipeLayout(swipeLayout: SwipeLayout, deleteContainer: RelativeLayout) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, deleteContainer)
        }

        /**
         * This method is used to delete the current schedule from
         * the database and cache layer
         */
        private fun deleteSchedule(adapter: PatientScheduleAdapter, position: Int) {
            //Get the database store
            val store = GsonProvider.create()

            //Try and retrieve the schedule id from the list of schedules
            val localScheduleId = adapter.schedules?.get(position)?.id

            // The store call and the slot update run only when the schedule has an id; the
            // callback, the removal and the refresh below run either way.
            if (localScheduleId != null) {
                // The id is passed to the store returned by GsonProvider.create.
                store.countByKey(localScheduleId)

                // updateSlotIfUnset gets the patient (the schedule's tempInt1) and the slot the
                // record is open on, the slot the cancellation was recorded against.
                adapter.schedules?.get(position)?.let {
                    adapter.careRecordActivity.updateSlotIfUnset(it.tempInt1, adapter.careRecordActivity.slotId)
                }
            }

            //notify the adapter that the item has been removed
            adapter.adapterCallback.onValueSelected(adapter.schedules?.get(position)!!)
            // The callback gets the schedule before it is removed, so the list still holds it at
            // this position.
            adapter.schedules?.removeAt(position)
            adapter.notifyItemRemoved(position)
            if (adapter.schedules != null) {
                // Rebinds the rows that moved up. For example, with 5 schedules and position 1
                // removed, 4 remain and rows 1 to 3 are marked changed.
                adapter.notifyItemRangeChanged(position, adapter.schedules.size - position)
            }
            // The refresh gets a LocalPatientSchedule that carries only the removed schedule's id,
            // which is null when the schedule had none.
            val localPatientSchedule = LocalPatientSchedule()
            localPatientSchedule.localScheduleId = localScheduleId
            adapter.patientSummaryFragment.refreshOutcomes(null, localPatientSchedule)
        }
    }
}
