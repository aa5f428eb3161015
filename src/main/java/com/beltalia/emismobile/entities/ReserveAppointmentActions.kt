/*
 * Two appointment reservation actions, each carrying a value string identical to its constant
 * name.
 */
package com.beltalia.emismobile.entities

enum class ReserveAppointmentActions(val value: String) {
    Reserve("Reserve"),
    Release("Release")
}
