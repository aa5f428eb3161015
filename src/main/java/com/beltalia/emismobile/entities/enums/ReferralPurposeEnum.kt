/*
 * Referral purposes with display texts and values numbered from 1, so each value is its ordinal
 * plus one, plus a helper that lists the texts.
 */
package com.beltalia.emismobile.entities.enums

/**
 * Enum to detail the purposes of a referral
 */
enum class ReferralPurposeEnum(val displayText: String, val value: Int) {

    INVESTIGATION("Investigation", 1),
    TREATMENT("Treatment", 2),
    MANAGEMENTADVICE("Management Advice", 3),
    PERFORMANCEOFPROCEDUREOPERATION("Performance Of Procedure/Operation", 4),
    PATIENTREASSURANCE("Patient Reassurance", 5),
    UNKNOWN("Unknown", 6),
    SELFREFERRAL("Mobile Referral", 7),
    OUTPATIENT("Outpatient", 8),
    ADMISSION("Admission", 9),
    DAYCARE("Day Care", 10),
    COMMUNITYCARE("Community Care", 11),
    DOMICILLARYVISIT("Domicillary Visit", 12),
    ASSESSMENT("Assessment", 13),
    ASSESSMENTANDEDUCATION("Assessment And Education", 14);

    companion object {

        /**
         * Built anew on each read in declaration order, so list index i corresponds to value i +
         * 1, e.g. index 0 is "Investigation" with value 1. The list holds display texts, so
         * SELFREFERRAL appears as "Mobile Referral".
         */
        val displayTexts: List<String>
            get() {
                val displayTexts = ArrayList<String>()
                for (referralPurpose in ReferralPurposeEnum.values()) {
                    displayTexts.add(referralPurpose.displayText)
                }
                return displayTexts
            }
    }
}
