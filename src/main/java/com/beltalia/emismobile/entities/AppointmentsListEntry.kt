/*
 * Describes one session in the appointments list, with its holder, times, category, services and
 * slots as read from JSON, plus a retrieval time and a session that are filled in after parsing.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class AppointmentsListEntry {
    @SerializedName("sessionHolderId")
    var sessionHolderId: String? = null

    @SerializedName("availableForMobile")
    var availableForMobile: Boolean = false

    @SerializedName("description")
    var description: String? = null

    @SerializedName("sessionHolderDisplayName")
    var sessionHolderDisplayName: String? = null

    @SerializedName("sessionId")
    var sessionId: Int = 0

    @SerializedName("sessionCategoryName")
    var sessionCategoryName: String? = null

    @SerializedName("services")
    var services: List<AppointmentSessionService>? = null

    @SerializedName("slots")
    var slots: List<Slot>? = null

    @SerializedName("endDateTime")
    var endDateTime: String? = null

    @SerializedName("startDateTime")
    var startDateTime: String? = null

    /**
     * AppointmentsList copies its own retrievalTime here whenever its entries are read.
     */
    var retrievalTime: String? = null
    var session: AppointmentSession? = null

    /**
     * Equality ignores ids, names, dates and flags and looks only at session, services, slots and
     * retrievalTime. Two lists match when they have the same size and their elements are equal one
     * by one in order.
     */
    override fun equals(other: Any?): Boolean {
        if (other is AppointmentsListEntry) {
            if (this.session != other.session) {
                return false
            }
            if (this.services != other.services) {
                return false
            }
            if (this.slots != other.slots) {
                return false
            }
            if (this.retrievalTime != other.retrievalTime) {
                return false
            }
            return true
        }

        return false
    }

}
