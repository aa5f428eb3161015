/*
 * Opens the appointments screen from the application context and returns a CommandResult whose
 * errorMessage is "Success".
 */
package com.beltalia.emismobile.appointments.commandlist

import android.content.Intent
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand

class GetAppointmentsCommand : ICommand<Void?, String> {

    override fun Execute(context: CommandContext<Void?>?): CommandResult? {
        return CommandResult().apply {
            val app = EMISMobileApplication.instance
            val activity =
                Intent(app?.appContext, AppointmentsActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a non-activity context.
                    // CLEAR_TOP brings back an AppointmentsActivity already in the task and closes
                    // the activities above it.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            // If the application instance or its context is null, nothing starts, but errorMessage
            // is still set to "Success".
            app?.appContext?.startActivity(activity)
            errorMessage = "Success"
        }
    }
}
