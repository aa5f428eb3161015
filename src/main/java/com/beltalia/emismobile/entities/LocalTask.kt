/*
 * Holds one task's fields as mutable properties and lets a task pass between Android components as
 * a Parcelable. writeToParcel packs the fields into three typed arrays, and
 * CREATOR.createFromParcel unpacks them by the same index positions, so the two must always change
 * together. equals compares only some of the fields: taskType, reminderMinutes, createdBy and
 * isRed are left out.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class LocalTask : Parcelable {
    var taskType: Int = 0
    var description: String? = null
    var status: Int = 0
    var priority: Int = 0
    var completed: Boolean = false
    var title: String? = null
    var notes: String? = null
    var reminderMinutes: Int = 0
    var urgent: Boolean = false
    var category: Int = 0
    var assignee: String? = null
    var dueDate: String? = null
    var location: String? = null
    /**
     * Starts true, unlike the other Boolean fields, so a newly built task counts as active until
     * it is set otherwise.
     */
    var active: Boolean = true
    var details: String? = null
    // The OrganisationPerson id of the user who added the task.
    var createdBy: String? = null
    // Marks a task the pending list shows in red with its error message.
    var isRed: Boolean = false

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is LocalTask) {
            return false
        }
        // A null argument fails the first check and any non-LocalTask fails the second, so this
        // cast cannot throw.
        val otherVal = other as LocalTask
        // Fields are compared one at a time, and the first difference returns false. The String?
        // fields use ==, so two nulls match and a null never matches a non-null value.
        if (status != otherVal.status) {
            return false
        }
        if (priority != otherVal.priority) {
            return false
        }
        if (completed != otherVal.completed) {
            return false
        }
        if (description != otherVal.description) {
            return false
        }
        if (title != otherVal.title) {
            return false
        }
        if (notes != otherVal.notes) {
            return false
        }
        if (urgent != otherVal.urgent) {
            return false
        }
        if (category != otherVal.category) {
            return false
        }
        if (assignee != otherVal.assignee) {
            return false
        }
        if (dueDate != otherVal.dueDate) {
            return false
        }
        if (active != otherVal.active) {
            return false
        }
        if (details != otherVal.details) {
            return false
        }
        // The location counts whether or not it is set
        return if (location != otherVal.location) {
            false
        } else true

    }

    /**
     * The parcel carries every field, so a task handed to the edit screen keeps its row id (taskType)
     * and values. createFromParcel reads them back in the same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Slot order is part of the parcel format: createFromParcel reads ints[0] to ints[4] with
        // these same meanings.
        out.writeIntArray(intArrayOf(taskType, status, priority, reminderMinutes, category))
        // Null elements are written in place, so a task with no title comes back with title still
        // null.
        out.writeStringArray(arrayOf(description, title, notes, assignee, dueDate, location, details, createdBy))
        out.writeBooleanArray(booleanArrayOf(completed, urgent, active, isRed))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalTask> = object : Parcelable.Creator<LocalTask> {
            override fun createFromParcel(`in`: Parcel): LocalTask {
                val task = LocalTask()
                // The arrays must be read in the order they were written. Each !! holds because
                // writeToParcel always writes non-null arrays; a parcel laid out any other way
                // would throw here.
                val ints = `in`.createIntArray()!!
                val strings = `in`.createStringArray()!!
                val flags = `in`.createBooleanArray()!!
                // Example: ints written as [5, 2, 1, 15, 3] come back as taskType 5, status 2,
                // priority 1, reminderMinutes 15 and category 3.
                task.taskType = ints[0]; task.status = ints[1]; task.priority = ints[2]; task.reminderMinutes = ints[3]; task.category = ints[4]
                task.description = strings[0]; task.title = strings[1]; task.notes = strings[2]; task.assignee = strings[3]
                task.dueDate = strings[4]; task.location = strings[5]; task.details = strings[6]; task.createdBy = strings[7]
                task.completed = flags[0]; task.urgent = flags[1]; task.active = flags[2]; task.isRed = flags[3]
                return task
            }

            // Lets the framework build a typed array when it unparcels several tasks; every slot
            // starts as null.
            override fun newArray(size: Int): Array<LocalTask?> {
                return arrayOfNulls(size)
            }
        }
    }
}
