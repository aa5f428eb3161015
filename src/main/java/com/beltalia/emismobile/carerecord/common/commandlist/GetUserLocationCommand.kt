/*
 * Copies the stored locations into SessionStore as an ArrayList with null entries removed. When
 * the store returns null, SessionStore.locations is set to null and any earlier list is replaced.
 * The result is always empty.
 */
package com.beltalia.emismobile.carerecord.common.commandlist

import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.framework.util.SessionStore
import java.util.ArrayList

class GetUserLocationCommand : ICommand<Void?, Void?> {
	override fun Execute (commandContext: CommandContext<Void?>?): CommandResult {
		val gsonDatabase: CareRecordStore = GsonProvider.create()
		// filterNotNullTo fills a new mutable list; for example, [A, null, B] becomes [A, B].
		val locations: ArrayList<Location>? = gsonDatabase.getLocations()?.filterNotNullTo(ArrayList())
		SessionStore.locations = locations
		return CommandResult()
	}
}
