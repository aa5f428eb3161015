/*
 * Holds the tokens, ids and metadata returned by authentication, with sessionToken as a second
 * name for accessToken. Equality compares most fields and ignores case for strings.
 */
package com.beltalia.emismobile.entities

class AuthenticationResponse {
    var deviceId: String? = null
    var tenantId: String? = null
    var accessToken: String? = null
    var tokenType: String? = null
    var expiresIn: Int = 0
    var refreshToken: String? = null
    var scope: String? = null
    var userId: Int = 0
    var sessionId: Int = 0
    var issuer: String? = null
    var audience: String? = null
    var subject: String? = null
    var idToken: String? = null
    var loginMode: String? = null
    var loginDateTime: String? = null

    // An offline login hands the stored access token on under this name.
    var sessionToken: String?
        get() = accessToken
        set(value) { accessToken = value }

    /**
     * Leaves out loginMode and loginDateTime; sessionToken is covered through accessToken, since
     * both read the same field.
     */
    override fun equals(other: Any?): Boolean {
        if (other is AuthenticationResponse) {
            // Kotlin's String?.equals with ignoreCase true treats two nulls as equal and a null
            // against a value as unequal, so null matches null and "Bearer" matches "bearer".
            if (!this.accessToken.equals(other.accessToken, true)) {
                return false
            }
            if (!this.tokenType.equals(other.tokenType, true)) {
                return false
            }
            // Int fields are compared exactly, so any difference in expiresIn, userId or sessionId
            // makes the objects unequal.
            if (this.expiresIn != other.expiresIn) {
                return false
            }
            if (!this.refreshToken.equals(other.refreshToken, true)) {
                return false
            }
            if (!this.scope.equals(other.scope, true)) {
                return false
            }
            if (this.userId != other.userId) {
                return false
            }
            if (this.sessionId != other.sessionId) {
                return false
            }
            if (!this.issuer.equals(other.issuer, true)) {
                return false
            }
            if (!this.audience.equals(other.audience, true)) {
                return false
            }
            if (!this.subject.equals(other.subject, true)) {
                return false
            }
            if (!this.idToken.equals(other.idToken, true)) {
                return false
            }
            if (!this.deviceId.equals(other.deviceId, true)) {
                return false
            }
            if (!this.tenantId.equals(other.tenantId, true)) {
                return false
            }

            // Reached only after every compared field has matched.
            return true
        } else {
            return false
        }
    }
}
