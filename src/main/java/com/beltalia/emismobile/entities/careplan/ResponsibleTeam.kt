package com.beltalia.emismobile.entities.careplan

import com.google.gson.annotations.SerializedName

/**
 * The defaults leave each field null when its JSON key is absent.
 */
data class ResponsibleTeam(@SerializedName("DisplayName") var displayName: String? = null,
                           @SerializedName("TeamId") var teamId: Int? = null)
