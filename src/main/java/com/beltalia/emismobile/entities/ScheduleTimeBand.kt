/*
 * Lists the times of day a schedule can be placed in, each constant holding a private label equal
 * to its own name.
 */
package com.beltalia.emismobile.entities

enum class ScheduleTimeBand(private val timeBand: String) {
    None("None"),
    Morning("Morning"),
    Afternoon("Afternoon"),
    Evening("Evening"),
    NightTime("NightTime"),
    Anytime("Anytime");
}
