/*
 * Binds locally changed care plans awaiting sync into swipeable RecyclerView rows, where a swipe
 * reveals a delete action. Each bind reads the LocalCarePlan at its position and maps its modified
 * action to a past-tense label. It then switches styling between drafted and finished rows, parses
 * the local edit JSON to decide on the new-added label, and shows an error icon when a sync error
 * message is present. Taps are routed by view id from the holder either to the
 * ItemSelectionListener or to the activity's sync error display. The holder writes
 * selectedPosition when a row opens and binding reads it, so the previously open row closes when
 * another one opens.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.beltalia.emismobile.carerecord.CareRecordResources.ColorIds
import com.beltalia.emismobile.carerecord.CareRecordResources.ColorResources
import com.beltalia.emismobile.carerecord.CareRecordResources.LayoutIds
import com.beltalia.emismobile.carerecord.CareRecordResources.Strings
import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.LocalCarePlan
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants

class PendingCarePlanAdapter(val carePlans: ArrayList<LocalCarePlan>,
                             internal val activity: CareRecordActivity,
                             internal val listener: ItemSelectionListener?) :
    RecyclerView.Adapter<PendingCarePlanAdapter.PendingCarePlanViewHolder>() {

    /**
     * Set in onOpen and compared in onBindViewHolder; only the row at this position is left open
     * when rebound, and -1 means no row has opened yet.
     */
    var selectedPosition = -1

    inner class PendingCarePlanViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, SwipeLayout.SwipeListener {

        /**
         * Set on every bind; the delete and surface click branches assert it non-null with !!.
         */
        var carePlan: LocalCarePlan? = null
        private val rootView = view
        val nameText = view.findViewById(ViewIds.pending_care_plan_name_content) as TextView
        val actionText = view.findViewById(ViewIds.pending_care_plan_action_content) as TextView
        private val surfaceLayout = view.findViewById(ViewIds.pending_care_plan_surface_layout) as View
        val dateText = view.findViewById(ViewIds.pending_care_plan_action_date) as TextView
        private val deleteText = view.findViewById(ViewIds.tv_pending_care_plan_delete) as TextView
        val swipeLayout = view.findViewById(ViewIds.swipe_layout) as SwipeLayout
        private val deleteLayout = view.findViewById(ViewIds.pending_care_plan_delete_layout) as RelativeLayout
        val unfinishedLabel = view.findViewById(ViewIds.pending_care_plan_unfinished_label) as EmisTextView
        val errorIcon = view.findViewById(ViewIds.pending_care_plan_error_info_icon) as ImageView
        val newAddedLabel = view.findViewById(ViewIds.pending_care_plan_new_added) as LinearLayout

        /**
         * The delete text, surface layout, swipe surface and error icon all go to onClick, which
         * tells them apart by view id; the holder also listens to its own swipe layout so that
         * onOpen can track the open row.
         */
        init {
            surfaceLayout.setOnClickListener(this)
            deleteText.setOnClickListener(this)
            configureSwipe(swipeLayout, deleteLayout)
            swipeLayout.surfaceView.setOnClickListener(this)
            swipeLayout.addSwipeListener(this)
            errorIcon.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val id = v.id
            val position = adapterPosition

            if (id == ViewIds.tv_pending_care_plan_delete) {
                // Deleting is reported through onItemChanged; the adapter neither removes the row
                // nor changes carePlans here.
                listener?.onItemChanged(position, carePlan!!)
            } else if (id == ViewIds.pending_care_plan_surface_layout) {
                listener?.onItemSelected(position, carePlan!!)
            } else if (id == ViewIds.pending_care_plan_error_info_icon) {
                val openPos = carePlan
                if (openPos != null) {
                    activity.showSyncError(openPos.errorMessage)
                }
            }
        }

        override fun onStartOpen(layout: SwipeLayout) {}

        /**
         * Example: row 2 is open and row 5 opens, so row 2 is notified and selectedPosition
         * becomes 5; when row 2 rebinds, 2 differs from 5 and its swipe layout is closed in
         * onBindViewHolder.
         */
        override fun onOpen(layout: SwipeLayout) {
            val openPos = selectedPosition

            // Close the previously opened row before remembering the new one
            if (openPos != -1) {
                notifyItemChanged(openPos)
            }

            selectedPosition = adapterPosition
        }

        override fun onClose(layout: SwipeLayout) {}

        override fun onUpdate(layout: SwipeLayout) {}

        override fun onStartClose(layout: SwipeLayout) {}

        override fun onHandRelease(layout: SwipeLayout) {}

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingCarePlanViewHolder {
        return PendingCarePlanViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.item_pending_care_plan, parent, false))
    }

    override fun onBindViewHolder(viewHolder: PendingCarePlanViewHolder, position: Int) {
        val carePlan = carePlans[position]

        // Holders are reused across positions, so any row that is not the open one is closed here
        // rather than keeping an earlier swipe state.
        if (selectedPosition != position) {
            viewHolder.swipeLayout.close()
        }

        viewHolder.carePlan = carePlan
        viewHolder.nameText.text = carePlan.carePlanName
        val localAction = carePlan.modifiedAction

        // Only four action values map to labels; a null or unmatched action leaves actionText as
        // it was.
        if (localAction != null) {
            if (localAction == ResourceConstants.activateLabel) {
                viewHolder.actionText.text = ResourceConstants.activatedLabel
            } else if (localAction == ResourceConstants.draftStatus) {
                viewHolder.actionText.text = ResourceConstants.draftedLabel
            } else if (localAction == ResourceConstants.editLabel) {
                viewHolder.actionText.text = ResourceConstants.editedLabel
            } else if (localAction == ResourceConstants.reviewLabel) {
                viewHolder.actionText.text = ResourceConstants.reviewedLabel
            }
        }

        // The date is formatted from the current date on every bind, in the pattern dd-MMM-yyyy.
        viewHolder.dateText.text = DateTimeUtils.formatCurrentDate("dd-MMM-yyyy")

        // Drafted rows hide the date, show the unfinished label and use the drafted style on both
        // texts; the else branch restores visibility and styles, which reused holders need.
        if (carePlan.drafted) {
            viewHolder.dateText.visibility = View.GONE
            viewHolder.unfinishedLabel.visibility = View.VISIBLE

            AppUtils.setTextAppearanceCompat(activity, viewHolder.nameText, ColorIds.drafted_text_style)
            AppUtils.setTextAppearanceCompat(activity, viewHolder.actionText, ColorIds.drafted_text_style)

            val carePlanName = carePlan.carePlanName

            // The untitled fallback applies only to drafted plans; a non-drafted plan keeps
            // whatever carePlanName was set above.
            if (carePlanName.isNullOrEmpty()) {
                viewHolder.nameText.text = activity.getString(Strings.untitled_care_plan)
            }
        } else {
            viewHolder.unfinishedLabel.visibility = View.GONE
            viewHolder.dateText.visibility = View.VISIBLE

            AppUtils.setTextAppearanceCompat(activity, viewHolder.nameText, ColorIds.care_plan_name_text_style)
            AppUtils.setTextAppearanceCompat(activity, viewHolder.actionText, ColorIds.care_plan_action_text_style)
        }

        // Deserialises the plan's local edit JSON on every bind, through the CarePlanBaseToken
        // type, to read isNewCarePlanCreated for the new-added label.
        val localCarePlan: CarePlanBase = JsonUtils.fromJson(carePlan.localEditCarePlanJson, CarePlanBaseToken().type)

        if (localCarePlan.isNewCarePlanCreated){
            viewHolder.newAddedLabel.visibility = View.VISIBLE
        } else {
            viewHolder.newAddedLabel.visibility = View.GONE
        }

        val errorMessage = carePlan.errorMessage

        // A non-null errorMessage shows the tinted error icon, and tapping that icon passes the
        // same message to showSyncError.
        if (errorMessage != null) {
            viewHolder.errorIcon.visibility = View.VISIBLE
            viewHolder.errorIcon.setColorFilter(ContextCompat.getColor(activity, ColorResources.error_icon_color))
        } else {
            viewHolder.errorIcon.visibility = View.GONE
        }

    }

    override fun getItemCount(): Int = carePlans.size

    /**
     * Returns the position itself as the view type, so each index has its own type and
     * RecyclerView reuses a holder only at the position it was created for.
     */
    override fun getItemViewType(position: Int): Int = position

    companion object {

        /**
         * Uses PullOut mode with left swipe turned off, and registers the delete layout as the
         * drag view for the Left side.
         */
        fun configureSwipe(swipeLayout: SwipeLayout, deleteLayout: RelativeLayout) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, deleteLayout)
        }

    }

}
