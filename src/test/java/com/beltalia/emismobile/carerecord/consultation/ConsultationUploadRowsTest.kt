/*
 * Tests that consultations saved and deleted through the consultation store are returned by the
 * clinical record store's upload reads. Each test installs the fake key store, sets the session
 * user 501 and then writes local rows. The first test also saves reference data, a patient and a
 * filled template linked to the consultation. It then checks that the post body carries the notes
 * and that deleting the consultation removes the body. The second test checks that a recorded
 * deletion is read back with its consultation guid, patient guid and reason.
 */
package com.beltalia.emismobile.carerecord.consultation

import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.database.ReferenceDataSyncWriter
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.testing.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Consultations saved and deleted as the consultation screens save them are what the upload reads. */
@RunWith(RobolectricTestRunner::class)
class ConsultationUploadRowsTest {

    @Test
    fun savedConsultationWithNotesAndTemplateIsReadForUploadUntilDeleted() {
        // Called first in both tests, before any store is created or written.
        FakeAndroidKeyStore.install()
        // User 501 matches the consultation's userId and the organisation person's userInRoleId
        // below.
        UserSessionCache.user = User().apply { userId = 501; userInRoleId = 501 }
        ReferenceDataSyncWriter().apply {
            // codeId 9 is the consultationTypeId given to the consultation.
            saveConsultationTypes(listOf(ConsultationType().apply { codeId = 9; description = "Home visit" }))
            // personId "op-1" is the consultation's organisationPersonIdGuid, so the consultation
            // refers to a saved person.
            saveOrganisationPeople(listOf(OrganisationPerson().apply { personId = "op-1"; userInRoleId = 501; setDisplayName("Nurse One") }))
        }
        val upload = SyncDataAccessProvider.createClinicalRecordStore()
        // internalId 42 is the patient id used by the consultation and by both upload reads.
        upload.savePatient(PatientDetails().apply { internalId = 42; id = "p-42" })

        val store = GsonProvider.create()
        val consultation = LocalConsultation().apply {
            patientId = 42; userId = 501; id = "c-1"; consultationGuid = "c-1"; consultationTypeId = 9
            organisationPersonIdGuid = "op-1"; notes = "Dressing changed"; effectiveTime = "2026-12-16T10:00:00"
        }
        // The save returns a nullable id, and !! fails the test if it is null. The id is stored
        // back on the consultation so the template can point to it.
        consultation.localConsultationId = store.saveLocalConsultation(consultation)!!
        store.saveFilledTemplate(FilledTemplate().apply {
            // templateType holds the local consultation id, which ties this template to the saved
            // consultation.
            templateType = consultation.localConsultationId; title = "T-1"; body = "Wound care"; author = "[]"; summary = "1"
        })

        val bodies = upload.getNewConsultationPostBodies(42, false)
        assertEquals(listOf("c-1"), bodies.map { it.consultationGuid })
        // The serialised body must contain the notes text "Dressing changed".
        assertTrue(JsonUtils.toJson(bodies[0])!!.contains("Dressing changed"))

        store.deleteLocalConsultation(consultation)
        // Once the consultation is deleted, patient 42 has no post bodies left.
        assertTrue(upload.getNewConsultationPostBodies(42, false).isEmpty())
    }

    @Test
    fun deletionOfASavedConsultationIsReadForUploadWithItsGuidAndReason() {
        FakeAndroidKeyStore.install()
        UserSessionCache.user = User().apply { userId = 501; userInRoleId = 501 }
        // The constructor arguments are positional. The checks below rely on 42 as the patient,
        // "Entered in error" as the reason, "enc-1" as the consultation guid and "p-42" as the
        // patient guid.
        GsonProvider.create().markConsultationDeleted(LocalDeleteConsultation(0, 42, 501, "Home visit", null, 7, null,
            "Entered in error", null, false, null, "enc-1", "p-42"))

        val bodies = SyncDataAccessProvider.createClinicalRecordStore().getDeleteConsultationBodies(42)
        // The Triple checks the guid, the patient guid and the reason together, and the list shows
        // exactly one deletion is read.
        assertEquals(listOf(Triple("enc-1", "p-42", "Entered in error")), bodies.map { Triple(it.consultationGuid, it.patientGuid, it.deleteReason) })
    }
}
