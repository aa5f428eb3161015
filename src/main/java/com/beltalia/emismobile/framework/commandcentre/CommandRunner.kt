/*
 * Runs commands named by a fully qualified class name, using reflection through ICommand's class
 * loader. execute calls Execute(CommandContext) and executeWithListener calls
 * ExecuteWithListener(CommandContext, CommandListener) on a new instance of that class. Each call
 * starts with a fresh CommandResult, which is returned with errorMessage set when loading, lookup,
 * construction or invocation fails.
 */
package com.beltalia.emismobile.framework.commandcentre

import java.lang.reflect.InvocationTargetException

object CommandRunner {

    @JvmStatic
    fun execute(cmdString: String, context: CommandContext<*>?): CommandResult {
        return invokeCommand("Execute", cmdString, context, null, CommandResult())
    }

    @JvmStatic
    fun executeWithListener(cmdString: String, context: CommandContext<*>?, listener: CommandListener?): CommandResult {
        return invokeCommand("ExecuteWithListener", cmdString, context, listener, CommandResult())
    }

    // Loads the command class by name and invokes the given method on a new instance of it.
    private fun invokeCommand(methodName: String, cmdString: String, context: CommandContext<*>?, listener: CommandListener?, fallback: CommandResult): CommandResult {
        var result = fallback
        try {
            // The class is loaded a second time to build the instance, so it needs a public
            // no-argument constructor.
            val returnValue: Any? = when (methodName) {
                "Execute" -> ICommand::class.java
                        .classLoader!!.loadClass(cmdString)
                        .getMethod(methodName, CommandContext::class.java)
                        .invoke(ICommand::class.java.classLoader!!.loadClass(cmdString).newInstance(), context)
                else -> ICommand::class.java
                        .classLoader!!.loadClass(cmdString)
                        .getMethod(methodName, CommandContext::class.java, CommandListener::class.java)
                        .invoke(ICommand::class.java.classLoader!!.loadClass(cmdString).newInstance(), context, listener)
            }

            // A null return keeps the empty fallback. A non-null value of another type throws
            // ClassCastException, which none of the handlers below catches.
            if (returnValue != null) {
                result = returnValue as CommandResult
            }

        } catch (e: InstantiationException) {
            result.errorMessage = e.localizedMessage
        } catch (e: InvocationTargetException) {
            // Unwraps the reflection wrapper so the command's own exception is reported; for
            // example, an IllegalStateException("x") gives "x", and toString is used when the
            // message is null.
            result.errorMessage = (e.targetException ?: e).let { it.localizedMessage ?: it.toString() }
        } catch (e: IllegalAccessException) {
            result.errorMessage = e.localizedMessage
        } catch (e: NoSuchMethodException) {
            result.errorMessage = e.localizedMessage
        } catch (e: ClassNotFoundException) {
            result.errorMessage = e.localizedMessage
        }

        return result
    }
}
