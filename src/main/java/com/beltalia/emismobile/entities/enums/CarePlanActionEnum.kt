/*
 * Enum of care-plan assignee kinds, each with a display text, an API string and an index, plus
 * lookups that convert between them.
 */
package com.beltalia.emismobile.entities.enums

enum class CarePlanActionEnum(val displayText: String, val apiValue: String, val index: Int) {
    NOT_ASSIGNED("", "NotAssigned", 0),
    CARER("Carer", "Carer", 1),
    FAMILY_RELATIONSHIP("Family/Relationship link", "FamilyRelationship", 2),
    OTHER("Other", "Other", 3),
    PATIENT("Patient", "Patient", 4),
    SERVICE("Service", "Service", 5),
    TEAM("Team", "Team", 6),
    USER("User", "User", 7);

    companion object {
        /**
         * Only USER is dropped, and it is the last entry, so each remaining list position still
         * equals its constant's index; NOT_ASSIGNED contributes an empty string.
         */
        fun getAssignableDisplayTexts(): List<String> {
            val displays = values().map { it.displayText }.toMutableList()
            displays.removeAt(displays.indexOf(USER.displayText))
            return displays
        }

        fun getDisplayTexts(): List<String> {
            return values().map { it.displayText }
        }

        /**
         * Searches linearly; null or an index outside 0 to 7 returns null, while 2, for example,
         * gives "FamilyRelationship".
         */
        fun getApiValueByIndex(index: Int?): String? {
            if (index != null) {
                values().forEach {
                    if (index == it.index) {
                        return it.apiValue
                    }
                }
            }
            return null
        }

        /**
         * Matches ignoring case, so "carer" returns 1; null or unknown text returns null.
         */
        fun getIndexByApiValue(value: String?): Int? {
            if (value != null) {
                values().forEach {
                    if (value.equals(it.apiValue, true)) {
                        return it.index
                    }
                }
            }
            return null
        }
    }
}
