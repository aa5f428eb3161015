/*
 * Renders a patient's schedules as a RecyclerView list in which header strings and schedule rows
 * come from one flat list, built at construction. getItemViewType picks the row kind by testing
 * for PatientSchedule, onCreateViewHolder inflates the matching layout and onBindViewHolder fills
 * it. Schedule rows are laid out differently on tablets and phones. Some rows are locked once no
 * time remains. A tap goes to the ScheduleItemClickListener, and the swipe-revealed cancel action
 * opens a CancelAppointmentDialog.
 */
package com.beltalia.emismobile.carerecord.adapter

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointments.AppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.appointments.CancelAppointmentDialog
import com.beltalia.emismobile.carerecord.common.util.DateFormatter
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.util.AppUtils

class ScheduleAdapter(
    private val activity: CareRecordActivity,
    appSchedules: MutableList<PatientSchedule>,
    private val listener: ScheduleItemClickListener,
    private val fragment: AppointmentScheduleFragment,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the codes returned by getItemViewType. Any code other than VIEW_TYPE_SERVICE gets
     * the schedule row layout.
     */
    companion object {
        const val VIEW_TYPE_SERVICE = 0
        const val VIEW_TYPE_DAY_SLOT = 1
    }

    /**
     * Each entry is either a PatientSchedule or, for a header row, a String, and the adapter
     * position indexes the list directly.
     */
    private val items = AppUtils.groupSchedulesWithHeaders(appSchedules)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_SERVICE) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_schedule_service_item, parent, false)
            ServiceViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_schedule_view_all_item, parent, false)
            ViewAllViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ServiceViewHolder) {

            // Header entries are cast to String, so any entry that is neither a String nor a
            // PatientSchedule throws here.
            val serviceTitle = items[position] as String
            holder.titleView.text = serviceTitle
            holder.nextDateView.visibility = if (AppUtils.isTablet()) View.VISIBLE else View.GONE

        } else if (holder is ViewAllViewHolder) {

            val item = items[position] as PatientSchedule
            holder.schedule = item

            // If any link in the recurrencePattern, daily, pattern or dayPattern chain is null,
            // the item counts as having no day pattern.
            val hasDayPattern = item.recurrencePattern?.daily?.pattern?.dayPattern != null
            // The remaining time comes from AppUtils rather than from this item, so the expired
            // flag does not depend on the row. A value of zero counts as expired.
            val isExpired = AppUtils.getRemainingTime() <= 0
            // Expired schedules of new slots or with a day pattern can't be opened or swiped
            if (isExpired && (activity.isNewSlot() || hasDayPattern)) {
                holder.container.isEnabled = false
                holder.swipeLayout.setRightSwipeEnabled(false)
            } else {
                // Both branches set the enabled state because holders are recycled, and a locked
                // row could otherwise pass its lock to an unlocked schedule.
                holder.container.isEnabled = true
                holder.swipeLayout.setRightSwipeEnabled(true)
            }

            if (AppUtils.isTablet()) {

                // On tablets the reason and the last appointment are folded into the title. For
                // example, with reason Review and a last appointment, the title gets " Review
                // (<last_appointment string>: <formatted date>)" appended in the reason colour
                // after the header.
                var builder = buildScheduleText(hasDayPattern, isExpired, item)
                val recentAppointmentText = StringBuilder()

                if (!TextUtils.isEmpty(item.reason)) {
                    recentAppointmentText.append(" ")
                    recentAppointmentText.append(item.reason)
                }

                if (!TextUtils.isEmpty(item.lastAppointment)) {
                    recentAppointmentText.append(
                        " ("
                                + activity.resources.getString(R.string.last_appointment) + ": "
                    )
                    recentAppointmentText
                        .append(DateFormatter.formatIsoDateForDisplay(item.lastAppointment))
                    recentAppointmentText.append(")")
                }

                if (recentAppointmentText.isNotEmpty()) {
                    val recentAppointmentTextStr =
                        recentAppointmentText.toString()
                    builder.append(
                        AppUtils.buildColoredText(
                            recentAppointmentTextStr,
                            ContextCompat.getColor(activity, R.color.schedule_reason_text)
                        )
                    )
                }

                holder.titleView.text = builder

            } else {

                // Phone rows spread the same data across the title, the last-appointment view and
                // the reason subtitle. Those views are null on tablets, which is why they use safe
                // calls.
                holder.titleView.text = buildScheduleText(hasDayPattern, isExpired, item)
                holder.locationView?.text = DateFormatter.formatIsoDateForDisplay(item.lastAppointment)

                if (!TextUtils.isEmpty(item.reason)) {
                    holder.subtitleView?.visibility = View.VISIBLE
                    holder.subtitleView?.text = item.reason
                } else {
                    holder.subtitleView?.visibility = View.GONE
                    // The text is cleared as well as hidden so a recycled row shows no stale
                    // reason.
                    holder.subtitleView?.text = null
                }

            }

            holder.dateView.text = DateFormatter.formatDateTimeForDisplay(
                item.nextOccurrence
            )
        }
    }

    /**
     * Uses tempText2 as the header unless it is null or empty, in which case it tries the
     * recurrence pattern's description. The colour follows the same rule that locks the row, so
     * locked rows show the disabled colour. When neither text is available, the builder comes back
     * empty.
     */
    private fun buildScheduleText( hasDayPattern: Boolean, isExpired: Boolean, item: PatientSchedule): SpannableStringBuilder{

        val builder = SpannableStringBuilder()
        var headerDescription: String? = item.tempText2
        if (TextUtils.isEmpty(headerDescription) && item.recurrencePattern?.description != null) {
            headerDescription = item.recurrencePattern?.description
        }
        if (headerDescription != null) {
            if (isExpired && (activity.isNewSlot() || hasDayPattern)) {
                builder.append(
                    AppUtils.buildColoredText(
                        headerDescription,
                        ContextCompat.getColor(activity, R.color.schedule_disabled_text)
                    )
                )
            } else {
                builder.append(
                    AppUtils.buildColoredText(
                        headerDescription,
                        ContextCompat.getColor(activity, R.color.schedule_title_text)
                    )
                )
            }
        }

        return builder

    }

    override fun getItemCount(): Int = items.size

    /**
     * The host implements this to receive taps on schedule rows. The schedule may be null if a row
     * is tapped before it is bound.
     */
    interface ScheduleItemClickListener {
        fun onScheduleItemClick(schedule: PatientSchedule?)
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] is PatientSchedule) {
            VIEW_TYPE_DAY_SLOT
        } else {
            VIEW_TYPE_SERVICE
        }
    }

    inner class ServiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.schedule_service_name)
        val nextDateView: TextView = itemView.findViewById(R.id.schedule_service_next_occurrence_date)
    }

    /**
     * The class is inner so that onClick can reach the adapter's listener and fragment.
     */
    inner class ViewAllViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        /**
         * Set on each bind and read by onClick to tell which schedule a tap or cancel refers to.
         */
        var schedule: PatientSchedule? = null

        val swipeLayout: SwipeLayout = itemView.findViewById(R.id.schedule_swipe_layout)
        private val cancelView: TextView = itemView.findViewById(R.id.schedule_cancel)
        val container: LinearLayout
        val titleView: TextView = itemView.findViewById(R.id.schedule_title)
        val dateView: TextView = itemView.findViewById(R.id.schedule_next_occurrence)
        private val actionLayout: RelativeLayout = itemView.findViewById(R.id.schedule_swipe_actions)
        var locationView: TextView? = null
        var subtitleView: TextView? = null

        init {
            container = itemView.findViewById(R.id.schedule_item_container)
            container.setOnClickListener(this)

            // The action layout is attached as the left-side drag target and pulls out beside the
            // row, while left swipe is switched off. Right swipe is switched on or off on each
            // bind by the expiry rule.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut)
            swipeLayout.setLeftSwipeEnabled(false)
            swipeLayout.addDrag(SwipeLayout.SwipeSide.Left, actionLayout)

            cancelView.setOnClickListener(this)

            // The phone-only views are looked up only when the device is not a tablet, so on
            // tablets they stay null.
            if (!AppUtils.isTablet()) {
                locationView = itemView.findViewById(R.id.schedule_last_appointment)
                subtitleView = itemView.findViewById(R.id.schedule_reason)
            }
        }

        override fun onClick(v: View) {
            val id = v.id
            if (id == R.id.schedule_item_container) {
                listener.onScheduleItemClick(schedule)
            } else if (id == R.id.schedule_cancel) {
                // Closes the row first, then passes the schedule as a parcelable under
                // "appSchedule". The dialog is shown in the fragment's child fragment manager
                // under the tag "dialog_cancellation_reason".
                swipeLayout.close()

                val bundle = Bundle()
                bundle.putParcelable("appSchedule", schedule)
                val dialog = CancelAppointmentDialog()
                dialog.arguments = bundle
                dialog.show(fragment.childFragmentManager, "dialog_cancellation_reason")
            }
        }
    }
}
