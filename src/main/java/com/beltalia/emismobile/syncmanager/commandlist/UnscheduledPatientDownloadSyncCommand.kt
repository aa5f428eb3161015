/*
 * Downloads an unscheduled patient's details through PatientDownloadSync and returns them as the
 * result value.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.syncmanager.handlers.PatientDownloadSync

/**
 * Command to perform patient download for unscheduled patient
 * @see PatientDownloadSync
 */
class UnscheduledPatientDownloadSyncCommand : ICommand<String?, PatientDetails?> {
    override fun Execute(commandContext: CommandContext<String?>?): CommandResult {
        val result = CommandResult()
        val patientDownloadSync = PatientDownloadSync()
        // The String passed on is the context's output, not its input. The value is set even when
        // download returns null, so a failed download yields an explicit null value.
        val details: PatientDetails? = patientDownloadSync.download(commandContext?.output)
        result.value = details
        return result
    }
}
