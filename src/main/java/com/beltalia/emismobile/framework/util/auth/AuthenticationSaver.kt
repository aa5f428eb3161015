/*
 * Parses an access token, records it through the user service according to the login-attempt
 * count, and caches the resulting user for the session. It returns false only when there is no
 * token or the token does not parse.
 */
package com.beltalia.emismobile.framework.util.auth

import com.beltalia.emismobile.framework.service.ServiceFactory
import com.beltalia.emismobile.framework.util.UserSessionCache

object AuthenticationSaver {

    fun saveAuthentication(accessToken: String?, password: String?, siteOrganisationId: Int?, isSocialLogin: Boolean): Boolean {
        val authenticationParser = AuthenticationParser()
        val authenticationResponse = if (accessToken != null) {
            authenticationParser.parseAuthentication(accessToken, isSocialLogin)
        } else null

        if (authenticationResponse == null) {
            return false
        }

        val userService = ServiceFactory.createUserService()
        // A count of 0 stores the token directly. A positive count first looks up the user to fill
        // issuer, then saves with that count. A negative count saves nothing but still falls
        // through to caching the user.
        when (val accountType = userService.getLoginAttempts(authenticationResponse.accessToken, authenticationResponse.expiresIn)) {
            0 -> {
                userService.saveAuthenticationToken(authenticationResponse, password, siteOrganisationId)
            }
            else -> {
                if (accountType > 0) {
                    val user = userService.getUser(authenticationResponse.accessToken, authenticationResponse.expiresIn)
                    authenticationResponse.issuer = user.displayName
                    userService.saveAuthentication(
                        accountType,
                        authenticationResponse,
                        password,
                        siteOrganisationId
                    )
                }
            }
        }


        // Characters up to and including space are trimmed here, while the lookups above pass the
        // username untrimmed.
        val user = userService.getUser(authenticationResponse.accessToken?.trim { it <= ' ' }, authenticationResponse.expiresIn)
        UserSessionCache.setUser(user)

        // True is reached in all three count branches, including the negative one where nothing
        // was saved.
        return true
    }
}
