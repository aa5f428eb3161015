/*
 * Contract for the handlers the factory builds: a listener, optional CommandSettings and a
 * completion check.
 */
package com.beltalia.emismobile.syncmanager.handlers

import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings

interface SyncHandler : ListenerAware {

    fun setCommandSettings(settings: CommandSettings?)
    fun isFinished(): Boolean

}
