/*
 * Tests that records saved locally through the store from GsonProvider are uploaded by the
 * patient-level sync command to a stub server. The records covered are consultations with a photo
 * and outcomes, consultation edits and deletions, schedules and cancellations, consents, inbound
 * referrals and care plans. Before each test, a StubServer is started through StandIn, a session
 * is opened and the app-level sync runs, so the downloaded patient 1001 and its records exist
 * before local rows are added. Each test saves rows, calls patientSync, then checks that the local
 * tables are empty and that the re-downloaded rows hold the changes. The tear-down stops the
 * server and clears the cached user.
 */
package com.beltalia.emismobile.syncmanager

import android.content.ContentValues
import com.beltalia.emismobile.syncmanager.database.CarePlanSyncDao
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.entities.CancelledPatientSchedule
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.LocalCarePlan
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.enums.PhotoConsentEnum
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.BitmapUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.stubserver.StubServer
import com.beltalia.emismobile.testing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Y4: records saved as the care record's forms save them are sent by a patient sync to the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PatientUploadSyncTest {
    private lateinit var server: StubServer
    /**
     * Built on first use inside a test, after firstSync has opened the session; JUnit makes a new
     * class instance per test, so each test gets its own.
     */
    private val store by lazy { GsonProvider.create() }

    @Before
    fun firstSync() {
        // The server comes first, then the session, then the app-level sync, which fills the
        // downloaded data later tests edit, such as consultation 10011, schedule 1001001 and
        // referral r-100101.
        server = StandIn.start()
        StandIn.session()
        sync("AppLevelSyncCommand")
    }

    @After
    fun stop() {
        StandIn.stop(server)
        // Cleared so the next test does not start with this test's user still cached.
        UserSessionCache.user = null
    }

    /**
     * The command is found by appending its simple name to the commandlist package, and the
     * settings ride in as the context input; the command's value is returned, which callers
     * compare with true.
     */
    private fun sync(command: String, settings: CommandSettings = CommandSettings()) = StandIn.run {
        CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.$command", CommandContext<CommandSettings>().apply { input = settings }, null)
    }.value

    /**
     * Every upload test goes through this one call, with timeoutSeconds set to 1001 on fresh
     * settings.
     */
    private fun patientSync() = sync("PatientLevelSyncCommand", CommandSettings().apply { timeoutSeconds = 1001 })

    /**
     * The table name is spliced into the SQL, so only the fixed names in these tests are passed;
     * the !! fails the test if the query returns no cursor, and the one COUNT row is read after
     * moveToFirst.
     */
    private fun count(table: String) = DatabaseAccessor.rawQuery("SELECT COUNT(*) FROM $table", null)!!.use { it.moveToFirst(); it.getInt(0) }

    /**
     * Collects JsonContent of every Consultation row for patient 1001; generateSequence stops at
     * the first null, so it ends when moveToNext is false or a row's JsonContent is null.
     */
    private fun consultations() = DatabaseAccessor.rawQuery("SELECT JsonContent FROM Consultation WHERE PatientId = 1001", null)!!.use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }

    /** A new consultation with a photo and its patient outcomes (change of service, discharge) goes up; the next download holds it. */
    @Test
    fun newConsultationWithPhotoAndOutcomesIsSentAndSeenInTheNextDownload() {
        // Counted first so the later check asks for exactly one more consultation, whatever number
        // the first sync brought down.
        val before = consultations().size
        val consultation = LocalConsultation().apply {
            // Both id and consultationGuid are "lc-1"; the photo, the service change and the
            // discharge below all point back to the consultation through that value.
            patientId = 1001; slotId = 3001; userId = 501; clinicianId = 501; id = "lc-1"; consultationGuid = "lc-1"
            organisationPersonIdGuid = "501"; consultationTypeId = 185317003; consultationTypeDescription = "Home visit"
            notes = "Sutures removed"; effectiveTime = "2026-12-16T10:00:00"; isComplete = true
            photoConsentValue = PhotoConsentEnum.PHOTO_HAS_EXPRESSED_CONSENT.value
        }
        // The value the store returns becomes localConsultationId; the !! fails the test if the
        // save gives null.
        consultation.localConsultationId = store.saveLocalConsultation(consultation)!!
        // The photo as the camera result leaves it: a JPEG in the app's files, encrypted by the app's own writer.
        val jpeg = File(RuntimeEnvironment.getApplication().filesDir, "capture.jpg").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // Reads the plain JPEG at jpeg.path and writes the encrypted copy as "photo-1.jpg", the
        // name the photo row below carries in photoFilePath.
        BitmapUtils.encryptToFile(jpeg.path, "photo-1.jpg")
        // User "501" and patient 1001 match the consultation's userId and patientId.
        store.savePhotos(arrayListOf(LocalConsultationPhoto().apply {
            consultationGuid = "lc-1"; documentGuid = "doc-1"; photoFilePath = "photo-1.jpg"; sizeInBytes = 14; fileName = "Wound"
            preSignedURL = ""; preSignedDateTime = ""; errorMessage = ""; patientId = 1001; userId = 501; cdb = 10001
        }), "501", 1001)
        // The outcome dialog, opened from the consultation, is handed its guid and no schedule.
        store.saveOutcomeChange(LocalPatientOutcomeChangeService("lc-1", "", 0, "ce-1001", "7", 2, "Podiatry", "st-pod-waiting", "Waiting List",
            false, "", 1001, 501, null, false, 3001))
        // An empty localPatientScheduleId with localConsultationId "lc-1" ties this outcome to the
        // consultation rather than to a schedule.
        store.saveReferralOutcome(LocalDischargeOrRejectReferralOutcome().apply {
            localConsultationId = "lc-1"; localPatientScheduleId = ""; careEpisodeGuid = "ce-1001"; targetStateGuid = "ts-9"; date = "2026-12-16T10:30:00"
            patientId = 1001; acknowledgementType = "Discharge"; stateActionId = "9"; id = 1; code = "D1"; text = "Treatment complete"; slotId = 3001
        })

        assertEquals(true, patientSync())

        val tables = listOf("LocalConsultation", "LocalPatientAdminOutcomeChangeService", "LocalDischargeOrRejectReferral")
        // Comparing a list of zeros with the per-table counts makes a failure show which table
        // still holds rows.
        assertEquals(tables.map { 0 }, tables.map { count(it) })
        // Photos are checked by IsUploaded = 0 rather than by row count, so uploaded photo rows
        // may stay in ConsultationPhoto.
        assertEquals(0, DatabaseAccessor.rawQuery("SELECT COUNT(*) FROM ConsultationPhoto WHERE IsUploaded = 0", null)!!.use { it.moveToFirst(); it.getInt(0) })
        val downloaded = consultations()
        assertEquals(before + 1, downloaded.size)
        // The downloaded JSON is the failure message, and "doc-1" is the photo's documentGuid, so
        // a match shows the photo came back with a consultation.
        assertTrue(downloaded.toString(), downloaded.any { it.contains("doc-1") })
    }

    /** A downloaded consultation edited and another deleted: the next download holds the edit and not the deleted one. */
    @Test
    fun editedAndDeletedConsultationsReachTheServer() {
        store.saveLocalConsultation(LocalConsultation().apply {
            // editConsultation = true with id "10011" marks this as an edit of a downloaded
            // consultation rather than a new one.
            patientId = 1001; slotId = 3001; userId = 501; id = "10011"; consultationGuid = "10011"; editConsultation = true
            organisationPersonIdGuid = "501"; consultationTypeId = 185317003; notes = "Ulcer healed"; effectiveTime = "2026-11-25T10:30:00"
        })
        // Marks downloaded consultation "10012" as deleted, with the reason "Entered in error".
        store.markConsultationDeleted(LocalDeleteConsultation(0, 1001, 501, "Home visit", null, 3001, null, "Entered in error", null, false, null,
            "10012", "c0ffee00-0000-4000-8000-000000001001"))

        assertEquals(true, patientSync())

        assertEquals(listOf(0, 0), listOf(count("LocalConsultation"), count("LocalDeleteConsultation")))
        val downloaded = consultations()
        // "10012" is matched with its quotes so it only hits that value as a JSON string, not a
        // longer number that contains those digits.
        assertTrue(downloaded.toString(), downloaded.any { it.contains("Ulcer healed") } && downloaded.none { it.contains("\"10012\"") })
    }

    /** A new schedule, an edit and a cancellation of the downloaded one, and an inactive-patient consent go up. */
    @Test
    fun schedulesAndInactiveConsentAreSent() {
        // s-1 has no scheduleId and so is new; s-2 below carries scheduleId 1001001 and so edits
        // the downloaded schedule.
        store.saveLocalSchedule(LocalPatientSchedule().apply {
            localScheduleId = "s-1"; userId = 501; scheduleUserId = 1001; slotId = 3001; serviceId = "1"; slotTypeId = "3"; travelTime = 10; visitDuration = 30
            scheduleRecurrenceRule = "{\"StartDate\":\"2026-12-17\",\"Description\":\"Every week\"}"; startDate = "2026-12-17T00:00:00"
        })
        store.saveLocalSchedule(LocalPatientSchedule().apply {
            localScheduleId = "s-2"; userId = 501; scheduleId = 1001001; scheduleUserId = 1001; slotId = 3001; serviceId = "1"; slotTypeId = "3"; visitDuration = 45
            startDate = "2026-12-16T00:00:00"; templateName = "1"
        })
        // patientScheduleRef "1001001" names the same downloaded schedule that s-2 edits.
        store.saveCancelledSchedule(CancelledPatientSchedule().apply { description = "Moved away"; count = 3001; patientScheduleRef = "1001001"; patientId = 501; slotId = 1001 })
        store.savePatientConsent(PatientConsent().apply {
            consentStatus = 1001; consentScope = 3001; consentNotes = "Emergency"; consentReference = "2026-12-16 09:00:00"; isActive = true
        })
        val tables = listOf("LocalPatientSchedule", "CancelledPatientSchedule", "PatientConsent")
        // Counted before the sync so the zeros afterward show the sync removed rows that had been
        // written: two schedules, one cancellation, one consent.
        assertEquals(listOf(2, 1, 1), tables.map { count(it) })
        // Shows the consent reads back for patient 1001 through the store before anything is
        // uploaded.
        assertEquals("Emergency", store.getLatestPatientConsent(1001)?.consentNotes)

        assertEquals(true, patientSync())

        assertEquals(tables.map { 0 }, tables.map { count(it) })
    }

    /** An inactive-patient consent is read for upload once, though another user also holds the patient. */
    @Test
    fun inactiveConsentIsReadOnceWhenAnotherUserHoldsThePatient() {
        // A second Patient row for 1001 under another user id, one above the session user's; the
        // !! needs the user set up in @Before.
        DatabaseAccessor.insertRow("Patient", null, ContentValues().apply { put("PatientId", 1001); put("UserId", UserSessionCache.user!!.userId + 1) })
        store.savePatientConsent(PatientConsent().apply {
            consentStatus = 1001; consentScope = 3001; consentNotes = "Emergency"; consentReference = "2026-12-16 09:00:00"; isActive = true
        })

        // With two Patient rows for 1001, an expected size of 1 means the consent body is not
        // repeated once per row.
        assertEquals(1, CarePlanSyncDao().getInactiveConsentBodies(1001).size)
    }

    /**
     * Each row becomes one string of all its columns joined with ", ", nulls as empty, for
     * substring checks; the joined string is never null, so only moveToNext ends the list.
     */
    private fun rows(table: String) = DatabaseAccessor.rawQuery("SELECT * FROM $table WHERE PatientId = 1001", null)!!.use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString { c.getString(it) ?: "" } else null }.toList()
    }

    /** A new and an edited inbound referral, a new and an edited care plan go up; the next download holds them. */
    @Test
    fun referralsAndCarePlansAreSentAndSeenInTheNextDownload() {
        // Counted first so only the new referral is expected to add a row; the edit of r-100101
        // should change an existing one.
        val referrals = rows("Referral").size
        // Only mode and guid differ between the two referrals built from this.
        fun referral(mode: String, guid: String) = LocalInboundReferral().apply {
            modeType = mode; referralGuid = guid; patientId = 1001; slotId = 3001; userId = 501
            referralTarget = "{\"Id\":1,\"Name\":\"District Nursing\",\"OrganisationId\":\"1\",\"RTTEnabled\":true}"
            serviceType = "{\"codeId\":310,\"term\":\"Nursing\"}"; clinicalTerm = "{\"codeId\":225358003,\"term\":\"Wound care\"}"
            episodeTitle = "{\"Id\":1,\"Guid\":\"et-1\",\"Title\":\"Wound care episode\",\"Status\":\"Active\"}"
            carePathway = "{\"Id\":1,\"Guid\":\"cp-1\",\"PathwayName\":\"District Nursing pathway\",\"Status\":\"Active\",\"DisplayText\":\"DN\",\"OrganisationEpisodeTitles\":[]}"
            referralReceivedDate = "2026-12-16"; referralMadeDate = "2026-12-15"; urgency = "Routine"; referralMode = "Written"; comment = "Leg ulcer dressing"; transport = "NoneRequired"; ubrn = ""
        }
        // addLabel with guid "-1" is sent as a new referral, and editLabelAlt with "r-100101" as
        // an edit of the downloaded one.
        store.saveInboundReferral(referral(ResourceConstants.addLabel, "-1"))
        store.saveInboundReferral(referral(ResourceConstants.editLabelAlt, "r-100101"))
        val newPlan = CarePlanBase().apply { guid = "cp-new-1"; name = "Pressure care plan"; isNewCarePlanCreated = true; status = "Draft" }
        val editedPlan = CarePlanBase().apply { guid = "cp-1001-1"; name = "Leg ulcer care plan (reviewed)"; status = "Active" }
        // Each plan is serialised whole into the LocalCarePlan JSON; newPlan has
        // isNewCarePlanCreated set, while editedPlan reuses the downloaded guid "cp-1001-1".
        for (plan in listOf(newPlan, editedPlan)) store.saveLocalCarePlan(LocalCarePlan(null, plan.guid, plan.name, null, 1001, 3001,
            "c0ffee00-0000-4000-8000-000000001001", JsonUtils.toJson(plan)!!, false, 501, null, null, null))

        assertEquals(true, patientSync())

        assertEquals(listOf(0, 0), listOf(count("LocalInboundReferral"), count("LocalCarePlan")))
        assertEquals(referrals + 1, rows("Referral").size)
        val plans = rows("CarePlan")
        // "(reviewed)" appears only in the edited plan's name, so a match shows the edit came back
        // in the CarePlan rows.
        assertTrue(plans.toString(), plans.any { it.contains("Pressure care plan") } && plans.any { it.contains("(reviewed)") })
    }
}
