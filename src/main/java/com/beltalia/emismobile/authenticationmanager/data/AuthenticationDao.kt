/*
 * Declares the storage operations around login: resolving a user by credentials or by name for a
 * given cdb, recording login audits and usage counts, and exposing the service and CDB-cache lists
 * as read-only properties.
 */
package com.beltalia.emismobile.authenticationmanager.data

import com.beltalia.emismobile.entities.CDBCache
import com.beltalia.emismobile.entities.LoginAudit
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserServices

interface AuthenticationDao {
    fun getUserIdByCredentials(userName: String?, password: String?, cdb: Int): Int
    fun getUserByName(userName: String?, cdb: Int): User?
    fun saveCdbCache(cdbCache: CDBCache): Int?
    fun insertLoginAudit(loginAudit: LoginAudit): Int?
    fun recordFrequentUserService(userServices: UserServices): Int?
    fun updateSelectedUserService(selectedUserService: String): Int?
    fun hasCertificate(): Boolean
    val userServices: ArrayList<UserServices>
    val frequentUserServices: ArrayList<UserServices>
    val cdbCaches: ArrayList<CDBCache>

}
