/*
 * Each constant carries a display label in value, while Appointment stores the constant name
 * instead.
 */
package com.beltalia.emismobile.entities

enum class AppointmentCategory(val value: String) {
    PAST("Past appointments"),
    FUTURE("Future appointments"),
    CANCELLED("Cancelled appointments"),
    PATIENT_WARNINGS("Patient warnings"),
    FUTURE_OR_CANCELLED("Future_Or_Cancelled")
}
