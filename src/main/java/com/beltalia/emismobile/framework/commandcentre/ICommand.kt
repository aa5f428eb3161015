/*
 * Contract matching the Execute method that CommandRunner.execute invokes reflectively.
 */
package com.beltalia.emismobile.framework.commandcentre

interface ICommand<I, O> {

    fun Execute(context: CommandContext<I>?): CommandResult?

}
