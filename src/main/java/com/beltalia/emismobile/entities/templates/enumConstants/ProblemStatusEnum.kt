/*
 * Maps problem status constants to display text and API labels, and fromApiLabel converts a label
 * back.
 */
package com.beltalia.emismobile.entities.templates.enumConstants

enum class ProblemStatusEnum(val displayName: String, val apiLabel: String) {

    ACTIVE_PROBLEM(
        displayName = "Active problem",
        apiLabel = "Active"
    ),
    HEALTH_ADMINISTRATION(
        displayName = "Health administration",
        apiLabel = "HealthAdministration"
    ),
    PAST_ENDED_PROBLEM(
        displayName = "Past/ended problem",
        apiLabel = "Past"
    );

    companion object {
        /**
         * Matching is exact and case-sensitive, so a null or unmatched label such as "active"
         * gives ACTIVE_PROBLEM.
         */
        fun fromApiLabel(apiLabel: String?): ProblemStatusEnum {
            apiLabel?.let { label ->
                values().forEach { problemStatusEnum ->
                    if (label == problemStatusEnum.apiLabel) {
                        return problemStatusEnum
                    }
                }
            }

            return ACTIVE_PROBLEM
        }
    }
}
