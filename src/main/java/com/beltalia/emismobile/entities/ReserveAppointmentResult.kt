/*
 * Models a reservation reply: reserveResponse holds the slot ids and a nested ActionResult whose
 * success stays false until set.
 */
package com.beltalia.emismobile.entities

class ReserveAppointmentResult {
    inner class ResponseDetails {

        inner class ActionResult {
            var success: Boolean = false

            var actionType: String? = null

            var reasonText: String? = null
        }

        var slotId: Int = 0
        var slotIds: IntArray? = null
        var action: ActionResult = ActionResult()
    }

    var reserveResponse: ResponseDetails = ResponseDetails()
}
