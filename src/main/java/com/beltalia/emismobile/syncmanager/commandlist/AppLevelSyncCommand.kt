/*
 * Reads the application level task list from an asset file, turns it into SyncTask entries and
 * runs them in file order through handlers built by SyncHandlerFactory. Each handler gets the
 * command settings and the listener before isFinished is called. When a handler does not finish,
 * the shared result flag turns false and that task's handlersToSkipOnFailure go into an exclusion
 * set. Later tasks are checked against that set, so a failure skips only tasks listed after the
 * failing one. The handler named by ResourceConstants.syncHandlerName runs only while
 * AppUtils.isSyncDue() is true.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommandWithListener
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.entities.HandlerType
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.SyncHandlerFactory
import com.google.gson.reflect.TypeToken

/**
 * Command of the sync command centre that runs the application level sync handlers,
 * skipping the handlers excluded by an earlier failure.
 */

class AppLevelSyncCommand : ICommandWithListener<CommandSettings, Boolean> {
    /**
     * Overall outcome. It is set to false by any failing handler and nothing in this class sets it
     * back to true, so a reused instance keeps reporting false after one failure.
     */
    var result = true

    @Override
    override fun ExecuteWithListener(commandContext: CommandContext<CommandSettings>?, listener: CommandListener?): CommandResult {
        val syncContext = SyncContext.ApplicationLevel
        val commandResult = CommandResult()

        val entityJson = AssetFileReader.readAssetFile(null, syncContext.value)
        val type = object : TypeToken<List<SyncTask>>() {}.type
        val handlerList: List<SyncTask> = JsonUtils.fromJson(entityJson, type)

        val handlerExclusionList = HashSet<HandlerType>()
        for (handlerDefinition in handlerList) {
            // Exclusion is by handler type, so every later task of an excluded type is passed
            // over, not just the first one.
            if (handlerExclusionList.contains(handlerDefinition.handlerType))
                continue

            if (handlerDefinition.handlerType?.name == ResourceConstants.syncHandlerName) {
                // When the sync is not due, the task is simply skipped: result stays unchanged and
                // nothing is excluded.
                if (AppUtils.isSyncDue())
                    onExecute(handlerDefinition, commandContext, listener, handlerExclusionList)

            } else {
                onExecute(handlerDefinition, commandContext, listener, handlerExclusionList)
            }
        }
        // Example: tasks A, B and C, where A fails and lists C to skip, give false here; B still
        // runs and C is passed over.
        commandResult.value = result
        return commandResult
    }

    private fun onExecute(handlerDefinition: SyncTask, commandContext: CommandContext<CommandSettings>?, listener: CommandListener?, handlerExclusionList: HashSet<HandlerType>) {
        val handler = SyncHandlerFactory.createHandler(handlerDefinition)

        // A null handler from the factory is skipped and does not change result.
        handler?.let {
            it.setCommandSettings(commandContext?.input)
            it.setListener(listener)
            // isFinished is called once per task. For handlers such as the referral poster, this
            // call is what does the work.
            if (!it.isFinished()) {
                result = false

                //Adding all the skipped handlers to exclusion list
                val handlersToSkip = handlerDefinition.handlersToSkipOnFailure
                if (handlersToSkip != null) {
                    handlerExclusionList.addAll(handlersToSkip)
                }
            }
        }
    }

}
