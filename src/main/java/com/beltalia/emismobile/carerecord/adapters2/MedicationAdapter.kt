/*
 * Lists pending medications as swipeable rows. Each row shows the name, an incomplete-status
 * label, and a tinted error icon for complete entries that have a sync error. Taps are routed by
 * the clicked view's id: the subtitle reports a change, the surface reports a selection, and the
 * error icon asks CareRecordActivity to show the sync error. The adapter's selectedPosition
 * records which row's swipe is open. Opening a row rebinds the previously open one, and that bind
 * closes it because the positions no longer match.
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
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils

class MedicationAdapter(
    val medications: ArrayList<LocalMedication>?,
    private val careRecordActivity: CareRecordActivity,
    private val adapterCallback: ItemSelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Position of the row whose swipe layout is open, or -1 when none is.
     */
    var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_pending_medication, parent, false)
        return MedicationViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val medication = medications?.get(position)
        val viewHolder = holder as MedicationViewHolder
        // A rebind closes any row that is not the recorded open one, while the open row keeps its
        // state.
        if (selectedPosition != position) {
            viewHolder.swipeLayout.close()
        }
        viewHolder.medication = medication
        viewHolder.nameText.text = medication?.name
        AppUtils.setTextAppearanceCompat(
            careRecordActivity,
            viewHolder.nameText,
            if (medication?.isIncomplete == true) R.style.PendingItemTextIncomplete else R.style.PendingItemText
        )
        viewHolder.statusText.visibility =
            if (medication?.isIncomplete == true) View.VISIBLE else View.GONE
        // The icon appears only when a sync error exists and isIncomplete is exactly false. An
        // incomplete medication shows the status label instead, even if it has an error.
        if (medication?.syncError != null && medication.isIncomplete == false) {
            viewHolder.icon.apply {
                setColorFilter(ContextCompat.getColor(careRecordActivity, R.color.error_icon_tint))
                visibility = View.VISIBLE
            }
        } else {
            viewHolder.icon.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = medications?.size ?: 0

    /**
     * One view type per position, so holders are only recycled within the same position.
     */
    override fun getItemViewType(position: Int): Int = position
    inner class MedicationViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, SwipeLayout.SwipeListener {
        var medication: LocalMedication? = null
        val nameText: TextView =
            view.findViewById(R.id.pending_medication_name)
        val statusText: TextView =
            view.findViewById(R.id.pending_medication_status)
        val swipeLayout: SwipeLayout =
            view.findViewById(R.id.swipe_layout)
        val icon: ImageView =
            view.findViewById(R.id.pending_medication_error_icon)
        private val subtitleText: TextView =
            view.findViewById(R.id.pending_medication_subtitle)
        private val deleteLayout: RelativeLayout =
            view.findViewById(R.id.pending_medication_delete_layout)

        /**
         * The root view, subtitle, icon and swipe surface all share this onClick, which tells them
         * apart by view id. A click from a view whose id matches none of the cases does nothing.
         */
        init {
            icon.setOnClickListener(this)
            view.setOnClickListener(this)
            subtitleText.setOnClickListener(this)
            configureSwipe(swipeLayout, deleteLayout)
            swipeLayout.surfaceView.setOnClickListener(this)
            swipeLayout.addSwipeListener(this)
        }

        override fun onClick(v: View) {
            val id = v.id
            // The row's position in this adapter, read at click time.
            val itemPosition = bindingAdapterPosition
            when (id) {
                R.id.pending_medication_subtitle -> adapterCallback.onItemChanged(itemPosition, medication!!)

                R.id.pending_medication_surface_layout -> adapterCallback.onItemSelected(
                    itemPosition,
                    medication!!
                )
                R.id.pending_medication_error_icon -> {
                    // If there is no sync error, tapping the icon does nothing.
                    val syncError = medication?.syncError ?: return
                    careRecordActivity.showSyncError(syncError)
                }
            }
        }

        override fun onStartClose(layout: SwipeLayout) {}
        override fun onStartOpen(layout: SwipeLayout) {}
        override fun onHandRelease(layout: SwipeLayout) {}
        override fun onClose(layout: SwipeLayout) {}
        override fun onOpen(layout: SwipeLayout) {
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition)
            }
            // selectedPosition is updated right after the notify call. The rebind runs later, in a
            // layout pass, so it already sees the new value and closes the old row.
            selectedPosition = adapterPosition
        }

        override fun onUpdate(layout: SwipeLayout) {}
    }

    companion object {
        /**
         * Sets pull-out show mode, turns left swipe off, and registers the delete layout as the
         * Left drag view. The referral adapter configures its rows the same way.
         */
        private fun configureSwipe(swipeLayout: SwipeLayout, deleteLayout: RelativeLayout) {
            swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
            swipeLayout.isLeftSwipeEnabled = false
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, deleteLayout)
        }
    }
}
