/*
 * Holds a care episode's GUID and numeric id, as read from JSON by Gson.
 */
package com.beltalia.emismobile.entities.referral.detail

import com.google.gson.annotations.SerializedName

data class LinkedCareEpisode(
    @SerializedName("episodeGuid")
    var episodeGuid: String,
    @SerializedName("episodeId")
    var episodeId: Int
)
