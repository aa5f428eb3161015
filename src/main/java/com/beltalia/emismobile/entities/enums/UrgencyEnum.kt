/*
 * Each urgency level has a display label and an integer code. Labels and constants are converted
 * by scanning the constants in declaration order.
 */
package com.beltalia.emismobile.entities.enums

enum class UrgencyEnum(val displayText: String, val value: Int) {
    ROUTINE("Routine", 0),
    SOON("Soon", 1),
    URGENT("Urgent", 2),
    DATED("Dated", 3),
    TWOWEEKWAIT("2 Week Wait", 4);

    companion object {
        fun getListDisplayTexts(): List<String> = listDisplayTexts()

        /**
         * The labels come back in declaration order, so index 0 is "Routine" and index 4 is "2
         * Week Wait".
         */
        fun listDisplayTexts(): List<String> {
            val displayTexts: MutableList<String> = ArrayList()
            for (enumValue in UrgencyEnum.values()) {
                displayTexts.add(enumValue.displayText)
            }
            return displayTexts;
        }

        /**
         * The match ignores case, so "urgent" gives URGENT. A null or unknown label throws
         * IllegalArgumentException.
         */
        fun fromDisplayText(displayText: String?): UrgencyEnum
        {
            if (displayText != null) {
                for (enumValue in UrgencyEnum.values()) {
                    if (displayText.equals(enumValue.displayText, ignoreCase = true)) {
                        return enumValue
                    }
                }
            }
            throw  IllegalArgumentException("No constant with text $displayText found")
        }
    }
}
