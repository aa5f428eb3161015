package com.beltalia.emismobile.entities

/**
 * The server's answer to a schedule cancellation.
 */
class ScheduleResponse {
    var success: Boolean = false
    var failureReason: String? = null
}
