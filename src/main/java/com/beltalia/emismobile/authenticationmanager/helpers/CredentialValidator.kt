/*
 * Checks a login by hashing the trimmed, lower-cased user name and trimmed password, then asking
 * the authentication store for a matching user id at that site.
 */
package com.beltalia.emismobile.authenticationmanager.helpers

import com.beltalia.emismobile.authenticationmanager.data.AuthenticationDaoFactory
import com.beltalia.emismobile.framework.cryptography.Hasher
import java.util.Locale

object CredentialValidator {
    @JvmStatic
    fun validateCredentials(userName: String, password: String, siteId: Int): Boolean
    {
        // Stored credentials are hashed as "username|password"
        val combinedString = userName.lowercase(Locale.getDefault()).trim { it <= ' ' } + "|" +
                password.trim { it <= ' ' }

        val password = Hasher.sha1Base64(combinedString)

        val dao = AuthenticationDaoFactory.dao
        val userId: Int = if (password != null) dao.getUserIdByCredentials(userName, password, siteId) else -1

        // Any positive id is a match; the -1 used for a null hash fails.
        return (userId > 0)
    }
}
