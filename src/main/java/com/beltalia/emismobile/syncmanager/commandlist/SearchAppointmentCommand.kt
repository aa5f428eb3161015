/*
 * Searches appointments by passing the command input to AppointmentSearchSync and returns the
 * search result as the result value.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.AppointmentSearchParam
import com.beltalia.emismobile.entities.AppointmentSearchResult
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.syncmanager.handlers.AppointmentSearchSync

/**
 * Command to perform an appointment search
 */
class SearchAppointmentCommand : ICommand<AppointmentSearchParam?, AppointmentSearchResult> {
    override fun Execute(commandContext: CommandContext<AppointmentSearchParam?>?): CommandResult {
        val result = CommandResult()

        val task = AppointmentSearchSync()
        val rs: AppointmentSearchResult? =
            task.searchAppointments(commandContext?.input)
        if (rs != null) {
            result.value = rs
        }
        return result
    }
}
