/*
 * Gson model holding SMS details and three appointment lists: future, past and cancelled. Each
 * getter stamps the matching AppointmentCategory name onto every item before returning the list,
 * so category is set on read rather than by Gson. equals compares all three lists through those
 * getters, so checking equality also stamps categories on both objects.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class Appointment {

    @SerializedName("smsDetails")
    var smsDetails: SMSDetails? = null

    @SerializedName("futureAppointments")
    private var futureAppointments: List<AppointmentInformation>? = null

    @SerializedName("pastAppointments")
    private var pastAppointments: List<AppointmentInformation>? = null

    @SerializedName("cancelledAppointments")
    private var cancelledAppointments: List<AppointmentInformation>? = null

    fun getFutureAppointments(): List<AppointmentInformation>? {
        if(futureAppointments != null) {
            for (appointmentInformation in futureAppointments!!) {
                // Writes the constant's name, not its display value: "FUTURE", not "Future
                // appointments".
                appointmentInformation.category = AppointmentCategory.FUTURE.name
            }
        }
        return futureAppointments
    }

    fun getPastAppointments(): List<AppointmentInformation>? {
        if(pastAppointments != null) {
            for (appointmentInformation in pastAppointments!!) {
                appointmentInformation.category = AppointmentCategory.PAST.name
            }
        }
        return pastAppointments
    }

    fun getCancelledAppointments(): List<AppointmentInformation>? {
        if(cancelledAppointments != null) {
            for (appointmentInformation in cancelledAppointments!!) {
                appointmentInformation.category = AppointmentCategory.CANCELLED.name
            }
        }
        return cancelledAppointments
    }

    override fun equals(other: Any?): Boolean {
        return if (other != null && other is Appointment) {
            val o = other
            // Going through the getters matters because AppointmentInformation.equals compares
            // category, and both sides get stamped before the comparison.
            if (getFutureAppointments() != o.getFutureAppointments()) {
                false
            } else if (getCancelledAppointments() != o.getCancelledAppointments()) {
                false
            } else getPastAppointments() == o.getPastAppointments()
        } else false
    }
}
