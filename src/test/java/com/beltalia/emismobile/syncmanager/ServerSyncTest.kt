/*
 * Runs the sync commands by class name through CommandRunner against a StubServer that StandIn
 * starts before each test. The areas covered are session fetch, app-level download, slot status
 * upload (including out-of-order replies), patient search and its analytics logging, and
 * unscheduled patient download. The rest are appointment search, reservation and booking, document
 * download, the per-patient syncs, and how PatientSync stores the consent flag and health status
 * histories. Each call goes through StandIn.run, and results are read back with raw SQL. No
 * session is opened in @Before, so the tests that upload call StandIn.session, and those that need
 * slots or patients run the app-level sync first.
 */
package com.beltalia.emismobile.syncmanager

import android.content.ContentValues
import com.beltalia.emismobile.entities.AppointmentSearchParam
import com.beltalia.emismobile.entities.AppointmentSearchResult
import com.beltalia.emismobile.entities.ReserveAppointmentPostBody
import com.beltalia.emismobile.entities.ReserveAppointmentResult
import com.beltalia.emismobile.entities.BookAppointmentParam
import com.beltalia.emismobile.entities.BookingAppointmentResult
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.DownloadedDocument
import java.time.LocalDate
import org.junit.Assert.assertFalse
import com.beltalia.emismobile.entities.LocalSlotStatus
import com.beltalia.emismobile.appointments.data.AppointmentDataProvider
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSearchAddedDetails
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.stubserver.StubServer
import com.beltalia.emismobile.syncmanager.batch.PatientSync
import com.beltalia.emismobile.testing.StandIn
import com.beltalia.emismobile.framework.util.UserSessionCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import com.beltalia.emismobile.framework.serviceaccess.auth.ServiceClient
import com.beltalia.emismobile.framework.serviceaccess.auth.TokenHttpClient
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache

/** The sync commands and handlers against the server stand-in, reached through the app's server setting. */
@RunWith(RobolectricTestRunner::class)
class ServerSyncTest {
    private lateinit var server: StubServer

    @Before
    fun signIn() {
        // Only the server is started here; tests needing a session or downloaded data set that up
        // themselves.
        server = StandIn.start()
    }

    @After
    fun stop() = StandIn.stop(server)

    /**
     * Every command call in this class is wrapped through this, and it returns whatever the block
     * returns.
     */
    private fun <T> run(block: () -> T): T = StandIn.run(block)

    @Test
    fun sessionIsFetchedAndStoredOnTheUser() {
        // Runs with no context and no listener; the result is read from the cached user afterward,
        // not from the command's value.
        run { CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.GetUserSessionCommand", null, null) }
        assertEquals("SES-501", UserSessionCache.getUser()?.session?.sessionId)
    }

    /**
     * The table name is spliced into the SQL, so only the fixed names in these tests are passed.
     */
    private fun count(table: String) = DatabaseAccessor.rawQuery("SELECT COUNT(*) FROM $table", null)!!.use { it.moveToFirst(); it.getInt(0) }

    /** Y1: the application-level task list runs every handler against the stand-in and fills the store. */
    private fun sync(command: String, settings: CommandSettings = CommandSettings()) =
        run { CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.$command", CommandContext<CommandSettings>().apply { input = settings }, null) }.value

    @Test
    fun appLevelSyncFillsAppointmentsPatientsAndReferenceData() {
        assertEquals(true, sync("AppLevelSyncCommand"))
        // All four tables are checked in one assertTrue, so a failure does not say which one was
        // empty.
        assertTrue(count("Slot") > 0 && count("Patient") > 0 && count("TemplateHeader") > 0 && count("ConsultationType") > 0)
    }

    /**
     * Reads CurrentStatus of the slot's row in Slot, the downloaded table, not the LocalSlotStatus
     * queue.
     */
    private fun slotStatus(slotId: Int) = DatabaseAccessor.rawQuery("SELECT CurrentStatus FROM Slot WHERE SlotId = $slotId", null)!!.use { it.moveToFirst(); it.getString(0) }

    /** Y3: a Visited stored on a slot reaches the server, leaves the queue and comes back with the slot. */
    @Test
    fun visitedSlotStatusIsSentAndComesBackWithTheSlot() {
        sync("AppLevelSyncCommand")
        // Queues a Visited status for slot 3001 in LocalSlotStatus, which the retry command then
        // sends.
        AppointmentDataProvider.createDataSource().saveSlotStatus(LocalSlotStatus(3001, 1001, "Visited", "Booked", 501, false, null))
        assertEquals(true, sync("SlotStatusRetryCommand"))
        assertEquals(0, count("LocalSlotStatus"))
        // The slot's own row reads Visited once the queued row is gone.
        assertEquals("Visited", slotStatus(3001))
    }

    /** Two statuses sent, the first answered last: the server's refusal is kept on the slot it refused. */
    @Test
    fun aRefusedSlotStatusStaysOnItsOwnSlotWhenAnsweredLast() {
        sync("AppLevelSyncCommand")
        // Requests whose body holds "slotId":3001 wait one second before going out, so slot 3002's
        // reply arrives first although 3001 was queued first.
        val network = BasicNetwork(HurlStack())
        val queue = RequestQueue(NoCache(), { r -> if (String(r.body).contains("\"slotId\":3001")) Thread.sleep(1000); network.performRequest(r) })
        // Started before being set, so TokenHttpClient sends through this delaying queue for the
        // rest of the try block.
        TokenHttpClient.setRequestQueue(queue.apply { start() })
        try {
            AppointmentDataProvider.createDataSource().saveSlotStatus(LocalSlotStatus(3001, 1002, "Visited", "Booked", 501, false, null))
            AppointmentDataProvider.createDataSource().saveSlotStatus(LocalSlotStatus(3002, 1002, "Visited", "Booked", 501, false, null))
            // The command's value is not checked; only the rows left in LocalSlotStatus are.
            sync("SlotStatusRetryCommand")
        } finally {
            // In finally so a throwing sync still stops the queue's threads and clears the queue
            // set above.
            queue.stop()
            TokenHttpClient.setRequestQueue(null)
        }
        // Only 3001's row is expected to stay queued, with 3002's removed, although 3001's answer
        // came back last.
        assertEquals(listOf(3001), DatabaseAccessor.rawQuery("SELECT SlotId FROM LocalSlotStatus", null)!!.use { c -> generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList() })
    }

    @Test
    fun patientSearchFiltersByTheTypedName() {
        // The second entry, "Alice", is the typed name and the third is left empty.
        val context = CommandContext<Array<String?>?>().apply { input = arrayOf("1", "Alice", "") }
        val result = run { CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.PatientSearchCommand", context) }
        val json = JsonUtils.toJson(result.value)
        assertNotNull(result.value)
        // The JSON is the failure message; Alice must be in it and Bernard must not.
        assertTrue(json, json.contains("Alice") && !json.contains("Bernard"))
    }

    /** A search the server never answers tells analytics nothing of the typed name or address. */
    @Test
    fun aFailedPatientSearchSendsNoSearchTextToAnalytics() {
        // The port nothing listens on makes the search fail without an answer.
        UserSessionCache.secondaryUrl = "http://127.0.0.1:1" // nothing listens there
        // The ServiceClient instance is cleared after the URL is changed.
        ServiceClient.setInstance(null)
        // Cleared so only logs written by this search are looked at.
        ShadowLog.clear()
        val context = CommandContext<Array<String?>?>().apply { input = arrayOf("1", "Alice", "Oak Lane") }
        // A failed search gives a null value.
        assertNull(run { CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.PatientSearchCommand", context) }.value)
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        // A PatientSearchSync event must be logged, and no logged event may hold the typed name or
        // address.
        assertTrue(events.toString(), events.any { it.contains("PatientSearchSync") } && events.none { it.contains("Alice") || it.contains("Oak Lane") })
    }

    /** Y5: a searched patient downloads, and saving it gives it an unscheduled slot found by its guid. */
    @Test
    fun unscheduledPatientDownloadReturnsThePatientAndSavesItsSlot() {
        // The patient guid goes in through output, not input.
        val context = CommandContext<String?>().apply { output = PatientSearchAddedDetails().apply { patientGuid = "c0ffee00-0000-4000-8000-000000001002" } }
        val result = run { CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.UnscheduledPatientDownloadSyncCommand", context) }
        assertTrue(JsonUtils.toJson(result.value as PatientDetails?).contains("Bernard"))
        // The downloaded details pass straight into the save command as its output, and this call
        // is not wrapped in run.
        CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.SaveUnscheduledPatientDataCommand", CommandContext<String?>().apply { output = result.value })
        // The slot saved for the patient is found by its guid, and its expected id is negative,
        // -1002.
        assertEquals(-1002, AppointmentDataProvider.createDataSource().findSlot("c0ffee00-0000-4000-8000-000000001002")?.slotId)
    }

    /**
     * Sets both input and output on the context, with output null unless given.
     */
    private fun <T> exec(command: String, input: T, output: Any? = null) =
        run { CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.$command", CommandContext<T>().apply { this.input = input; this.output = output }) }.value

    /** Y6: a free slot found by search is reserved and booked for the patient; booking it again is refused. */
    @Test
    fun appointmentSearchReserveAndBook() {
        val search = AppointmentSearchParam().apply { search = AppointmentSearchParam.Search().apply { startDateTime = LocalDate.now().toString() } }
        // The first slot of the first session found from today onward; the !! and first() fail the
        // test if the search finds none.
        val slot = (exec("SearchAppointmentCommand", search) as AppointmentSearchResult).sessions!!.first().slots!!.first()
        val reserve = ReserveAppointmentPostBody().apply { reserve.patientId = 1002; reserve.slotId = slot.slotId; reserve.action = "Reserve" }
        // Reserves the found slot for patient 1002 before booking it.
        assertTrue((exec("ReserveAppointmentCommand", reserve) as ReserveAppointmentResult).reserveResponse.action.success)
        val book = BookAppointmentParam().apply { booking = Booking().apply { bookingSlotId = slot.slotId; patientId = 1002 } }
        assertTrue((exec("BookAppointmentCommand", book) as BookingAppointmentResult).bookingResponse!!.success)
        // The same booking sent a second time must come back unsuccessful.
        assertFalse((exec("BookAppointmentCommand", book) as BookingAppointmentResult).bookingResponse!!.success)
    }

    /** Y7: a document's attachment downloads by its id for the patient. */
    @Test
    fun documentDownloads() {
        // Only id, sortOrder and fileType are set on the document.
        val doc = DocumentDetail().apply { id = "att-1001-1"; sortOrder = 1001; fileType = "txt" }
        val result = run { CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.GetDocumentCommand", CommandContext<DocumentDetail>().apply { input = doc }, null) }
        assertNotNull((result.value as DownloadedDocument).content)
    }

    /** Y8: admin outcomes, care plans and referral details sync for a searched patient. */
    @Test
    fun adminOutcomesCarePlansAndReferralDetailsSyncForASearchedPatient() {
        sync("AppLevelSyncCommand")
        val patient = PatientDetails().apply { internalId = 1002 }
        // Each per-patient command gets empty input and the patient, internalId 1002, as output,
        // and must return true.
        assertEquals(true, exec("PatientAdminOutcomeActionSyncCommand", "", patient))
        assertEquals(true, exec("CarePlanSyncCommand", "", patient))
        assertEquals(true, exec("ReferralDetailSyncCommand", "", patient))
    }

    /**
     * Every row gets PatientId 1001 and UserId 501, and each extra value is stored as its string
     * form under the given column.
     */
    private fun pending(table: String, vararg values: Pair<String, Any>) = DatabaseAccessor.insertRow(table, null, ContentValues().apply {
        put("PatientId", 1001); put("UserId", 501)
        for ((k, v) in values) put(k, v.toString())
    })

    /** Y2 and Y4: a patient sync sends each pending local record of the patient, then takes it off the pending list. */
    @Test
    fun patientSyncUploadsEachPendingRecordAndClearsIt() {
        StandIn.session()
        sync("AppLevelSyncCommand")
        val guid = "c0ffee00-0000-4000-8000-000000001001"
        pending("LocalTask", "SlotId" to 3001, "TaskTypeId" to 1, "IsPatientTask" to 1, "AssignedToOrganisationPersonIdGuid" to 502, "AuthorOrganisationPersonIdGuid" to 501, "Description" to "Order dressings", "DueDate" to "2026-12-20", "IsDrafted" to 0)
        pending("PatientConsent", "SlotId" to 3001, "ConsentDateTime" to "2026-12-16T09:00:00", "ConsentReason" to "Consented", "InactivePatientConsentRequired" to 0)
        pending("LocalMedication", "SlotId" to 3001, "PreparationId" to 101, "DosageText" to "One daily", "Quantity" to "28", "IssueMethod" to "Handwritten", "IsDrafted" to 0)
        pending("LocalReferralStatus", "SlotId" to 3001, "ReferralId" to 100101, "ReferralObservationGuid" to "r-100101", "PatientGuid" to guid, "CurrentStatus" to "Accepted", "PreviousStatus" to "Received")
        pending("LocalEndCarePlan", "SlotId" to 3001, "CarePlanId" to "cp-1001-1", "PatientGuid" to guid, "LocalEndCarePlanJson" to "{\"id\":\"cp-1001-1\",\"endReason\":\"Goals met\"}")
        pending("LocalDeleteCarePlan", "SlotId" to 3001, "PatientGuid" to guid, "CarePlanId" to "cp-1001-2", "DeleteReason" to "Entered in error", "LastModified" to "2026-12-01T10:00:00", "CarePlanName" to "Falls prevention")
        val tables = listOf("LocalTask", "PatientConsent", "LocalMedication", "LocalReferralStatus", "LocalEndCarePlan", "LocalDeleteCarePlan")
        // Each of the six tables holds exactly one pending row before the sync.
        assertTrue(tables.all { count(it) == 1 })
        assertEquals(true, sync("PatientLevelSyncCommand", CommandSettings().apply { timeoutSeconds = 1001 }))
        // A list of zeros against the counts shows which table still holds a row if any is left.
        assertEquals(tables.map { 0 }, tables.map { count(it) })
    }

    /** A patient still inside the organisation's grace period is stored as needing no inactive-patient consent. */
    @Test
    fun patientSyncStoresTheConsentFlagOfTheGracePeriod() {
        StandIn.session()
        // Three days before today, written as a date-time at midnight.
        val statusDate = LocalDate.now().minusDays(3).toString() + "T00:00:00"
        // The patient JSON goes to PatientSync directly, with consent marked as required and the
        // status date above.
        PatientSync().syncPatient("""{"internalId":1009,"inactivePatientAccessConsentRequired":true,"caseloadPatientStatusDate":"$statusDate"}""")
        // Although the JSON says consent is required, 0 is expected to be stored, as the patient's
        // status date is within the grace period.
        assertEquals(0, DatabaseAccessor.rawQuery("SELECT InactivePatientConsentRequired FROM Patient WHERE PatientId = 1009", null)!!.use { it.moveToFirst(); it.getInt(0) })
    }

    /** Each summary status keeps the history of the previous status with its term, whatever the order of the two lists. */
    @Test
    fun patientSyncStoresEachHealthStatusWithItsOwnHistory() {
        StandIn.session()
        // The statuses list runs Smoker then Alcohol, while healthStatuses runs Alcohol then
        // Smoker, so pairing the two by position would give Smoker the Alcohol history.
        PatientSync().syncPatient("""{"internalId":1010,"summary":{"statuses":[{"date":"2026-09-01","term":"Smoker"},{"date":"2026-09-01","term":"Alcohol"}]},
            "healthStatuses":[{"term":"Alcohol","history":[{"date":"2025-09-01","value":"8 units"}]},{"term":"Smoker","history":[{"date":"2025-09-01","value":"ex"}]}]}""")
        val history = DatabaseAccessor.rawQuery("SELECT HistoryJsonContent FROM HealthStatus WHERE PatientId = 1010 AND Term = 'Smoker'", null)!!.use { it.moveToFirst(); it.getString(0) }
        // "ex" is the history value given only under Smoker, so finding it shows each term kept
        // its own history.
        assertTrue(history, history.contains("\"ex\""))
    }
}
