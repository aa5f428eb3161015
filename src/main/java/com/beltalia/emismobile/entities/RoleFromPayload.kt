/*
 * Maps a role entry read by Gson, binding PascalCase JSON keys to camelCase properties; a numeric
 * key that is absent leaves its property at 0.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class RoleFromPayload {
    @SerializedName("UserInRoleId")
    var userInRoleId = 0
    @SerializedName("UserInRoleRoleProfileId")
    var userInRoleRoleProfileId = 0
    @SerializedName("OrganisationGuid")
    var organisationGuid: String? = null
    @SerializedName("Password")
    var password: String? = null
    @SerializedName("Cdb")
    var cdb = 0
}
