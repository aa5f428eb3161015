package com.beltalia.emismobile.entities.usersession

/**
 * The details of a session-error issue; message may itself hold JSON with its own message.
 */
class Details {
    var message: String? = null
}
