package com.beltalia.emismobile.carerecord.appointment.types

/**
 * Time-of-day bands of the appointment search; value is shown in the spinner and sent as the
 * search's rangeType, and matches the any, before, after and between strings.
 */
enum class SessionTime(val value: String) {
    ANY("Any"),
    MORNING("Morning"),
    AFTERNOON("Afternoon"),
    BEFORE("Before"),
    AFTER("After"),
    BETWEEN("Between")
}
