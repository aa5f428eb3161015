/*
 * Patient outcome choices, each pairing a numeric outcome code from 1 to 8 with a display name;
 * every code is its ordinal plus one.
 */
package com.beltalia.emismobile.entities.enums

enum class PatientOutcomeEnum(val outcome: Int, val outcomeName: String) {
    CHANGE_SERVICE(1, "Change Service"),
    BOOK_ASSESSMENT(2, "Book Follow-up Appointment"),
    DISCHARGE_TO_SOS(3, "Discharge To SOS"),
    DISCHARGE_TO_DISCHARGED(4, "Discharge To Discharged"),
    REJECT_REFERRAL(5, "Reject Referral"),
    ACTION_LIST(6, "PatientOutcomeList"),
    CHANGE_SERVICE_DETAIL(7, "Change Service Detail"),
    DISCHARGE(8, "Discharge")
}
