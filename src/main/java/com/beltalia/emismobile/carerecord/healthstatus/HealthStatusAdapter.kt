/*
 * Turns a list of HealthStatus entries into RecyclerView rows and handles taps on them.
 * onCreateViewHolder inflates health_status_item and builds the binding by hand, failing at once
 * if a required view is missing. onBindViewHolder then fills the term, value, date, abnormal
 * marker, shared-organisation drawable and history count from the entry at that position. The
 * holder keeps its bound entry so that a tap can either hand it to the HistoryCountListener or
 * open a HealthStatusDetailDialog through the activity. updateHealthStatuses swaps in a new list
 * and redraws every row.
 */
package com.beltalia.emismobile.carerecord.healthstatus

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.HealthStatusItemBinding
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.healthstatus2.HealthStatusDetailDialog
import com.beltalia.emismobile.carerecord.history.listeners.HistoryCountListener
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.SpannableStringStyle
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * With a null activity, term and value colours are not resolved and tapping a row opens no dialog.
 * With showHistoryCount false, no row shows the count badge.
 */
class HealthStatusAdapter(
    private var healthStatuses: List<HealthStatus>,
    private val activity: CareRecordActivity?,
    private val showHistoryCount: Boolean,
    private val onClickHistoryCount: HistoryCountListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast cannot fail, because onCreateViewHolder only ever returns
        // HealthStatusViewHolder.
        holder as HealthStatusViewHolder

        val status: HealthStatus = healthStatuses[position]

        // The holder is given its entry on every bind, so a later tap reports the entry now shown
        // rather than one from an earlier bind.
        holder.status = status

        // Show the history count when this status has more than one entry, so the user can view them all.
        if (showHistoryCount) {
            status.items.let {
                val count = it?.size ?: 0
                // A single entry or a null items list hides both views.
                if (count > 1) {
                    holder.binding.historyCountText.apply {
                        visibility = View.VISIBLE
                        text = count.toString()
                    }
                    holder.binding.historyCountLayout.visibility = View.VISIBLE
                } else {
                    holder.binding.historyCountText.visibility = View.GONE
                    holder.binding.historyCountLayout.visibility = View.GONE
                }
            }
        } else {
            // Only the container is hidden here, and the count text inside it keeps whatever it
            // last had.
            holder.binding.historyCountLayout.visibility = View.GONE
        }

        // A null term becomes an empty string, so both layout branches below get non-null text.
        val term = if (status.term == null) "" else status.term

        // On tablets, term and value share statusTerm as one coloured span. On phones the value
        // goes into its own statusValue view.
        if (AppUtils.isTablet()) {
            val texts =
                arrayOf(term, status.value)

            val spanStrings: MutableList<SpannableStringStyle> = arrayListOf()

            // For term "Smoker" and value "Never" this builds two spans. An empty term at index 0
            // is skipped and the loop goes on to the value. An empty value at index 1 ends the
            // loop, leaving only the term.
            for (i in texts.indices) {
                if (texts[i].isNullOrEmpty()) {
                    if (i > 0) {
                        break
                    }
                } else {
                    val spannableStringStyle = SpannableStringStyle()
                    spannableStringStyle.text = texts[i]
                    if (i == 0) {
                        // The term colour is set only when an activity exists and is otherwise
                        // left unset. The value colour below falls back to 0 instead.
                        activity?.let {
                            spannableStringStyle.textColor = ContextCompat.getColor(it, R.color.health_status_term)
                        }
                    } else {
                        spannableStringStyle.textColor = (activity?.let { ContextCompat.getColor(it, R.color.health_status_value) }
                            ?: 0)
                    }
                    spanStrings.add(spannableStringStyle)
                }
            }

            val span = AppUtils.buildColoredSpans(spanStrings)

            holder.binding.statusTerm.setText(span, TextView.BufferType.SPANNABLE)
        } else {
            holder.binding.statusTerm.text = term

            if (!TextUtils.isEmpty(status.value)) {
                // statusValue can be null because status_value is optional at creation. Both
                // branches set text and visibility so that a reused holder shows nothing stale.
                holder.binding.statusValue?.let { it.visibility = View.VISIBLE }
                holder.binding.statusValue?.let { it.text = status.value }
            } else {
                holder.binding.statusValue?.let { it.text = "" }
                holder.binding.statusValue?.let { it.visibility = View.GONE }
            }
        }

        holder.binding.timestamp.text = status.date

        // Show the abnormal marker for abnormal values; on tablets its space is kept otherwise.
        holder.binding.abnormalIcon.run {
            visibility = if (status.abnormal)
                View.VISIBLE
            else if (AppUtils.isTablet())
                View.INVISIBLE
            else
                View.GONE
        }

        // A null or empty organisation id clears the drawable, so a rebound row does not keep an
        // earlier shared-organisation icon.
        if (status.organisationIdVal?.isNotEmpty() == true) {
            holder.binding.statusTerm.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_shared_org,
                0,
                0,
                0
            )
        } else {
            holder.binding.statusTerm.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = inflater.inflate(R.layout.health_status_item, parent, false)
        // missingId is updated before each required lookup, so the exception below names the first
        // view that was not found.
        val id_health_icon = R.id.abnormal_icon
        // Id of the view looked up last, reported when it is missing
        var missingId = id_health_icon
        val healthIcon = view.findViewById<EmisTextView>(id_health_icon)
        if (healthIcon != null) {
            val layoutId = R.id.history_count_layout
            missingId = layoutId
            val historyLayout = view.findViewById<LinearLayout>(layoutId)
            if (historyLayout != null) {
                val id_history_icon = R.id.history_count_text
                missingId = id_history_icon
                val historyIcon = view.findViewById<TextView>(id_history_icon)
                if (historyIcon != null) {
                    // The root LinearLayout is passed to the binding twice, as its root and again
                    // in the fifth position.
                    val currentView = view as LinearLayout
                    val abnormalIconId = R.id.status_term
                    missingId = abnormalIconId
                    val abnormalIcon = view.findViewById<EmisTextView>(abnormalIconId)
                    if (abnormalIcon != null) {
                        // Optional view, not present in every layout variant
                        val timestampId = R.id.status_value
                        val timestamp = view.findViewById<EmisTextView>(timestampId)
                        val id_value = R.id.timestamp
                        missingId = id_value
                        val value = view.findViewById<EmisTextView>(id_value)
                        if (value != null) {
                            val item = HealthStatusItemBinding(
                                currentView, healthIcon, historyLayout,
                                historyIcon, currentView, abnormalIcon,
                                timestamp, value
                            )
                            return HealthStatusViewHolder(item)
                        }
                    }
                }
            }
        }
        // For example, if history_count_text is missing, the thrown message carries that view's
        // full resource name.
        val name = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: ".plus(name))
    }

    fun updateHealthStatuses(refreshedHealthStatus: List<HealthStatus>) {
        healthStatuses = refreshedHealthStatus

        // The old list is dropped entirely and every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = healthStatuses.size

    /**
     * Every position is its own view type, so a holder is only ever reused for the same position.
     */
    override fun getItemViewType(position: Int): Int = position

    inner class HealthStatusViewHolder(
        healthStatusItemBinding: HealthStatusItemBinding
    ) : RecyclerView.ViewHolder(healthStatusItemBinding.root), View.OnClickListener {

        /**
         * This is assigned in onBindViewHolder. Clicks arrive only after a bind, so onClick sees
         * it set.
         */
        lateinit var status: HealthStatus
        val binding = healthStatusItemBinding

        init {
            // The row and the count badge share one handler, and onClick tells them apart by view
            // id.
            binding.itemLayout.setOnClickListener(this)
            binding.historyCountLayout.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The shared label is set on every tap, before either branch runs.
            ResourceConstants.label = "H"

            if (view.id == R.id.history_count_layout) {
                onClickHistoryCount.showHistory(status)
            } else {
                showHealthStatusDetail(status)
            }
        }

        private fun showHealthStatusDetail(status: HealthStatus) {
            // Without an activity, nothing is shown. The entry travels to the dialog under the key
            // "healthStatus".
            activity?.apply {
                val healthStatusDetailDialog = HealthStatusDetailDialog().apply {
                    arguments = Bundle().apply {
                        putParcelable("healthStatus", status)
                    }
                }
                showDialogFragment(healthStatusDetailDialog, "Health_Status_Detail")
            }
        }
    }

}
