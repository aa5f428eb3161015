/*
 * Starts the organisation configuration sync by running an OrgConfigSyncHandler that has the
 * caller's listener attached.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommandWithListener
import com.beltalia.emismobile.syncmanager.handlers.OrgConfigSyncHandler

/***
 * Command to get Organisation configuration
 */
class GetOrgConfigCommand : ICommandWithListener<Void,Void> {
    override fun ExecuteWithListener(commandContext: CommandContext<Void>?, listener: CommandListener?): CommandResult? {
        val task = OrgConfigSyncHandler()
        task.setListener(listener)
        // The listener must be set before isFinished runs the handler. The Boolean that isFinished
        // returns is dropped, and the method returns null rather than a CommandResult.
        task.isFinished()
        return null
    }
}
