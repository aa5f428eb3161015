/*
 * Saves patient details, taken from a command context's output, through the clinical record store.
 * The result never gets a value, so callers learn only that the call returned. A null context
 * skips the save.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider

/**
 * Command of the sync command centre that stores the given patient details.
 */

class AddPatientDetailsCommand : ICommand<String, PatientDetails> {

    @Override
    override fun Execute(commandContext: CommandContext<String>?): CommandResult {
        val result = CommandResult()
        if (commandContext != null) {
            // The details come from output, not input, and the cast fails when output holds
            // anything other than PatientDetails.
            val addSession = commandContext.output as PatientDetails
            SyncDataAccessProvider.createClinicalRecordStore().savePatient(addSession)
        }
        return result
    }

}
