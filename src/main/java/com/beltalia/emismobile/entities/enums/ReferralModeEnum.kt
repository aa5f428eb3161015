/*
 * Referral modes with display texts and a value equal to the ordinal, plus helpers that list the
 * texts and map a text back to its constant.
 */
package com.beltalia.emismobile.entities.enums

/**
 * Enum to detail the modes of referral
 */
enum class ReferralModeEnum(val displayText: String, val value: Int) {
    ELECTRONIC("Electronic", 0),
    TELEPHONE("Telephone", 1),
    VERBAL("Verbal", 2),
    WRITTEN("Written", 3),
    MEDIATED("Mediated", 4),
    WCCG("WCCG", 5),
    ALLIANCESURGICAL("Alliance Surgical", 6),
    SCIGATEWAY("SCI Gateway", 7);

    companion object {

        /**
         * Builds a new list on every read, in declaration order, so a list position equals the
         * constant's value, e.g. position 6 is "Alliance Surgical".
         */
        val displayTexts: List<String>
            get() {
                val displayTexts = ArrayList<String>()
                for (referralMode in ReferralModeEnum.values()) {
                    displayTexts.add(referralMode.displayText)
                }
                return displayTexts
            }

        /**
         * Matches the display text ignoring case, not the constant name: "sci gateway" returns
         * SCIGATEWAY, but "SCIGATEWAY" throws IllegalArgumentException, as does null.
         */
        fun fromDisplayText(text: String?): ReferralModeEnum {
            if (text != null)
                for (referralModeEnum in ReferralModeEnum.values()) {
                    if (text.equals(referralModeEnum.displayText, ignoreCase = true)) {
                        return referralModeEnum
                    }
                }

            throw IllegalArgumentException("No constant with text $text found")
        }

    }
}
