/*
 * Reserves an appointment by passing the command input's post body to ReserveAppointmentSync, and
 * returns the reservation result as the result value.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.ReserveAppointmentPostBody
import com.beltalia.emismobile.entities.ReserveAppointmentResult
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.syncmanager.handlers.ReserveAppointmentSync

/**
 * Command to reserve an appointment for current patient
 */
class ReserveAppointmentCommand : ICommand<ReserveAppointmentPostBody?, ReserveAppointmentResult> {

    override fun Execute(commandContext: CommandContext<ReserveAppointmentPostBody?>?): CommandResult {
        val result = CommandResult()
        val task = ReserveAppointmentSync()
        val r: ReserveAppointmentResult? =
            commandContext?.input?.let { task.reserveAppointment(it) }
        if (r != null) {
            result.value = r
        }
        return result
    }
}
