/*
 * Orders items by their text11 values using the wrapped comparator. Every item must be an
 * EncounterEvent, or the cast throws ClassCastException.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.templates.EncounterEvent

class EncounterEventComparator<T>(private val comparator: Comparator<Any?>)
    : Comparator<T> {

    override fun compare(first: T, second: T): Int {
        return comparator.compare((first as EncounterEvent).text11, (second as EncounterEvent).text11)
    }
}
