package com.beltalia.emismobile.appointments

import android.widget.EditText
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

/** The appointments screen after login, its first sync run against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppointmentsActivityTest {
    private lateinit var server: StubServer
    private lateinit var activity: AppointmentsActivity

    @Before
    fun signInAndSync() {
        server = StandIn.start()
        StandIn.session()
        activity = Robolectric.buildActivity(AppointmentsActivity::class.java).setup().get()
        StandIn.idleUntil { activity.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0 > 0 }
    }

    @After
    fun stop() = StandIn.stop(server)

    private fun rows(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.slot_list) ?: return emptyList()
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
}
