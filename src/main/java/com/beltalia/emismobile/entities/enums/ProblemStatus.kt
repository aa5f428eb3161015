package com.beltalia.emismobile.entities.enums

/**
 * Enum to detail the problem status for a problem
 */
enum class ProblemStatus(val status: String) {
    NONE("None"),
    ACTIVE("Active"),
    PAST("Past"),
    HEALTHADMINISTRATION("HealthAdministration"),
    POTENTIAL("Potential")
}
