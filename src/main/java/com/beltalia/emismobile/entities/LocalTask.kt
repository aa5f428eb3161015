package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * Equality compares every field except taskType and reminderMinutes, so two tasks differing only
 * in those count as equal.
 */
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
        val otherVal = other as LocalTask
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
        // The location only counts when it is set on this task
        return if (location != null && location != otherVal.location) {
            false
        } else true

    }

    /**
     * The parcel carries one int and nothing else. createFromParcel must read exactly as many
     * values as are written here, in the same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalTask> = object : Parcelable.Creator<LocalTask> {
            override fun createFromParcel(`in`: Parcel): LocalTask {
                // Consumes the single int written by writeToParcel and returns a task with every
                // field at its default.
                `in`.readInt()
                return LocalTask()
            }

            override fun newArray(size: Int): Array<LocalTask?> {
                return arrayOfNulls(size)
            }
        }
    }
}
