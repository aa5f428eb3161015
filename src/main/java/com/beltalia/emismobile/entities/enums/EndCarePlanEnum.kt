/*
 * Care plan levels, each with display text and an integer that matches its ordinal.
 */
package com.beltalia.emismobile.entities.enums

enum class EndCarePlanEnum(val displayText: String, val value: Int) {
    CARE_PLAN("CarePlan", 0),
    GOAL("Goal", 1),
    TARGET("Target", 2),
    ACTION("Action", 3)
}
