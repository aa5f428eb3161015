/*
 * Days of the week with short display texts and an integer value equal to the ordinal, with Sunday
 * as 0.
 */
package com.beltalia.emismobile.entities.enums

enum class ReferralDaysEnum(val displayText: String, val value: Int) {
    SUNDAY("Sun", 0),
    MONDAY("Mon", 1),
    TUESDAY("Tue", 2),
    WEDNESDAY("Wed", 3),
    THURSDAY("Thur", 4),
    FRIDAY("Fri", 5),
    SATURDAY("Sat", 6);

    companion object {
        /**
         * Alias for fromDisplayText.
         */
        fun fromText(text: String?): ReferralDaysEnum = fromDisplayText(text)


        /**
         * Matches the abbreviations exactly apart from case, so "thur" gives THURSDAY, while "Thu"
         * or null throws IllegalArgumentException.
         */
        fun fromDisplayText(text: String?): ReferralDaysEnum {
            if (text != null)
                for (daysEnum in ReferralDaysEnum.values()) {
                    if (text.equals(daysEnum.displayText, ignoreCase = true)) {
                        return daysEnum
                    }
                }

            throw IllegalArgumentException("No constant with text $text found")
        }
    }
}
