/*
 * Low, Medium and High, each carrying its own name as dependency.
 */
package com.beltalia.emismobile.entities

enum class AppointmentScheduleDependency(val dependency: String) {
    Low("Low"),
    Medium("Medium"),
    High("High");

    companion object
}
