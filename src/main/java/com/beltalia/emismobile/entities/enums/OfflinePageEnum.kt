package com.beltalia.emismobile.entities.enums

/**
 * Which page the data was used in
 */
enum class OfflinePageEnum(val value: String) {
    REFERRAL("referral"),
    CONSULTATION("consultation"),
    E_PAPER_NOTES("e-Paper notes")
}
