/*
 * Models a reservation request body whose single reserve property holds the patient, slot ids,
 * update stamp and action text.
 */
package com.beltalia.emismobile.entities

class ReserveAppointmentPostBody {
    inner class ReservationDetails {
        var patientId: Int = 0

        var slotId: Int = 0

        var reserveSlotId: Int? = null

        var reserveSlotIds: IntArray? = null

        var lastUpdated: String? = null

        var action: String? = null
    }

    var reserve = ReservationDetails()
}
