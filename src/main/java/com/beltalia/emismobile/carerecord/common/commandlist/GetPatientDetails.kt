/*
 * Looks up the stored details of the patient in the input slot and returns them as the result
 * value. Before returning, statusDescription is overwritten with the slot's patient number. The
 * lookup happens only when the input has a slot and the store returns a non-null consultation type
 * list. Otherwise, or when no details are found, the result has no value.
 */
package com.beltalia.emismobile.carerecord.common.commandlist

import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand

class GetPatientDetails : ICommand<ActivityExtras?, PatientDetails> {
	override fun Execute (commandContext: CommandContext<ActivityExtras?>?): CommandResult {
		val result: CommandResult = CommandResult()
		val input: ActivityExtras? = commandContext?.input
		val currentSlot: Slot? = input?.slot
		val patientDetails: PatientDetails?
		val store: CareRecordStore
		store = GsonProvider.create()
		if (store.getConsultationTypes() != null && currentSlot != null) {
			patientDetails = store.getPatientDetails(currentSlot.patientId)
			if (patientDetails != null) {
				patientDetails.statusDescription = currentSlot.patientNumber
			}
			if (patientDetails != null) {
				result.setValue(patientDetails)
			}
		}
		return result
	}
}
