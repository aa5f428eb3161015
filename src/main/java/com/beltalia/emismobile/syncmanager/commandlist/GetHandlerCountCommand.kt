/*
 * Counts the entries of a JSON array asset, using the command input's SyncContext value as the
 * asset file name, and returns that count as the result value.
 */
package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.google.gson.JsonArray
import com.google.gson.JsonParser

class GetHandlerCountCommand : ICommand<SyncContext, Int> {
    override fun Execute(commandContext: CommandContext<SyncContext>?): CommandResult {
        val json: String? = commandContext?.input?.value?.let { AssetFileReader.readAssetFile(null, fileName = it) }
        // Gson's asJsonArray throws if the file holds anything but a top-level array. A null input
        // or an unread file leaves the value unset rather than zero.
        val jsonObj: JsonArray? = json?.let { JsonParser.parseString(it) }?.asJsonArray
        val result = CommandResult()
        if (jsonObj != null) {
            result.value = jsonObj.size()
        }
        return result
    }

}
