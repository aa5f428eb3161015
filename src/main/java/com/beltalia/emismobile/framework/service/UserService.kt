/*
 * Contract for user data access: looking up a user, saving an authentication response or token,
 * and reading the login attempt count, each keyed by username and site uid.
 */
package com.beltalia.emismobile.framework.service

import com.beltalia.emismobile.entities.AuthenticationResponse
import com.beltalia.emismobile.entities.User

interface UserService {
    fun getUser(username: String?, siteUid: Int): User
    fun saveAuthentication(saveAction: Int, response: AuthenticationResponse?, username: String?, siteUid: Int?): Int?
    fun saveAuthenticationToken(response: AuthenticationResponse?, username: String?, siteUid: Int?): Int?
    fun getLoginAttempts(username: String?, siteUid: Int): Int
}
