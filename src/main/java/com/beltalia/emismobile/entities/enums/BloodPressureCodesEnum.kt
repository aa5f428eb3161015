/*
 * Enum of blood-pressure code names with Long codes, plus a membership check on those codes that
 * tolerates null.
 */
package com.beltalia.emismobile.entities.enums

enum class BloodPressureCodesEnum(val codeName: String, val value: Long) {
    BLOOD_PRESSURE_READING("BloodPressureReading", 254063019),
    LYING_BLOOD_PRESSURE("LyingBloodPressure", 254079018),
    STANDING_BLOOD_PRESSURE("StandingBloodPressure", 254080015),
    SITTING_BLOOD_PRESSURE("SittingBloodPressure", 254083018),
    /**
     * This code is held as a Long because it exceeds the Int range.
     */
    BASELINE_BLOOD_PRESSURE("BaselineBloodPressure", 2378631000000110);

    companion object {
        /**
         * Null gives false; otherwise the result is true only when some constant's value equals
         * the argument exactly.
         */
        fun containsValue(value: Long?): Boolean {
            return value?.let {
                BloodPressureCodesEnum.values().any { it.value == value }
            } ?: false
        }
    }
}
