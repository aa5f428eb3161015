/*
 * Gson-mapped holder for a clinician's display name and user-in-role identifiers; every field is
 * nullable, so keys missing from the JSON stay null.
 */
package com.beltalia.emismobile.entities.careplan

import com.google.gson.annotations.SerializedName

data class NamedClinician(@SerializedName("DisplayName") @JvmField var displayName: String? = null,
                          @SerializedName("UserInRoleGuid") @JvmField var userInRoleGuid: String? = null,
                          @SerializedName("UserInRoleId") @JvmField var userInRoleId: Int? = null)
