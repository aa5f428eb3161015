/*
 * Holds nullable appointment preference fields, combining excluded days, location and time of day.
 */
package com.beltalia.emismobile.entities.volley

data class AppointmentPreferences(
    val DaysToExclude: DaysToExclude?,
    val LocationId: Long?,
    val Preferences: String?,
    val TimeOfDay: TimeOfDay?
)
