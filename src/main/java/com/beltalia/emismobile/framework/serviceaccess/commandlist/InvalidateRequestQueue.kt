/*
 * Command that drops the request queue held by TokenHttpClient by setting it to null.
 */
package com.beltalia.emismobile.framework.serviceaccess.commandlist

import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.framework.serviceaccess.auth.TokenHttpClient

internal class InvalidateRequestQueue : ICommand<Any?, Any?> {

    /**
     * The method where the work gets done for a command.
     */
    override fun Execute(context: CommandContext<Any?>?): CommandResult? {
        TokenHttpClient.setRequestQueue(null)
        // The context is never read and the result is always null, so callers get nothing back
        // whatever they pass in.
        return null
    }
}
