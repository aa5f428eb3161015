package com.beltalia.emismobile.templates

/**
 * Both values are vars, so reassigning one changes the section given to every later follow-up
 * diary event.
 */
object TemplateConstants {
    /**
     * Consultation section code assigned to follow-up diary entries created from template data without a section
     */
    var templateCode = "849441000006118"

    /**
     * Consultation section term for follow-up diary entries
     */
    var followUpLabel: String? = "Follow up"
}
