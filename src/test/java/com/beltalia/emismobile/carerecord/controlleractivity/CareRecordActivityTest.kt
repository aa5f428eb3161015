package com.beltalia.emismobile.carerecord.controlleractivity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.summary.SummaryFragment
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.testing.StandIn
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The care record as the start command opens it for a stored patient's slot: its pager, on the Summary tab. */
@RunWith(RobolectricTestRunner::class)
class CareRecordActivityTest {

    @Test
    fun startCommandOpensThePagerOnTheSummaryTab() {
        val server = StandIn.start()
        try {
            StandIn.session()
            val patient = PatientDetails().apply { id = "p-uuid"; internalId = 65; name = "Ann Record" }
            CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.AddPatientDetailsCommand", CommandContext<PatientDetails>().apply { output = patient })
            // The slot's patientId is 65, the same number given to the stored patient's
            // internalId.
            val slot = Slot().apply { slotId = 130; patientId = 65; patientName = "Ann Record" }
            CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.AddSlotCommand", CommandContext<Slot>().apply { output = slot })

            CommandRunner.execute("com.beltalia.emismobile.carerecord.common.commandlist.StartCareRecordActivityCommand",
                    CommandContext<ActivityExtras>().apply { input = ActivityExtras().apply { this.slot = slot; subtitle = RuntimeEnvironment.getApplication().getString(R.string.launcher_care_record) } })
            // Robolectric records the intent passed to startActivity rather than launching it, so
            // the activity is built here from that recorded intent.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val activity = Robolectric.buildActivity(CareRecordActivity::class.java, intent).setup().get()
            // Fragments added during setup may still be queued on the main looper; idling runs
            // them so the pager and its children exist for the checks below.
            shadowOf(Looper.getMainLooper()).idle()

            val pager = activity.supportFragmentManager.fragments.filterIsInstance<CareRecordPagerFragment>().single()
            // The TabLayout is not looked up by id; the recursive search below walks the pager's
            // own view tree, and !! fails the test if none is found.
            val tabs = find(pager.requireView())!!
            assertEquals("Summary", tabs.getTabAt(tabs.selectedTabPosition)!!.text.toString())
            assertTrue(pager.childFragmentManager.fragments.any { it is SummaryFragment })
        } finally {
            StandIn.stop(server)
        }
    }

    /**
     * Depth-first search: returns the view itself if it is a TabLayout, otherwise the first match
     * found among a ViewGroup's children in index order, and null for a leaf view that is not one.
     */
    private fun find(v: View): TabLayout? = v as? TabLayout
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
}
