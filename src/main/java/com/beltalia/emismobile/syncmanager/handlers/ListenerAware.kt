/*
 * Lets a handler be given, or cleared of, the CommandListener it reports to.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.beltalia.emismobile.framework.commandcentre.CommandListener

interface ListenerAware {
    fun setListener(listener: CommandListener?)
}
