package com.beltalia.emismobile.entities.volley

/**
 * Every field is nullable, so readers must handle each being absent.
 */
data class TimeOfDay(
    val From: String?,
    val Time: Int?,
    val To: String?
)
