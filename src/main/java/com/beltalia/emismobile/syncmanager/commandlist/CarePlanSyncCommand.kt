/*
 * Loads the same application level task list that AppLevelSyncCommand uses and builds a handler
 * for every task. Only the handlers that are CarePlanSyncHandler are run: each is given the
 * patient and then isFinished is called on it.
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
import com.beltalia.emismobile.syncmanager.handlers.CarePlanSyncHandler
import com.beltalia.emismobile.syncmanager.handlers.SyncHandlerFactory
import com.google.gson.reflect.TypeToken

/**
 * Command of the sync command centre that runs the care plan sync handler for the given patient.
 */

class CarePlanSyncCommand<T> : ICommand<String, Boolean> {

    @Override
    override fun Execute(commandContext: CommandContext<String>?): CommandResult {
        val syncContext = SyncContext.ApplicationLevel
        val result = CommandResult()
        // The patient comes from the context's output. A null context, or output of another type,
        // makes the cast fail.
        val patient = commandContext?.output as PatientDetails
        val entityJson = AssetFileReader.readAssetFile(null, syncContext.value)
        val type = object : TypeToken<List<SyncTask>>() {}.type
        val handlerList: List<SyncTask> = JsonUtils.fromJson(entityJson, type)
        for (handlerDefinition in handlerList) {
            // A handler is created for every task, even though only care plan handlers are used.
            val handler = SyncHandlerFactory.createHandler(handlerDefinition)
            if (handler is CarePlanSyncHandler) {
                handler.patient = patient
                // With several care plan tasks, the result holds the last one's outcome; with
                // none, the result has no value.
                result.value = handler.isFinished()
            }
        }
        return result
    }

}
