/*
 * Plain holder of per-command options, all starting at zero, false or null.
 */
package com.beltalia.emismobile.framework.commandcentre.response

class CommandSettings {
    var timeoutSeconds: Int = 0
    var retryCount: Int = 0
    var useCache: Boolean = false
    var requireAuth: Boolean = false
    var tag: String?=null
}
