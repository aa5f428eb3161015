/*
 * Enum of consultation section types keyed by a display string, with a strict case-insensitive
 * lookup from that string.
 */
package com.beltalia.emismobile.entities.enums

enum class ConsultationSectionTypeEnum(val value: String) {
    FOLLOWUP ("Follow up"),
    DOCUMENT("Document"),
    PROBLEM("Problem"),
    EXAMINATION("Examination"),
    SOCIAL("Social"),
    HISTORY("History"),
    FAMILYHISTORY("Family History"),
    COMMENT("Comment"),
    ALLERGY("Allergy"),
    ASSESSMENT("Assessment"),
    ADDITIONAL("Additional"),
    PROCEDURE("procedure"),
    TESTREQUEST("Test Request"),
    RESULT("Result");

    companion object {
        /**
         * Compares against value rather than the constant name, ignoring case, so "family history"
         * gives FAMILYHISTORY but "FamilyHistory" matches nothing.
         */
        fun fromValue(value: String?): ConsultationSectionTypeEnum {
            if (value != null) {
                for (mode in ConsultationSectionTypeEnum.values()) {
                    if (mode.value.equals(value, ignoreCase = true)) {
                        return mode
                    }
                }
            }
            // Null or unmatched input throws rather than returning a default.
            throw IllegalArgumentException("No constant with text $value found")
        }
    }
}
