package com.beltalia.emismobile.carerecord.recurrence

import com.beltalia.emismobile.entities.ScheduleTimeBand

/**
 * Time bands of a patient schedule; value is shown in the spinner, and valueMap gives the name
 * a schedule stores and uploads.
 */
enum class TimeBand(val value: String) {
    NONE("None"),
    MORNING("Morning"),
    AFTERNOON("Afternoon"),
    EVENING("Evening"),
    NIGHT_TIME("Night time"),
    ANYTIME("Anytime");

    companion object {
        @JvmStatic
        fun valueMap(): Map<TimeBand, String> = mapOf(
            NONE to ScheduleTimeBand.None.name,
            MORNING to ScheduleTimeBand.Morning.name,
            AFTERNOON to ScheduleTimeBand.Afternoon.name,
            EVENING to ScheduleTimeBand.Evening.name,
            NIGHT_TIME to ScheduleTimeBand.NightTime.name,
            ANYTIME to ScheduleTimeBand.Anytime.name
        )

        /** The band whose shown or stored value matches, NONE when none does. */
        @JvmStatic
        fun fromValue(value: String?): TimeBand =
            values().firstOrNull { it.value == value || valueMap()[it] == value } ?: NONE
    }
}
