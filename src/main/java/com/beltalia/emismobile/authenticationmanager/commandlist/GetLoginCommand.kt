/*
 * Implements a command that ignores its input, launches the login screen from the application
 * context and returns an empty result at once, without waiting for login to finish.
 */
package com.beltalia.emismobile.authenticationmanager.commandlist

import android.content.Intent
import com.beltalia.emismobile.authenticationmanager.controllers.LoginActivity
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand

class GetLoginCommand : ICommand<Void, String> {

    override fun Execute(commandContext: CommandContext<Void>?): CommandResult {

        val result = CommandResult()

        val context = EMISMobileApplication.getInstance()?.appContext

        val loginIntent = Intent(context, LoginActivity::class.java)
        // NEW_TASK is needed because the launch comes from an application context rather than an
        // activity; CLEAR_TOP removes any activities above an existing login screen.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context?.startActivity(loginIntent)

        return result
    }
}
