/*
 * Drives a Robolectric CareRecordActivity as a person would, tapping views found by id and
 * fragments found by tag, then checks what the database rows and the summary tab hold. Setup
 * writes patient 7, its slot 70, a consultation type with codeId 9 and two organisation people.
 * Most tests open the record on that slot, reach the add form through the add button, and read the
 * results through the store, the rows helper or the view text helpers. Outcome tests first add a
 * care episode and the outcome actions offered for it. The StandIn tests run a full first sync
 * against a local server before opening a record of its data. The main looper is idled after each
 * tap, so posted fragment transactions, dialogs and list bindings have happened before the next
 * lookup.
 */
package com.beltalia.emismobile.carerecord.consultation

import android.content.ContentValues
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.appointment.book.BookAppointmentFragment
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.consultation.edit.AccompanyingHcpPickerFragment
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.edit.CareRecordTemplateFragment
import com.beltalia.emismobile.carerecord.consultation.view.ConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.viewmodel.ConsultationPhotoViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.summary.SummaryFragment
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.OrgConfig
import com.beltalia.emismobile.entities.ReferralRejectedReasonItems
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.testing.StandIn
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.entities.enums.PhotoConsentEnum
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.database.ReferenceDataSyncWriter
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.testing.FakeAndroidKeyStore
import com.beltalia.emismobile.stubserver.StubServer
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** C5: consultations added, edited and deleted through the consultation screens of a patient's record. */
@RunWith(RobolectricTestRunner::class)
class AddConsultationTest {

    /**
     * Built on first use inside a test, so after patient() has run; JUnit makes a new test class
     * instance for each test, so each test gets its own store.
     */
    private val store by lazy { GsonProvider.create() }

    @Before
    fun patient() {
        FakeAndroidKeyStore.install()
        // userId and userInRoleId 501 match the userId of the consultation stored in the edit test
        // and the userInRoleId of the first organisation person below.
        UserSessionCache.user = User().apply { userId = 501; userInRoleId = 501; userName = "nurse.one" }
        ReferenceDataSyncWriter().apply {
            // codeId 9 and "Home visit" are what a saved consultation is expected to carry as
            // consultationTypeId 9L and consultationTypeDescription once spinner position 1 is
            // chosen.
            saveConsultationTypes(listOf(ConsultationType().apply { codeId = 9; description = "Home visit" }))
            // The add test expects its picker's first row to be Dr Two (op-2), not Nurse One,
            // whose userInRoleId 501 equals the signed-in user's.
            saveOrganisationPeople(listOf(OrganisationPerson().apply { personId = "op-1"; userInRoleId = 501; setDisplayName("Nurse One") },
                OrganisationPerson().apply { personId = "op-2"; userInRoleId = 502; setDisplayName("Dr Two") }))
        }
        // internalId 7 is the patient id that open() passes by default and that the store queries
        // in these tests use.
        SyncDataAccessProvider.createClinicalRecordStore().savePatient(PatientDetails().apply { internalId = 7; id = "p-7"; name = "Ann Smith" })
        // Written straight into the Slot table; open() parcels a Slot with these same two ids, 70
        // and 7.
        DatabaseAccessor.insertRow("Slot", null, ContentValues().apply { put("SlotId", 70); put("PatientId", 7) })
        // Runs after every row above is written, so a record opened later starts with a cleared
        // CareRecordCache.
        CareRecordCache.clearAll()
    }

    @After
    fun signOut() {
        UserSessionCache.user = null // process-wide: later tests sign in their own user
        UserSessionCache.patient = null
    }

    /**
     * Runs every task queued on the main looper. It is needed after each tap because fragment
     * commits, dialogs and list bindings are posted rather than done at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The record last opened; after the record rebuilds itself its controller holds the new screen. */
    private var record: ActivityController<CareRecordActivity>? = null

    /** The record opened on its slot as the appointment list opens it. */
    private fun open(slot: Int = 70, patient: Int = 7): CareRecordActivity {
        // The Slot parcel and the "Summary" launcher screen go in a bundle that is passed under
        // the "carerecord_bundle" extra.
        val bundle = Bundle().apply {
            putParcelable("slot", Slot().apply { slotId = slot; patientId = patient })
            putString("launcherScreen", "Summary")
        }
        // setup() takes the activity through create, start, resume and visible. The controller is
        // kept so that tests can drive the lifecycle and find the rebuilt activity.
        record = Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", bundle)).setup()
        return record!!.get().also { idle() }
    }

    /** The add menu's Consultation item, as a person taps it. */
    private fun openAddScreen(activity: CareRecordActivity): AddConsultationFragment {
        // Three steps: the add button opens the "Float_Add" dialog, its Consultation row opens the
        // form, and the form is then found by its "Add_Consultation" tag. Each step needs the
        // looper idled before its lookup.
        activity.findViewById<View>(R.id.fab_add).performClick()
        idle()
        (activity.supportFragmentManager.findFragmentByTag("Float_Add") as DialogFragment).requireView()
            .findViewById<View>(R.id.floatConsultationLayout).performClick()
        idle()
        return activity.supportFragmentManager.findFragmentByTag("Add_Consultation") as AddConsultationFragment
    }

    /**
     * Searches the pager fragment's child fragments for the one of type T; single() fails the test
     * if that tab's fragment is absent or present twice.
     */
    private inline fun <reified T : Fragment> tab(activity: CareRecordActivity): T =
        activity.supportFragmentManager.findFragmentByTag("care_record_pager")!!.childFragmentManager.fragments.filterIsInstance<T>().single()

    /**
     * measure(0, 0) passes MeasureSpec 0, which is UNSPECIFIED with size 0. layout then fixes the
     * list at 1000 by 2000 pixels, so the rows these tests read are attached as children and
     * getChildAt can reach them.
     */
    private fun RecyclerView.laidOut() = apply { measure(0, 0); layout(0, 0, 1000, 2000) }

    /**
     * Collects the text of every TextView under the view, depth first. EditText and Button extend
     * TextView, so their text is included, and other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The summary's imageLabel holds the "Pending changes (n)" count that is checked after saves,
     * deletes and outcomes.
     */
    private fun pendingLabel(activity: CareRecordActivity) = tab<SummaryFragment>(activity).requireView().findViewById<TextView>(R.id.imageLabel).text.toString()

    @Test
    fun consultationAddedWithTypeNotesHcpAndPhotoIsSavedAndPendingInTheSummary() {
        val activity = open()
        val add = openAddScreen(activity)
        var form = add.requireView()
        // Position 1 is the stored "Home visit" type, as the saved row's consultationTypeId 9
        // shows; the save-refused test shows that position 0 does not count as a type.
        form.findViewById<Spinner>(R.id.add_consultation_type).setSelection(1)
        form.findViewById<EditText>(R.id.add_consultation_notes).setText("Dressing changed")
        // Opens the accompanying HCP picker as a child fragment of the add form, tagged
        // "Accompanying_Hcp".
        form.findViewById<View>(R.id.add_consultation_hcp).performClick()
        idle()
        val picker = add.childFragmentManager.findFragmentByTag("Accompanying_Hcp") as AccompanyingHcpPickerFragment
        val people = picker.requireView().findViewById<RecyclerView>(R.id.hcp_list).laidOut()
        // Tapping the first row's checkbox selects that person; confirm then writes their display
        // name into the form's HCP field.
        people.getChildAt(0).findViewById<CheckBox>(R.id.hcpCheckBox).performClick()
        picker.requireView().findViewById<View>(R.id.confirm_button).performClick()
        idle()
        assertEquals("Dr Two", form.findViewById<TextView>(R.id.add_consultation_hcp_text).text.toString())
        val camera = takePhotoWithConsent(activity, add) // a photo needs the patient's consent first
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // Answers the captured camera intent with RESULT_OK and an 8 by 8 bitmap under the "data"
        // extra.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        idle()
        val preview = activity.supportFragmentManager.findFragmentByTag("Photo_Name_Fragment")!!
        val photo = ViewModelProvider(preview, SavedStateViewModelFactory(activity.application, preview)).get(ConsultationPhotoViewModel::class.java)
        // Polls at most 100 times with 20 ms sleeps, about 2 seconds in all, until the view model
        // holds a file path.
        repeat(100) { if (photo.currentPhotoFilePath == null) { Thread.sleep(20); idle() } } // the preview loads off the main thread
        preview.requireView().findViewById<EditText>(R.id.photoNameEditText).setText("Heel wound")
        // Done on the preview keeps the named photo and returns to the add form.
        activity.findViewById<View>(R.id.texturebtnDone).performClick()
        idle()
        form = add.requireView() // the form again, as it was left
        val photos = form.findViewById<RecyclerView>(R.id.add_consultation_photos).laidOut()
        // The photo row shows the typed name with a ".jpeg" suffix, while the upload row below
        // keeps just "Heel wound" as fileName.
        assertTrue(texts(photos.getChildAt(0)).toString(), texts(photos.getChildAt(0)).contains("Heel wound.jpeg"))

        form.findViewById<View>(R.id.add_consultation_save).performClick()
        idle()

        // single() needs exactly one local consultation for patient 7, the row the save wrote.
        val saved = store.getLocalConsultations(7)!!.single()!!
        // slotId 70 comes from the slot the record was opened on, not from anything typed in the
        // form.
        assertEquals(listOf<Any?>(9L, "Home visit", "Dressing changed", 70), listOf(saved.consultationTypeId, saved.consultationTypeDescription, saved.notes, saved.slotId))
        // The chosen person's personId op-2 is expected in the accompanyingHcp text, which is also
        // printed as the failure message.
        assertTrue(saved.accompanyingHcp, saved.accompanyingHcp!!.contains("op-2"))
        // The stored consent is the value for the Yes radio checked in takePhotoWithConsent.
        assertEquals(PhotoConsentEnum.PHOTO_HAS_EXPRESSED_CONSENT.value, saved.photoConsentValue)
        val uploads = SyncDataAccessProvider.createClinicalRecordStore().getConsultationPhotos(7, false) // as the photo upload reads them
        assertEquals(listOf("Heel wound"), uploads.map { it.fileName })
        assertTrue((uploads[0].sizeInBytes ?: 0) > 0) // read back from its encrypted file
        // The consultation and its photo make one pending change, not two.
        assertEquals("Pending changes (1)", pendingLabel(activity))
        val pending = tab<SummaryFragment>(activity).requireView().findViewById<RecyclerView>(R.id.letterList).laidOut()
        // The letterList rows are the pending consultations, and the first row shows the type
        // description.
        assertTrue(texts(pending.getChildAt(0)).toString(), texts(pending.getChildAt(0)).contains("Home visit"))
    }

    /** Taps Take photo, gives the patient's consent and returns the camera request it sends. */
    private fun takePhotoWithConsent(activity: CareRecordActivity, add: AddConsultationFragment): org.robolectric.shadows.ShadowActivity.IntentForResult {
        // Take photo opens the "Photo_Consent" dialog first; a camera request is only recorded
        // after Yes is checked and submitted.
        add.requireView().findViewById<View>(R.id.add_consultation_take_photo).performClick()
        idle()
        val consent = add.childFragmentManager.findFragmentByTag("Photo_Consent") as DialogFragment
        consent.requireView().findViewById<RadioButton>(R.id.photo_consent_yes).isChecked = true
        consent.requireView().findViewById<View>(R.id.photo_consent_submit).performClick()
        idle()
        // Returns the started intent along with its request code, which receiveResult needs to
        // route the answer back to the record.
        val camera = shadowOf(activity).nextStartedActivityForResult
        return camera
    }

    /** The camera's picture opens its preview once the record is back in front. */
    @Test
    fun photoFromTheCameraOpensItsPreviewWhenTheRecordComesBack() {
        val activity = open()
        val add = openAddScreen(activity)
        val camera = takePhotoWithConsent(activity, add)
        // Pause and stop put the record behind the camera, and restart and start bring it back.
        record!!.pause().stop() // the camera in front
        record!!.restart().start()
        // The result arrives after start but before resume, the order Android uses for
        // onActivityResult. The test checks that the preview is there once the record has resumed.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        record!!.resume().postResume()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Photo_Name_Fragment") != null)
    }

    @Test
    fun templatePickedOnTheConsultationScreenOpensWithItsRows() {
        val template = JsonParser.parseString(StubServer::class.java.getResource("/data/templates.json")!!.readText())
            .asJsonObject["items"].asJsonArray[0].toString() // "Wound assessment", its notes a free text row
        // The Template row holds the JSON content and the TemplateHeader row holds the title. Both
        // use Id tpl-wound and Cdb 0.
        DatabaseAccessor.insertRow("Template", null, ContentValues().apply { put("Id", "tpl-wound"); put("Content", template); put("Cdb", 0) })
        DatabaseAccessor.insertRow("TemplateHeader", null, ContentValues().apply { put("Id", "tpl-wound"); put("Title", "Wound assessment"); put("Cdb", 0) })
        val activity = open()
        val add = openAddScreen(activity)
        // Add template shows an AlertDialog list of templates, and the item at position 0 is
        // clicked.
        add.requireView().findViewById<View>(R.id.add_consultation_add_template).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0) // the template list
        idle()

        // The template screen is added to the activity's fragment manager under "Template", not to
        // the add form's child manager.
        val screen = activity.supportFragmentManager.findFragmentByTag("Template") as CareRecordTemplateFragment
        val rows = all(screen.requireView(), RecyclerView::class.java).first()
        // Measured exactly at 1080 by 20000 pixels so the list binds every row, including position
        // 1, which the next assertion reads.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 20000)
        assertTrue(all(rows.findViewHolderForAdapterPosition(1)!!.itemView, EditText::class.java).isNotEmpty()) // the free text row
        // The Done button is on screen while the template is open.
        assertTrue(activity.findViewById<View>(R.id.done_button).isShown)
    }

    /**
     * Returns the view itself if it is a T, then every matching descendant in depth-first order; a
     * leaf that is not a T gives an empty list.
     */
    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    @Test
    fun saveIsRefusedUntilATypeIsChosen() {
        val activity = open()
        val add = openAddScreen(activity)
        // Only the notes are filled in, and the type spinner is left at position 0.
        add.requireView().findViewById<EditText>(R.id.add_consultation_notes).setText("Dressing changed")
        add.requireView().findViewById<View>(R.id.add_consultation_save).performClick()
        idle()

        // Nothing is stored, and the form is still resumed instead of closing.
        assertTrue(store.getLocalConsultations(7)!!.isEmpty())
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Add_Consultation")!!.isResumed)
    }

    @Test
    fun pendingConsultationIsEditedFromTheSummaryThenDeleted() {
        // Written straight through the store as a pending consultation of type 9 for slot 70, by
        // user 501.
        store.saveLocalConsultation(LocalConsultation().apply {
            patientId = 7; slotId = 70; userId = 501; consultationGuid = "c-1"; consultationTypeId = 9
            consultationTypeDescription = "Home visit"; title = "Home visit"; notes = "First visit"
        })
        val activity = open()
        // Taps the first pending row's consultation_surface in the summary and returns the view of
        // the add form that opens.
        fun openPending(): View {
            val pending = tab<SummaryFragment>(activity).requireView().findViewById<RecyclerView>(R.id.letterList).laidOut()
            pending.getChildAt(0).findViewById<View>(R.id.consultation_surface).performClick()
            idle()
            return (activity.supportFragmentManager.findFragmentByTag("Add_Consultation") as AddConsultationFragment).requireView()
        }

        var form = openPending()
        val notes = form.findViewById<EditText>(R.id.add_consultation_notes)
        repeat(100) { if (notes.text.isEmpty()) { Thread.sleep(20); idle() } } // the stored notes load off the main thread
        assertEquals("First visit", form.findViewById<EditText>(R.id.add_consultation_notes).text.toString())
        // The stored type 9 maps back to spinner position 1.
        assertEquals(1, form.findViewById<Spinner>(R.id.add_consultation_type).selectedItemPosition)
        form.findViewById<EditText>(R.id.add_consultation_notes).setText("Wound healed")
        form.findViewById<View>(R.id.add_consultation_save).performClick()
        idle()
        // Saving the edit updates the same row: there is still one consultation, now with the new
        // notes.
        assertEquals(listOf("Wound healed"), store.getLocalConsultations(7)!!.map { it!!.notes })

        // Back on an edited consultation asks first: Discard keeps what was stored, Save as draft saves the edit.
        fun backWith(notes: String, button: Int) {
            // Each call reopens the pending row, types new notes and presses back. BUTTON_POSITIVE
            // acts as Discard and BUTTON_NEGATIVE as Save as draft, as the stored notes after each
            // call show.
            openPending().findViewById<EditText>(R.id.add_consultation_notes).setText(notes)
            activity.onBackPressed()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
            assertEquals(null, activity.supportFragmentManager.findFragmentByTag("Add_Consultation"))
        }
        backWith("Wound reopened", AlertDialog.BUTTON_POSITIVE)
        // The positive button left the earlier "Wound healed" in place.
        assertEquals(listOf("Wound healed"), store.getLocalConsultations(7)!!.map { it!!.notes })
        backWith("Wound dressed", AlertDialog.BUTTON_NEGATIVE)
        // The negative button stored "Wound dressed".
        assertEquals(listOf("Wound dressed"), store.getLocalConsultations(7)!!.map { it!!.notes })

        form = openPending()
        form.findViewById<View>(R.id.add_consultation_delete).performClick()
        idle()
        assertTrue(store.getLocalConsultations(7)!!.isEmpty())
        // Deleting the only pending consultation brings the count back to 0.
        assertEquals("Pending changes (0)", pendingLabel(activity))
    }

    @Test
    fun viewAllListsDownloadedConsultationsAndOneIsDeletedThroughItsMenu() {
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "23" } // mobile edit of downloaded consultations
        // A downloaded consultation in the consultationPages format. Its linkedDocumentGuids entry
        // "501" matches the Id 501 of the Document row below.
        DatabaseAccessor.insertRow("Consultation", null, ContentValues().apply {
            put("PatientId", 7); put("Id", 101); put("Source", "Riverside Clinic"); put("Author", "Nurse One")
            put("JsonContent", """{"id":"101","source":"Riverside Clinic","author":"Nurse One","dateTime":"2026-12-01T10:00:00",
                "linkedDocumentGuids":["501"],
                "consultationPages":[{"sections":[{"sectionType":"Examination","events":[{"observation":{"originalTerm":"Blood pressure","associatedText":["128/80"]}}]},
                    {"sectionType":"Linked documents","events":[]}]}]}""")
        })
        // IsAvailable and IsDownloaded are both 1. The linked photo is shown as AssociatedText,
        // then ".", then FileType, which gives "Heel wound.jpg".
        DatabaseAccessor.insertRow("Document", null, ContentValues().apply {
            put("PatientId", 7); put("Id", 501); put("FileType", "jpg"); put("AssociatedText", "Heel wound"); put("IsAvailable", 1); put("IsDownloaded", 1)
        })
        val activity = open()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Consultations" }.select()
        idle()
        val list = tab<ConsultationFragment>(activity).requireView().findViewById<RecyclerView>(R.id.recyclerView).laidOut()
        val row = list.getChildAt(0)
        // The row shows the source, the author and the dateTime formatted as dd-MMM-yyyy HH:mm.
        assertTrue(texts(row).toString(), texts(row).containsAll(listOf("Riverside Clinic", "Nurse One", "01-Dec-2026 10:00")))
        row.findViewById<View>(R.id.id_consultation_expand).performClick()
        val sections = row.findViewById<RecyclerView>(R.id.consultation_section_list).laidOut()
        assertTrue(texts(sections).toString(), texts(sections).containsAll(listOf("Examination", "Heel wound.jpg"))) // the linked photo, under its label
        assertTrue(texts(sections).toString(), texts(sections).any { it.contains("Blood pressure") && it.contains("128/80") }) // the section's event

        // The overflow opens a PopupMenu; with the session's reference number "23", its Delete
        // item is expected to be visible.
        row.findViewById<View>(R.id.id_consultation_view_more).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(menu.menu.findItem(R.id.id_delete_consultation).isVisible)
        // ShadowPopupMenu exposes the click listener, so the item is picked without the popup
        // being drawn.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.id_delete_consultation))
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("Delete_Consultation") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.help_label).performClick() // OK with no reason: refused
        assertTrue(store.getDeletedConsultations(7)!!.isEmpty())
        // Checking yes_button supplies the reason, and the same OK tap then queues the deletion.
        dialog.requireView().findViewById<RadioButton>(R.id.yes_button).isChecked = true
        dialog.requireView().findViewById<View>(R.id.help_label).performClick()
        idle()

        // The deletion keeps the downloaded id "101" as its consultationGuid.
        val deletion = store.getDeletedConsultations(7)!!.single()!!
        assertEquals("101", deletion.consultationGuid)
        // The queued deletion counts as one pending change.
        assertEquals("Pending changes (1)", pendingLabel(activity))
    }

    /** A downloaded consultation's menu: Delete names its type and location, Edit opens on its type and quick notes. */
    @Test
    fun downloadedConsultationsDeletionNamesItsTypeAndLocationAndItsEditOpensOnItsTypeAndNotes() {
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "23" }
        // Location externalId "5" matches the JSON locationId "5", and its displayName is the
        // bracketed part of the delete dialog's hint.
        ReferenceDataSyncWriter().saveLocations(listOf(Location().apply { externalId = "5"; displayName = "Oakford Health Centre" }))
        DatabaseAccessor.insertRow("Consultation", null, ContentValues().apply {
            put("PatientId", 7); put("Id", 102)
            // There are no Source or Author columns. The type comes from sourceCodeId 9 and
            // sourceCodeOriginalTerm, and the notes come from the Comment section's observation
            // text.
            put("JsonContent", """{"id":"102","sourceCodeId":"9","sourceCodeOriginalTerm":"Home visit","locationId":"5","dateTime":"2026-12-01T10:00:00",
                "consultationPages":[{"sections":[{"sectionType":"Comment","events":[{"observation":{"codeId":87901000000115,"associatedText":["Dressing changed"]}}]}]}]}""")
        })
        val activity = open()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Consultations" }.select()
        idle()
        val row = tab<ConsultationFragment>(activity).requireView().findViewById<RecyclerView>(R.id.recyclerView).laidOut().getChildAt(0)
        // Opens the row's overflow afresh on every call and picks one item from the newest popup.
        fun pick(item: Int) {
            row.findViewById<View>(R.id.id_consultation_view_more).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
            idle()
        }
        pick(R.id.id_delete_consultation)
        val dialog = activity.supportFragmentManager.findFragmentByTag("Delete_Consultation") as DialogFragment
        // The hint reads type term, then the location's displayName in brackets.
        assertEquals("Home visit (Oakford Health Centre)", dialog.requireView().findViewById<TextView>(R.id.hint_label).text.toString())
        // footer_label is tapped to leave the dialog before Edit is picked on the same row.
        dialog.requireView().findViewById<View>(R.id.footer_label).performClick()
        idle()
        pick(R.id.id_edit_consultation)
        val form = openForm(activity).requireView()
        // Edit fills the add form from the downloaded JSON: the spinner is on the type whose
        // codeId 9 equals sourceCodeId, and the notes come from the observation's associatedText.
        assertEquals(listOf<Any?>("Home visit", "Dressing changed"),
            listOf(form.findViewById<Spinner>(R.id.add_consultation_type).selectedItem, form.findViewById<EditText>(R.id.add_consultation_notes).text.toString()))
    }

    /** Sessions below feature 23 list downloaded consultations from their "pages": titled sections of text lines. */
    @Test
    fun consultationsTabWithoutMobileEditShowsEachDownloadedConsultationsSections() {
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "22" }
        DatabaseAccessor.insertRow("Consultation", null, ContentValues().apply {
            put("PatientId", 7); put("Id", 102); put("Source", "Riverside Clinic"); put("Author", "Nurse One")
            // Older shape: "date" instead of "dateTime", and "pages" of titled sections made of
            // lines of text blocks instead of consultationPages.
            put("JsonContent", """{"id":"102","source":"Riverside Clinic","author":"Nurse One","date":"2026-12-01T10:00:00",
                "pages":[{"sections":[{"title":"History","lines":[{"blocks":[{"text":"Leg ulcer review Healing well"}]}]}]}]}""")
        })
        val activity = open()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Consultations" }.select()
        idle()
        val row = tab<ConsultationFragment>(activity).requireView().findViewById<RecyclerView>(R.id.recyclerView).laidOut().getChildAt(0)
        assertTrue(texts(row).toString(), texts(row).containsAll(listOf("Riverside Clinic", "Nurse One", "01-Dec-2026 10:00")))
        row.findViewById<View>(R.id.id_consultation_expand).performClick()
        val sections = row.findViewById<RecyclerView>(R.id.consultation_section_list).laidOut()
        // Both the section title and its line's block text are shown.
        assertTrue(texts(sections).toString(), texts(sections).contains("History") && texts(sections).any { it.contains("Leg ulcer review Healing well") })
    }

    /** The patient's care episode with the outcomes the server offers for it, as the patient sync keeps them. */
    private fun episodeWithOutcomes() {
        // Pathway 70 ties the episode to patient 7; the episode row has no PatientId and reaches
        // the patient through CarePathwayId.
        DatabaseAccessor.insertRow("CarePathway", null, ContentValues().apply { put("CarePathwayId", 70); put("Name", "District Nursing pathway"); put("PatientId", 7) })
        // ServiceId svc-1 is the episode's current service. DisplayText "Wound care" is what the
        // episode field shows, not Title.
        DatabaseAccessor.insertRow("CareEpisode", null, ContentValues().apply {
            put("CarePathwayId", 70); put("Id", "ce-7"); put("Title", "Wound care episode"); put("DisplayText", "Wound care"); put("ServiceId", "svc-1")
        })
        // Builds one serviceAndStates entry: a service with a guid, name and numeric id, plus one
        // assigned state with its guid and text.
        fun service(guid: String, name: String, id: Int, state: String, stateName: String) =
            """{"service":{"guid":"$guid","name":"$name","id":$id},"assignedStates":[{"stateGuid":"$state","displayText":"$stateName"}]}"""
        // Outcome actions for patient 7 and user 501, keyed by careEpisodeId ce-7. There are list
        // actions for Discharge (target ts-9), Reject (ts-5) and Book (no target), a common Change
        // Service action, and two services: svc-1 District Nursing with state Open, and svc-2
        // Podiatry, id 2, with state ts-2 Transfer.
        DatabaseAccessor.insertRow("PatientAdminOutcomeAction", null, ContentValues().apply {
            put("PatientId", 7); put("UserId", 501)
            put("PatientAdminOutcomesResponseJson", """[{"careEpisodeId":"ce-7",
                "listActions":[{"id":"la-4","displayText":"Discharge To Discharged ","targetStateId":"ts-9"},
                    {"id":"la-5","displayText":"Reject Referral","targetStateId":"ts-5"},{"id":"la-6","displayText":"Book Follow-up Appointment"}],
                "commonActions":[{"id":"ca-1","displayText":"Change Service"}],
                "serviceAndStates":[${service("svc-1", "District Nursing", 1, "st-1", "Open")},${service("svc-2", "Podiatry", 2, "ts-2", "Transfer")}]}]""")
        })
        // Two reasons on the user's org config. The discharge form's first reason turns out to be
        // D1, Treatment complete, and the reject form's is R1, Not appropriate, so each form
        // offers a different one.
        UserSessionCache.user!!.orgConfig = OrgConfig().apply {
            referralRejectedReasons = arrayOf(ReferralRejectedReasonItems(3, "Treatment complete", true, false, true, "D1"),
                ReferralRejectedReasonItems(4, "Not appropriate", false, true, true, "R1"))
        }
    }

    /** A new consultation of a type, linked to the patient's care episode (picked in its Care episode picker). */
    private fun consultationOnTheEpisode(activity: CareRecordActivity): View {
        val form = openAddScreen(activity).requireView()
        // Position 1 is the Home visit type.
        form.findViewById<Spinner>(R.id.add_consultation_type).setSelection(1)
        form.findViewById<View>(R.id.add_consultation_episode).performClick()
        idle()
        // The episode picker is a child of the add form, found through openForm under the
        // "Care_Episode" tag.
        val episodes = (openForm(activity).childFragmentManager.findFragmentByTag("Care_Episode") as DialogFragment).requireView()
        assertEquals(View.GONE, episodes.findViewById<View>(R.id.itemTypePickerNoResults).visibility) // the episode listed: no "No results found"
        // Tapping the first listed episode fills the form's episode field.
        episodes.findViewById<RecyclerView>(R.id.itemTypePickerFirstList).laidOut().getChildAt(0).performClick()
        idle()
        assertEquals("Wound care", form.findViewById<TextView>(R.id.add_consultation_episode_text).text.toString())
        return form
    }

    /** The form's Patient outcome, then one of the outcomes the dialog lists. */
    private fun outcome(activity: CareRecordActivity, form: View, choice: String): DialogFragment {
        form.findViewById<View>(R.id.add_consultation_outcome).performClick()
        idle()
        return choose(activity, choice)
    }

    /** One of the outcomes the open outcome dialog lists. */
    private fun choose(activity: CareRecordActivity, choice: String): DialogFragment {
        val dialog = activity.supportFragmentManager.findFragmentByTag("PatientOutcomeActions") as DialogFragment
        // first fails the test unless some radio in the outcome list has exactly the text choice.
        all(dialog.requireView().findViewById(R.id.pa_outcome_list), RadioButton::class.java).first { it.text == choice }.performClick()
        idle()
        return dialog
    }

    /** The first reason of the discharge or reject form, picked from its drop-down (which a touch on the labelled field opens). */
    private fun firstReason(activity: CareRecordActivity, dialog: DialogFragment) {
        val reasons = dialog.requireView().findViewById<android.widget.AutoCompleteTextView>(R.id.reject_referral_reason_spinner)
        assertEquals("Reason *", dialog.requireView().findViewById<TextView>(R.id.reject_referral_reason_title).text.toString())
        // An ACTION_UP touch at (1, 1) opens the reason drop-down, the same as a tap on the field.
        reasons.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertTrue(reasons.isPopupShowing)
        // Calls the item click listener directly with position 0 and a ListView backed by the
        // field's adapter. This picks the first reason without touching the popup's own list.
        reasons.onItemClickListener.onItemClick(android.widget.ListView(activity).apply { adapter = reasons.adapter }, null, 0, 0)
    }

    /** The first rejection reason, REJECT REFERRAL, then the confirmation's Reject Referral. */
    private fun rejectWithFirstReason(activity: CareRecordActivity, dialog: DialogFragment) {
        firstReason(activity, dialog)
        // footer_btn1 submits, and the reject form then asks for confirmation in a child dialog
        // tagged "RejectReferralDialog".
        dialog.requireView().findViewById<View>(R.id.footer_btn1).performClick()
        idle()
        (dialog.childFragmentManager.findFragmentByTag("RejectReferralDialog") as DialogFragment).requireView()
            .findViewById<View>(R.id.positiveButton).performClick()
        idle()
    }

    /** The pending consultation's row in the summary, tapped to open it again. */
    private fun reopenPending(activity: CareRecordActivity): View {
        val pending = tab<SummaryFragment>(activity).requireView().findViewById<RecyclerView>(R.id.letterList).laidOut()
        (0 until pending.childCount).mapNotNull { pending.getChildAt(it).findViewById<View>(R.id.consultation_surface) }.single().performClick()
        idle()
        return openForm(activity).requireView()
    }

    /** C5 outcome: the consultation linked to its care episode, a change of service and then a discharge (which replaces it) recorded from it. */
    @Test
    fun patientOutcomesRecordedFromTheConsultationAreSavedForUpload() {
        episodeWithOutcomes()
        val activity = open()
        var form = consultationOnTheEpisode(activity)
        // This local function passes three arguments, so it calls the member outcome. It reads the
        // form var at call time, so later calls use the form reopened by discharge().
        fun outcome(choice: String) = outcome(activity, form, choice)

        var dialog = outcome("Change Service")
        fun podiatry() {
            // The service list is a child of the outcome dialog, tagged "ChangeService". Row 1 is
            // Podiatry, the second service, as TargetServiceId "2" below shows.
            val services = (dialog.childFragmentManager.findFragmentByTag("ChangeService") as DialogFragment).requireView()
            services.findViewById<RecyclerView>(R.id.pa_outcome_change_service_list).laidOut().getChildAt(1).performClick()
            idle()
        }
        podiatry()
        dialog.requireView().findViewById<View>(R.id.footer_btn2).performClick() // Cancel: back to the outcome list
        idle()
        // After Cancel the outcome dialog is still open, so choose() picks Change Service again
        // without reopening it from the form.
        dialog = choose(activity, "Change Service")
        podiatry()
        // Podiatry offers one state, so single() finds its one radio, Transfer (ts-2).
        all(dialog.requireView().findViewById(R.id.change_service_select_service_list), RadioButton::class.java).single().performClick()
        dialog.requireView().findViewById<View>(R.id.footer_btn1).performClick()
        idle()
        // Recording the outcome stored the consultation as well: the form was never saved, yet one
        // local consultation exists, and its guid is the outcome row's LocalConsultationId.
        val guid = store.getLocalConsultations(7)!!.single()!!.consultationGuid!!
        // The columns the change of service upload reads (it waits for its consultation to go up first).
        assertEquals(listOf(listOf(guid, "ce-7", "2", "ts-2", "7")),
            rows("SELECT LocalConsultationId, EpisodeGuid, TargetServiceId, TargetStateGuid, PatientId FROM LocalPatientAdminOutcomeChangeService"))
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("Add_Consultation")) // the outcome closes the consultation

        // The outcome closed the form, so discharge() reopens it from the summary. It then records
        // Discharge with the first reason and confirms it.
        fun discharge() {
            form = reopenPending(activity)
            dialog = outcome("Discharge To Discharged")
            firstReason(activity, dialog)
            dialog.requireView().findViewById<View>(R.id.footer_btn1).performClick()
            idle()
            (dialog.childFragmentManager.findFragmentByTag("DischargePatientDialog") as DialogFragment).requireView()
                .findViewById<View>(R.id.positiveButton).performClick() // the confirmation
            idle()
        }
        discharge()

        // The expected row holds targetStateId ts-9 and id la-4 of the Discharge action, and
        // reason code D1. The acknowledgement is the action label plus " - Discharge", followed by
        // patient 7 and slot 70.
        assertEquals(listOf(listOf(guid, "ce-7", "ts-9", "la-4", "D1", "Discharge To Discharged - Discharge", "7", "70")),
            rows("SELECT LocalConsultationId, CareEpisodeGuid, TargetStateGuid, StateActionId, ReasonCode, AcknowledgementType, PatientId, SlotId FROM LocalDischargeOrRejectReferral"))
        assertEquals(emptyList<Any>(), rows("SELECT * FROM LocalPatientAdminOutcomeChangeService")) // one outcome per consultation

        // Discharge again: the saved discharge is found, no second one is saved.
        discharge()
        assertEquals(1, rows("SELECT * FROM LocalDischargeOrRejectReferral").size)
    }

    /**
     * C5 outcome: a discharge with no reason is refused and says why; with a reason it is listed once in the summary's
     * pending discharges (none among the rejections), with its reason and no sync error before any sync.
     */
    @Test
    fun dischargeIsListedOnceInTheSummaryWithItsReason() {
        episodeWithOutcomes()
        val activity = open()
        val dialog = outcome(activity, consultationOnTheEpisode(activity), "Discharge To Discharged")
        val form = dialog.requireView()
        // Submitting with no reason picked leaves the form open and shows the reason error.
        form.findViewById<View>(R.id.footer_btn1).performClick()
        idle()
        val error = form.findViewById<TextView>(R.id.reason_error)
        assertEquals(listOf(View.VISIBLE, "Select a reason"), listOf(error.visibility, error.text.toString()))
        firstReason(activity, dialog)
        form.findViewById<EditText>(R.id.reject_referral_notes).setText("wound healed")
        form.findViewById<View>(R.id.footer_btn1).performClick()
        idle()
        (dialog.childFragmentManager.findFragmentByTag("DischargePatientDialog") as DialogFragment).requireView()
            .findViewById<View>(R.id.positiveButton).performClick()
        idle()

        val summary = tab<SummaryFragment>(activity).requireView()
        val discharges = summary.findViewById<RecyclerView>(R.id.contentList).laidOut()
        // The content joins the reason text "Treatment complete" and the notes "wound healed" with
        // a space.
        assertEquals(listOf(listOf("Discharge To Discharged", "Treatment complete wound healed")), (0 until discharges.childCount).map {
            val row = discharges.getChildAt(it)
            listOf(R.id.pending_discharge_or_reject_referral_title, R.id.pending_discharge_or_reject_referral_content).map { id -> row.findViewById<TextView>(id).text.toString() }
        })
        assertEquals(View.GONE, discharges.getChildAt(0).findViewById<View>(R.id.consultationErrorIcon).visibility)
        // resultList holds pending rejections and is empty here; discharges go to contentList.
        assertEquals(0, summary.findViewById<RecyclerView>(R.id.resultList).laidOut().childCount)
        assertEquals("Pending changes (2)", pendingLabel(activity)) // the consultation and its discharge
    }

    /**
     * C5 outcome: a referral rejected from the consultation; a second visit to the outcome (its pending row in the summary)
     * shows it as saved and, confirmed, keeps it. Book from the outcome dialog opens the booking screen.
     */
    @Test
    fun rejectedReferralIsShownAgainAndKeptThenBookOpensTheBookingScreen() {
        episodeWithOutcomes()
        val activity = open()
        var dialog = outcome(activity, consultationOnTheEpisode(activity), "Reject Referral")
        rejectWithFirstReason(activity, dialog)
        // The expected row holds targetStateId ts-5 and id la-5 of Reject Referral, reason R1, and
        // the action label plus " - Reject".
        assertEquals(listOf(listOf("ts-5", "la-5", "R1", "Reject Referral - Reject")),
            rows("SELECT TargetStateGuid, StateActionId, ReasonCode, AcknowledgementType FROM LocalDischargeOrRejectReferral"))

        val outcomes = tab<SummaryFragment>(activity).requireView().findViewById<RecyclerView>(R.id.resultList).laidOut() // the pending rejections
        // The first resultList row reopens the outcome dialog on the saved rejection.
        outcomes.getChildAt(0).findViewById<View>(R.id.outcomeDetail).performClick()
        idle()
        dialog = activity.supportFragmentManager.findFragmentByTag("PatientOutcomeActions") as DialogFragment
        val shown = dialog.requireView()
        // The saved reason comes back as its text, and the submit label shows the form is in
        // reject mode.
        assertEquals("Not appropriate", shown.findViewById<TextView>(R.id.reject_referral_reason_spinner).text.toString())
        assertEquals("REJECT REFERRAL", shown.findViewById<TextView>(R.id.footer_btn1).text.toString())
        shown.findViewById<View>(R.id.footer_btn1).performClick()
        idle()
        // Confirming again leaves the same single row.
        assertEquals(listOf(listOf("ts-5", "la-5", "R1", "Reject Referral - Reject")),
            rows("SELECT TargetStateGuid, StateActionId, ReasonCode, AcknowledgementType FROM LocalDischargeOrRejectReferral"))

        // Book Follow-up (la-6, with no target state) is chosen on the consultation reopened from
        // the summary.
        outcome(activity, reopenPending(activity), "Book Follow-up Appointment")
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Book_Appointment") is BookAppointmentFragment)
    }

    /** C5 outcome: on an episode whose own service is not among the services offered, a tap on the assigned service leaves the list open. */
    @Test
    fun theAssignedServiceOfAnEpisodeInAServiceNotOfferedCanBeTapped() {
        episodeWithOutcomes()
        // svc-9 is in no serviceAndStates entry, so the episode's current service is not among
        // those offered.
        DatabaseAccessor.updateRows("CareEpisode", ContentValues().apply { put("ServiceId", "svc-9") }, "Id = ?", arrayOf("ce-7"))
        val activity = open()
        val dialog = outcome(activity, consultationOnTheEpisode(activity), "Change Service")
        val services = dialog.childFragmentManager.findFragmentByTag("ChangeService") as DialogFragment
        services.requireView().findViewById<View>(R.id.pa_outcome_assigned_service_value).performClick()
        idle()
        // The service dialog is still added after the tap.
        assertTrue(services.isAdded)
    }

    /** C5 outcome: a change of service opened again from its pending row in the summary and confirmed is still stored, once. */
    @Test
    fun aChangeOfServiceConfirmedAgainFromTheSummaryIsKeptOnce() {
        episodeWithOutcomes()
        val activity = open()
        val dialog = outcome(activity, consultationOnTheEpisode(activity), "Change Service")
        val services = (dialog.childFragmentManager.findFragmentByTag("ChangeService") as DialogFragment).requireView()
        services.findViewById<RecyclerView>(R.id.pa_outcome_change_service_list).laidOut().getChildAt(1).performClick() // Podiatry
        idle()
        all(dialog.requireView().findViewById(R.id.change_service_select_service_list), RadioButton::class.java).single().performClick()
        dialog.requireView().findViewById<View>(R.id.footer_btn1).performClick()
        idle()
        val query = "SELECT LocalConsultationId, EpisodeGuid, TargetServiceId, TargetStateGuid, PatientId FROM LocalPatientAdminOutcomeChangeService"
        val saved = rows(query)
        assertEquals(1, saved.size)

        // labList holds the pending change of service, and its outcome_surface reopens the outcome
        // dialog.
        tab<SummaryFragment>(activity).requireView().findViewById<RecyclerView>(R.id.labList).laidOut().getChildAt(0)
            .findViewById<View>(R.id.outcome_surface).performClick()
        idle()
        val edit = (activity.supportFragmentManager.findFragmentByTag("PatientOutcomeActions") as DialogFragment).requireView()
        all(edit.findViewById(R.id.change_service_select_service_list), RadioButton::class.java).single().performClick()
        edit.findViewById<View>(R.id.footer_btn1).performClick() // CHANGE SERVICE
        idle()
        // After the second confirm there is the same single row with the same values.
        assertEquals(saved, rows(query))
    }

    /** C5 outcome: the stand-in's episode of BAKER, Bernard offers Reject Referral; the rejection is listed among the pending rejections and the record's Sync sends it. */
    @Test
    fun referralRejectedOnTheStandInsEpisodeIsListedThenSentByTheRecordsSync() {
        // Slot 3002 and patient 1002 are records from the server's first sync.
        onTheStandIn(3002, 1002) { activity ->
            val dialog = outcome(activity, consultationOnTheEpisode(activity), "Reject Referral")
            rejectWithFirstReason(activity, dialog)
            val summary = tab<SummaryFragment>(activity).requireView()
            val rejections = summary.findViewById<RecyclerView>(R.id.resultList).laidOut()
            // The trailing space fits the reason-space-notes join seen in the discharge test, with
            // no notes typed here.
            assertEquals(listOf("Reject Referral", "Inappropriate referral "), listOf(R.id.pending_discharge_or_reject_referral_title,
                R.id.pending_discharge_or_reject_referral_content).map { rejections.getChildAt(0).findViewById<TextView>(it).text.toString() })
            // The discharge list in contentList is empty.
            assertEquals(0, summary.findViewById<RecyclerView>(R.id.contentList).laidOut().childCount)
            assertEquals(listOf(listOf("District Nurse")), rows("SELECT JobCategoryName FROM LocalDischargeOrRejectReferral")) // the stamp the upload reads

            // The record's own Sync menu item starts the upload.
            shadowOf(activity).clickMenuItem(R.id.menu_sync)
            StandIn.idleUntil { rows("SELECT * FROM LocalDischargeOrRejectReferral").isEmpty() } // removed once the upload is answered
        }
    }

    /**
     * C5 change of service on Alice Archer's episode, with the stand-in's services and their lists: refused with no list
     * picked, saved with one, listed in the summary, sent by the record's sync, after which the episode comes down in its
     * new service and list.
     */
    @Test
    fun changeOfServiceIsListedInTheSummaryAndSentByTheRecordsSync() {
        onTheStandIn(3001, 1001) { activity ->
            val dialog = outcome(activity, consultationOnTheEpisode(activity), "Change Service")
            val services = (dialog.childFragmentManager.findFragmentByTag("ChangeService") as DialogFragment).requireView()
            services.findViewById<RecyclerView>(R.id.pa_outcome_change_service_list).laidOut().getChildAt(1).performClick() // Podiatry
            idle()
            val form = dialog.requireView()
            form.findViewById<View>(R.id.footer_btn1).performClick() // CHANGE SERVICE
            val error = form.findViewById<TextView>(R.id.select_action_error_message)
            // The error is shown under the lists and the dialog stays open.
            assertEquals(listOf(true, "Select a list"), listOf(error.isShown, error.text.toString()))
            // The list is picked by its text among those this server offers for Podiatry.
            all(form.findViewById(R.id.change_service_select_service_list), RadioButton::class.java).first { it.text == "Waiting List" }.performClick()
            form.findViewById<View>(R.id.footer_btn1).performClick()
            idle()
            val pending = tab<SummaryFragment>(activity).requireView().findViewById<RecyclerView>(R.id.labList).laidOut()
            // The pending title joins the service name and the list name with " - ".
            assertEquals(listOf("Podiatry - Waiting List"), (0 until pending.childCount).map { pending.getChildAt(it).findViewById<TextView>(R.id.tv_outcome_title).text.toString() })

            shadowOf(activity).clickMenuItem(R.id.menu_sync)
            // Waits until the uploaded change has left the local table, then settles before
            // reading what the sync brought down.
            StandIn.idleUntil { rows("SELECT * FROM LocalPatientAdminOutcomeChangeService").isEmpty() }
            StandIn.settle()
            // Service id "2" and CurrentState "Waiting List" on the episode show that the change
            // came back from the server.
            assertEquals(listOf(listOf("2", "Waiting List")), rows("SELECT ServiceId, CurrentState FROM CareEpisode WHERE Id = 'ce-1001'"))
        }
    }

    /** The stand-in's session and first sync, then the record of that slot and patient. */
    private fun onTheStandIn(slot: Int, patient: Int, block: (CareRecordActivity) -> Unit) {
        // The server is stopped in finally, so it also shuts down when block fails.
        val server = StandIn.start()
        try {
            StandIn.session()
            // Runs the app-level sync command by class name through CommandRunner inside
            // StandIn.run, with default CommandSettings and no listener. It runs before the record
            // opens, so the record reads synced data.
            StandIn.run { CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.AppLevelSyncCommand", CommandContext<CommandSettings>().apply { input = CommandSettings() }, null) }
            block(open(slot, patient))
        } finally {
            StandIn.stop(server)
        }
    }

    /**
     * Reads every result row as a list of the columns' getString values, so numbers come back as
     * text such as "2". generateSequence stops when moveToNext returns false, and use closes the
     * cursor once the list is built.
     */
    private fun rows(sql: String) = DatabaseAccessor.rawQuery(sql, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
    }

    /**
     * The cast fails the test if no add form is open.
     */
    private fun openForm(activity: CareRecordActivity) = activity.supportFragmentManager.findFragmentByTag("Add_Consultation") as AddConsultationFragment

    /**
     * C5 end to end: a consultation with a filled template added on Alice Archer's record after the first sync, pending in
     * the summary, sent by the record's own sync (menu Sync), and seen with its notes and template text in the consultations
     * tab of the record, rebuilt by that sync with what it downloaded.
     */
    @Test
    fun consultationWithATemplateIsSentByTheRecordsSyncAndSeenInTheConsultationsTab() {
        // The same steps as onTheStandIn, written out: start, session, first sync, then the record
        // of slot 3001 and patient 1001.
        val server = StandIn.start()
        try {
            StandIn.session()
            StandIn.run { CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.AppLevelSyncCommand", CommandContext<CommandSettings>().apply { input = CommandSettings() }, null) }
            val activity = open(3001, 1001)
            openAddScreen(activity).requireView().findViewById<View>(R.id.add_consultation_add_template).performClick()
            val picker = ShadowDialog.getLatestDialog() as AlertDialog
            // The template is found by its list text rather than by position.
            val choice = (0 until picker.listView.adapter.count).first { picker.listView.adapter.getItem(it) == "Wound assessment" }
            picker.listView.performItemClick(null, choice, choice.toLong())
            // Advances the main looper's clock by 2 seconds, so delayed posts run too, not just
            // those already due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            val template = activity.supportFragmentManager.findFragmentByTag("Template") as CareRecordTemplateFragment
            val rows = all(template.requireView(), RecyclerView::class.java).first().laidOut()
            // The first EditText of row 1 takes the free text, which later shows under its label
            // as "Notes Granulating, no slough".
            all(rows.findViewHolderForAdapterPosition(1)!!.itemView, EditText::class.java).first().setText("Granulating, no slough")
            // Done is the toolbar item's action view, so that view is clicked rather than the menu
            // item.
            activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_done).actionView!!.performClick()
            idle()
            val form = openForm(activity).requireView() // the form again, with the template
            form.findViewById<Spinner>(R.id.add_consultation_type).setSelection(1)
            form.findViewById<EditText>(R.id.add_consultation_notes).setText("Sutures removed")
            form.findViewById<View>(R.id.add_consultation_save).performClick()
            idle()
            assertEquals("Pending changes (1)", pendingLabel(activity))
            val pending = tab<SummaryFragment>(activity).requireView().findViewById<RecyclerView>(R.id.letterList).laidOut()
            assertTrue(texts(pending.getChildAt(0)).toString(), texts(pending.getChildAt(0)).contains("Sutures removed"))
            // The number already downloaded, so the check after sync can expect exactly one more.
            val downloaded = store.getConsultations(1001)!!.size

            shadowOf(activity).clickMenuItem(R.id.menu_sync)
            // The pending consultation leaves the local table once its upload is answered.
            StandIn.idleUntil { store.getLocalConsultations(1001)!!.isEmpty() }
            StandIn.settle()
            // the sync dialog's delayed "complete" step rebuilds the record
            StandIn.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); record!!.get() !== activity }

            val rebuilt = record!!.get()
            val tabs = rebuilt.findViewById<TabLayout>(R.id.tabLayout)
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Consultations" }.select()
            idle()
            val list = tab<ConsultationFragment>(rebuilt).requireView().findViewById<RecyclerView>(R.id.recyclerView).laidOut()
            // downloaded + 1: the uploaded consultation comes back down along with the rest.
            assertEquals(downloaded + 1, list.childCount)
            // Expands every row and joins all section texts into one string, which also serves as
            // the failure message.
            val shown = (0 until list.childCount).map { list.getChildAt(it) }.flatMap { row ->
                row.findViewById<View>(R.id.id_consultation_expand).performClick()
                texts(row.findViewById<RecyclerView>(R.id.consultation_section_list).laidOut())
            }.joinToString("\n")
            // the uploaded notes and template text under their sections, and a seeded consultation's section
            for (text in listOf("Comment", "Sutures removed", "History", "Notes Granulating, no slough", "Leg ulcer review Healing well")) {
                assertTrue(shown, shown.contains(text))
            }
        } finally {
            StandIn.stop(server)
        }
    }
}
