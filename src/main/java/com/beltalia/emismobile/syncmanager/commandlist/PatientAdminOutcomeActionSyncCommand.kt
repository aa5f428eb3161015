/*
 * Runs the admin-outcome sync for one patient. It loads the application-level SyncTask list from
 * assets and builds a handler for each task. Only the PatientAdminOutcomesSyncHandler ones run,
 * each given the patient's internal id. The patient is taken from the context's output, not its
 * input.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.PatientAdminOutcomesSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandlerFactory
import com.google.gson.reflect.TypeToken

/**
 * Command to sync Admin outcome for a patient
 */
class PatientAdminOutcomeActionSyncCommand<T> : ICommand<String, Boolean> {
    override fun Execute(commandContext: CommandContext<String>?): CommandResult {
        val syncContext = SyncContext.ApplicationLevel
        val result = CommandResult()
        // The cast requires output to be a non-null PatientDetails. A null context or output
        // throws here, before any asset is read.
        val details = commandContext?.output as PatientDetails

        val json = AssetFileReader.readAssetFile(null, fileName = syncContext.value)
        val syncTasks = JsonUtils.fromJson<List<SyncTask>>(json, PatientAdminOutcomeActionSyncCommand.AdminOutcomeEntryListType().type)
        for (task in syncTasks)            {
            val handler = SyncHandlerFactory.createHandler(task)
            if (handler is PatientAdminOutcomesSyncHandler) {
                handler.patientId = details.internalId
                // If several tasks yield this handler type, the last one's outcome is the value
                // returned. If none do, the value is left unset.
                result.value = handler.isFinished()
            }
        }

        return result

    }

    /**
     * Subclassing TypeToken keeps the List<SyncTask> element type at runtime, so Gson builds
     * SyncTask objects instead of plain maps.
     */
    class AdminOutcomeEntryListType : TypeToken<List<SyncTask>>()
}
