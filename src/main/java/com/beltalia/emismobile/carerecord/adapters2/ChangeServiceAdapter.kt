/*
 * Binds pending outcome change services into swipeable rows, each showing a title made from the
 * target service and action names, a draft label and an error icon. The adapter holds the list and
 * the position of the row whose swipe most recently began opening. Binding closes the swipe layout
 * of every other row, and a new swipe asks for the remembered row to be rebound, so at most one
 * row stays open. Clicks are routed by view id either to the selection listener or to the
 * activity's sync error display.
 */
package com.beltalia.emismobile.carerecord.adapters2

import android.annotation.SuppressLint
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
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils

/**
 * Adapter for the pending PA outcome change services list
 */
class ChangeServiceAdapter(
        list: List<LocalPatientOutcomeChangeService>?, private val activity: CareRecordActivity,
        private val callback: ItemSelectionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The passed list is cast, not copied, so updateItems clears and refills the caller's own
     * list; when list is null, items stays null, getItemCount returns 0 and updateItems does
     * nothing.
     */
    var items: MutableList<LocalPatientOutcomeChangeService>? = list as MutableList<LocalPatientOutcomeChangeService>?

    var selectedPosition = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return PendingOutcomeViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_pending_outcome_change_service, parent, false))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val item = items?.get(i)
        val holder = viewHolder as PendingOutcomeViewHolder

        // Holders are rebound as data changes, so any row other than the remembered one is forced
        // closed; with selectedPosition 3, binding row 5 closes it and binding row 3 leaves it as
        // it is.
        if (selectedPosition != i)
            holder.swipeLayout?.close()

        holder.item = item
        // A service "Physio" with action "Refer" gives "Physio - Refer"; null fields print as
        // "null".
        holder.titleView?.text = "${item?.targetServiceName} - ${item?.targetStateActionName}"
        AppUtils.setTextAppearanceCompat(activity, holder.titleView,
                if (item?.isDrafted == true) R.style.OutcomeTitleDrafted else R.style.OutcomeTitleNormal)
        holder.draftLabel?.visibility = if (item?.isDrafted == true) View.VISIBLE else View.GONE

        // The icon shows only for a non-empty error on an item that is not drafted; a drafted item
        // hides it even when it has an error.
        if (TextUtils.isEmpty(item?.errorMessage) || item?.isDrafted == true) {
            holder.errorIcon?.visibility = View.GONE
        } else {
            holder.errorIcon?.setColorFilter(ContextCompat.getColor(activity,
                    R.color.sync_error))
            holder.errorIcon?.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * Each position gets its own view type, and holders are pooled by type, so a holder is only
     * reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    fun updateItems(pendingPAOutcomeChangeServiceList: List<LocalPatientOutcomeChangeService>) {
        items?.clear()
        items?.addAll(pendingPAOutcomeChangeServiceList)
        // Every row is rebound, which also closes all open rows except the one at
        // selectedPosition.
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Called from each holder's init: pull-out mode, left swiping turned off, and the action
         * layout registered as the drag view for the left side.
         */
        @JvmStatic
        fun configureSwipeLayout(swipeLayout: SwipeLayout?, actionLayout: RelativeLayout?) {
            swipeLayout?.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout?.setLeftSwipeEnabled(false)
            swipeLayout?.addDrag(SwipeLayout.SwipeSide.Left, actionLayout)
        }
    }

    inner class PendingOutcomeViewHolder(
            itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, SwipeLayout.SwipeListener {

        val titleView: TextView? = itemView.findViewById<View>(R.id.tv_outcome_title) as TextView
        val actionView: TextView? = itemView.findViewById<View>(R.id.tv_outcome_action) as TextView
        val draftLabel: TextView? = itemView.findViewById<View>(R.id.tv_draft_label) as TextView
        val swipeLayout: SwipeLayout? = itemView.findViewById<View>(R.id.swipe_layout) as SwipeLayout
        val actionLayout: RelativeLayout? = itemView.findViewById<View>(R.id.layout_swipe_actions) as RelativeLayout
        val errorIcon: ImageView? = itemView.findViewById<View>(R.id.iv_error_icon) as ImageView

        var item: LocalPatientOutcomeChangeService? = null

        init {
            errorIcon?.setOnClickListener(this)
            itemView.setOnClickListener(this)
            actionView?.setOnClickListener(this)
            configureSwipeLayout(swipeLayout, actionLayout)
            swipeLayout?.surfaceView?.setOnClickListener(this)
            swipeLayout?.addSwipeListener(this)
        }

        /**
         * itemView is a listener too, but only the three ids below trigger anything; the two
         * callbacks assume item was set by a bind.
         */
        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.tv_outcome_action -> callback.onItemChanged(adapterPosition, item!!)
                R.id.outcome_surface -> callback.onItemSelected(adapterPosition, item!!)
                R.id.iv_error_icon -> {
                    if (item?.errorMessage != null)
                        activity.showSyncError(item?.errorMessage)
                }
            }
        }

        /**
         * The SwipeListener events other than onStartOpen trigger nothing.
         */
        override fun onOpen(layout: SwipeLayout) {

        }

        override fun onStartClose(layout: SwipeLayout) {

        }

        override fun onStartOpen(layout: SwipeLayout) {
            // Close the previously swiped row before remembering this one
            if (selectedPosition != RecyclerView.NO_POSITION)
                notifyItemChanged(selectedPosition)
            // The rebind requested above is carried out in a later layout pass, after this
            // assignment, so onBindViewHolder sees the old position as differing from
            // selectedPosition and closes it.
            selectedPosition = adapterPosition
        }

        override fun onClose(layout: SwipeLayout) {

        }

        override fun onUpdate(layout: SwipeLayout) {

        }

        override fun onHandRelease(layout: SwipeLayout) {

        }
    }
}
