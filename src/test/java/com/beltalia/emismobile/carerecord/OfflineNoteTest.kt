package com.beltalia.emismobile.carerecord

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.offlinepage.PendingNotesFragment
import com.beltalia.emismobile.entities.LoginMode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.testing.FakeAndroidKeyStore
import com.beltalia.emismobile.entities.ActivityExtras
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.syncmanager.database.ReferenceDataSyncWriter
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C12: offline, the record opened from the add menu takes a new patient's details, then a note on the offline page, listed in pending notes. */
@RunWith(RobolectricTestRunner::class)
class OfflineNoteTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // lets the menu and frame callbacks run

    private fun texts(view: android.view.View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun anOfflinePatientIsAddedAndANoteMadeIsListedInPendingNotes() {
        try {
            FakeAndroidKeyStore.install()
            GsonProvider.create()
            UserSessionCache.user = User().apply { userId = 501; userName = "nurse.one"; loginMode = LoginMode.OFFLINE.name }
            ReferenceDataSyncWriter().saveConsultationTypes(listOf(ConsultationType().apply { codeId = 12; description = "Home visit" }))
            // What the appointment list's add menu starts offline (AppointmentsActivityTest checks the menu's side).
            CommandRunner.execute("com.beltalia.emismobile.carerecord.common.commandlist.StartCareRecordActivityCommand",
                CommandContext<ActivityExtras>().apply { input = ActivityExtras().apply {
                    subtitle = RuntimeEnvironment.getApplication().getString(R.string.launcher_patient_details); tag = "consultation" } })
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

            val record = Robolectric.buildActivity(CareRecordActivity::class.java, intent).setup().get()
            idle()
            val form = record.supportFragmentManager.findFragmentByTag("Add_Patient_Details")!!
            val details = form.requireView()
            details.findViewById<EditText>(R.id.name_edit_text).setText("Olive Offline")
            details.findViewById<android.view.View>(R.id.dob_text_view).performClick()
            idle()
            val picker = (form.childFragmentManager.findFragmentByTag("DatePicker") as DialogFragment).dialog as DatePickerDialog
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle() // the picked date reaches the form when the dialog's dismissal is handled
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
        }
    }
}
