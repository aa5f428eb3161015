/*
 * Holds a patient schedule reference, name, count, description, enabled flag and patient and slot
 * ids. setEnabled reads and writes the same enabled field, so either name changes one shared
 * state.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class CancelledPatientSchedule : Parcelable {
    var patientScheduleRef: String? = null

    var scheduleName: String? = null

    var count = 0

    var description: String? = null

    /**
     * Defaults to false; setting setEnabled to true makes enabled read true as well.
     */
    var enabled = false

    // The cancel dialog sets the confirmation under this name.
    var setEnabled: Boolean
        get() = enabled
        set(value) { enabled = value }

    /**
     * Private and with no accessor here, yet it still takes part in equality.
     */
    private var scheduleReference: String? = null

    var patientId = 0

    var slotId = 0

    /**
     * Compares all eight stored fields with == and returns false at the first mismatch; setEnabled
     * needs no check because it shares enabled. For example, two schedules that differ only in
     * slotId, 3 against 4, are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is CancelledPatientSchedule) {
            if (this.patientScheduleRef != other.patientScheduleRef) {
                return false
            }
            if (this.scheduleName != other.scheduleName) {
                return false
            }
            if (this.count != other.count) {
                return false
            }
            if (this.description != other.description) {
                return false
            }
            if (this.enabled != other.enabled) {
                return false
            }
            if (this.patientId != other.patientId) {
                return false
            }
            if (this.scheduleReference != other.scheduleReference) {
                return false
            }
            return this.slotId == other.slotId
        }
        return false
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelledPatientSchedule> = object : Parcelable.Creator<CancelledPatientSchedule> {
            override fun createFromParcel(`in`: Parcel): CancelledPatientSchedule {
                `in`.readInt()
                return CancelledPatientSchedule()
            }

            override fun newArray(size: Int): Array<CancelledPatientSchedule?> {
                return arrayOfNulls(size)
            }
        }
    }
}
