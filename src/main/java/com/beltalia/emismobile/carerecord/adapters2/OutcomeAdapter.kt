package com.beltalia.emismobile.carerecord.adapters2

import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.components.SwipeLayout.ShowMode
import com.beltalia.emismobile.framework.components.SwipeLayout.SwipeListener
import com.beltalia.emismobile.framework.components.SwipeLayout.SwipeSide
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Outcome Adapter.
 *
 *
 * RecyclerView Adapter that displays Outcome Items.
 */
class OutcomeAdapter(
    outcomes: MutableList<LocalDischargeOrRejectReferralOutcome>?,
    activity: CareRecordActivity,
    callback: ItemSelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The list passed in is held by reference, not copied, so setOutcomes and removeOutcome also
     * change the caller's list.
     */
    private val outcomes: MutableList<LocalDischargeOrRejectReferralOutcome>?
    private val activity: CareRecordActivity
    private val callback: ItemSelectionListener
    private var selectedPosition = -1

    /**
     * Outcome View Holder.
     *
     *
     * View holder for a single Outcome Item in the list.
     */
    inner class PendingReferralViewHolder(private val view: View) : RecyclerView.ViewHolder(view), OnClickListener,
        SwipeListener {
        var outcome: LocalDischargeOrRejectReferralOutcome? = null
        val titleView: TextView = view.findViewById<View>(R.id.pending_discharge_or_reject_referral_title) as TextView
        val contentView: EmisTextView = view.findViewById(R.id.pending_discharge_or_reject_referral_content)
        val dateView: EmisTextView = view.findViewById(R.id.pending_discharge_or_reject_referral_date)
        private val actionView: TextView = view.findViewById<View>(R.id.swipe_background) as TextView
        val swipeLayout: SwipeLayout = view.findViewById<View>(R.id.swipe_layout) as SwipeLayout
        private val actionContainer: RelativeLayout = view.findViewById<View>(R.id.swipe_action_container) as RelativeLayout
        val errorIcon: ImageView = view.findViewById<View>(R.id.consultationErrorIcon) as ImageView
        val detailView: EmisTextView = view.findViewById<View>(R.id.pending_discharge_or_reject_referral_detail) as EmisTextView

        /**
         * Constructor.
         *
         * @param view View for the RecyclerView item
         */
        init {
            //Click Listeners
            view.setOnClickListener(this)
            actionView.setOnClickListener(this)
            errorIcon.setOnClickListener(this)

            //On Swipe display the background view
            configureSwipeLayout(swipeLayout, actionContainer)
            swipeLayout.getSurfaceView().setOnClickListener(this)
            swipeLayout.addSwipeListener(this)
        }

        /**
         * Outcome View click listener.
         *
         *
         * Single click listener shared between the Outcome item and all buttons.
         */
        override fun onClick(view: View) {
            val viewId = view.id
            val position = this.bindingAdapterPosition
            if (viewId == R.id.swipe_background) {
                // The swipe action only notifies the listener and does not remove the row itself.
                // removeOutcome does that. Position is read at click time so it reflects earlier
                // removals.
                callback.onItemChanged(position, outcome!!)
            } else if (viewId == R.id.outcomeDetail) {
                callback.onItemSelected(position, outcome!!)
            } else if (viewId == R.id.consultationErrorIcon) {
                // The error view opens only when a message exists, so a click on an outcome
                // without one does nothing.
                val errorMessage: String? = outcome?.errorMessage
                if (errorMessage != null) {
                    activity.showSyncError(errorMessage)
                }
            }
        }

        /**
         * Swipe Layout Open Listener.
         *
         *
         * Assigns an Active Swipe Layout. Only one Swipe Layout may be Active (open) at any time.
         */
        override fun onOpen(layout: SwipeLayout) {
            // -1 means no row is open. The rebind is scheduled and runs after selectedPosition is
            // reassigned below, so the previously open row is closed by onBindViewHolder.
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition)
            }
            selectedPosition = adapterPosition
        }

        /**
         * Swipe Layout Start Open Listener.
         *
         *
         * No action required.
         */
        override fun onStartOpen(layout: SwipeLayout) {}

        /**
         * Swipe Layout Start Close Listener.
         *
         *
         * No action required.
         */
        override fun onStartClose(layout: SwipeLayout) {}

        /**
         * Swipe Layout Close Listener.
         *
         *
         * No action required.
         */
        override fun onClose(layout: SwipeLayout) {
        }

        /**
         * Swipe Layout Drag Listener.
         *
         *
         * No action required.
         */
        override fun onUpdate(layout: SwipeLayout) {}

        /**
         * Swipe Layout Release Listener.
         *
         *
         * No action required.
         */
        override fun onHandRelease(layout: SwipeLayout) {}
    }

    /**
     * Create View Holder method.
     *
     *
     * Called when the RecyclerView is initialized to create a ViewHolder for each data element.
     *
     * @param parent   View group that data will be placed in
     * @param viewType Type of the view
     * @return ViewHolder instance
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        //Get View
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.pending_discharge_or_reject_referral_item, parent, false)

        //Return new View Holder
        return PendingReferralViewHolder(view)
    }

    /**
     * Bind View Holder method.
     *
     *
     * Called to bind a View Holder with data at a specific point in the data set.
     *
     * @param viewHolder View Holder
     * @param i          Index
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        //Get Data
        val data: LocalDischargeOrRejectReferralOutcome? = outcomes?.get(i)
        val holder = viewHolder as PendingReferralViewHolder

        //Close any open swipes to ensure that only 1 is open at a time
        if (selectedPosition != i) {
            // Every row except the open one is closed on each bind, so a reused holder never shows
            // a swipe left open for other data.
            holder.swipeLayout.close()
        }

        //Set View Holder
        holder.outcome = data
        holder.titleView.text = data?.patientOutcomeType
        holder.contentView.text = data?.text
        val date = data?.date
        holder.dateView.text =
            DateTimeUtils.reformatDate(date, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy")
        // The detail view is hidden on every bind, and nothing in this adapter makes it visible
        // again.
        holder.detailView.visibility = View.GONE

        //Responsive text
        AppUtils.setTextAppearanceCompat(activity, holder.titleView, R.style.ResponsiveText)

        //Error Message
        if (!data?.errorMessage.isNullOrEmpty()) {
            // With a sync error the tinted icon replaces the date. Both branches set both views,
            // so a reused holder never keeps the other state.
            holder.errorIcon.setColorFilter(
                ContextCompat.getColor(
                    activity,
                    R.color.error_icon
                )
            )
            holder.errorIcon.visibility = View.VISIBLE
            holder.dateView.visibility = View.GONE
        } else {
            holder.errorIcon.visibility = View.GONE
            holder.dateView.visibility = View.VISIBLE
        }
    }


    /**
     * Get Item Count.
     *
     * @return Number of items in the outcome list
     */
    override fun getItemCount(): Int {
        // A null list counts as empty, so no rows are shown.
        return outcomes?.size ?: 0
    }

    /**
     * Set Outcome List.
     *
     *
     * Assigns and displays all the Outcome Items.
     *
     * @param data All the outcome items
     */
    fun setOutcomes(data: List<LocalDischargeOrRejectReferralOutcome>?) {
        // A null data argument just empties the list. When outcomes itself is null, clear and
        // addAll do nothing and the adapter stays empty whatever is passed.
        outcomes?.clear()
        if (data != null) {
            outcomes?.addAll(data)
        }
        // The whole content may differ, so every row is refreshed rather than individual items.
        notifyDataSetChanged()
    }

    /**
     * Remove Outcome List.
     *
     *
     * Removes the selected Outcome Item from the list.
     *
     * @param position Position
     */
    fun removeOutcome(position: Int) {
        // Position must be a valid index, since removeAt throws otherwise. The open row is cleared
        // first because stored indexes shift after removal.
        selectedPosition = -1
        outcomes?.removeAt(position)
        // Removing index 1 of 4 leaves 3 rows, and the old rows 2 and 3 become 1 and 2. The range
        // change rebinds them so their swipe state matches the new indexes.
        notifyItemRemoved(position)
        outcomes?.let { notifyItemRangeChanged(position, it.size - position) }
    }

    /**
     * Get view type.
     *
     *
     * Returns the view type based on the index. Enables the RecyclerView to uniquely identify View
     * elements.
     *
     * @param index Index
     * @return Position
     */
    override fun getItemViewType(index: Int): Int {
        // Each index is its own view type, so a holder is only reused for the index it was created
        // for.
        return index
    }

    /**
     * Constructor.
     *
     * @param outcomes List of Outcome Data
     * @param activity Care Record Activity
     * @param callback Callback triggered on interactions with the Outcome Items
     */
    init {
        this.outcomes = outcomes
        this.activity = activity
        this.callback = callback
    }

    companion object {
        /**
         * Configure Swipe Layout.
         *
         *
         * Overrides defaults to:
         *
         *
         * 1. Enable Pull Out mode,
         * 2. Disable Left Swipe,
         * 3. Enable Left Swipe Action View.
         *
         * @param swipeLayout      Swipe Layout
         * @param swipeActionPanel Swipe Action Panel
         */
        private fun configureSwipeLayout(
            swipeLayout: SwipeLayout,
            swipeActionPanel: RelativeLayout
        ) {
            swipeLayout.setShowMode(ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeSide.Left, swipeActionPanel)
        }
    }
}
