/*
 * Feeds an expandable list with exactly one group, whose children are the inner lists of
 * mergedSlotList, one row per inner list. The group header only turns an arrow image upside down
 * or resets it as the group expands or collapses. Each child row fills its text fields from the
 * first slot of its inner list and builds a time range from the first and last slots. Child
 * lookups index mergedSlotList by childPosition alone, so the group count of one and the child
 * count have to stay in step.
 */
package com.beltalia.emismobile.carerecord.appointment.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.model.AppointmentSlot
import com.beltalia.emismobile.framework.util.AppUtils

/**
 * Each element of mergedSlotList becomes one child row, and its slots are read in list order, with
 * the first and last setting the time range shown.
 */
class MergedSlotExpandableListAdapter (private val context: Context, private val mergedSlotList: List<List<AppointmentSlot>>) : BaseExpandableListAdapter() {

    override fun getGroup(groupPosition: Int): Any {
        return 0
    }

    /**
     * Reuses convertView when one is given and otherwise inflates the header layout. The arrow is
     * set on every call, so a recycled header always matches isExpanded.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {

        var groupView: View? = convertView?:null

        if (groupView == null) {
            val infalInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            groupView = infalInflater.inflate(R.layout.mergedslot_group_item, null)
        }

        if (isExpanded) {
            AppUtils.rotateImageUpsideDown(groupView?.findViewById<View>(R.id.imgView) as ImageView)
        } else {
            AppUtils.resetImageRotation(groupView?.findViewById<View>(R.id.imgView) as ImageView)
        }
        return groupView!!
    }

    /**
     * Inflates the row layout only when no view is recycled, then overwrites all six text views,
     * either from the sub-list or with empty text. This way a reused row keeps nothing from the
     * child it showed before.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {

        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
        var listView: View? = convertView

        listView?.let {} ?: run {
            listView  = inflater.inflate(R.layout.mergedslot_item, null)
        }

        listView?.let {
            val mergedSlotSubList = mergedSlotList.get(childPosition)
            val holder: TextView = it.findViewById(R.id.confirm_appointment_session_holder_value)!!
            val session: TextView = it.findViewById(R.id.confirm_appointment_session_value)!!
            val location: TextView = it.findViewById(R.id.confirm_appointment_location_value)!!
            val slotType: TextView = it.findViewById(R.id.confirm_appointment_slot_type_value)!!
            val slotDate: TextView = it.findViewById(R.id.confirm_appointment_date_value)!!
            val slotTime: TextView = it.findViewById(R.id.confirm_appointment_time_value)!!

            // A null or empty sub-list clears every text view.
            if (!mergedSlotSubList.isNullOrEmpty()) {
                holder.setText(mergedSlotSubList[0].sessionHolder)
                session.setText(mergedSlotSubList[0].session)
                location.setText(mergedSlotSubList[0].location)
                // A null slot type clears the slot type text.
                if (mergedSlotSubList[0].slotType != null) {
                    slotType.setText(mergedSlotSubList[0].slotType!!.displayName)
                } else {
                    slotType.setText("")
                }
                slotDate.setText(mergedSlotSubList[0].date)

                // When the first and last slots share a start time, as a one-slot list does, the
                // range runs from that slot's start to its own end, for example 09:00 to 09:10.
                // Otherwise it runs from the first start to the last start, so starts of 09:00,
                // 09:10 and 09:20 give 09:00 to 09:20.
                if (mergedSlotSubList[0].startTime == mergedSlotSubList[mergedSlotSubList.size - 1].startTime) {
                    slotTime.setText(mergedSlotSubList[0].startTime + " to " + mergedSlotSubList[0].endTime)
                } else {
                    slotTime.setText(mergedSlotSubList[0].startTime + " to " + mergedSlotSubList[mergedSlotSubList.size - 1].startTime)
                }
            } else {
                holder.setText("")
                session.setText("")
                location.setText("")
                slotType.setText("")
                slotDate.setText("")
                slotTime.setText("")
            }
        }
        return listView!!
    }

    /**
     * Every child of the single group is one inner list, so the count ignores groupPosition.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return mergedSlotList.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return mergedSlotList.get(childPosition)
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getGroupCount(): Int {
        return 1
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
