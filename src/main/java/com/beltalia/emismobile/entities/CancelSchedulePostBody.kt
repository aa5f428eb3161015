/*
 * A request body that always carries one CancelledScheduleDetails, created in init, holding the
 * schedule, slot, patient and cancellation reason.
 */
package com.beltalia.emismobile.entities

class CancelSchedulePostBody {
    class CancelledScheduleDetails() {

        var patientScheduleId: String? = null
        var cancellationReason: String? = null
        var deleteAssociatedAppointments = false
        var patientId = 0
        var slotId = 0
        var lastModified: String? = null

        /**
         * Marked transient, so Gson leaves it out by default.
         */
        @Transient
        var cancelledPatientScheduleId = 0
    }

    var cancelSchedule: CancelledScheduleDetails

    init {
        cancelSchedule = CancelledScheduleDetails()
    }
}
