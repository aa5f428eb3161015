/*
 * Models an edit-schedule reply whose nullable inner response carries success, the schedule id,
 * last-modified text and failure reason.
 */
package com.beltalia.emismobile.entities

class ResponseEditSchedule {
    var editScheduleResponse: EditScheduleResponse? = null

    inner class EditScheduleResponse {
        var success: Boolean = false
        var patientScheduleId: String? = null
        var lastModified: String? = null
        var failureReason: String? = null
    }
}
