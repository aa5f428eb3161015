/*
 * Loads a stored user by name and site for offline sign-in, marks its address field with the
 * offline login mode name, and makes it the cached session user.
 */
package com.beltalia.emismobile.authenticationmanager.helpers

import com.beltalia.emismobile.authenticationmanager.data.AuthenticationDaoFactory
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.util.UserSessionCache

object OfflineUserFactory {
    @JvmStatic
    fun createOfflineUser(userName: String, siteId: Int): User {
        val user: User = AuthenticationDaoFactory.dao.getUserByName(userName, siteId)!!
        user.address = LoginMode.OFFLINE.name
        UserSessionCache.user = user
        return user
    }
}
