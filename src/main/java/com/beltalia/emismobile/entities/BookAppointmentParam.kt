/*
 * Builds a booking request from a Booking with slot, patient, notes and SMS choices, plus a user
 * data stamp.
 */
package com.beltalia.emismobile.entities

class BookAppointmentParam {
    var booking: Booking? = null
    var userDataStamp: UserDataStamp? = null

    /**
     * An inner class, so each Booking is tied to a BookAppointmentParam instance.
     */
    inner class Booking {
        var bookingSlotId: Int? = null
        var bookingSlotIds: IntArray? = null

        var patientId: Int = 0
        var slotId: String? = null
        var slotTypeId: String? = null
        var notes: String? = null
        var sendSms: Boolean = false

        var careEpisodeId: String? = null
        var reasonText: String? = null
    }
}
