/*
 * Enumerates the kinds of medication item that a selector can be opened for, one constant for each
 * kind.
 */
package com.beltalia.emismobile.entities

enum class MedicationItemSelectorType {
    MedicationRxType, MedicationIssueMethod, DrugName, DrugDosage
}
