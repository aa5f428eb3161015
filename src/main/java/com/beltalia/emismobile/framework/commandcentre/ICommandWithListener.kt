/*
 * Contract matching the ExecuteWithListener method that CommandRunner.executeWithListener invokes
 * reflectively.
 */
package com.beltalia.emismobile.framework.commandcentre

interface ICommandWithListener<I, O> {
    fun ExecuteWithListener(context: CommandContext<I>?, listener: CommandListener?): CommandResult?
}
