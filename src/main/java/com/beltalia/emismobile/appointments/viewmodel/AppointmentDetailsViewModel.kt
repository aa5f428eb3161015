package com.beltalia.emismobile.appointments.viewmodel

import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.AppointmentJoinModel
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner

/**
 * A ViewModel holds slot details
 */
class AppointmentDetailsViewModel: ViewModel()
{
    var patientsBySlotId: HashMap<Int, PatientDetails?>? = null
    var currentPatient: PatientDetails? = null

    /**
     * Populates a HashMap with patient details wrt to slotId
     *
     * @param appointments appointments whose slots are mapped
     */
    fun populateSlotPatients(appointments: List<AppointmentJoinModel>?)
    {
        // The map is built once; a non-empty map is kept and later calls do nothing. A null or
        // empty map is rebuilt.
        if (patientsBySlotId?.isNotEmpty() == true) return

        patientsBySlotId = HashMap()

        appointments?.forEach { appointment ->
            appointment.slots?.iterator()?.forEach loop@ { slot ->
                slot.pendingText = appointment.session?.sessionTypeId
                // After the loop, currentPatient holds the last slot's patient, or null.
                currentPatient = loadPatientDetails(slot)

                currentPatient?.let { it.slot = slot }
                // Slots without a patient are still stored, with a null value, so every slotId is
                // a key.
                patientsBySlotId?.put(slot.slotId, currentPatient)
            }
        }
    }

    /**
     * Updates patient details associated with the slotId
     *
     * @param updatedSlot Slot to match with PatientDetails
     * @param isRecurring to indicate if the appointment is recurring
     * @param sequence to indicate the sequence of the recurring appointment if it is recurring
     */
    fun updateSlotPatient(updatedSlot: Slot?, isRecurring: Boolean, sequence: Int)
    {
        // Every entry whose patient matches updatedSlot.patientId reloads the details and stores
        // them under updatedSlot.slotId.
        patientsBySlotId?.let { HashMap(it) }?.entries?.iterator()?.forEach loop@ { slot ->
            slot.value?.let {
                if (updatedSlot != null && it.internalId == updatedSlot.patientId) {
                    if (isRecurring) {
                        updatedSlot.recurring = true
                        updatedSlot.sequence = sequence
                    } else {
                        // A non-recurring update resets sequence to 0 but leaves the recurring
                        // flag as it was.
                        updatedSlot.sequence = 0
                    }
                    val details = loadPatientDetails(updatedSlot)
                    details?.slot = updatedSlot
                    patientsBySlotId?.put(updatedSlot.slotId, details)
                }
            }
        }
    }

    companion object
    {
        /**
         * Get patient details to the relevant slot
         *
         * @param slot
         * @return the relevant PatientDetails
         */
        fun loadPatientDetails(slot: Slot?): PatientDetails? {
            // A patientId of 0 means no patient, so no command is run and null is returned.
            if (slot == null || slot.patientId == 0) return null

            val context = CommandContext<ActivityExtras>()
            val msg = ActivityExtras()
            msg.slot = slot
            context.input = msg
            return CommandRunner.execute("com.beltalia.emismobile.carerecord.common.commandlist.GetPatientDetails",
                    context).value as PatientDetails
        }
    }
}
