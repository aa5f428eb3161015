/*
 * Holds role, name, emisWebUsername and exp values, read as nullable strings from an
 * authentication payload.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class AuthenticationPayload {
    @SerializedName("role")
    var role: String? = null
    @SerializedName("name")
    var name: String? = null
    @SerializedName("emisWebUsername")
    var emisWebUsername: String? = null
    @SerializedName("exp")
    var exp: String? = null
}
