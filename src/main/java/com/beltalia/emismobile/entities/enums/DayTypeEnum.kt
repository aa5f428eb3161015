/*
 * Enum of ordinal day positions from first to last, looked up from text by a case-insensitive
 * match on value.
 */
package com.beltalia.emismobile.entities.enums

enum class DayTypeEnum(val value: String) {
    FIRST("first"),
    SECOND("second"),
    THIRD("third"),
    FOURTH("fourth"),
    LAST("last");

    companion object {
        /**
         * JvmStatic exposes this as a static method to Java callers; it only delegates to
         * fromValue.
         */
        @JvmStatic
        fun fromString(value: String?): DayTypeEnum {
            return fromValue(value)
        }

        fun fromValue(value: String?): DayTypeEnum {
            if (value != null) {
                for (mode in DayTypeEnum.values()) {
                    if (mode.value.equals(value, ignoreCase = true)) {
                        return mode
                    }
                }
            }
            throw IllegalArgumentException("No constant with text $value found")
        }
    }
}
