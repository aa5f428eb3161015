/*
 * Runs the patient-level down-sync. It reads the SyncTask list named by
 * SyncContext.PatientLevelDownSync from assets and runs a handler for each task in file order,
 * passing the caller's CommandSettings. Both interface entry points lead into the one private
 * execute; Execute passes no listener. A failing task can block later tasks whose types are in its
 * handlersToSkipOnFailure. Any failure makes the result false and sends one analytics event.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandListener
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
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
 * This will synchronize the data for selected patient.
 */
class PatientLevelDownSyncCommand : ICommand<Any?, Any>,
    ICommandWithListener<CommandSettings?, Boolean> {
    override fun ExecuteWithListener(commandContext: CommandContext<CommandSettings?>?, listener: CommandListener?): CommandResult {
        return execute(commandContext, listener)
    }

    override fun Execute(commandContext: CommandContext<Any?>?): CommandResult {
        // The cast is unchecked because generics are erased, so the input must really be a
        // CommandSettings or null.
        return execute(commandContext as CommandContext<CommandSettings?>?, null)
    }

    private fun execute(commandContext: CommandContext<CommandSettings?>?, listener: CommandListener?): CommandResult {
        val syncContext = SyncContext.PatientLevelDownSync
        val result = CommandResult()
        val json = AssetFileReader.readAssetFile(null, fileName = syncContext.value)
        val syncTasks = JsonUtils.fromJson<List<SyncTask>>(json, PatientLevelDownEntryListType().type)

        //Maintain list of failure handlers to skip
        val failedHandlerTypes : HashSet<HandlerType> = HashSet<HandlerType>()

        // Starts true, so an empty task list reports success. So does a list where every handler
        // is null or skipped.
        var isSyncComplete = true
          for (task in syncTasks) {
              // Only tasks later in the list can be skipped, because a type enters the set only
              // after an earlier task fails. For example, with tasks A (skip [B]), B and C: A
              // fails, B is not run, C still runs, and the result is false.
              if(!failedHandlerTypes.contains(task.handlerType)) {
                  val handler = SyncHandlerFactory.createHandler(task)
                  // A task for which the factory yields no handler is ignored and does not count
                  // as a failure.
                  if (handler != null) {
                      handler.setCommandSettings(commandContext?.input)
                      // The listener is set only when one is given, so the Execute path never
                      // calls setListener.
                      if (listener != null) {
                          handler.setListener(listener)
                      }

                      // isFinished runs the handler. False marks the whole sync incomplete and
                      // adds this task's skip list, if it has one, to the blocked types.
                      if (!handler.isFinished()){
                          val failureHandlerTypes = task.handlersToSkipOnFailure
                          if (failureHandlerTypes != null) {
                              failedHandlerTypes.addAll(failureHandlerTypes)
                          }
                          isSyncComplete = false
                      }
                  }
              }
        }
        // One event is sent however many tasks failed. The label and message are the same ones
        // PatientLevelSyncCommand uses.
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

    class PatientLevelDownEntryListType : TypeToken<List<SyncTask>>()
}
