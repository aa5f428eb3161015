/*
 * Nests the search criteria: location, date range, excluded days, session category, slot type, a
 * TimeOfDay window and a SessionHolder filter. Every field is a nullable string or object left
 * null until set.
 */
package com.beltalia.emismobile.entities

/**
 * Parameters for an appointment search.
 */
class AppointmentSearchParam {
    var search: Search? = null

    class Search {
        var locationId: String? = null

        /**
         * Start Date is the actual Date the Appointment Search starts from
         */
        var startDateTime: String? = null

        var endDateTime: String? = null

        /**
         * Both the list and each entry may be null.
         */
        var excludeDays: List<String?>? = null
        var sessionCategoryId: String? = null
        var slotTypeId: String? = null
        var timeOfDay: TimeOfDay? = null
        var sessionHolder: SessionHolder? = null
    }

    class TimeOfDay {
        var rangeType: String? = null
        var startTime: String? = null
        var endTime: String? = null
    }

    class SessionHolder {
        var id: String? = null
        var holderType: String? = null

        var gender: String? = null
    }
}
