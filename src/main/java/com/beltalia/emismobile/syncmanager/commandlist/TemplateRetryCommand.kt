/*
 * Retries the template sync. It reads the application-level SyncTask list from assets and runs
 * only the handlers that are TemplateSyncHandler, each with the caller's CommandSettings as its
 * request. The result is true only when every template handler that runs finishes. No analytics
 * event is sent and no listener is passed to the handlers.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommandWithListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.SyncHandlerFactory
import com.beltalia.emismobile.syncmanager.handlers.TemplateSyncHandler
import com.google.gson.reflect.TypeToken

class TemplateRetryCommand : ICommandWithListener<CommandSettings?, Boolean> {
    /**
     * Lets Gson build SyncTask objects by keeping the list's element type at runtime.
     */
    class TemplateRetryEntryListType : TypeToken<List<SyncTask>>()

    override fun ExecuteWithListener(
        commandContext: CommandContext<CommandSettings?>?,
        listener: CommandListener?): CommandResult {
        val syncContext = SyncContext.ApplicationLevel
        val result = CommandResult()
        val json = AssetFileReader.readAssetFile(null, fileName = syncContext.value)
        val syncTasks =
            JsonUtils.fromJson<List<SyncTask>>(json, TemplateRetryEntryListType().type)

        /**
         * Stays true if the list holds no template handler, or if every one finishes.
         */
        var isSyncComplete = true
        val failedHandlerTypes: HashSet<HandlerType> = HashSet<HandlerType>()

        for (task in syncTasks) {
            if (!failedHandlerTypes.contains(task.handlerType)) {
                val syncHandler = SyncHandlerFactory.createHandler(task)
                if (syncHandler != null) {
                    // Every other handler the factory builds is dropped without running.
                    if(syncHandler is TemplateSyncHandler) {
                        syncHandler.request = commandContext?.input
                        // isFinished runs the handler with the request already set. False marks
                        // the retry incomplete, but later template tasks still run.
                        if (!syncHandler.isFinished()) {
                            isSyncComplete = false
                        }
                    }
                }
            }
        }

        result.value = isSyncComplete
        return result
    }
}
