/*
 * Lists pending inbound referrals as swipeable rows. Each referral stores its service and clinical
 * term as JSON strings, which are parsed with Gson type tokens during binding. Drafted referrals
 * get the draft text style, an unfinished label in place of the date, and a placeholder when no
 * clinical term is set. Non-electronic referrals also show whether their mode is an add. Tapping
 * the delete text reports a change and tapping the surface reports a selection, both through the
 * optional callback. selectedPosition tracks the one open swipe row and is reset by removeItem.
 */
package com.beltalia.emismobile.carerecord.adapters2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.common.adapter.ItemSelectionListener
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken

class PendingReferralAdapter(
    private val referrals: ArrayList<LocalInboundReferral>?,
    private val careRecordActivity: CareRecordActivity,
    private val callback: ItemSelectionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * -1 means no row's swipe is open.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pending_referral, parent, false)
        return ReferralViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val referral = referrals?.get(position)
        val viewHolder = holder as ReferralViewHolder
        // Any row other than the recorded open one is closed when bound, which is how onOpen's
        // rebind closes the previous row.
        if (selectedPosition != position) {
            viewHolder.swipeLayout.close()
        }
        viewHolder.referral = referral
        val referralTarget = referral?.referralTarget
        // Target text is only set for a non-empty JSON string. A null or empty target leaves the
        // text view untouched.
        if (referralTarget != null && referralTarget.isNotEmpty()) {
            val service = JsonUtils.fromJson<Service>(
                referralTarget,
                object : TypeToken<Service>() {}.type
            )
            viewHolder.referralTargetText.text = service.displayText
        }
        val clinicalTermString = referral?.clinicalTerm
        var clinicalTerm: ClinicalTerm? = null
        // The parsed term is kept outside this block so that the draft branch below can test
        // whether a term was set.
        if (clinicalTermString != null && clinicalTermString.isNotEmpty()) {
            clinicalTerm = JsonUtils.fromJson(
                clinicalTermString,
                object : TypeToken<ClinicalTerm>() {}.type
            )
            viewHolder.clinicalTermText.text = clinicalTerm?.displayText
        }
        // The row shows the current date formatted as dd-MMM-yyyy, not a value read from the
        // referral.
        viewHolder.dateText.text = DateTimeUtils.formatCurrentDate("dd-MMM-yyyy")
        if (referral?.isDrafted == true) {
            viewHolder.dateText.visibility = View.GONE
            viewHolder.unfinishedLabel.visibility = View.VISIBLE
            AppUtils.setTextAppearanceCompat(careRecordActivity, viewHolder.referralTargetText, R.style.PendingItemTextDraft)
            AppUtils.setTextAppearanceCompat(careRecordActivity, viewHolder.clinicalTermText, R.style.PendingItemTextDraft)
            // The placeholder replaces the term when the JSON was missing or empty, when it parsed
            // to null, or when the parsed term has an empty display text.
            if (clinicalTerm?.displayText?.isEmpty() == true || clinicalTerm == null) {
                viewHolder.clinicalTermText.text = careRecordActivity.getString(R.string.clinical_term_not_set)
            }
        } else {
            viewHolder.unfinishedLabel.visibility = View.GONE
            viewHolder.dateText.visibility = View.VISIBLE
            AppUtils.setTextAppearanceCompat(careRecordActivity, viewHolder.referralTargetText, R.style.PendingItemText)
            AppUtils.setTextAppearanceCompat(careRecordActivity, viewHolder.clinicalTermText, R.style.PendingItemText)
        }
        val isEReferral = referral?.isEReferral
        // Mode text is shown only when isEReferral is exactly 0. A null or any other value hides
        // it.
        if (isEReferral != null && isEReferral == 0) {
            viewHolder.modeTypeText.visibility = View.VISIBLE
            // referral is non-null here because isEReferral was read from it. A modeType equal to
            // ResourceConstants.addLabel shows the add label, and any other value shows the other
            // label.
            if (referral!!.modeType.equals(ResourceConstants.addLabel)) {
                viewHolder.modeTypeText.text = careRecordActivity.getString(R.string.referral_mode_type_add)
            } else {
                viewHolder.modeTypeText.text = careRecordActivity.getString(R.string.referral_mode_type_other)
            }
        } else {
            viewHolder.modeTypeText.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = referrals?.size ?: 0

    override fun getItemViewType(position: Int): Int = position
    /**
     * Clears the open-row marker because the positions after index shift down. Example: with 5
     * referrals, removeItem(1) leaves 4, notifies removal at 1, then calls
     * notifyItemRangeChanged(1, 3) so that positions 1 to 3 rebind with their new data.
     */
    fun removeItem(index: Int) {
        selectedPosition = -1
        referrals?.removeAt(index)
        notifyItemRemoved(index)
        referrals?.let { notifyItemRangeChanged(index, it.size - index) }
    }

    inner class ReferralViewHolder(private val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener,
        SwipeLayout.SwipeListener {
        var referral: LocalInboundReferral? = null
        val referralTargetText: TextView = view.findViewById(R.id.pending_referral_target_content)
        val clinicalTermText: TextView = view.findViewById(R.id.pending_referral_clinical_term_content)
        private val surfaceLayout: View = view.findViewById(R.id.pending_referral_surface_layout)
        val dateText: TextView = view.findViewById(R.id.pending_referral_date)
        private val deleteText: TextView = view.findViewById(R.id.tv_pending_referral_delete)
        val swipeLayout: SwipeLayout = view.findViewById(R.id.swipe_layout)
        private val deleteLayout: RelativeLayout = view.findViewById(R.id.pending_referral_delete_layout)
        val unfinishedLabel: EmisTextView = view.findViewById(R.id.pending_referral_unfinished_label)
        val modeTypeText: TextView = view.findViewById(R.id.pending_referral_mode_type)

        /**
         * Both the surface and the delete text send their taps to onClick, which tells them apart
         * by view id.
         */
        init {
            surfaceLayout.setOnClickListener(this)
            deleteText.setOnClickListener(this)
            PendingReferralAdapter.configureSwipe(swipeLayout, deleteLayout)
            swipeLayout.surfaceView.setOnClickListener(this)
            swipeLayout.addSwipeListener(this)
        }

        override fun onClick(v: View) {
            val id = v.id
            // Read at click time. If the callback is null, taps do nothing.
            val position = adapterPosition
            when (id) {
                R.id.tv_pending_referral_delete -> callback?.onItemChanged(position, referral!!)
                R.id.pending_referral_surface_layout -> callback?.onItemSelected(position, referral!!)
            }
        }

        override fun onStartClose(layout: SwipeLayout?) {}
        override fun onStartOpen(layout: SwipeLayout?) {}
        override fun onHandRelease(layout: SwipeLayout?) {}
        override fun onClose(layout: SwipeLayout?) {}
        override fun onOpen(layout: SwipeLayout?) {
            // Refresh the row that was open before so it closes again
            if (selectedPosition != -1) {
                notifyItemChanged(selectedPosition)
            }
            // Set after the notify call. The rebind runs in a later layout pass and sees the new
            // position, so it is the old row that gets closed.
            selectedPosition = adapterPosition
        }

        override fun onUpdate(layout: SwipeLayout?) {}
    }

    companion object {
        /**
         * Same swipe setup as the medication rows: pull-out mode, left swipe off, and deleteLayout
         * as the Left drag view.
         */
        private fun configureSwipe(swipeLayout: SwipeLayout, deleteLayout: RelativeLayout) {
            swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
            swipeLayout.isLeftSwipeEnabled = false
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, deleteLayout)
        }
    }
}
