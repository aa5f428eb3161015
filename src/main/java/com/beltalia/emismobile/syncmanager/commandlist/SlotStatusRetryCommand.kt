/*
 * Retries the slot status sync. It reads the SyncTask list named by SyncContext.SlotStatusSync
 * from assets and runs a handler per task in file order, with the caller's CommandSettings and
 * listener. A failed task blocks later tasks whose types are in its handlersToSkipOnFailure. Any
 * failure returns false and logs one analytics event.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommandWithListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.SyncHandlerFactory
import com.google.gson.reflect.TypeToken

/***
 * Command to retry the slot status sync.
 */
class SlotStatusRetryCommand : ICommandWithListener<CommandSettings?, Boolean> {
    /**
     * Keeps the List<SyncTask> type for Gson at runtime so the asset parses into SyncTask objects.
     */
    class SlotStatusRetryEntryListType : TypeToken<List<SyncTask>>()

    override fun ExecuteWithListener(commandContext: CommandContext<CommandSettings?>?, listener: CommandListener?): CommandResult {
        val syncContext = SyncContext.SlotStatusSync
        val result = CommandResult()
        val json = AssetFileReader.readAssetFile(null, fileName = syncContext.value)
        val syncTasks = JsonUtils.fromJson<List<SyncTask>>(json, SlotStatusRetryEntryListType().type)

        /**
         * Stays true for an empty list, or when every handler run finishes.
         */
        var isSyncComplete = true
        //Maintain list of failure handlers to skip
        val failedHandlerTypes : HashSet<HandlerType> = HashSet<HandlerType>()

        for (task in syncTasks) {
            // Skipping only reaches forward. For example, if A fails with skip list [C], then B
            // runs but C does not, and the result is false.
            if(!failedHandlerTypes.contains(task.handlerType)) {
                val handler = SyncHandlerFactory.createHandler(task)
                // A null handler from the factory neither runs nor counts as a failure.
                if (handler != null) {
                    handler.setCommandSettings(commandContext?.input)
                    handler.setListener(listener)

                    // isFinished runs the handler. On false, this task's skip list joins the
                    // blocked types for the remaining tasks.
                    if (!handler.isFinished()){
                        isSyncComplete = false
                        val failureHandlerTypes = task.handlersToSkipOnFailure
                        if (failureHandlerTypes != null) {
                            failedHandlerTypes.addAll(failureHandlerTypes)
                        }
                    }
                }
            }
        }

        /**
         * The event uses the same category, label and message as the patient-level sync commands.
         */
        if (!isSyncComplete) {
            AnalyticsHelper.trackContentSelected(
                "Sync",
                "PatientLevelSync",
                AppUtils.getStringResource(SyncResources.SyncMessages.PATIENT_SYNC_FAILED)
            )
        }

        result.value = isSyncComplete
        return result
    }
}
