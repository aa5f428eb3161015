/*
 * Month constants with capitalised English names, plus a case-insensitive name lookup that throws
 * instead of returning null.
 */
package com.beltalia.emismobile.entities.enums

enum class MonthEnum(val value: String) {
    JANUARY("January"),
    FEBRUARY("February"),
    MARCH("March"),
    APRIL("April"),
    MAY("May"),
    JUNE("June"),
    JULY("July"),
    AUGUST("August"),
    SEPTEMBER("September"),
    OCTOBER("October"),
    NOVEMBER("November"),
    DECEMBER("December");

    companion object {

        /**
         * Exposed as a static method to Java callers, and delegates to fromText.
         */
        @JvmStatic
        fun fromString(value: String?): MonthEnum {
            return fromText(value)
        }

        /**
         * Scans in calendar order; "march" returns MARCH, while null or an unknown name throws
         * IllegalArgumentException.
         */
        fun fromText(text: String?): MonthEnum {
            if (text != null)
                for (monthEnum in MonthEnum.values()) {
                    if (text.equals(monthEnum.value, ignoreCase = true)) {
                        return monthEnum
                    }
                }

            throw IllegalArgumentException("No constant with text $text found")
        }
    }
}
