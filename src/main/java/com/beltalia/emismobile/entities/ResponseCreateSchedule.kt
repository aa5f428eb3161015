/*
 * Models a create-schedule reply whose nullable inner response carries success, the schedule id,
 * last-modified text and failure reason.
 */
package com.beltalia.emismobile.entities

class ResponseCreateSchedule {
    var createScheduleResponse: CreateScheduleResponse? = null

    inner class CreateScheduleResponse {
        var success: Boolean = false
        var patientScheduleId: String? = null
        var lastModified: String? = null
        var failureReason: String? = null
    }
}
