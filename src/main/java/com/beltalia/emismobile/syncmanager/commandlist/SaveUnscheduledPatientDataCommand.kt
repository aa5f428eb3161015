package com.beltalia.emismobile.syncmanager.commandlist

import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandResult
import com.beltalia.emismobile.framework.commandcentre.ICommand
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.batch.AppointmentSlotSync

/**
 * Command to save the unscheduled patient details
 */
class SaveUnscheduledPatientDataCommand : ICommand<String?, PatientDetails> {
    override fun Execute(commandContext: CommandContext<String?>?): CommandResult {
        val result = CommandResult()
        // Nullable cast, so a null context or output passes null on to saveSlot instead of
        // throwing. The returned result never carries a value.
        val details = commandContext?.output as PatientDetails?
        // The downloaded record is stored first, so its slot joins a stored patient.
        if (details != null) AppointmentSlotSync.loadPatientDetails(JsonUtils.toJson(details))
        AppointmentSlotSync.saveSlot(details, details?.statusDescription)
        return result
    }
}
