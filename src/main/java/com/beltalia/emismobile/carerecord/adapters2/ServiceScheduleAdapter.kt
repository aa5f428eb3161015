/*
 * Turns a schedule list into rows of service headers followed by their schedules and opens a
 * detail dialog when a schedule row is tapped. The mixed items list is built once from the
 * schedules. getItemViewType maps each item to the header or schedule layout, and onBindViewHolder
 * casts each item back to match. On tablets, dates appear in the header rows; on phones, each
 * schedule row shows its own next-occurrence date.
 */
package com.beltalia.emismobile.carerecord.adapters2

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.appointments.ScheduleDetailDialog
import com.beltalia.emismobile.carerecord.common.util.DateFormatter
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * This is the main class for the service schedules adapter which
 * is used for displaying the schedules grouped under their service headers.
 */

class ServiceScheduleAdapter(
    schedules: List<PatientSchedule>?,
    private val careRecordActivity: CareRecordActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built once in the constructor from AppUtils.groupSchedulesWithHeaders; the adapter has no
     * way to replace it afterwards.
     */
    private val items: List<Any> = AppUtils.groupSchedulesWithHeaders(schedules)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // 0 is the header type and 1 the schedule type, matching getItemViewType.
        return if (viewType == 0) {
            val view =
                LayoutInflater.from(parent.context).inflate(CareRecordResources.LayoutIds.fragment_schedule_service_item, parent, false)
            ServiceViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(CareRecordResources.LayoutIds.fragment_schedule_item, parent, false)
            ScheduleViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ServiceViewHolder -> {
                // Any item that is not a PatientSchedule is treated as a header and must be a
                // String, or this cast throws.
                val header = items[position] as String
                holder.titleText.text = header
                // Header date views are visible only on tablets.
                holder.dateText.visibility = if (AppUtils.isTablet) View.VISIBLE else View.GONE
            }
            is ScheduleViewHolder -> {
                val schedule = items[position] as PatientSchedule
                holder.schedule = schedule

                // Same title rule as the patient list: tempText2 when non-empty, otherwise the
                // recurrence description.
                var title = schedule.tempText2
                if (title.isNullOrEmpty()) {
                    title = schedule.recurrencePattern?.description
                }

                holder.titleText.text = title

                val nextOccurrence = DateFormatter.formatDateTimeForDisplay(schedule.nextOccurrence)
                // On phones, the row's date view is made visible only when the formatted next
                // occurrence is non-empty.
                if (!AppUtils.isTablet && !TextUtils.isEmpty(nextOccurrence)) {
                    holder.dateText.visibility = View.VISIBLE
                }
                holder.dateText.text = nextOccurrence
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // For example, items ["Service A", schedule1, schedule2] give types 0, 1, 1.
        return if (items[position] is PatientSchedule) 1 else 0
    }

    inner class ServiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes the holder throw at creation if the layout lacks this view.
         */
        val titleText: TextView = view.findViewById(CareRecordResources.ViewIds.schedule_service_name)!!
        val dateText: TextView = view.findViewById(CareRecordResources.ViewIds.schedule_service_next_occurrence_date)!!
    }

    inner class ScheduleViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val detailsContainer: LinearLayout = view.findViewById(CareRecordResources.ViewIds.schedule_item_container)!!
        val titleText: TextView = view.findViewById(CareRecordResources.ViewIds.schedule_item_title)!!
        val dateText: TextView = view.findViewById(CareRecordResources.ViewIds.schedule_item_next_occurrence)!!
        var schedule: PatientSchedule? = null

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Sets the shared ResourceConstants.label before the dialog is created.
            ResourceConstants.label = "SH"

            val scheduleDetailDialog = ScheduleDetailDialog().apply {
                arguments = Bundle().apply {
                    // The dialog receives the bound schedule as a parcelable under the key
                    // "patientSchedule"; it can be null if the holder was never bound.
                    putParcelable("patientSchedule", schedule)
                }
            }
            scheduleDetailDialog.show(careRecordActivity.supportFragmentManager, "Schedule_Detail")
        }
    }
}
