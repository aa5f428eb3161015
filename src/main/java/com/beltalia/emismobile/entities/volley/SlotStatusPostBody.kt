/*
 * Carries one slot status change, from a current status to a new one for a patient's slot, as a
 * request body.
 */
package com.beltalia.emismobile.entities.volley

data class SlotStatusPostBody(
    val updateSlot: UpdateSlot
) {
    class UpdateSlot(
        val patientId: Int,
        val slotId: Int,
        val lastUpdated: String,
        val newStatus: String,
        val currentStatus: String
        )
}
