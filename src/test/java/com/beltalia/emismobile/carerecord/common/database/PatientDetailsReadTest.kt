/*
 * Stores one patient through CarePlanSyncDao and reads it back through the care record store. The
 * sync's internalId, name and birthDate come back as patientId, displayName and dateOfBirth.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.database.CarePlanSyncDao
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C1: the record's banner reads the patient the sync stored, by slot or by patient id. */
@RunWith(RobolectricTestRunner::class)
class PatientDetailsReadTest {

    @Test
    fun patientStoredBySyncReadsBackUnderTheBannersNames() {
        // Sets UserSessionCache's private cachedUser by reflection, so a user with userId 7 is
        // signed in before the save.
        UserSessionCache::class.java.getDeclaredField("cachedUser").apply { isAccessible = true }
            .set(UserSessionCache, User().apply { userId = 7 })
        CarePlanSyncDao().savePatient(PatientDetails().apply {
            internalId = 1101; name = "SMITH, Ann"; birthDate = "1950-02-03T00:00:00"; primaryIdentifier = "943 476 5919"
        })

        // Reads by the internalId 1101 given to the sync, which comes back as patientId.
        val patient = GsonProvider.create().getPatientDetails(1101)!!
        assertEquals(1101, patient.patientId)
        assertEquals("SMITH, Ann", patient.displayName)
        assertEquals("1950-02-03T00:00:00", patient.dateOfBirth)
        assertEquals("943 476 5919", patient.primaryIdentifier)
    }
}
