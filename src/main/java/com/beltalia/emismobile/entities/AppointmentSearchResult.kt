package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * Class for receiving Search Appointment results from Back End and serialising into POJO
 */
class AppointmentSearchResult {

    /**
     * Session and Slot below are nested types; Session.slots uses this nested Slot, not
     * com.beltalia.emismobile.entities.Slot.
     */
    @SerializedName("sessions")
    var sessions: List<Session>? = null

    class Session {
        /**
         * The JSON "id" maps to sessionId here and to slotId in Slot.
         */
        @SerializedName("id")
        var sessionId = 0

        @SerializedName("sessionHolders")
        var sessionHolders: String? = null

        @SerializedName("description")
        var description: String? = null

        @SerializedName("slots")
        var slots: List<Slot>? = null
    }

    class Slot {
        @SerializedName("id")
        var slotId = 0

        @SerializedName("slotTypeId")
        var slotTypeId: String? = null

        @SerializedName("startDateTime")
        var startDateTime: String? = null

        @SerializedName("endDateTime")
        var endDateTime: String? = null

        @SerializedName("locationName")
        var locationName: String? = null

        @SerializedName("lastUpdated")
        var lastUpdated: String? = null

        /**
         * Private with no accessor; only Gson writes it.
         */
        @SerializedName("isUrgent")
        private var isUrgent = false
    }
}
