/*
 * Wraps a non-null list of integer day-of-week values to exclude.
 */
package com.beltalia.emismobile.entities.volley

data class DaysToExclude(
    val DayOfWeek: List<Int>
)
