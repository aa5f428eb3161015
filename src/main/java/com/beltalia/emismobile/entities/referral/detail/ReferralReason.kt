/*
 * Holds one coded referral reason: its code id, its term, and whether it is the primary reason.
 */
package com.beltalia.emismobile.entities.referral.detail

import com.google.gson.annotations.SerializedName

data class ReferralReason(
    @SerializedName("codeId")
    var codeId: Long,
    @SerializedName("isPrimary")
    var isPrimary: Boolean,
    @SerializedName("term")
    var term: String
)
