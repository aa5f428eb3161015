/*
 * Gson-mapped holder for a responsible team's display name and team id, both nullable.
 */
package com.beltalia.emismobile.entities.careplan

import com.google.gson.annotations.SerializedName

data class ResponsibleTeam(@SerializedName("DisplayName") @JvmField var displayName: String? = null,
                           @SerializedName("TeamId") @JvmField var teamId: Int? = null)
