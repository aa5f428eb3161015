/*
 * Holds the signed-in user as Gson maps it from JSON, with nested session, organisation config and
 * services objects attached to it. Several properties are aliases that read and write other
 * backing fields instead of storing their own. As a result, accessToken, sessionToken and deviceId
 * are one value, and lastLoginMode, loginMode and address are another. equals compares identity,
 * role and organisation fields plus the nested objects, but not tokens or timestamps.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class User {
    var userId: Int = 0

    @SerializedName("userName")
    var userName: String? = null

    @SerializedName("password")
    private var password: String? = null

    @SerializedName("cdb")
    var cdb: Int = 0

    @SerializedName("userInRoleId")
    var userInRoleId: Int = 0

    @SerializedName("userInRoleProfileId")
    var userInRoleProfileId: Int = 0

    @SerializedName("organisationGuid")
    var organisationGuid: String? = null

    var displayName: String? = null

    var email: String? = null

    var title: String? = null

    var address: String? = null

    var locale: String? = null

    var session: UserSession? = null

    var deviceId: String? = null

    var login: String? = null

    /**
     * JvmField exposes orgConfig to Java as a public field with no getter or setter.
     */
    @JvmField var orgConfig: OrgConfig? = null

    var services: UserServices? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("refresh_token_expires_in")
    var refreshTokenExpiresIn: Int? = null

    // The User table's login columns. AccessToken and LastLoginMode are the bearer token
    // (deviceId) and login mode (address) that getUser reads them into.
    var accessToken: String?
        get() = deviceId
        set(value) { deviceId = value }
    var accessTokenExpiryTime: String? = null
    var currentLogin: String? = null
    var lastLoginMode: String?
        get() = address
        set(value) { address = value }
    var lastLogin: String? = null
    var lastOnlineLogin: String? = null
    var lastSync: String? = null

    // Other names the screens read for the same values.
    val id: Int get() = userId
    /**
     * Writing loginMode goes through lastLoginMode to address, so all three change together; for
     * example, after loginMode is set to a mode string, address returns that same string.
     */
    var loginMode: String?
        get() = lastLoginMode
        set(value) { lastLoginMode = value }
    /**
     * The token uses the same chain: sessionToken writes accessToken, which writes deviceId.
     */
    var sessionToken: String?
        get() = accessToken
        set(value) { accessToken = value }
    var userSession: UserSession?
        get() = session
        set(value) { session = value }

    @SerializedName("requiresSync")
    private var requiresSync: Boolean = false

    /**
     * login is compared ignoring case, so logins that differ only in case match, and two null
     * logins count as equal. Every other field uses plain equality, which for session, orgConfig
     * and services means their own equals.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is User) {
            return false
        }
        if (this.cdb != obj.cdb) {
            return false
        }
        if (this.userName != obj.userName) {
            return false
        }
        if (this.userInRoleId != obj.userInRoleId) {
            return false
        }
        if (this.userInRoleProfileId != obj.userInRoleProfileId) {
            return false
        }
        if (this.organisationGuid != obj.organisationGuid) {
            return false
        }
        if (this.session != obj.session) {
            return false
        }
        if (!this.login.equals(obj.login, ignoreCase = true)) {
            return false
        }
        if (this.orgConfig != obj.orgConfig) {
            return false
        }
        if (this.services != obj.services) {
            return false
        }
        return true
    }
}
