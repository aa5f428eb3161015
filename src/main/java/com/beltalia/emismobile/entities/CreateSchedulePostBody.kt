/*
 * Shapes the body for creating a patient schedule: patientSchedule holds the schedule details,
 * whose definition holds the recurrence pattern. localPatientScheduleId is @Transient, so Gson by
 * default leaves it out.
 */
package com.beltalia.emismobile.entities

class CreateSchedulePostBody {
    var patientSchedule: PatientScheduleDetails? = null
    @Transient
    var localPatientScheduleId = 0

    class PatientScheduleDetails {
        var definition: ScheduleDefinition? = null
        var dependency: String? = null
        var endDate: String? = null
        var lastModified: String? = null
        var linkedCareEpisodeId: String? = null
        var locationId: String? = null
        var notes: String? = null
        /**
         * Unset Int fields serialize as 0, while unset String fields stay null, which Gson omits
         * unless serializeNulls is on.
         */
        var patientId = 0
        var patientScheduleId: String? = null
        var predictedTravelTime = 0
        var reason: String? = null
        var scheduleId: String? = null
        var serviceId: String? = null
        var slotId = 0
        var slotTypeId: String? = null
        var startDate: String? = null
        var timeBand: String? = null
        var visitDuration = 0
    }

    class ScheduleDefinition {
        var recurrencePattern: RecurrencePattern? = null
    }
}
