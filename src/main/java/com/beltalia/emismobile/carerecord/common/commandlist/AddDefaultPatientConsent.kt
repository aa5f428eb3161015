/*
 * Builds a default consent record for the patient in the slot carried by the command input, and
 * saves it to the care record store. Nothing is written when the command context is null. When the
 * slot is null the record is still saved, with only the source, notes and reference filled. The
 * returned result never carries a value.
 */
package com.beltalia.emismobile.carerecord.common.commandlist

import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import java.sql.Timestamp
import java.util.Calendar

class AddDefaultPatientConsent : ICommand<ActivityExtras?, Void?> {
	override fun Execute (commandContext: CommandContext<ActivityExtras?>?): CommandResult {
		val result: CommandResult = CommandResult()
		if (commandContext != null) {
			val input: ActivityExtras? = commandContext.input
			val currentSlot: Slot? = input?.slot
			val store: CareRecordStore = GsonProvider.create()
			val patientConsent: PatientConsent = PatientConsent()
			// Without a slot, the status and scope fields keep whatever PatientConsent's
			// constructor gives them.
			if (currentSlot != null) {
				patientConsent.consentStatus = currentSlot.patientId
				patientConsent.consentScope = currentSlot.slotId
			}
			val consentSource: String =
				AppUtils.getStringResource(CareRecordResources.Strings.default_consent_source)
			patientConsent.consentSource = consentSource
			val consentNotes: String = ConsentReason.Other.name
			patientConsent.consentNotes = consentNotes
			// The current moment becomes a text reference; for example, nine seconds past 14:05
			// gives a string ending in "14:05:09" in the pattern below.
			val timeStamp: Timestamp =
				Timestamp(Calendar.getInstance().getTimeInMillis())
			val consentReference: String =
				DateTimeUtils.formatDate(timeStamp, "yyyy-MM-dd HH:mm:ss")
			patientConsent.consentReference = consentReference
			store.savePatientConsent(patientConsent)
		}
		return result
	}
}
