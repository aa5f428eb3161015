/*
 * Searches for a patient with the string array from the command input, through PatientSearchTask,
 * and returns the PatientDetails found as the result value.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.syncmanager.handlers.PatientSearchTask

/**
 * Command to perform a patient search
 */
class PatientSearchCommand : ICommand<Array<String?>?, PatientDetails> {
    override fun Execute(commandContext: CommandContext<Array<String?>?>?): CommandResult {
        val patientResult = CommandResult()
        // Without input no search runs. A null input or a null search result leaves the value
        // unset.
        val result = commandContext?.input?.let { PatientSearchTask().searchPatient(it) }
        if (result != null) {
            patientResult.value = result
        }
        return patientResult
    }
}
