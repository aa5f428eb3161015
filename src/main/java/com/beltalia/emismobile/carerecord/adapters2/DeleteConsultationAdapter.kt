package com.beltalia.emismobile.carerecord.adapters2

import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.components.SwipeLayout.ShowMode
import com.beltalia.emismobile.framework.components.SwipeLayout.SwipeListener
import com.beltalia.emismobile.framework.components.SwipeLayout.SwipeSide
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.view.EmisTextView
import com.google.android.material.snackbar.Snackbar

/**
 * Consultation Adapter.
 *
 *
 * RecyclerView Adapter that displays Consultation Items.
 */
class DeleteConsultationAdapter(
    consultations: ArrayList<LocalDeleteConsultation>?,
    activity: CareRecordActivity,
    callback: ItemSelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var consultations: ArrayList<LocalDeleteConsultation>?
    private val activity: CareRecordActivity
    private val callback: ItemSelectionListener?
    private var selectedPosition = -1

    /**
     * Consultation View Holder.
     *
     *
     * View holder for a single Consultation Item in the list.
     */
    inner class DeletedConsultationViewHolder(view: View) : RecyclerView.ViewHolder(view), OnClickListener,
        SwipeListener {
        var consultation: LocalDeleteConsultation? = null
        val swipeLayout: SwipeLayout = view.findViewById<View>(R.id.swipe_layout) as SwipeLayout
        val typeView: TextView = view.findViewById<View>(R.id.pending_consultation_type) as TextView
        var deleteLabel: TextView = view.findViewById<View>(R.id.pending_consultation_delete_label) as TextView
        val backgroundView: TextView = view.findViewById<View>(R.id.swipe_background) as TextView
        var reasonView: TextView = view.findViewById<View>(R.id.delete_reason) as TextView
        var reasonContainer: LinearLayout = view.findViewById<View>(R.id.delete_reason_container) as LinearLayout
        val dateView: TextView = view.findViewById<View>(R.id.pending_consultation_date) as TextView
        private val statusView: TextView = view.findViewById<View>(R.id.pending_consultation_status) as TextView
        private val subtitleView: TextView = view.findViewById<View>(R.id.pending_consultation_subtitle) as TextView
        val hiddenPanel: LinearLayout = view.findViewById<View>(R.id.pending_consultation_hidden_panel) as LinearLayout
        val errorPanel: LinearLayout = view.findViewById<View>(R.id.pending_consultation_error_panel) as LinearLayout
        var detailView: EmisTextView = view.findViewById<View>(R.id.pending_consultation_detail) as EmisTextView
        private val actionContainer: RelativeLayout = view.findViewById<View>(R.id.swipe_action_container) as RelativeLayout
        val errorIcon: ImageView = view.findViewById<View>(R.id.consultationErrorIcon) as ImageView

        /**
         * Constructor.
         *
         * @param view View for the RecyclerView item
         */
        init {
            //Click Listeners
            view.setOnClickListener(this)
            backgroundView.setOnClickListener(this)
            errorIcon.setOnClickListener(this)

            //On Swipe display the background view
            configureSwipeLayout(swipeLayout, actionContainer)
            swipeLayout.getSurfaceView().setOnClickListener(this)
            swipeLayout.addSwipeListener(this)
        }

        /**
         * Consultation View click listener.
         *
         *
         * Single click listener shared between the Consultation item and all buttons.
         */
        override fun onClick(view: View) {
            val viewId = view.id
            val position = this.bindingAdapterPosition
                if (viewId == R.id.swipe_background && position != RecyclerView.NO_POSITION) {
                    // Reads adapterPosition at click time rather than the bound index, because
                    // earlier removals shift later rows down. The Snackbar is shown only after the
                    // row has been removed.
                    deleteConsultation(this@DeleteConsultationAdapter, this.adapterPosition)
                    val rootViewID = R.id.snackbar_container
                    Snackbar.make(
                        activity.findViewById(rootViewID),
                        activity.getString(R.string.SYNC_QUEUE_DELETED_CONSULTATION),
                        Snackbar.LENGTH_SHORT
                    ).show()
                } else if (viewId == R.id.consultationErrorIcon) {
                    if (consultation?.errorMessage != null) {
                        activity.showSyncError(consultation?.errorMessage)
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
            // -1 means no row is open. notifyItemChanged only schedules a rebind. By the time it
            // runs, selectedPosition holds this row, so onBindViewHolder closes the previously
            // open one.
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition)
            }
            selectedPosition = bindingAdapterPosition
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
            .inflate(R.layout.pending_delete_consultation_item, parent, false)

        //Return new View Holder
        return DeletedConsultationViewHolder(view)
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
        val data = consultations?.get(i)
        val holder = viewHolder as DeletedConsultationViewHolder

        //Close any open swipes to ensure that only 1 is open at a time
        if (selectedPosition != i) {
            // Every row except the open one is closed on each bind, so a reused holder never keeps
            // a swipe left open from other data.
            holder.swipeLayout.close()
        }

        //Set View Holder
        holder.consultation = data
        holder.typeView.text = data?.consultationTypeDescription
            holder.dateView.text = DateTimeUtils.reformatDate(
                data?.effectiveTime,
                "yyyy-MM-dd'T'HH:mm:ss",
                "dd-MMM-yyyy"
            )
            // These panels are hidden on every bind, and nothing in this adapter makes them
            // visible again.
            holder.detailView.setVisibility(View.GONE)
            holder.errorPanel.setVisibility(View.GONE)
            holder.hiddenPanel.setVisibility(View.GONE)



        //Responsive Text
        AppUtils.setTextAppearanceCompat(activity, holder.typeView, R.style.ResponsiveText)

        //Error Message
        if (data?.errorMessage != null) {

                // With a sync error the tinted icon takes the date's place. Both branches set both
                // views, so a reused holder never keeps the other state.
                holder.dateView.visibility = View.GONE
                holder.errorIcon.setColorFilter(
                    ContextCompat.getColor(
                        activity,
                        R.color.error_icon
                    )
                )
                holder.errorIcon.visibility = View.VISIBLE

        } else {
            holder.dateView.visibility = View.VISIBLE
            holder.errorIcon.visibility = View.GONE
        }

        //Delete button
        holder.deleteLabel.text = AppUtils.getStringResource(R.string.pending_delete_label)


            //Show reason container
            if (holder.reasonContainer != null) {
                holder.reasonContainer.visibility = View.VISIBLE
            }

            //Set reason text
            if (holder.reasonView != null) {
                // deleteReason may be null, which leaves the reason text empty while its container
                // stays visible.
                holder.reasonView.text = data?.deleteReason
            }

            //Delete text
            if (holder.backgroundView != null) {
                holder.backgroundView.text = AppUtils.getStringResource(R.string.swipe_action_text)
            }

            holder.backgroundView.setBackgroundColor(
                activity.getColor(
                    R.color.swipe_background
                )
            )

    }

    /**
     * Get Item Count.
     *
     * @return Number of items in the consultation list
     */
    override fun getItemCount(): Int {
        // A null list counts as empty, so the adapter shows no rows instead of failing.
        return consultations?.size ?: 0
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
        // Each index is its own view type, so the pool only hands a holder back to the index it
        // was created for. onCreateViewHolder therefore runs once per distinct index.
        return index
    }

    /**
     * Constructor.
     *
     * @param consultations Consultation Items
     * @param activity      Activity
     * @param callback      Callback triggered on interactions with Consultation Items
     */
    init {
        this.consultations = consultations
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
        private fun configureSwipeLayout(swipeLayout: SwipeLayout, swipeActionPanel: RelativeLayout) {
            swipeLayout.setShowMode(ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeSide.Left, swipeActionPanel)
        }
    }
    /**
     * Removes the row at position and reports it to the listener. Position must be a valid index
     * into consultations, since get and removeAt throw otherwise.
     */
    private fun deleteConsultation(adapter: DeleteConsultationAdapter, position: Int) {

        val consultation: LocalDeleteConsultation? = adapter.consultations?.get(position)


        val database: CareRecordStore = GsonProvider.create()

        if (consultation?.patientId != null) {
            val patientId = consultation.patientId
            if (patientId != null) {
                database.countByPatientAndTime(
                    consultation.localConsultationId,
                    patientId
                )
            }
        }

        //Callback
        val listener: ItemSelectionListener? = adapter.callback
        // The listener receives the consultation before it leaves the list. The value is null when
        // the adapter holds no list.
        listener?.onValueSelected(consultation!!)


        //Delete View
        adapter.selectedPosition = -1
        adapter.consultations?.removeAt(position)
        // Rows after the removed one move down by one. Removing index 2 of 5 leaves 4 rows, and
        // the old rows 3 and 4 become 2 and 3. The range change rebinds them so their swipe state
        // matches the new indexes.
        adapter.notifyItemRemoved(position)
        adapter.consultations?.let { adapter.notifyItemRangeChanged(position, it.size - position) }

    }
}
