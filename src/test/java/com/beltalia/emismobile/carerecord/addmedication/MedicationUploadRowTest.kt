/*
 * Checks that a medication saved through the GsonProvider store, then edited and saved again,
 * stays one pending row, and that the sync DAO builds exactly one upload body from it carrying the
 * edited values. The keystore, session user, preparation 61 and patient 61 are put in place before
 * the store is created, so the row the test saves has a user, a preparation and a patient to point
 * at.
 */
package com.beltalia.emismobile.carerecord.addmedication

import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Preparation
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.database.CarePlanSyncDao
import com.beltalia.emismobile.syncmanager.database.ReferenceDataWriter
import com.beltalia.emismobile.testing.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The medication form's LocalMedication row, as the care record store writes it and the upload reads it. */
@RunWith(RobolectricTestRunner::class)
class MedicationUploadRowTest {

    @Test
    fun savedMedicationIsUploadedAndAnEditReplacesTheRow() {
        FakeAndroidKeyStore.install()
        UserSessionCache.user = User().apply { userId = 501 }
        ReferenceDataWriter().savePreparations(listOf(Preparation().apply { preparationId = 61; term = "Paracetamol"; unitOfMeasure = "tablet" }))
        CarePlanSyncDao().savePatient(PatientDetails().apply { internalId = 61 })
        val store = GsonProvider.create()
        val medication = LocalMedication().apply {
            patientId = 61; slotId = 7; preparationId = 61; dosageText = "one daily"; quantity = 28.0
            duration = 28; authorisedIssue = 3; rxType = "Repeat"; issueMethod = "Handwritten"
        }
        // The first save hands back the new row's id. Writing it onto the object makes the next
        // save target that same row instead of adding a second one, which the one-id assertion
        // below depends on.
        medication.localMedicationId = store.saveMedication(medication)!!
        medication.dosageText = "two daily"
        store.saveMedication(medication)

        // Pending rows are listed by patient id 61. Nulls are dropped before comparing, so only
        // real rows count towards the single expected id.
        val pending = store.getLocalMedications(61)!!.filterNotNull()
        assertEquals(listOf(medication.localMedicationId), pending.map { it.localMedicationId })
        // single() fails if the edit left two bodies behind. The body's medicationId must equal
        // the local row id, which ties the upload back to the row it came from.
        val body = CarePlanSyncDao().getMedicationPostBodies(61).single()
        assertEquals(medication.localMedicationId, body.medicationId)
        val item = body.items!!.single()
        // The body has the edited "two daily", not the first "one daily", so the upload reads the
        // row's latest state. The int preparationId 61 comes out as the string "61".
        assertEquals("two daily", item.dosage)
        assertEquals(3, item.authorisedIssues)
        assertEquals("61", item.preparationId)
        assertEquals("Handwritten", item.issue?.method)
    }
}
