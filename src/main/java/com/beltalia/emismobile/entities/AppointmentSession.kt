/*
 * Describes one appointment session: id, slot limit, booking flag, duration, names, location,
 * start time, notes, description and session type. clone is a shallow Object.clone copy, which
 * fully separates the two objects because every field is a primitive or an immutable String.
 * equals checks ten of the eleven fields in turn and does not check sessionId.
 */
package com.beltalia.emismobile.entities

import android.os.Parcel
import android.os.Parcelable

class AppointmentSession() : Parcelable, Cloneable {
    var sessionId = 0
    var maxSlots = 0
    var isBooked = false
    var durationMinutes = 0
    var name: String? = null
    var ownerName: String? = null
    var location: String? = null
    var startTime: String? = null
    var notes: String? = null
    var description: String? = null
    var sessionTypeId: String? = null

    public override fun clone(): Any {
        return cloneSession()
    }

    private fun cloneSession(): AppointmentSession {
        try {
            // The catch cannot fire since the class is Cloneable, and the copy changes
            // independently because no field holds a mutable object.
            return super.clone() as AppointmentSession
        } catch (e: CloneNotSupportedException) {
            throw RuntimeException(e)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    // Only a placeholder int is written; the fields are not parcelled.
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppointmentSession> = object : Parcelable.Creator<AppointmentSession> {
            override fun createFromParcel(parcel: Parcel): AppointmentSession {
                // Consuming the placeholder leaves every field at its default: 0, false or null.
                val session = AppointmentSession()
                parcel.readInt()
                return session
            }

            override fun newArray(size: Int): Array<AppointmentSession?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Example: two sessions with sessionId 1 and 2 but matching other fields compare equal,
     * because sessionId is never compared.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is AppointmentSession) {
            val o = other
            if (sessionTypeId != o.sessionTypeId) {
                false
            } else if (location != o.location) {
                false
            } else if (name != o.name) {
                false
            } else if (ownerName != o.ownerName) {
                false
            } else if (startTime != o.startTime) {
                false
            } else if (durationMinutes != o.durationMinutes) {
                false
            } else if (description != o.description) {
                false
            } else if (maxSlots != o.maxSlots) {
                false
            } else if (isBooked != o.isBooked) {
                false
            } else notes == o.notes
        } else false
    }
}
