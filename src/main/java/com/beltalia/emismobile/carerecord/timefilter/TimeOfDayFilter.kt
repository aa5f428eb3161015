/*
 * Maps time-of-day filter choices between their display text and integer codes 0 to 3. Both
 * lookups scan values() in declaration order and throw IllegalArgumentException when nothing
 * matches.
 */
package com.beltalia.emismobile.carerecord.timefilter

enum class TimeOfDayFilter (val displayText: String, val value: Int) {

    ANY("Any", 0),

    AM_ONLY("AM", 1),

    PM_ONLY("PM", 2),

    BETWEEN("Between", 3);

    companion object{

        /**
         * The match ignores case, so "pm" returns PM_ONLY. A null argument matches no constant and
         * throws.
         */
        fun fromDisplayText(displayText: String?) : TimeOfDayFilter{
            for (timeOfDayFilter in TimeOfDayFilter.values()){
                if(timeOfDayFilter.displayText.equals(displayText, ignoreCase = true)){
                    return timeOfDayFilter
                }
            }

            throw IllegalArgumentException("No constant with text $displayText found")
        }

        /**
         * For example, 3 returns "Between", and any value outside 0 to 3 throws.
         */
        fun displayTextForValue(value: Int) : String{
            for (timeOfDayFilter in TimeOfDayFilter.values()){
                if(value == timeOfDayFilter.value){
                    return timeOfDayFilter.displayText
                }
            }

            throw IllegalArgumentException("No constant with text $value found")
        }
    }
}
