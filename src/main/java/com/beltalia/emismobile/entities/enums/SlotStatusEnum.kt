/*
 * Slot statuses with camel-case strings; the companion object declares nothing.
 */
package com.beltalia.emismobile.entities.enums

/**
 * Slot status enum
 */
enum class SlotStatusEnum(val value: String) {
    VISITED("Visited"),
    VISITED_NOT_IN("VisitedNotIn");

    companion object {

    }
}
