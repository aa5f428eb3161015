package com.beltalia.emismobile.entities.enums

/**
 * Enum to detail the problem significance for a problem
 */
enum class ProblemSignificance(val significance: String) {
    NONE("None"),
    SIGNIFICANTPROBLEM("SignificantProblem"),
    MINORPROBLEM("MinorProblem")
}
