/*
 * Booking reason whose text comes from the JSON key "Text", while sortOrder and reasonId are
 * mapped by field name. Two reasons are equal only when all three fields match.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class AppointmentBookingReason {
     @SerializedName("Text")
     var text: String? = null
    var sortOrder = 0
    private var reasonId: Int = 0

    override fun equals(other: Any?): Boolean {
        return if (other != null && other is AppointmentBookingReason) {
            val o = other
            if (text != o.text) {
                false
            } else sortOrder == o.sortOrder && reasonId == o.reasonId
        } else false
    }
}
