/*
 * Names the two referral directions; value is the string Referral's getters write into
 * ReferralEntry.type.
 */
package com.beltalia.emismobile.entities

enum class ReferralType(val value: String) {
    INBOUND("inbound"),
    OUTBOUND("outbound")
}
