/*
 * Inserts a slot, taken from the command context's output, into the appointment slot store. A null
 * context does nothing, and in either case the result is returned with no value set.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider

/**
 * Command of the sync command centre that stores the given slot.
 */

class AddSlotCommand : ICommand<String, Slot> {

    @Override
    override fun Execute(commandContext: CommandContext<String>?): CommandResult {
        val result = CommandResult()
        if (commandContext != null) {
            // Output must hold a Slot, or this cast fails.
            val addSlot = commandContext.output as Slot
            SyncDataAccessProvider.createAppointmentSlotStore().insertSlot(addSlot)
        }
        return result
    }

}
