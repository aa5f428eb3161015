/*
 * Stores an offline patient through the add-patient, add-appointment-session and add-slot
 * commands. It then reads the patient back through the GsonProvider store. A fake Android keystore
 * is installed and a user is put in the session cache before any command runs. The session
 * command's result value is the new session's id, and the slot then carries that id in its
 * duration field. The read-back compares the name, address and postcode as one list, so a mismatch
 * in any of them shows all three.
 */
package com.beltalia.emismobile.carerecord.offlinepage

import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.AppointmentSession
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.testing.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offline patient form's saves (patient, ad hoc session, slot), read back as the record loads its patient. */
@RunWith(RobolectricTestRunner::class)
class OfflinePatientTest {

    @Test
    fun offlinePatientIsStoredWithASessionAndIsLoadedByTheRecord() {
        FakeAndroidKeyStore.install()
        UserSessionCache.user = User().apply { userId = 501 }
        // The offline patient's internalId is negative (-65); the slot's patientId and the
        // read-back below use the same number.
        val patient = PatientDetails().apply { id = "p-uuid"; internalId = -65; name = "Ann Offline"; address = "1 High St"; postcode = "AB1 2CD" }
        CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.AddPatientDetailsCommand", CommandContext<PatientDetails>().apply { output = patient })
        val session = AppointmentSession().apply { durationMinutes = -501; maxSlots = 501 }
        val sessionId = CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.AddAppointmentSessionCommand",
                CommandContext<AppointmentSession>().apply { output = session }).value as Int
        // Only a positive id is required, not a particular value.
        assertTrue(sessionId > 0)
        val slot = Slot().apply { slotId = 130; patientId = -65; patientName = "Ann Offline"; duration = sessionId }
        CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.AddSlotCommand", CommandContext<Slot>().apply { output = slot })

        // The patient is looked up by the internal id, -65 here. The !! fails the test if no
        // patient comes back.
        val loaded = GsonProvider.create().getPatientDetails(-65)!!
        assertEquals(listOf("Ann Offline", "1 High St", "AB1 2CD"), listOf(loaded.name, loaded.address, loaded.postcode))
    }
}
