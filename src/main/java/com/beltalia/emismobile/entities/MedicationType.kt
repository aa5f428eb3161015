/*
 * Pairs each medication list kind with the display string that Medication's getters copy into the
 * medicationId of every entry in that list.
 */
package com.beltalia.emismobile.entities

enum class MedicationType constructor(val value: String) {
    ACUTE("Acute"),
    REPEAT("Repeat"),
    REPEATDISPENSING("Repeat Dispensing");

    companion object
}
