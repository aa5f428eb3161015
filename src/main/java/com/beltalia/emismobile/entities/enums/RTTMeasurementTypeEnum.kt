/*
 * RTT measurement types, each with display text and a numeric code string, plus companion helpers
 * that list the display texts or resolve a constant from its text or code. Both resolvers scan the
 * constants in declaration order, compare ignoring case, and throw IllegalArgumentException for
 * null or unmatched input.
 */
package com.beltalia.emismobile.entities.enums

/**
 * Enum used to detail the RTT measurement type
 */
enum class RTTMeasurementTypeEnum(val displayText: String, val code: String) {
    ALLIED_HEALTH_PROFESSIONAL_RTT_MEASUREMENT("Allied health professional RTT measurement", "1777251000006114"),
    RTTP_INCLUDED_IN_RTT_CONSULTANT_LED_WAITING_TIMES_MEASUREMENT("RTTP included in RTT Consultant-led waiting times measurement", "1777241000006112"),
    OTHER_REFERRAL_TO_TREATMENT_MEASUREMENT_TYPE("Other referral to treatment measurement type", "1777261000006111");

    companion object {

        /**
         * Rebuilt on each read in declaration order, so index i of the list matches the constant
         * with ordinal i.
         */
        val displayTexts: List<String>
            get() {
                val texts = ArrayList<String>()
                for (rSA in RTTMeasurementTypeEnum.values()) {
                    texts.add(rSA.displayText)
                }
                return texts
            }

        fun fromDisplayText(text: String?): RTTMeasurementTypeEnum {
            if (text != null)
                for (rttSA in RTTMeasurementTypeEnum.values()) {
                    if (text.equals(rttSA.displayText, ignoreCase = true)) {
                        return rttSA
                    }
                }

            throw IllegalArgumentException("No constant with text $text found")
        }

        /**
         * Returns the position rather than the constant, e.g. "1777241000006112" gives 1, which
         * lines up with the same index in displayTexts.
         */
        fun getOrdinalByCode(code: String?): Int {
            if (code != null)
                for (rttSA in RTTMeasurementTypeEnum.values()) {
                    if (code.equals(rttSA.code, ignoreCase = true)) {
                        return rttSA.ordinal
                    }
                }

            throw IllegalArgumentException("No constant with text $code found")
        }
    }
}
