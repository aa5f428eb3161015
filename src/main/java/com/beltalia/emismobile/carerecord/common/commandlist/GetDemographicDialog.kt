/*
 * Shows the patient warnings dialog, built from the demographic parameters in the command input. A
 * null context or input shows nothing. A null fragment manager still builds the fragment but never
 * shows it. The result is always empty, so callers cannot learn from it whether the dialog
 * appeared.
 */
package com.beltalia.emismobile.carerecord.common.commandlist

import androidx.fragment.app.FragmentManager
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.demographics.PatientWarningsDialogFragment
import com.beltalia.emismobile.entities.DemographicDetailsParams
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand

class GetDemographicDialog : ICommand<DemographicDetailsParams?, Void?> {
	override fun Execute (commandContext: CommandContext<DemographicDetailsParams?>?): CommandResult {
		val params: DemographicDetailsParams? = commandContext?.input
		val fragmentManager: FragmentManager? = params?.fragmentManager
		// The store is obtained but its instance is not used here
		GsonProvider.create()
		if (params != null) {
			val fragment: PatientWarningsDialogFragment =
				PatientWarningsDialogFragment.newInstance(
					params.patientDetails, params.isSelected,
					params.isVisible, params.isRequired, params.isReadOnly
				)
			if (fragmentManager != null) {
				// The tag "DemographicDialogFragment" lets the fragment manager find this dialog
				// again by name.
				fragment.show(fragmentManager, "DemographicDialogFragment")
			}
		}
		return CommandResult()
	}
}
