/*
 * Looks up a stored appointment session by two column values taken from the session. It inserts
 * the session only when that lookup returns 0, so repeated calls with the same values reuse the
 * stored id. Execute takes the session from the context's output and puts the id in the result; a
 * null context gives a result with no value.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.AppointmentSession
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.syncmanager.database.AppointmentSlotStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider

/**
 * Command of the sync command centre that stores an appointment session unless it is
 * already stored, and returns the session's id.
 */

class AddAppointmentSessionCommand : ICommand<String, Int> {

    @Override
    override fun Execute(commandContext: CommandContext<String>?): CommandResult {
        val result = CommandResult()
        if (commandContext != null) {
            // The session is read from output, not input, and the cast fails when output does not
            // hold an AppointmentSession.
            val addSession = commandContext.output as AppointmentSession
            var sessionId: Int? = checkIsRecordExistsAndInsertData(SyncDataAccessProvider.createAppointmentSlotStore(), addSession)

            if (sessionId != null) {
                result.value = sessionId
            }


        }
        return result
    }

    private fun checkIsRecordExistsAndInsertData(dataAccess: AppointmentSlotStore, session: AppointmentSession): Int? {
        var sessionId: Int = dataAccess.findIdByColumns("AppointmentSession", "AppointmentSessionId", arrayOf("SessionId", "UserId"), arrayOf((session.durationMinutes.toString()), (session.maxSlots.toString())))
        // A lookup result of 0 means no matching row. If saveSession then returns null, the 0 is
        // kept and returned as the id.
        if (sessionId == 0) {
            val insertId: Int? = dataAccess.saveSession(session)
            if (insertId != null) {
                sessionId = insertId
            }
        }
        return sessionId
    }
}
