/*
 * Days of the week from Sunday to Saturday with lowercase names, plus a lookup that matches names
 * ignoring case.
 */
package com.beltalia.emismobile.entities.enums

enum class QuarterlyDaysEnum(val value: String) {
    Sunday("sunday"),
    Monday("monday"),
    Tuesday("tuesday"),
    Wednesday("wednesday"),
    Thursday("thursday"),
    Friday("friday"),
    Saturday("saturday");

    companion object {

        /**
         * Static for Java callers, and delegates to fromText.
         */
        @JvmStatic
        fun fromString(value: String?): QuarterlyDaysEnum {
            return fromText(value)
        }

        /**
         * E.g. "Monday" returns Monday, while null or an abbreviation such as "mon" throws
         * IllegalArgumentException.
         */
        fun fromText(text: String?): QuarterlyDaysEnum {
            if (text != null)
                for (dayEnum in QuarterlyDaysEnum.values()) {
                    if (text.equals(dayEnum.value, ignoreCase = true)) {
                        return dayEnum
                    }
                }

            throw IllegalArgumentException("No constant with text $text found")
        }
    }
}
