/*
 * Holds one slot status change and carries it across a Parcel. The change names the slot and
 * patient, the new and current status, the user, a sync failure flag and an optional error
 * message. equals, hashCode and toString all cover the same seven fields, so two instances with
 * equal values count as one in sets and maps. CREATOR reads the fields in the order writeToParcel
 * writes them.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * All fields are read-only. userId and isSyncFailed are private, so other code sees them only
 * through equals, hashCode, toString and the parcel.
 */
class LocalSlotStatus(val slotId: Int, val patientId: Int, val newStatus: String, val currentStatus: String, private val userId: Int, private val isSyncFailed : Boolean, val errorMessage: String?) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.slotId)
        dest.writeInt(this.patientId)
        dest.writeString(this.newStatus)
        dest.writeString(this.currentStatus)
        dest.writeInt(this.userId)
        // The flag travels as 1 or 0 and is read back as true for any non-zero value.
        dest.writeInt(if (this.isSyncFailed) {1} else {0})
        dest.writeString(this.errorMessage)
    }

    override fun equals(other: Any?): Boolean {
        if(this===other) return true
        if(other !is LocalSlotStatus) return false
        return when {
            slotId != other.slotId -> false
            patientId != other.patientId -> false
            newStatus != other.newStatus -> false
            currentStatus != other.currentStatus -> false
            userId != other.userId -> false
            isSyncFailed != other.isSyncFailed -> false
            errorMessage != other.errorMessage -> false
            else -> true
        }
    }

    /**
     * Example: slotId 2 and patientId 3 give 31 * 2 + 3 = 65 before the strings are folded in. A
     * null errorMessage adds 0.
     */
    override fun hashCode(): Int {
        var result = slotId.hashCode()
        result = 31 * result + patientId.hashCode()
        result = 31 * result + newStatus.hashCode()
        result = 31 * result + currentStatus.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + (if (isSyncFailed) 1 else 0)
        result = 31 * result + (errorMessage?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LocalSlotStatus(SlotId=$slotId, patientId=$patientId, newStatus=$newStatus, currentStatus=$currentStatus, userId=$userId, isSyncFailed=$isSyncFailed, errorMessage=$errorMessage)"
    }


    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LocalSlotStatus> {
            // The two status strings use !!, so a parcel holding null in either place throws,
            // while errorMessage may come back null.
            override fun createFromParcel(parcel: Parcel): LocalSlotStatus {
                return LocalSlotStatus(parcel.readInt(),
                        parcel.readInt(),
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readInt() != 0,
                        parcel.readString())
            }

            override fun newArray(size: Int): Array<LocalSlotStatus?> {
                return arrayOfNulls(size)
            }
        }
    }


}
