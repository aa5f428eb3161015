/*
 * Runs the patient data sync for one patient. It loads the application-level SyncTask list from
 * assets, builds a handler per task, and runs only the PatientDataSyncHandler ones. The patient is
 * read from the context's output, not its input.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.PatientDataSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandlerFactory
import com.google.gson.reflect.TypeToken

class ReferralDetailSyncCommand<T>() : ICommand<String?, Boolean> {
    class ReferralDetailEntryListType : TypeToken<List<SyncTask>>()

    override fun Execute(commandContext: CommandContext<String?>?): CommandResult {
        val syncContext = SyncContext.ApplicationLevel
        val result = CommandResult()
        /**
         * The cast needs a non-null PatientDetails in output. A null context or output throws
         * before the asset is read.
         */
        val details = commandContext?.output as PatientDetails

        val json = AssetFileReader.readAssetFile(null, fileName = syncContext.value)
        val syncTasks = JsonUtils.fromJson<List<SyncTask>>(json, ReferralDetailEntryListType().type)
        for (task in syncTasks) {
            val handler = SyncHandlerFactory.createHandler(task)
            if (handler is PatientDataSyncHandler) {
                // Each matching handler gets its own new CommandSettings holding the patient's
                // internalId.
                val commandSettings = CommandSettings()
                commandSettings.timeoutSeconds = details.internalId
                handler.setCommandSettings(commandSettings)
                // With several matching tasks, the last handler's outcome is the value returned.
                // With none, the value stays unset.
                result.value = handler.isFinished()
            }
        }
        return result
    }
}
