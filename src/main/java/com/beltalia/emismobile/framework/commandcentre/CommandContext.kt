package com.beltalia.emismobile.framework.commandcentre

/*
 Command Context generic class to wrap input going into the command and output provided by the command.
 */
class CommandContext<I> {
    /**
     * Output is untyped, so callers must cast it themselves.
     */
    var output: Any? = null
    var input: I? = null

}
