/*
 * Command that clears the ServiceClient singleton instance by setting it to null.
 */
package com.beltalia.emismobile.framework.serviceaccess.commandlist

import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient

internal class InvalidateRouterCache : ICommand<Any?, Any?> {

    /**
     * The method where the work gets done for a command.
     */
    override fun Execute(context: CommandContext<Any?>?): CommandResult? {
        ServiceClient.setInstance(null)
        // The context is ignored and the result is always null, so the return value does not show
        // whether anything was cleared.
        return null
    }
}
