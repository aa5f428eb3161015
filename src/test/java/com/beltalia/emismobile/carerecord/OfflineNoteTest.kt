package com.beltalia.emismobile.carerecord

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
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
import org.junit.After
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C12: offline, the record opened from the add menu takes a new patient's details, then a note on the offline page, listed in pending notes. */
@RunWith(RobolectricTestRunner::class)
class OfflineNoteTest {

    @After
    fun signOut() {
        UserSessionCache.user = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // lets the menu and frame callbacks run

    private fun texts(view: android.view.View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Offline, the add menu's record opens the patient details form (a name typed, the other fields as [fill] leaves them). */
    private fun openDetailsForm(): Pair<CareRecordActivity, androidx.fragment.app.Fragment> {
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
        form.requireView().findViewById<EditText>(R.id.name_edit_text).setText("Olive Offline")
        return record to form
    }

    /** The form completed (a date of birth picked) and Done: the offline page's note form. */
    private fun addPatient(): CareRecordActivity {
        val (record, form) = openDetailsForm()
        form.requireView().findViewById<android.view.View>(R.id.dob_text_view).performClick()
        idle()
        val picker = (form.childFragmentManager.findFragmentByTag("DatePicker") as DialogFragment).dialog as DatePickerDialog
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle() // the picked date reaches the form when the dialog's dismissal is handled
        record.findViewById<android.view.View>(R.id.action_done_text).performClick()
        idle()
        return record
    }

    private fun makeNote(record: CareRecordActivity, notes: String) {
        val note = record.supportFragmentManager.findFragmentByTag("Add_Consultation")!!.requireView()
        note.findViewById<Spinner>(R.id.add_consultation_type).setSelection(1)
        note.findViewById<EditText>(R.id.add_consultation_notes).setText(notes)
        note.findViewById<android.view.View>(R.id.add_consultation_save).performClick()
        idle()
    }

    private fun pendingList(record: CareRecordActivity): RecyclerView {
        val notes = (record.supportFragmentManager.findFragmentByTag("EPaper_notes_Container") as PendingNotesFragment)
            .requireView().findViewById<RecyclerView>(R.id.consultation_list)
        notes.measure(0, 0); notes.layout(0, 0, 1000, 2000)
        return notes
    }

    @Test
    fun anOfflinePatientIsAddedAndANoteMadeIsListedInPendingNotes() {
        val record = addPatient()
        makeNote(record, "Seen at the door, dressing changed")
        val slot = record.slot!!
        assertEquals("Olive Offline", GsonProvider.create().getPatientDetails(slot.patientId)!!.name)

        val pending = Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", Bundle().apply {
            putParcelable("slot", slot)
            putString("launcherScreen", record.getString(R.string.launcher_epaper))
        })).setup().get()
        idle()
        val notes = pendingList(pending)
        assertEquals(1, notes.adapter!!.itemCount)
        assertTrue(texts(notes).any { it.contains("Seen at the door") })
    }

    /** Saving the note on the offline page shows the pending e-paper notes with it (it left the page's empty container). */
    @Test
    fun aSavedNoteShowsThePendingNotes() {
        val record = addPatient()
        makeNote(record, "Leg elevated")
        assertTrue(texts(pendingList(record)).contains("Leg elevated"))
    }

    /** A pending note deleted (its delete action, then the warning's Delete) is gone from the store, so the reloaded list no longer has it. */
    @Test
    fun aPendingNoteDeletedIsGoneFromTheStore() {
        val record = addPatient()
        makeNote(record, "Leg elevated")
        pendingList(record).getChildAt(0).findViewById<android.view.View>(R.id.consultation_action).performClick()
        idle()
        val notes = record.supportFragmentManager.findFragmentByTag("EPaper_notes_Container") as PendingNotesFragment
        (notes.childFragmentManager.findFragmentByTag("dialog_delete_warning") as DialogFragment).requireView().findViewById<android.view.View>(R.id.delete_confirm).performClick()
        idle()
        assertEquals(emptyList<Any?>(), GsonProvider.create().getLocalConsultations(record.slot!!.patientId).orEmpty())
    }

    /** A pending e-paper referral deleted from the pending notes (its delete, then the warning's Delete) is gone from the store. */
    @Test
    fun aPendingReferralDeletedIsGoneFromTheStore() {
        val slot = addPatient().slot!!
        GsonProvider.create().saveInboundReferral(com.beltalia.emismobile.entities.LocalInboundReferral().apply {
            patientId = slot.patientId; slotId = slot.slotId; modeType = "Add"; comment = "" // as the form saves it
            referralTarget = com.beltalia.emismobile.framework.util.JsonUtils.toJson(com.beltalia.emismobile.entities.Service().apply { name = "Physiotherapy" })
        })
        val pending = Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", Bundle().apply {
            putParcelable("slot", slot)
            putString("launcherScreen", RuntimeEnvironment.getApplication().getString(R.string.launcher_epaper))
        })).setup().get()
        idle()
        val notes = pending.supportFragmentManager.findFragmentByTag("EPaper_notes_Container") as PendingNotesFragment
        val referrals = notes.requireView().findViewById<RecyclerView>(R.id.referral_list).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        referrals.getChildAt(0).findViewById<android.view.View>(R.id.tv_pending_referral_delete).performClick()
        idle()
        (notes.childFragmentManager.findFragmentByTag("dialog_delete_warning") as DialogFragment).requireView().findViewById<android.view.View>(R.id.delete_confirm).performClick()
        idle()
        assertEquals(emptyList<Any?>(), GsonProvider.create().getInboundReferrals(slot.patientId).orEmpty())
    }

    /** The pending notes' add menu offers a consultation, which opens the offline page's note form. */
    @Test
    fun thePendingNotesAddMenuOpensANewNote() {
        val record = addPatient()
        makeNote(record, "Leg elevated")
        record.findViewById<android.view.View>(R.id.action_referral).performClick()
        idle()
        val popup = (WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<*>).last() as android.view.View
        val entries = findList(popup as ViewGroup)!!.apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        assertEquals("Add consultation", texts(entries).first())
        entries.performItemClick(entries.getChildAt(0), 0, 0)
        idle()
        val page = record.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(page.toString(), page is com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment)
    }

    /** Leaving the form with a name typed asks first; Discard closes the record (it did nothing, and Keep editing closed it). */
    @Test
    fun discardingTheTypedDetailsClosesTheRecord() {
        val (record, _) = openDetailsForm()
        record.onBackPressed()
        idle()
        val dialog = record.supportFragmentManager.findFragmentByTag("Add_Patient_Details")!!.childFragmentManager
            .findFragmentByTag("DiscardPopup") as DialogFragment
        val discard = listOf(R.id.positiveButton, R.id.negativeButton).map { dialog.requireView().findViewById<TextView>(it) }
            .single { it.text == "Discard" }
        discard.performClick()
        idle()
        assertTrue(record.isFinishing)
    }

    /** Done with no date of birth says so (the form's message labels showed no text). */
    @Test
    fun doneWithNoDateOfBirthSaysSo() {
        val (record, form) = openDetailsForm()
        record.findViewById<android.view.View>(R.id.action_done_text).performClick()
        idle()
        val message = form.requireView().findViewById<TextView>(R.id.dob_text_view_error_label)
        assertEquals(listOf(android.view.View.VISIBLE, "Pick the date of birth"), listOf(message.visibility, message.text.toString()))
        assertEquals(null, record.supportFragmentManager.findFragmentByTag("Add_Consultation"))
    }

    private fun findList(group: ViewGroup): ListView? = (0 until group.childCount).map { group.getChildAt(it) }
        .firstNotNullOfOrNull { it as? ListView ?: (it as? ViewGroup)?.let(::findList) }
}
