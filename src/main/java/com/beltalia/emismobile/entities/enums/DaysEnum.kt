/*
 * Enum of day kinds and weekdays that fromValue resolves from text, accepting either a constant's
 * name or its display value in any case. lowerCaseNameMap supplies the lowercased names for the
 * first pass, and the display values are tried second.
 */
package com.beltalia.emismobile.entities.enums

import java.util.EnumMap
import java.util.Locale

enum class DaysEnum(val value: String) {
    Day("day"),
    Weekday("week day"),
    WeekendDay("weekend day"),
    Sunday("sunday"),
    Monday("monday"),
    Tuesday("tuesday"),
    Wednesday("wednesday"),
    Thursday("thursday"),
    Friday("friday"),
    Saturday("saturday");

    companion object {
        fun fromValue(rawValue: String?): DaysEnum {
            var value = rawValue
            // Null or empty input skips the name pass; the text is lowercased here so that the
            // name comparison can be exact.
            if (!value.isNullOrEmpty()) {
                value = value.lowercase(Locale.getDefault())

                // Constant names are matched first, then the display values.
                for ((key, nameValue) in lowerCaseNameMap) {
                    // For example, "WeekendDay" becomes "weekendday" and matches WeekendDay's name
                    // here, while "week day" fails here and is matched in the value pass below.
                    if (nameValue == value) {
                        return key
                    }
                }
            }

            if (value != null) {
                for (mode in DaysEnum.values()) {
                    if (mode.value.equals(value, ignoreCase = true)) {
                        return mode
                    }
                }
            }
            // Null, empty or unmatched input throws.
            throw IllegalArgumentException("No constant with text ${value} found")
        }

        /**
         * A new EnumMap is built on every access; EnumMap iterates in declaration order, so the
         * first match in that order wins.
         */
        val lowerCaseNameMap: EnumMap<DaysEnum, String>
            get() {
                val result: EnumMap<DaysEnum, String> = EnumMap(DaysEnum::class.java)
                result[Day] = Day.name.replace(" ", "").lowercase(Locale.getDefault())
                result[Weekday] = Weekday.name.replace(" ", "").lowercase(Locale.getDefault())
                result[WeekendDay] = WeekendDay.name.replace(" ", "").lowercase(Locale.getDefault())
                result[Sunday] = Sunday.name.replace(" ", "").lowercase(Locale.getDefault())
                result[Monday] = Monday.name.replace(" ", "").lowercase(Locale.getDefault())
                result[Tuesday] = Tuesday.name.replace(" ", "").lowercase(Locale.getDefault())
                result[Wednesday] = Wednesday.name.replace(" ", "").lowercase(Locale.getDefault())
                result[Thursday] = Thursday.name.replace(" ", "").lowercase(Locale.getDefault())
                result[Friday] = Friday.name.replace(" ", "").lowercase(Locale.getDefault())
                result[Saturday] = Saturday.name.replace(" ", "").lowercase(Locale.getDefault())
                return result
            }
    }
}
