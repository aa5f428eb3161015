/*
 * Loads the consultation types from the care record store into SessionStore, with null entries
 * dropped. When the store returns null, the session value is left as it was. The store is queried
 * twice, so the list kept comes from the second call. The result is always empty.
 */
package com.beltalia.emismobile.carerecord.common.commandlist

import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.framework.util.SessionStore

class GetConsultationTypeCommand : ICommand<Void?, Void?> {
	override fun Execute (commandContext: CommandContext<Void?>?): CommandResult {
		val gsonDatabase: CareRecordStore = GsonProvider.create()
		if (gsonDatabase.getConsultationTypes() != null) {
			SessionStore.consultationTypes = gsonDatabase.getConsultationTypes()?.filterNotNull()
		}
		return CommandResult()
	}
}
