/*
 * Gson-mapped holder for a responsible person's display name and user-in-role GUID and id; all
 * fields are private and non-null.
 */
package com.beltalia.emismobile.entities.careplan

import com.google.gson.annotations.SerializedName

data class ResponsiblePerson(@SerializedName("DisplayName") private val displayName: String,
                             @SerializedName("UserInRoleGuid") private val userInRoleGuid: String,
                             @SerializedName("UserInRoleId") private val userInRoleId: Int)
