package com.beltalia.emismobile.entities.templates

/**
 * Encounter events recorded for a component, with their occurrence numbers.
 */
class ComponentEvent {

    var encounterEvents: List<EncounterEvent>? = null

    var occurrences: List<Int>? = null

    var flag1: Boolean = false
    var flag2: Boolean = false
    var flag3: Boolean = false
    var flag4: Boolean = false

}
