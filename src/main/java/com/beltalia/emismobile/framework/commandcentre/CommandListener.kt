/*
 * Callbacks that a listener-driven command uses to report its start and completion.
 */
package com.beltalia.emismobile.framework.commandcentre

import com.beltalia.emismobile.framework.commandcentre.response.CommandResponse

interface CommandListener {
    fun onCommandStarted(response: CommandResponse)
    fun onCommandCompleted(response: CommandResponse)
}
