/*
 * Reports whether the patient in the input slot has a stored consent. The result value is true
 * when the store finds one and false when it returns null. A null context or a missing slot leaves
 * the result with no value at all, so callers must tell that case apart from false.
 */
package com.beltalia.emismobile.carerecord.common.commandlist

import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand

class GetPendingSharedDataConsentDetails : ICommand<ActivityExtras?, Boolean?> {
	override fun Execute (commandContext: CommandContext<ActivityExtras?>?): CommandResult {
		val result: CommandResult = CommandResult()
		if (commandContext != null) {
			val input: ActivityExtras? = commandContext.input
			val currentSlot: Slot? = input?.slot
			if (currentSlot != null) {
				val store: CareRecordStore = GsonProvider.create()
				// The first lookup's result is discarded; the second one decides the outcome
				store.getPatientConsent(currentSlot.patientId)
				if (store.getPatientConsent(currentSlot.patientId) == null) {
					result.setValue(false)
				} else {
					result.setValue(true)
				}
			}
		}
		return result
	}
}
