package com.beltalia.emismobile.framework.session

/**
 * Process-wide flags of the signed-in session: a re-login has been asked for (the login screen
 * shows the login form again on resume) and the session data has been cleared.
 */
object SessionState {
    var reloginRequired: Boolean = false
    var sessionCleared: Boolean = false
}
