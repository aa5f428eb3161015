/*
 * Binds a nullable list of local referral statuses into swipeable rows that show two identifier
 * fields, a date, the current status, and an error icon when notes are present. onCreateViewHolder
 * inflates each row, and ReferralViewHolder wires its clicks and swipe listener once per view;
 * onBindViewHolder refills the views on every bind. The adapter's selectedPosition is shared by
 * all holders: opening a swipe in one row records its position and re-binds the row that was open
 * before, and that bind closes it. Taps on the delete text go to the ItemSelectionListener, and
 * taps on the error icon show the item's notes through the activity.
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
import com.beltalia.emismobile.entities.referral.detail.LocalReferralStatus
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.DateTimeUtils
import java.util.Calendar

/**
 * RecyclerView adapter class for providing referral statuses
 */
class ReferralStatusAdapter(
    val items: ArrayList<LocalReferralStatus>?,
    private val activity: CareRecordActivity,
    private val callback: ItemSelectionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter position of the row whose swipe was last opened, or -1 when none is open;
     * onBindViewHolder closes every row at any other position.
     */
    var selectedPosition = -1
    /**
     * Holds only the item from the latest bind; each onBindViewHolder call overwrites it, and
     * nothing else reads it.
     */
    private var currentItem: LocalReferralStatus? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_pending_referral_status, parent, false)
        return ReferralViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val itemHolder = holder as ReferralViewHolder
        // getItemCount reports 0 for a null list, so this guard only takes effect if a bind
        // arrives anyway.
        if (items == null) return
        currentItem = items[pos]

        itemHolder.termView.text = currentItem?.careEpisodeGuid
        itemHolder.serviceView.text = currentItem?.episodeDischargeGuid
        val dateFormat = "yyyy-MM-dd HH:mm:ss"
        val newDateFormat = "dd-MMM-yyyy"
        // The date comes from the current clock, not from the item. It is formatted with the first
        // pattern and then reformatted, so a value such as yyyy-MM-dd HH:mm:ss becomes
        // dd-MMM-yyyy.
        val currDate = DateTimeUtils.formatDate(
            DateTimeUtils.adjustForDaylightSaving(Calendar.getInstance(), false).time,
            dateFormat
        )
        val formattedDate = DateTimeUtils.reformatDate(currDate, dateFormat, newDateFormat)
        itemHolder.dateView.text = formattedDate
        itemHolder.labelView.text = currentItem?.currentStatus
        // A recycled view may still be swiped open from its previous row, so every row except the
        // recorded one is closed here.
        if (selectedPosition != pos) {
            itemHolder.swipeLayout.close()
        }

        // Set sync error icon
        val syncError = currentItem?.notes
        // Any non-null notes value counts as a sync error, even an empty one, and shows the tinted
        // icon; null hides the icon with GONE so it takes no space.
        if (syncError != null) {
            itemHolder.errorIcon.visibility = View.VISIBLE
            itemHolder.errorIcon.setColorFilter(
                ContextCompat.getColor(activity, R.color.error_icon_tint)
            )
        } else {
            itemHolder.errorIcon.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        if (items == null) {
            return 0
        }
        return items.size
    }

    /**
     * RecyclerView view holder inner class for custom representation of an item
     */
    inner class ReferralViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener, SwipeLayout.SwipeListener {
        val termView: TextView = view.findViewById(R.id.pending_referral_status_term_content)
        val serviceView: TextView = view.findViewById(R.id.pending_referral_status_service_content)
        val dateView: TextView = view.findViewById(R.id.pending_referral_status_date)
        val labelView: TextView = view.findViewById(R.id.pending_referral_status_label)
        private val deleteView: TextView = view.findViewById(R.id.tv_pending_referral_status_delete)
        val swipeLayout: SwipeLayout = view.findViewById(R.id.pending_referral_status_swipe_layout)
        private val deleteLayout: RelativeLayout = view.findViewById(R.id.pending_referral_status_delete_layout)
        val errorIcon: ImageView = view.findViewById(R.id.pending_referral_error_info_icon)

        /**
         * Listeners are attached once per created view, and onClick reads the position at tap
         * time, so they stay correct after the holder is rebound.
         */
        init {
            deleteView.setOnClickListener(this)

            //Swipe Layout
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            // The delete layout is attached as the left-side drag view and is revealed beside the
            // surface in PullOut mode.
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, deleteLayout)
            swipeLayout.surfaceView.setOnClickListener(this)
            swipeLayout.addSwipeListener(this)
            errorIcon.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val id = v.id
            // While a layout is pending this can be NO_POSITION (-1). getOrNull then yields null,
            // so the delete callback is skipped when no item is found.
            val position = adapterPosition
            val item = items?.getOrNull(position)
            // The listener is called only when one is set and an item exists at the tapped
            // position; any other view id falls through and does nothing.
            if (id == R.id.tv_pending_referral_status_delete) {
                if (callback != null && item != null) {
                    callback.onItemChanged(position, item)
                }
            } else if (id == R.id.pending_referral_error_info_icon) {
                item?.let {
                    it.notes?.let { error -> activity.showSyncError(error) }
                }
            }
        }

        /**
         * The old row is notified before selectedPosition is overwritten, so by the time its
         * rebind runs it sees the new value and closes. Example: row 2 is open and the user swipes
         * row 5; row 2 is notified, selectedPosition becomes 5, and row 2 rebinds closed.
         */
        override fun onStartOpen(layout: SwipeLayout?) {
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition)
            }
            selectedPosition = adapterPosition
        }

        /**
         * The remaining SwipeListener callbacks are required by the interface and need no action
         * here.
         */
        override fun onStartClose(layout: SwipeLayout?) {}
        override fun onOpen(layout: SwipeLayout?) {}
        override fun onClose(layout: SwipeLayout?) {}
        override fun onUpdate(layout: SwipeLayout?) {}
        override fun onHandRelease(layout: SwipeLayout?) {}
    }
}
