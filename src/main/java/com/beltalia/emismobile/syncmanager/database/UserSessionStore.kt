package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.UserSession

/**
 * Interface for user session storage.
 * Saves user session data and reads the count of stored sessions.
 */
interface UserSessionStore {
    /**
     * The count is non-null, so zero rather than null means no stored sessions.
     */
    val userSessionCount: Int
    fun saveUserSession(userSession: UserSession?):Int?
}
