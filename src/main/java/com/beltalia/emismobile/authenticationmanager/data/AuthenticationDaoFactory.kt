/*
 * Hands out a new AuthenticationDataAccess on every read of dao.
 */
package com.beltalia.emismobile.authenticationmanager.data

object AuthenticationDaoFactory {
    @JvmStatic
    val dao: AuthenticationDao
        get() = AuthenticationDataAccess()
}
