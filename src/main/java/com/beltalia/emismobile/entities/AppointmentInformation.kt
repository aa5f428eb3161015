/*
 * Gson model of one appointment's status, session name and owners, and start and end times.
 * sessionId, locationName and category are mapped by field name. category is also overwritten by
 * Appointment's getters.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class AppointmentInformation () : IAppointments {

    @SerializedName("status")
    var status: String? = null
    var sessionId = 0
    var locationName: String? = null
    var category: String? = null

    @SerializedName("sessionName")
    var sessionName: String? = null

    @SerializedName("sessionOwners")
    var sessionOwners: String? = null

    @SerializedName("startDateTime")
    var startDateTime: String? = null

    @SerializedName("endDateTime")
    var endDateTime: String? = null

    /**
     * Compares all eight fields, so a different category alone makes two otherwise identical
     * appointments unequal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is AppointmentInformation) {
            val o = other
            if (endDateTime != o.endDateTime) {
                false
            } else if (sessionName != o.sessionName) {
                false
            } else if (sessionOwners != o.sessionOwners) {
                false
            } else if (startDateTime != o.startDateTime) {
                false
            } else if (status != o.status) {
                false
            } else if (locationName != o.locationName) {
                false
            } else if (category != o.category) {
                false
            } else sessionId == o.sessionId
        } else false
    }
}
