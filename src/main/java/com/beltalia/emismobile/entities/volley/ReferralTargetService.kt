/*
 * Holds one referral target's id, GUID and name, plus two inclusion flags, as plain values.
 */
package com.beltalia.emismobile.entities.volley

data class ReferralTargetService(
    val includeCIDS: Boolean,
    val includeRTT: Boolean,
    val referralTargetGuid: String,
    val referralTargetId: Int,
    val referralTargetName: String
)
