/*
 * Turns a three-part, dot-separated access token into an AuthenticationResponse. It decodes the
 * token's middle segment as JSON, then decodes that payload's role field as a second JSON object.
 * Claims are copied into response fields by position rather than by name: for example, the
 * username lands in accessToken, and expiry lands in tenantId.
 */
package com.beltalia.emismobile.framework.util.auth

import com.beltalia.emismobile.entities.AuthenticationPayload
import com.beltalia.emismobile.entities.AuthenticationResponse
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.RoleFromPayload
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.google.gson.reflect.TypeToken

class AuthenticationParser {

    /**
     * Reassigned on every call, so an instance keeps only the most recent result and should not be
     * shared across concurrent parses.
     */
    private var response: AuthenticationResponse? = null

    fun parseAuthentication(
        accessToken: String, isSocialLogin: Boolean
    ): AuthenticationResponse? {
        val jwtParts = accessToken.split(".")

        // Only exactly three segments pass; "a.b" or "a.b.c.d" returns null before anything is
        // decoded or stored.
        if (jwtParts.size != 3) {
            return null
        }

        response = AuthenticationResponse()
        response?.refreshToken = accessToken
        response?.idToken = LoginMode.ONLINE.name

        if (!isSocialLogin) {
            // Only non-social logins get the current local time, and the same value is written to
            // both fields.
            var timestamp = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss")
            response?.audience = timestamp
            response?.deviceId = timestamp
        }

        var payload = StringCodec.decodeToString(jwtParts[1])
        var authenticationPayload = JsonUtils.fromJson(
            payload,
            object : TypeToken<AuthenticationPayload>() {

            }.type
        ) as AuthenticationPayload
        // The role claim is itself an encoded JSON string, so it goes through the same
        // decode-then-parse step a second time.
        var userDetails = StringCodec.decodeToString(authenticationPayload.role)
        var roleFromPayload = JsonUtils.fromJson(
            userDetails,
            object : TypeToken<RoleFromPayload>() {

            }.type
        ) as RoleFromPayload

        // Falls back to the name claim when the username claim is null.
        response?.accessToken = authenticationPayload.emisWebUsername ?: authenticationPayload.name
        response?.tenantId = authenticationPayload.exp
        response?.scope = roleFromPayload.organisationGuid
        response?.userId = roleFromPayload.userInRoleId
        response?.sessionId = roleFromPayload.userInRoleRoleProfileId
        response?.expiresIn = roleFromPayload.cdb
        response?.tokenType = roleFromPayload.password

        return response
    }
}
