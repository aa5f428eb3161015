/*
 * Pairs an EncounterEvent with an integer selectionsId; equality compares both.
 */
package com.beltalia.emismobile.entities.consultation

import com.beltalia.emismobile.entities.templates.EncounterEvent

data class PickListModel(
        var encounterEvent: EncounterEvent,
        var selectionsId: Int
)
