package com.beltalia.emismobile.appointments

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.View
import org.robolectric.Shadows.shadowOf
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.PopupMenu
import com.beltalia.emismobile.appointments.controllers.PatientSearchActivity
import com.beltalia.emismobile.framework.util.UserSessionCache
import androidx.fragment.app.DialogFragment
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.appointments.fragments.AppointmentFragment
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.appointments.R
import com.beltalia.emismobile.stubserver.StubServer
import com.beltalia.emismobile.testing.PostcodeGeocoder
import com.beltalia.emismobile.testing.StandIn
import com.beltalia.emismobile.testing.row
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.beltalia.emismobile.appointments.fragments.AppointmentMapFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Polyline

/** The appointments screen after login, its first sync run against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppointmentsActivityTest {
    private lateinit var server: StubServer
    private lateinit var controller: ActivityController<AppointmentsActivity>
    private lateinit var activity: AppointmentsActivity

    @Before
    fun signInAndSync() {
        server = StandIn.start()
        StandIn.session()
        controller = Robolectric.buildActivity(AppointmentsActivity::class.java).setup()
        activity = controller.get()
        StandIn.idleUntil { activity.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0 > 0 }
    }

    /** The activity goes, and its loaders with it, so no sync of this test reaches the next; the next list opens on its first page. */
    @After
    fun stop() {
        controller.pause().stop().destroy()
        StandIn.stop(server)
        ResourceConstants.selectedPosition = 0
    }

    private fun rows(): List<String> {
        val list = page()?.view?.findViewById<RecyclerView>(R.id.slot_list) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text_description)!!.text.toString() }
    }

    /** A1: the first sync fills the list: one tab per session, the slots of the day, narrowed by a name search. */
    @Test
    fun sessionsShowAsTabsWithTheirSlotsAndANameSearchNarrowsThem() {
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)!!
        assertTrue(tabs.tabCount >= 2)
        assertTrue(rows().toString(), rows().any { it.contains("ARCHER") })
        activity.findViewById<EditText>(R.id.search_field)!!.setText("archer")
        StandIn.idleUntil { rows().isNotEmpty() && rows().all { it.contains("ARCHER") } }
    }

    /** The page shown: the resumed one of the pager's pages. */
    private fun page() = activity.supportFragmentManager.findFragmentByTag("Appointments_Pager")?.childFragmentManager?.fragments?.filterIsInstance<AppointmentFragment>()?.firstOrNull { it.isResumed }

    private fun rowMenu(row: Int, item: Int) {
        page()!!.view!!.findViewById<RecyclerView>(R.id.slot_list)!!.getChildAt(row).findViewById<View>(R.id.text_action)!!.performClick()
        page()!!.popupMenu!!.menu.performIdentifierAction(item, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogText(tag: String) = StringBuilder().also { text ->
        fun walk(v: View) { if (v is TextView) text.append(v.text).append('|'); if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk((activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.window!!.decorView)
    }.toString()

    private fun visitedSlots() = DatabaseAccessor.rawQuery("SELECT SlotId FROM Slot WHERE CurrentStatus = 'Visited'", null)!!.use { it.count }

    /** A2: a row's access dialog shows the patient's data; Visited is stored and synced. */
    @Test
    fun rowActionsShowAccessAndMarkVisited() {
        val row = rows().indexOfFirst { it.isNotEmpty() }
        val patient = rows()[row]
        rowMenu(row, R.id.menu_access_instructions)
        assertTrue(dialogText("AccessInstructionDialog").contains(patient))
        assertEquals(0, visitedSlots())
        rowMenu(row, R.id.menu_visited)
        StandIn.idleUntil { visitedSlots() == 1 && DatabaseAccessor.rawQuery("SELECT * FROM LocalSlotStatus", null)!!.use { it.count == 0 } }
        StandIn.idleUntil { page()?.view?.findViewById<RecyclerView>(R.id.slot_list)?.getChildAt(row)?.findViewById<View>(R.id.visited_icon)?.isShown == true }
    }

    /** A3: the plus item shows the coach marks until they are dismissed; then the add menu's consultation opens the patient search. */
    @Test
    fun coachMarksThenTheAddMenuOpensThePatientSearch() {
        shadowOf(activity).clickMenuItem(R.id.menu_referral)
        shadowOf(Looper.getMainLooper()).idle()
        val coachMarks = activity.supportFragmentManager.findFragmentByTag("Referral_Onboard") as DialogFragment
        coachMarks.dialog!!.findViewById<View>(R.id.dismiss_button)!!.performClick()
        assertEquals(true, UserSessionCache.getBooleanMap("referralOnBoarded")?.get(501))
        shadowOf(activity).clickMenuItem(R.id.menu_referral)
        val addMenu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as android.widget.ListView
        addMenu.performItemClick(null, (0 until addMenu.count).first { addMenu.adapter.getItem(it).toString() == activity.getString(R.string.add_consultation_label) }, 0)
        assertEquals(PatientSearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** A3 offline: the add menu's consultation opens the care record's offline patient page for a consultation. */
    @Test
    fun offlineTheAddMenuOpensTheOfflinePatientPage() {
        UserSessionCache.getUser()!!.loginMode = "OFFLINE"
        val addMenu = PopupMenu(activity, activity.window.decorView).apply { inflate(R.menu.menu_referral) }.menu
        try {
            activity.onMenuItemClick(addMenu.findItem(R.id.action_add_consultation))
        } finally {
            UserSessionCache.getUser()!!.loginMode = null
        }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val bundle = intent.getBundleExtra("carerecord_bundle")!!
        assertEquals(listOf(activity.getString(com.beltalia.emismobile.carerecord.R.string.launcher_patient_details), "consultation"), listOf(bundle.getString("launcherScreen"), bundle.getString("offlinePage")))
    }

    /** The care record the app asked for last, with the screen it opens on (CareRecordActivityTest opens it from such an intent). */
    private fun openedRecord(): Pair<String?, String?> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return intent.component!!.className to intent.getBundleExtra("carerecord_bundle")!!.getString("launcherScreen")
    }

    private val summary get() = CareRecordActivity::class.java.name to activity.getString(com.beltalia.emismobile.carerecord.R.string.launcher_care_record)

    /** A2: tapping a row opens the patient's care record on its Summary. */
    @Test
    fun aRowOpensTheCareRecordOnItsSummary() {
        val row = rows().indexOfFirst { it.isNotEmpty() }
        page()!!.view!!.findViewById<RecyclerView>(R.id.slot_list)!!.getChildAt(row).findViewById<View>(R.id.row_layout)!!.performClick()
        assertEquals(summary, openedRecord())
    }

    /** A2: the row's notes dialog shows the slot's reason and booking notes with the patient's name. */
    @Test
    fun notesDialogShowsTheSlotsNotes() {
        val row = rows().indexOfFirst { it.isNotEmpty() }
        rowMenu(row, R.id.menu_notes)
        val text = dialogText("Appointment_Notes")
        assertTrue(text, text.contains("Wound care") && text.contains("Dressing change") && text.contains("Ring bell twice") && text.contains(rows()[row].substringBefore(" (")))
    }

    /** The patient search the request opens, with [text] searched and its first results listed. */
    private fun searchPatients(request: Intent, text: String): Pair<PatientSearchActivity, RecyclerView> {
        val search = Robolectric.buildActivity(PatientSearchActivity::class.java, request).setup().get()
        val name = search.findViewById<EditText>(R.id.txtSearchPatientName)!!
        name.setText(text)
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<RecyclerView>(R.id.appointment_list)!!
        StandIn.idleUntil { results.childCount > 0 }
        return search to results
    }

    /** A4: a name typed in the patient search (opened from the tool bar) finds the patient on the server; tapping the row downloads and saves it, and its record opens on the Summary. */
    @Test
    fun patientSearchFindsDownloadsAndOpensThePatient() {
        shadowOf(activity).clickMenuItem(R.id.menu_search)
        val request = shadowOf(activity).nextStartedActivity
        val (search, results) = searchPatients(request, "Bernard")
        assertEquals(listOf("3 Station Road, Oakford, OK2 5CD, UK", "30-Jul-1951"), listOf(R.id.txt_search_result_item_address, R.id.txt_search_result_item_date).map { results.getChildAt(0).findViewById<TextView>(it)!!.text.toString() })
        results.getChildAt(0).performClick()
        StandIn.idleUntil { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).resultIntent)
        assertEquals(summary, openedRecord())
    }

    /** A4 match-patient mode: a paper slot (an unregistered patient's, with a note) is listed with Match patient; the patient picked and confirmed takes the note, the paper slot goes, and that patient's record opens on its Summary. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the slot patient's banner leaves the results room
    fun aPaperSlotIsMatchedToTheFoundPatient() {
        val session = row("AppointmentSession", "SessionId" to -501, "UserId" to 501, "SessionDescription" to "Ad hoc visits")!!
        row("Patient", "PatientId" to 9001, "UserId" to 501, "Name" to "Olive Offline")
        row("Slot", "SlotId" to -18002, "PatientId" to 9001, "AppointmentSessionId" to session, "SlotReference" to -2)
        row("LocalConsultation", "PatientId" to 9001, "UserId" to 501, "IsDrafted" to 0, "Notes" to "Dressing changed at the door")
        activity.refreshAppointmentsPager()
        activity.findViewById<TabLayout>(R.id.tabs)!!.run { getTabAt(tabCount - 1)!!.select() }
        StandIn.idleUntil { page()?.view?.findViewById<RecyclerView>(R.id.paper_slot_list)?.childCount == 1 }
        page()!!.view!!.findViewById<View>(R.id.e_paper_match_patient)!!.performClick()
        val request = shadowOf(activity).nextStartedActivity
        val (search, results) = searchPatients(request, "DALE")
        results.getChildAt(0).performClick()
        StandIn.idleUntil { (search.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments } + search.supportFragmentManager.fragments).any { it is DialogFragment && it.dialog?.findViewById<View>(R.id.compare_confirm_button)?.performClick() == true } }
        StandIn.idleUntil { search.isFinishing }
        assertEquals("DALE, Daniel", DatabaseAccessor.rawQuery("SELECT p.Name FROM LocalConsultation lc JOIN Patient p ON p.PatientId = lc.PatientId", null)!!.use { it.moveToFirst(); it.getString(0) })
        assertEquals(0, DatabaseAccessor.rawQuery("SELECT * FROM Slot WHERE SlotId = -18002", null)!!.use { it.count }) // the paper slot is gone
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).resultIntent)
        assertEquals(summary, openedRecord())
    }

    /** The device is at 51.5 N 1.1 W with location allowed; the map is opened from the tool bar. */
    private fun openMap(): RecyclerView {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -1.1; time = 1 })
        shadowOf(activity).clickMenuItem(R.id.menu_map)
        StandIn.idleUntil { activity.findViewById<RecyclerView>(R.id.recycler_view)?.childCount ?: 0 >= 2 }
        return activity.findViewById(R.id.recycler_view)!!
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    /** A5: today's home visits are listed beside the map; a row shows its marker's window with the driving miles and minutes from here; an address that can't be placed can't be routed. */
    @Test
    @Config(shadows = [PostcodeGeocoder::class])
    fun mapListsTodaysVisitsWithDistanceAndTime() {
        DatabaseAccessor.updateRows("Patient", android.content.ContentValues().apply { put("PostCode", "ZZ9 9ZZ") }, "Name = ?", arrayOf("BAKER, Bernard")) // a postcode no geocoder knows
        val list = openMap()
        StandIn.idleUntil { list.getChildAt(0).performClick(); text(R.id.destination_slot_distance)?.isNotEmpty() == true }
        assertEquals(listOf("ARCHER, Alice", "6", "13"), listOf(R.id.map_destination_patient_name, R.id.destination_slot_distance, R.id.destination_travelling_time).map { text(it) })
        val unplaced = list.getChildAt(1)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.map_list_book, R.id.map_list_no_slots).map { unplaced.findViewById<View>(it)!!.visibility })
    }

    /** A6: a row's Route button shows the patient with a route drawn from here to the patient's address. */
    @Test
    @Config(shadows = [PostcodeGeocoder::class])
    fun routeIsDrawnFromHereToThePatient() {
        openMap().getChildAt(0).findViewById<View>(R.id.map_list_book)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ARCHER, Alice", text(R.id.patient_sub_title_for_route))
        val routeMap = activity.supportFragmentManager.findFragmentByTag("Route_Map_Container") as AppointmentMapFragment
        var map: GoogleMap? = null
        (routeMap.childFragmentManager.findFragmentById(R.id.map_container) as SupportMapFragment).getMapAsync { map = it }
        @Suppress("UNCHECKED_CAST")
        val routes = { GoogleMap::class.java.getDeclaredField("polylines").apply { isAccessible = true }.get(map) as List<Polyline> }
        StandIn.idleUntil { map != null && routes().isNotEmpty() }
        assertEquals(listOf(51.5, -1.1, 51.6, -1.1), routes().single().points.let { listOf(it.first(), it.last()) }.flatMap { listOf(it.latitude, it.longitude) }.map { Math.round(it * 1e5) / 1e5 })
    }

    /** Location refused: the map says it needs precise location. */
    @Test
    @Config(shadows = [PostcodeGeocoder::class])
    fun mapWithoutLocationPermissionSaysSo() {
        shadowOf(activity).clickMenuItem(R.id.menu_map)
        StandIn.idleUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { android.content.pm.PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.precise_location_denied_message), text(com.google.android.material.R.id.snackbar_text))
    }

    /** A5: location refused, choosing Tomorrow shows tomorrow's map with the location popup over it. */
    @Test
    @Config(shadows = [PostcodeGeocoder::class])
    fun tomorrowAfterLocationRefusedAsksForLocation() {
        mapWithoutLocationPermissionSaysSo()
        activity.findViewById<android.widget.Spinner>(R.id.day_spinner)!!.setSelection(1)
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("Map_Container")?.childFragmentManager?.findFragmentByTag("LocationServicePopup") != null }
    }

    /** The map opens only for home visits or the user's own slots: without them it says so. */
    @Test
    fun mapRefusesADayWithoutHomeVisits() {
        DatabaseAccessor.updateRows("Slot", android.content.ContentValues().apply { put("SlotTypeId", 1) }, null, null)
        shadowOf(activity).clickMenuItem(R.id.menu_map)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialogText("Map_No_Home_Visit_Popup").contains("None of your appointments are home visits."))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Appointments_Map") == null)
    }
}
