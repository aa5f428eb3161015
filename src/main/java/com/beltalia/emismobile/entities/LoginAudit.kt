/*
 * Records one login attempt: who made it, whether it succeeded, how many attempts there were, its
 * LoginMode and a message.
 */
package com.beltalia.emismobile.entities

class LoginAudit {
    var userName: String? = null
    var ipAddress: String? = null
    var success: Boolean = false
    var attemptCount: Int = 0
    var loginMode: LoginMode? = null
    var message: String? = null

}
