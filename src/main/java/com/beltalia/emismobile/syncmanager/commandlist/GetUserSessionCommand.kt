/*
 * Starts the user session sync by running a UserSessionSyncHandler that has the caller's listener
 * attached.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommandWithListener
import com.beltalia.emismobile.syncmanager.handlers.UserSessionSyncHandler

class GetUserSessionCommand : ICommandWithListener<Void,Void> {
    override fun ExecuteWithListener(commandContext: CommandContext<Void>?, listener: CommandListener?): CommandResult? {

        val task = UserSessionSyncHandler()
        task.setListener(listener)
        // The listener is attached first so the handler has it while isFinished runs. The Boolean
        // outcome is dropped, and the command returns null.
        task.isFinished()
        return null
    }
}
