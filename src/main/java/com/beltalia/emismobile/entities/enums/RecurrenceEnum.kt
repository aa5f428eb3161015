package com.beltalia.emismobile.entities.enums

/**
 * How a patient schedule repeats. The ordinal is stored as LocalPatientSchedule.recurrenceType, so
 * the order must stay.
 */
enum class RecurrenceEnum(val value: String) {
    NONE("None"),
    DAILY("Daily"),
    WEEKLY("Weekly"),
    MONTHLY("Monthly"),
    QUARTERLY("Quarterly"),
    YEARLY("Yearly")
}
