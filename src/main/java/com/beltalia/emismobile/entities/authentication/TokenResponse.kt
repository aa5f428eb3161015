/*
 * Gson fills an instance from a token JSON reply by the @SerializedName keys, setting private
 * fields through reflection. Only accessToken, refreshToken and refreshTokenExpiresIn have public
 * accessors, so only those three can be read from outside; any key missing from the reply leaves
 * its field null.
 */
package com.beltalia.emismobile.entities.authentication

import com.google.gson.annotations.SerializedName

class TokenResponse {

    @SerializedName("not_before")
    private var notBefore: Int? = null

    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("expires_in")
    private var expiresIn: Int? = null

    @SerializedName("expires_on")
    private var expiresOn: Int? = null

    @SerializedName("resource")
    private var resource: String? = null

    @SerializedName("token_type")
    private var tokenType: String? = null

    @SerializedName("profile_info")
    private var profileInfo: String? = null

    @SerializedName("scope")
    private var scope: String? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("refresh_token_expires_in")
    var refreshTokenExpiresIn: Int? = null
}
