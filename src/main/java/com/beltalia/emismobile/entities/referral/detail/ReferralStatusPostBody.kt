/*
 * Body for a referral status update. Gson skips @Transient fields, so only careEpisodeGuid,
 * currentStatus, episodeDischargeEntity and previousStatus are serialized.
 */
package com.beltalia.emismobile.entities.referral.detail

import com.beltalia.emismobile.entities.EpisodeDischargeEntity

data class ReferralStatusPostBody(
    @Transient
    val patientId: Int,
    @Transient
    val referralGuid: String?,
    @Transient
    val patientGuid: String?,
    @Transient
    val referralId: Int,
    @Transient
    val slotId: Int,
    val careEpisodeGuid: String?,
    val currentStatus: String,
    val episodeDischargeEntity: EpisodeDischargeEntity?,
    val previousStatus: String
)
