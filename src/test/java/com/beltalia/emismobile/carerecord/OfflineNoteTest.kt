package com.beltalia.emismobile.carerecord

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.appointments.controllers.AppointmentsActivity
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.offlinepage.PendingNotesFragment
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.testing.StandIn
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C12: offline, the appointment list's add menu takes a new patient's details, then a note on the offline page, listed in pending notes. */
@RunWith(RobolectricTestRunner::class)
class OfflineNoteTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun texts(view: android.view.View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun anOfflinePatientIsAddedAndANoteMadeIsListedInPendingNotes() {
        val server = StandIn.start()
        try {
            StandIn.session()
            val list = Robolectric.buildActivity(AppointmentsActivity::class.java).setup()
            StandIn.idleUntil { list.get().findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0 > 0 }
            UserSessionCache.getUser()!!.loginMode = LoginMode.OFFLINE.name
            val addMenu = PopupMenu(list.get(), list.get().window.decorView).apply { inflate(R.menu.menu_referral) }.menu
            list.get().onMenuItemClick(addMenu.findItem(R.id.action_add_consultation))
            val intent = shadowOf(list.get()).nextStartedActivity
            list.pause().stop().destroy()

            val record = Robolectric.buildActivity(CareRecordActivity::class.java, intent).setup().get()
            idle()
            val details = record.supportFragmentManager.findFragmentByTag("Add_Patient_Details")!!.requireView()
            details.findViewById<EditText>(R.id.name_edit_text).setText("Olive Offline")
            details.findViewById<android.view.View>(R.id.dob_text_view).performClick()
            idle()
            val picker = (record.supportFragmentManager.fragments + record.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments })
                .filterIsInstance<DialogFragment>().single().dialog as DatePickerDialog
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            record.findViewById<android.view.View>(R.id.action_done_text).performClick()
            idle()

            val note = record.supportFragmentManager.findFragmentByTag("Add_Consultation")!!.requireView()
            note.findViewById<Spinner>(R.id.add_consultation_type).setSelection(1)
            note.findViewById<EditText>(R.id.add_consultation_notes).setText("Seen at the door, dressing changed")
            note.findViewById<android.view.View>(R.id.add_consultation_save).performClick()
            idle()
            val slot = record.slot!!
            assertEquals("Olive Offline", GsonProvider.create().getPatientDetails(slot.patientId)!!.name)

            val pending = Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", Bundle().apply {
                putParcelable("slot", slot)
                putString("launcherScreen", record.getString(R.string.launcher_epaper))
            })).setup().get()
            idle()
            val notes = (pending.supportFragmentManager.findFragmentByTag("EPaper_notes_Container") as PendingNotesFragment)
                .requireView().findViewById<RecyclerView>(R.id.consultation_list)
            notes.measure(0, 0); notes.layout(0, 0, 1000, 2000)
            assertEquals(1, notes.adapter!!.itemCount)
            assertTrue(texts(notes).any { it.contains("Seen at the door") })
        } finally {
            UserSessionCache.user = null
            StandIn.stop(server)
        }
    }
}
