/*
 * Pairs problem significance values with display text and API labels, and offers two lookups whose
 * fallbacks differ.
 */
package com.beltalia.emismobile.entities.templates.enumConstants

enum class ProblemSignificanceEnum(val displayName: String, val apiLabel: String) {

    EMPTY(
        displayName = "",
        apiLabel = ""
    ),
    MINOR(
        displayName = "Minor",
        apiLabel = "MinorProblem"
    ),
    SIGNIFICANT(
        displayName = "Significant",
        apiLabel = "SignificantProblem"
    );

    companion object {
        /**
         * A null or unmatched API label gives MINOR, not EMPTY.
         */
        fun fromApiLabel(apiLabel: String?): ProblemSignificanceEnum {
            apiLabel?.let { label ->
                values().forEach { problemSignificanceEnum ->
                    if (label == problemSignificanceEnum.apiLabel) {
                        return problemSignificanceEnum
                    }
                }
            }

            return MINOR
        }

        /**
         * The display lookup falls back to EMPTY instead. So "Major" gives EMPTY here, while
         * fromApiLabel("Major") gives MINOR.
         */
        fun fromDisplayName(displayName: String?): ProblemSignificanceEnum {
            displayName?.let { name ->
                values().forEach { problemSignificanceEnum ->
                    if (name == problemSignificanceEnum.displayName) {
                        return problemSignificanceEnum
                    }
                }
            }

            return EMPTY
        }
    }
}
