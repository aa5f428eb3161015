/*
 * Holds the response to a booking: a success flag, the last update time, a slot id, a display
 * order and reason text, with a private slot array.
 */
package com.beltalia.emismobile.entities

class BookingAppointmentResult {
    var bookingResponse : BookingResponse? = null

    inner class BookingResponse {
        var lastUpdated: String? = null

        var success: Boolean = false

        private var slots: Array<Slots>? = null

        var slotId: Int = 0

        var displayOrder: Int = 0

        var reasonText: String? = null

        inner class Slots {
            var slotId: Int = 0

            var displayOrder: Int = 0
        }
    }
}
