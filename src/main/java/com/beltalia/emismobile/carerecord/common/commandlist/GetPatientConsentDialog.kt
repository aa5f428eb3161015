/*
 * Decides whether the patient in the input already has usable consent, and opens the consent
 * reason dialog if not. It reads the latest consent for the patient's internal id from the store.
 * The result value is true when a consent exists and its notes differ from the exact
 * inactive-not-accessed text. It is false when the dialog is shown. With a null input, nothing is
 * set and no dialog appears.
 */
package com.beltalia.emismobile.carerecord.common.commandlist

import android.text.TextUtils
import androidx.fragment.app.FragmentManager
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.consent.ConsentReasonDialogFragment
import com.beltalia.emismobile.entities.InActivePatientConsentReasonParams
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand

class GetPatientConsentDialog : ICommand<InActivePatientConsentReasonParams?, Boolean?> {
	override fun Execute (commandContext: CommandContext<InActivePatientConsentReasonParams?>?): CommandResult {
		val result: CommandResult = CommandResult()
		val input: InActivePatientConsentReasonParams? = commandContext?.input
		val fragmentManager: FragmentManager? = input?.fragmentManager
		val store: CareRecordStore = GsonProvider.create()
		val details: PatientDetails? = input?.patientDetails
		var consent: PatientConsent? = null
		if (details != null) {
			consent = store.getLatestPatientConsent(details.internalId)
		}
		// An existing consent counts unless it records that the inactive patient was not accessed
		if (consent != null &&
			(TextUtils.isEmpty(consent.consentNotes) ||
				consent.consentNotes != "Inactive patient NOT Accessed")
		) {
			result.setValue(java.lang.Boolean.valueOf(true))
		} else if (input != null) {
			result.setValue(java.lang.Boolean.valueOf(false))
			val fragment: ConsentReasonDialogFragment =
				ConsentReasonDialogFragment.Factory.newInstance(
					input.showReason, input.slot, input.patientDetails,
					input.isActive
				)
			// Callers must supply a fragment manager whenever consent is missing, because a null
			// one makes this line throw.
			fragment.show(fragmentManager!!, "PatientConsentPopup")
		}
		return result
	}
}
