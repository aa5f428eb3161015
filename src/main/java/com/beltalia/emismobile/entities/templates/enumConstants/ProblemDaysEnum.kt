/*
 * Maps choices for how long a problem stays active to display text, spinner text and an integer
 * day count sent to the API. fromApiLabel turns a day count back into a constant.
 */
package com.beltalia.emismobile.entities.templates.enumConstants

enum class ProblemDaysEnum(val displayName: String, val apiLabel: Int, val spinnerOnDisplayName: String) {

    DAYS_7(
        displayName = "7 days",
        apiLabel = 7,
        spinnerOnDisplayName = "Remains active for 7 days"
    ),
    DAYS_14(
        displayName = "14 days",
        apiLabel = 14,
        spinnerOnDisplayName = "Remains active for 14 days"
    ),
    DAYS_28(
        displayName = "28 days",
        apiLabel = 28,
        spinnerOnDisplayName = "Remains active for 28 days"
    ),
    /**
     * Months and years are sent as fixed day counts: 3 months is 90, 6 months is 180 and 1 year is
     * 365.
     */
    MONTHS_3(
        displayName = "3 months",
        apiLabel = 90,
        spinnerOnDisplayName = "Remains active for 3 months"
    ),
    MONTHS_6(
        displayName = "6 months",
        apiLabel = 180,
        spinnerOnDisplayName = "Remains active for 6 months"
    ),
    YEAR_1(
        displayName = "1 year",
        apiLabel = 365,
        spinnerOnDisplayName = "Remains active for 1 year"
    ),
    INDEFINITELY(
        displayName = "Indefinitely",
        apiLabel = 0,
        spinnerOnDisplayName = "Remains active indefinitely"
    ),
    /**
     * CUSTOM carries -1 and is also the fallback of fromApiLabel, so both -1 and an unlisted count
     * such as 45 come back as CUSTOM.
     */
    CUSTOM(
        displayName = "Custom",
        apiLabel = -1,
        spinnerOnDisplayName = "Remains active for"
    );

    companion object {
        /**
         * Searches values() in order, and the first constant with an equal apiLabel wins. For
         * example, 180 gives MONTHS_6, 0 gives INDEFINITELY, and null gives CUSTOM.
         */
        fun fromApiLabel(apiLabel: Int?): ProblemDaysEnum {
            apiLabel?.let { value ->
                values().forEach { problemDaysEnum ->
                    if (value == problemDaysEnum.apiLabel) {
                        return problemDaysEnum
                    }
                }
            }
            return CUSTOM
        }
    }
}
