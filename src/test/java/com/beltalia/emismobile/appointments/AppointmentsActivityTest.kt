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
import com.beltalia.emismobile.testing.StandIn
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

    /** The activity goes, and its loaders with it, so no sync of this test reaches the next. */
    @After
    fun stop() {
        controller.pause().stop().destroy()
        StandIn.stop(server)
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
    }

    /** A3: the plus item shows the coach marks until they are dismissed; then the add menu's consultation opens the patient search. */
    @Test
    fun coachMarksThenTheAddMenuOpensThePatientSearch() {
        shadowOf(activity).clickMenuItem(R.id.menu_referral)
        shadowOf(Looper.getMainLooper()).idle()
        val coachMarks = activity.supportFragmentManager.findFragmentByTag("Referral_Onboard") as DialogFragment
        coachMarks.dialog!!.findViewById<View>(R.id.dismiss_button)!!.performClick()
        assertEquals(true, UserSessionCache.getBooleanMap("referralOnBoarded")?.get(501))
        val addMenu = PopupMenu(activity, activity.window.decorView).apply { inflate(R.menu.menu_referral) }.menu
        activity.onMenuItemClick(addMenu.findItem(R.id.action_add_consultation))
        assertEquals(PatientSearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** A4: a name typed in the patient search finds the patient on the server; tapping the row downloads and saves it, and the search hands back its slot. */
    @Test
    fun patientSearchFindsDownloadsAndReturnsThePatient() {
        val search = Robolectric.buildActivity(PatientSearchActivity::class.java, Intent(activity, PatientSearchActivity::class.java).putExtra("launcherScreen", "Summary")).setup().get()
        val name = search.findViewById<EditText>(R.id.txtSearchPatientName)!!
        name.setText("Bernard")
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<RecyclerView>(R.id.appointment_list)!!
        StandIn.idleUntil { results.childCount > 0 }
        results.getChildAt(0).performClick()
        StandIn.idleUntil { search.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        assertTrue(shadowOf(search).resultIntent.hasExtra("Slot"))
    }
}
