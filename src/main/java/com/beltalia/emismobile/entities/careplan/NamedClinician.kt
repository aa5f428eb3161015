package com.beltalia.emismobile.entities.careplan

import com.google.gson.annotations.SerializedName

/**
 * Gson-only model; the null defaults leave any field null when its JSON key is absent.
 */
data class NamedClinician(@SerializedName("DisplayName") var displayName: String? = null,
                          @SerializedName("UserInRoleGuid") var userInRoleGuid: String? = null,
                          @SerializedName("UserInRoleId") var userInRoleId: Int? = null)
