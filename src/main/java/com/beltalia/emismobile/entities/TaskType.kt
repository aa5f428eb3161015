/*
 * Holds one task type that Gson maps from JSON through its SerializedName keys, shows its
 * description as display text through IDisplayText, and compares field by field. Parcelling
 * carries no field values. writeToParcel writes one marker int, and CREATOR reads that int back
 * and returns a fresh instance with default values. A TaskType passed through a Parcel therefore
 * arrives with taskId 0, empty text and isPatientTask true.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class TaskType : Parcelable, IDisplayText {
    @SerializedName("Id")
    var taskId: Int = 0

    @SerializedName("Description")
    override var displayText: String = ""

    /**
     * A read-only alias for displayText, so any assignment to displayText changes what this
     * returns.
     */
    val description: String get() = displayText

    var sequenceNumber: Int = 0

    @SerializedName("IsPatientTask")
    var isPatientTask: Boolean = true

    private var extraFlags: Int = 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    /**
     * Two task types are equal only when all five fields match, including the private extraFlags.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is TaskType) {
            return false
        }
        if (this.taskId != obj.taskId) {
            return false
        }
        if (this.displayText != obj.displayText) {
            return false
        }
        if (this.sequenceNumber != obj.sequenceNumber) {
            return false
        }
        if (this.isPatientTask != obj.isPatientTask) {
            return false
        }
        if (this.extraFlags != obj.extraFlags) {
            return false
        }
        return true
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TaskType> = object : Parcelable.Creator<TaskType> {
            override fun createFromParcel(parcel: Parcel): TaskType {
                parcel.readInt()
                return TaskType()
            }

            override fun newArray(size: Int): Array<TaskType?> = arrayOfNulls(size)
        }
    }
}
