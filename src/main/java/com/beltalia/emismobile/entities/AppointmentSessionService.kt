/*
 * Holds one service id read from JSON; two instances are equal exactly when their serviceId values
 * match, including when both are null.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class AppointmentSessionService {
    @SerializedName("serviceId")
    var serviceId: String? = null

    override fun equals(other: Any?): Boolean {
        if (other is AppointmentSessionService) {
            if (this.serviceId != other.serviceId) {
                return false
            }
            return true
        }
        return false
    }
}
