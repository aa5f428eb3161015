/*
 * Drives the care record activity under Robolectric through its add screens: a medication, a task,
 * a booked appointment and a patient schedule. Before each test, openRecord signs in user 501,
 * stores patient 1002 with slot 70 and an org config, clears the record cache and launches
 * CareRecordActivity on that slot. The private helpers tap the add button and a menu option, type
 * into fields, pick suggestions or picker rows, and idle the main looper after each step so that
 * posted callbacks run. Saved results are read back through the GsonProvider store or
 * CarePlanSyncDao. Edits are reopened through SummaryFragment.onItemSelected. The booking tests
 * start a StandIn server and stop it in finally.
 */
package com.beltalia.emismobile.carerecord

import com.beltalia.emismobile.testing.row
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.addmedication.AddMedicationFragment
import com.beltalia.emismobile.carerecord.addschedule.AddAppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.appointments.AppointmentScheduleFragment
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.syncmanager.database.CarePlanSyncDao
import android.widget.Spinner
import com.beltalia.emismobile.carerecord.addtask.AddTaskFragment
import com.beltalia.emismobile.carerecord.appointment.book.BookAppointmentFragment
import com.beltalia.emismobile.carerecord.appointment.book.ConfirmAppointmentFragment
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.summary.SummaryFragment
import com.beltalia.emismobile.entities.Dosage
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.OrgConfig
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.Preparation
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.TaskType
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.database.OrgConfigWriter
import com.beltalia.emismobile.syncmanager.database.ReferenceDataSyncWriter
import com.beltalia.emismobile.syncmanager.database.ReferenceDataWriter
import com.beltalia.emismobile.testing.FakeAndroidKeyStore
import com.beltalia.emismobile.testing.StandIn
import android.widget.TextView
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** C6-C9: the add screens opened from the record's add menu; the forms saved, then edited from the Summary's pending item. */
@RunWith(RobolectricTestRunner::class)
class CareRecordFormsTest {

    /**
     * Reads and writes the local medications, tasks and schedules that the forms save. It is lazy,
     * so it is created on first use inside a test, after openRecord has run.
     */
    private val store by lazy { GsonProvider.create() }
    private lateinit var activity: CareRecordActivity

    @Before
    fun openRecord() {
        FakeAndroidKeyStore.install()
        GsonProvider.create()
        // The user id 501 matches the UserId on the Patient row here, on the Service and SlotType
        // rows in later tests, and the UserInRoleId of the person that addTask saves.
        UserSessionCache.user = User().apply { userId = 501; userName = "nurse.one" }
        // Patient 1002 and slot 70 are the ids that the assertions read back, for example
        // getLocalMedications(1002) and a saved slotId of 70.
        row("Patient", "PatientId" to 1002, "Name" to "Ann Smith", "UserId" to 501)
        row("Slot", "SlotId" to 70, "PatientId" to 1002)
        OrgConfigWriter().saveOrgConfig(OrgConfig().apply { mkbVersion = 42 }) // as org config sync stores it: an organisation with a drug dictionary
        // Cleared before the activity opens, so the record is built from the rows written above
        // and not from an earlier test's cache.
        CareRecordCache.clearAll()
        // The same slot ids travel in the launch bundle under "slot", and "launcherScreen" opens
        // the record on its Summary.
        val bundle = Bundle().apply {
            putParcelable("slot", Slot().apply { slotId = 70; patientId = 1002 })
            putString("launcherScreen", "Summary")
        }
        // setup() takes the activity through create, start, resume and visible before the test
        // touches any view.
        activity = Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", bundle)).setup().get()
        idle()
    }

    @After
    fun signOut() {
        // UserSessionCache.user is shared across the process, so it is cleared here and each
        // test's openRecord signs in afresh.
        UserSessionCache.user = null
    }

    /**
     * idleFor(100ms) also runs tasks posted with a delay of up to 100 ms, and not only those due
     * now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // lets the menu and frame callbacks run

    private fun tap(view: View?) {
        // A view id that is missing from the layout fails here with IllegalStateException, instead
        // of as a null dereference further on.
        checkNotNull(view).performClick()
        idle()
    }

    /** The FAB's add menu, then one of its options; the screen it opens. */
    private inline fun <reified T : Fragment> add(option: Int, tag: String): T {
        // The add menu is a DialogFragment tagged "Float_Add". The option is looked up in that
        // dialog's view, and the screen it opens is found by its tag. The cast to T fails if no
        // fragment carries that tag or if the fragment is of another type.
        tap(activity.findViewById(R.id.fab_add))
        val menu = activity.supportFragmentManager.findFragmentByTag("Float_Add") as DialogFragment
        tap(menu.requireView().findViewById(option))
        return activity.supportFragmentManager.findFragmentByTag(tag) as T
    }

    private fun type(view: EditText, text: String) {
        // Focus is given before the text is set, so any listener that the field attaches on focus
        // is in place when the text changes.
        view.requestFocus()
        view.setText(text)
        idle()
    }

    /** Types into a suggestion field, waits for its suggestions and taps the first in the list shown under it. */
    private fun pick(view: AutoCompleteTextView, text: String) {
        type(view, text)
        // Filtering the suggestions finishes later than setText, so this waits until the adapter
        // holds at least one row.
        StandIn.idleUntil { view.adapter.count > 0 }
        // No dropdown is shown under Robolectric, so the field's item listener is called directly.
        // It gets position 0, id 0, a null row view, and a ListView that carries the field's own
        // adapter as the parent it reads the item from.
        view.onItemClickListener.onItemClick(ListView(activity).apply { adapter = view.adapter }, null, 0, 0)
        idle()
    }

    /** The first row of the picker dialog shown under this tag. */
    private fun pickFirst(fm: FragmentManager, tag: String) {
        // Idling first lets the dialog opened by the previous tap attach before it is looked up by
        // tag.
        idle()
        val list = (fm.findFragmentByTag(tag) as DialogFragment).requireView().findViewById<RecyclerView>(R.id.item_picker_list)
        // A RecyclerView has no child views until it is measured and laid out. Without this step
        // getChildAt(0) is null, and tap fails at its checkNotNull.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        tap(list.getChildAt(0))
    }

    /**
     * Walks the view tree depth first and keeps the text of each TextView that isShown, EditTexts
     * included. It is used for the failure message at the medication save and for the labels of
     * the cancel dialog.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The Summary lives among the child fragments of the pager tagged "care_record_pager".
     * single() fails if there is no SummaryFragment or more than one.
     */
    private fun summary() = activity.supportFragmentManager.findFragmentByTag("care_record_pager")!!
        .childFragmentManager.fragments.filterIsInstance<SummaryFragment>().single()

    @Test
    fun prescriptionIsOfferedInTheAddMenuOfAnOrganisationWithADrugDictionary() {
        tap(activity.findViewById(R.id.fab_add))
        val menu = activity.supportFragmentManager.findFragmentByTag("Float_Add") as DialogFragment
        // The option is enabled because of the org config that openRecord stores.
        assertTrue(menu.requireView().findViewById<View>(R.id.floatPrescriptionLayout).isEnabled)
    }

    @Test
    fun medicationIsAddedFromThePrescriptionOptionAndEditedFromItsPendingItem() {
        // Preparation 61 is the one drug the name field can suggest. The Dosage row gives the
        // dosage text a quantity of 4.
        ReferenceDataWriter().savePreparations(listOf(Preparation().apply { preparationId = 61; term = "Paracetamol 500mg tablets"; unitOfMeasure = "tablet" }))
        row("Dosage", "Text" to "One four times a day", "Quantity" to 4)
        val form = add<AddMedicationFragment>(R.id.floatPrescriptionLayout, "Add_Medication")
        val view = form.requireView()
        // A lower-case prefix of the term is enough to bring the preparation up as the first
        // suggestion.
        pick(view.findViewById(R.id.add_drug_name), "parac")
        type(view.findViewById(R.id.add_drug_dosage), "One four times a day")
        type(view.findViewById(R.id.add_drug_quantity), "28")
        // This is checked before Done, because the error shows while the quantity is being typed.
        assertNotEquals(View.VISIBLE, view.findViewById<View>(R.id.error_quantity_text).visibility) // a whole number is a valid quantity
        type(view.findViewById(R.id.add_drug_duration), "7")
        tap(activity.findViewById(R.id.action_done_text))

        // If nothing was saved, the test fails with the form's visible texts, so any refusal
        // message appears in the report.
        val saved = store.getLocalMedications(1002)!!.singleOrNull() ?: error(texts(view))
        // The preparation id is compared as a string so that it fits in one list with the text
        // fields.
        assertEquals(listOf("Paracetamol 500mg tablets", "One four times a day", "61"), listOf(saved.drugName, saved.dosageText, saved.preparationId.toString()))
        // The quantity is stored as a Double (28.0) and the duration as an Int. The slot id 70
        // comes from the launch bundle, not from the form.
        assertEquals(listOf(28.0, 7, 70), listOf(saved.quantity, saved.duration, saved.slotId))

        // Selecting the pending item reopens the same form, under the "Add_Medication" tag, filled
        // with the saved medication.
        summary().onItemSelected(0, saved)
        idle()
        val edit = activity.supportFragmentManager.findFragmentByTag("Add_Medication") as AddMedicationFragment
        type(edit.requireView().findViewById(R.id.add_drug_dosage), "Two four times a day")
        tap(activity.findViewById(R.id.action_done_text))
        // Mapping over every stored medication and finding exactly one shows that the edit updated
        // the row in place and did not add a second one.
        assertEquals(listOf("Two four times a day"), store.getLocalMedications(1002)!!.map { it!!.dosageText })
    }

    @Test
    fun aDurationChangedAfterARefusedQuantitySetsTheQuantity() {
        ReferenceDataWriter().savePreparations(listOf(Preparation().apply { preparationId = 61; term = "Paracetamol 500mg tablets"; unitOfMeasure = "tablet" }))
        // This dosage has a quantity of 3, so the form works out quantity = duration × 3 and
        // duration = quantity ÷ 3.
        row("Dosage", "Text" to "One three times a day", "Quantity" to 3)
        val view = add<AddMedicationFragment>(R.id.floatPrescriptionLayout, "Add_Medication").requireView()
        pick(view.findViewById(R.id.add_drug_name), "parac")
        pick(view.findViewById(R.id.add_drug_dosage), "One three")
        val quantity = view.findViewById<EditText>(R.id.add_drug_quantity)
        val duration = view.findViewById<EditText>(R.id.add_drug_duration)
        // A zero quantity is refused, as aZeroQuantityIsRefusedAndNothingIsSaved shows.
        type(quantity, "0")
        tap(activity.findViewById(R.id.action_done_text)) // refused, and the field is focused again below
        type(quantity, "21")
        // Worked through: a quantity of 21 ÷ 3 per day gives a duration of 7.
        assertEquals("7", duration.text.toString())
        // the quantity's watcher, added on each focus, stayed beside the duration's: the two fields set each other until the stack overflowed
        type(duration, "10")
        // Worked the other way: a duration of 10 × 3 gives a quantity of 30.
        assertEquals("30", quantity.text.toString())
        tap(activity.findViewById(R.id.action_done_text))
        // The values saved are the last pair the two fields set: quantity 30.0 and duration 10.
        assertEquals(listOf(30.0, 10), store.getLocalMedications(1002)!!.single()!!.let { listOf(it.quantity, it.duration) })
    }

    @Test
    fun aZeroQuantityIsRefusedAndNothingIsSaved() {
        ReferenceDataWriter().savePreparations(listOf(Preparation().apply { preparationId = 61; term = "Paracetamol 500mg tablets"; unitOfMeasure = "tablet" }))
        val view = add<AddMedicationFragment>(R.id.floatPrescriptionLayout, "Add_Medication").requireView()
        pick(view.findViewById(R.id.add_drug_name), "parac")
        type(view.findViewById(R.id.add_drug_dosage), "One four times a day")
        type(view.findViewById(R.id.add_drug_quantity), "0")
        // The error appears as soon as 0 is typed, before Done is tapped.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.error_quantity_text).visibility)
        type(view.findViewById(R.id.add_drug_duration), "7")
        tap(activity.findViewById(R.id.action_done_text))
        // orEmpty() covers a store that returns null when no medication exists.
        assertEquals(emptyList<LocalMedication?>(), store.getLocalMedications(1002).orEmpty())
    }

    @Test
    fun aDrugTypedInFullIsSuggestedOnce() {
        ReferenceDataWriter().savePreparations(listOf(Preparation().apply { preparationId = 61; term = "Paracetamol 500mg tablets"; unitOfMeasure = "tablet" }))
        val name = add<AddMedicationFragment>(R.id.floatPrescriptionLayout, "Add_Medication").requireView().findViewById<AutoCompleteTextView>(R.id.add_drug_name)
        // The full term is typed without pick(), so the check runs on whatever the adapter holds
        // after the 100 ms idle.
        type(name, "Paracetamol 500mg tablets")
        // Exactly one suggestion may match, so a term typed in full must not be listed twice.
        assertEquals(listOf("Paracetamol 500mg tablets"), (0 until name.adapter.count).map { (name.adapter.getItem(it) as Preparation).term })
    }

    @Test
    fun aPendingMedicationIsListedUnderItsDrugName() {
        store.saveMedication(LocalMedication().apply { patientId = 1002; slotId = 70; drugName = "Paracetamol 500mg tablets" })
        // A pending medication's name is its drugName.
        assertEquals(listOf("Paracetamol 500mg tablets"), store.getLocalMedications(1002)!!.map { it!!.name })
    }

    /** A task of the first type, assigned to the first person (Nurse Two), saved with these notes; the user's own person is Nurse One. */
    private fun addTask(notes: String) {
        val writer = ReferenceDataSyncWriter()
        writer.saveTaskTypes(listOf(TaskType().apply { taskId = 3; displayText = "Dressing change" }))
        // The people are built by parsing JSON with Gson instead of calling setters.
        writer.saveOrganisationPeople(listOf("""{"Id":"P-9","DisplayName":"Nurse Two"}""", """{"Id":"501","DisplayName":"Nurse One","UserInRoleId":501}""")
            .map { Gson().fromJson(it, OrganisationPerson::class.java) })
        val form = add<AddTaskFragment>(R.id.floatTaskLayout, "Add_Task")
        // Tapping the field opens a picker dialog in the form's child fragment manager, under the
        // tag that pickFirst looks up.
        tap(form.requireView().findViewById(R.id.task_type_layout))
        pickFirst(form.childFragmentManager, "Task_Type")
        tap(form.requireView().findViewById(R.id.assigned_to_layout))
        pickFirst(form.childFragmentManager, "Organisation_People")
        type(form.requireView().findViewById(R.id.notes_input), notes)
        // Save is an item in the activity's own toolbar, not in the form's view.
        tap(activity.findViewById(R.id.menu_save_text))
    }

    @Test
    fun taskIsAddedFromTheTaskOptionAndEditedFromItsPendingItem() {
        addTask("Change the dressing")

        val saved = store.getLocalTasks(1002)!!.single()!!
        // The task's notes are stored as its title, and the assignee holds the person's Id, "P-9".
        assertEquals(listOf("Change the dressing", "P-9"), listOf(saved.title, saved.assignee))
        // The stored category is task type 3, and priority holds the slot id 70.
        assertEquals(listOf(3, 70), listOf(saved.category, saved.priority))

        summary().onItemSelected(0, saved)
        idle()
        val edit = activity.supportFragmentManager.findFragmentByTag("Add_Task") as AddTaskFragment
        type(edit.requireView().findViewById(R.id.notes_input), "Change the dressing twice")
        tap(activity.findViewById(R.id.menu_save_text))
        assertEquals(listOf("Change the dressing twice"), store.getLocalTasks(1002)!!.map { it!!.title })
    }

    @Test
    fun anEditedTaskKeepsAnAssigneeMissingFromThePeopleList() {
        // The fields are set as the form stores them: status holds patient 1002, so
        // getLocalTasks(1002) finds the task. P-404 belongs to no person saved in this test.
        store.saveTask(LocalTask().apply { status = 1002; priority = 70; category = 3; assignee = "P-404"; title = "Phone the GP"; dueDate = "2026-12-18 09:00:00"; active = true })
        summary().onItemSelected(0, store.getLocalTasks(1002)!!.single()!!)
        idle()
        val edit = activity.supportFragmentManager.findFragmentByTag("Add_Task") as AddTaskFragment
        type(edit.requireView().findViewById(R.id.notes_input), "Phone the GP today")
        tap(activity.findViewById(R.id.menu_save_text))
        // The assignee survives the edit even though the people list cannot show it.
        assertEquals(listOf("Phone the GP today" to "P-404"), store.getLocalTasks(1002)!!.map { it!!.title to it.assignee })
    }

    @Test
    fun theSyncBadgeCountsTheTaskWaitingOnTheSlot() {
        addTask("Change the dressing")
        // After one saved task, the activity's slotCount is 1.
        assertEquals(1, activity.slotCount)
    }

    @Test
    fun taskAddedIsReadyForUploadWithTheUserAsItsAuthor() {
        // The session's userInRoleId "501" matches the UserInRoleId of the person named Nurse One,
        // who then becomes the upload's author.
        UserSessionCache.user!!.session = UserSession().apply { userInRoleId = "501" }
        addTask("Order foam dressings")
        // single() also shows that the one saved task produces exactly one post body.
        val body = CarePlanSyncDao().getTaskPostBodies(1002).single()
        // The recipient is the assignee picked in addTask, and the description is the notes that
        // were typed.
        assertEquals(listOf("Nurse One", "Nurse Two", "Order foam dressings"), listOf(body.author!!.name, body.task!!.recipient!!.name, body.task!!.description))
    }

    /** The booking screen's search: the number of free slots it lists. */
    private fun search(book: BookAppointmentFragment): String {
        // Returns the whole result text. Callers compare it as a string or read its last
        // space-separated word as the count.
        val count = book.requireView().findViewById<TextView>(R.id.result_count_text)
        // The text is blanked first, so the wait below ends on this search's result and not on the
        // text left by an earlier search.
        count.text = ""
        tap(book.requireView().findViewById(R.id.search_button))
        StandIn.idleUntil { count.text.isNotEmpty() }
        return count.text.toString()
    }

    private fun reserveFirst(book: BookAppointmentFragment): ConfirmAppointmentFragment {
        // The results list is laid out by hand, just as in pickFirst, so that its first row exists
        // to be tapped.
        val list = book.requireView().findViewById<RecyclerView>(R.id.results_recycler_view)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        tap(list.getChildAt(0).findViewById(R.id.book_appointment_search_item_parent))
        // Reserving goes through the server, so this waits until the confirm screen has reached
        // resumed.
        StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("Confirm_Appointment")?.isResumed == true }
        return activity.supportFragmentManager.findFragmentByTag("Confirm_Appointment") as ConfirmAppointmentFragment
    }

    @Test
    fun appointmentIsSearchedReservedAndBookedAndALeftReservationIsReleased() {
        // StandIn serves the network calls for the search, the reservation and the booking. The
        // finally block stops it even when an assertion fails.
        val server = StandIn.start()
        try {
            val book = add<BookAppointmentFragment>(R.id.floatAppointmentLayout, "Book_Appointment")
            val free = search(book)
            // Leaving the confirm screen releases the reserved slot: the search finds it again.
            tap(reserveFirst(book).requireView().findViewById(R.id.confirm_appointment_cancel))
            // After the cancel, this waits for the activity to be enabled again before the next
            // search.
            StandIn.idleUntil { activity.isEnabled }
            // An equal count shows that the slot which was reserved and then left is free again.
            assertEquals(free, search(book))

            val confirm = reserveFirst(book)
            type(confirm.requireView().findViewById(R.id.confirm_appointment_notes), "Bring the dressing pack")
            tap(confirm.requireView().findViewById(R.id.confirm_appointment_book))
            // A successful booking removes the booking screen, and this waits for that.
            StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("Book_Appointment") == null }
            val again = add<BookAppointmentFragment>(R.id.floatAppointmentLayout, "Book_Appointment")
            // Only the last word of the result text is compared, as a number. For example, if the
            // first search ended in 12, the search after booking must end in 11.
            assertEquals(free.substringAfterLast(' ').toInt() - 1, search(again).substringAfterLast(' ').toInt())
        } finally {
            StandIn.stop(server)
        }
    }

    @Test
    fun theBookedMessageClosesAndTheRecordGoesOn() {
        val server = StandIn.start()
        try {
            val book = add<BookAppointmentFragment>(R.id.floatAppointmentLayout, "Book_Appointment")
            // The result count is not needed here. The search only has to fill the results list.
            search(book)
            tap(reserveFirst(book).requireView().findViewById(R.id.confirm_appointment_book))
            // it was a progress dialog with no button, which nothing closed
            StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("Appointment_Booked") != null }
            val message = activity.supportFragmentManager.findFragmentByTag("Appointment_Booked") as DialogFragment
            // The booked message is a dialog fragment, tagged "Appointment_Booked", with this body
            // text.
            assertEquals("The appointment is booked.", message.requireView().findViewById<TextView>(R.id.bodyText).text.toString())
            tap(message.requireView().findViewById(R.id.negativeButton))
            // closed, with no spinner left over the record
            assertEquals(null, activity.supportFragmentManager.findFragmentByTag("Appointment_Booked"))
            // No ProgressDialog that was shown during the booking may still be showing.
            assertTrue(ShadowDialog.getShownDialogs().none { it is ProgressDialog && it.isShowing })
        } finally {
            StandIn.stop(server)
        }
    }

    @Test
    fun eachFormHidesTheAddButtonWhileItShowsAndTheButtonIsBackAfter() {
        // The session is given an id before any of the three forms opens.
        UserSessionCache.user!!.session = UserSession().apply { sessionId = "s-1" }
        val fab = activity.findViewById<View>(R.id.fab_add)
        tap(activity.findViewById(R.id.navigationButton)) // the Sections list, under its add button
        for ((option, tag) in listOf(R.id.floatPrescriptionLayout to "Add_Medication", R.id.floatAppointmentLayout to "Book_Appointment",
                R.id.floatPatientLayout to "add_appointment_schedule")) {
            // Only the tag matters here, so T is plain Fragment and the cast accepts any of the
            // three screens.
            add<Fragment>(option, tag)
            // The tag is the assertion message, so a failure names the form it happened on.
            assertEquals(tag, View.GONE, fab.visibility)
            // Back closes the form, and the add button must then return.
            activity.onBackPressed()
            idle()
            assertEquals(tag, View.VISIBLE, fab.visibility)
        }
    }

    /** The record's Appointments tab, with its list of synced schedules laid out. */
    private fun appointmentsTab(): Pair<AppointmentScheduleFragment, RecyclerView> {
        // The cache is cleared so the tab reads the schedules that the test saved after the
        // activity opened.
        CareRecordCache.clearAll()
        val pager = activity.supportFragmentManager.findFragmentByTag("care_record_pager")!!
        val tabs = pager.requireView().findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Appointments" }.select()
        idle()
        val tab = pager.childFragmentManager.fragments.filterIsInstance<AppointmentScheduleFragment>().single()
        val list = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The list is laid out by hand so that its rows exist before they are tapped or read.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return tab to list
    }

    @Test
    fun theScheduleFormsPickerFieldsOpenTheirPickerOnTheFirstTap() {
        UserSessionCache.user!!.session = UserSession().apply { sessionId = "s-1" }
        // The CarePathway row's return value, asserted non-null, is used as the episode's
        // CarePathwayId.
        row("CareEpisode", "CarePathwayId" to row("CarePathway", "Name" to "Wound care", "PatientId" to 1002)!!, "Id" to 77, "Title" to "Leg ulcer")
        val view = add<AddAppointmentScheduleFragment>(R.id.floatPatientLayout, "add_appointment_schedule").requireView()
        // a focusable field takes the first tap as focus, and only a second tap clicks
        assertEquals(listOf(false, false, false), listOf(R.id.template_search, R.id.schedule_start_date, R.id.schedule_end_date).map { view.findViewById<View>(it).isFocusable })
    }

    @Test
    fun syncedScheduleTappedInTheAppointmentsTabOpensInTheScheduleForm() {
        CarePlanSyncDao().savePatientSchedules(listOf(PatientSchedule().apply {
            // tempInt1 carries the patient id 1002 that the tab lists by, and tempText1 carries
            // the schedule's pattern as JSON.
            id = "802"; tempInt1 = 1002; notes = "Dressing change"; tempText1 = """{"Weekly":{"Interval":1}}"""
        }))
        tap(appointmentsTab().second.findViewById(R.id.schedule_item_container))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("add_appointment_schedule") is AddAppointmentScheduleFragment)
    }

    @Test
    fun syncedSchedulesPatternIsItsRowTitleAndItsTemplateInTheForm() {
        CarePlanSyncDao().savePatientSchedules(listOf(PatientSchedule().apply {
            // The Description inside tempText1 becomes both the row's title and the text of the
            // form's template field.
            id = "805"; tempInt1 = 1002; tempText1 = """{"StartDate":"2026-12-17","Description":"Every week"}"""
        }))
        val item = appointmentsTab().second.findViewById<View>(R.id.schedule_item_container)
        assertEquals("Every week", item.findViewById<TextView>(R.id.schedule_title).text.toString())
        tap(item)
        val view = (activity.supportFragmentManager.findFragmentByTag("add_appointment_schedule") as AddAppointmentScheduleFragment).requireView()
        assertEquals("Every week", view.findViewById<EditText>(R.id.template_search).text.toString())
    }

    @Test
    fun syncedWeeklyScheduleOpensWithWeeklyPicked() {
        // A pattern with a "Weekly" key should open with the weekly frequency checked.
        CarePlanSyncDao().savePatientSchedules(listOf(PatientSchedule().apply { id = "806"; tempInt1 = 1002; tempText1 = """{"Weekly":{"Interval":1}}""" }))
        tap(appointmentsTab().second.findViewById(R.id.schedule_item_container))
        val view = (activity.supportFragmentManager.findFragmentByTag("add_appointment_schedule") as AddAppointmentScheduleFragment).requireView()
        // its pattern's frequency is picked, so Done doesn't ask for one again
        assertTrue(view.findViewById<RadioButton>(R.id.frequency_weekly).isChecked)
    }

    @Test
    fun syncedScheduleTappedInTheAppointmentsTabIsEditedAsThatSchedule() {
        // The service, slot type, location and template rows give the edit form the choices it
        // fills and saves.
        row("Service", "Id" to 3, "Name" to "District nursing", "DisplayName" to "District nursing", "UserId" to 501, "OrganisationId" to 1)
        row("SlotType", "Id" to 4, "Code" to "4", "DisplayName" to "Home visit", "UserId" to 501)
        row("Location", "Id" to 5, "LocationGuid" to "loc-5", "DisplayName" to "Oakford Health Centre")
        row("ScheduleTemplate", "Name" to "WEEKLY", "Description" to "Every week", "RecurrencePattern" to """{"weekly":{"interval":1}}""")
        // The schedule refers to service 3 and slot type 4 by string ids, as the form later saves
        // them.
        CarePlanSyncDao().savePatientSchedules(listOf(PatientSchedule().apply { id = "803"; tempInt1 = 1002; serviceId = "3"; slotTypeId = "4"; notes = "Dressing change" }))
        tap(appointmentsTab().second.findViewById(R.id.schedule_item_container))
        val form = activity.supportFragmentManager.findFragmentByTag("add_appointment_schedule") as AddAppointmentScheduleFragment
        val view = form.requireView()
        // Service 3, the only service saved in this test, is selected at position 1, and the notes
        // field shows the schedule's notes.
        assertEquals(listOf(1, "Dressing change"), listOf(view.findViewById<Spinner>(R.id.service_spinner).selectedItemPosition, view.findViewById<EditText>(R.id.notes).text.toString()))
        // The form is completed with a template and a frequency before Done.
        tap(view.findViewById(R.id.template_search))
        pickFirst(form.childFragmentManager, "dialog_custom_templates")
        tap(view.findViewById(R.id.frequency_weekly))
        tap(activity.findViewById(R.id.action_done_text))
        // saved as an edit of the synced schedule: the upload's PUT names it
        assertEquals(listOf("803"), CarePlanSyncDao().getPendingSchedules(1002).map { it.patientSchedule!!.patientScheduleId })
    }

    @Test
    fun syncedScheduleOpensWithItsTemplateAndPredictedDate() {
        // Template 6 is linked from the schedule through scheduleId "6".
        row("ScheduleTemplate", "Id" to 6, "Name" to "WEEKLY", "Description" to "Every week", "RecurrencePattern" to """{"weekly":{"interval":1}}""")
        CarePlanSyncDao().savePatientSchedules(listOf(PatientSchedule().apply {
            id = "804"; tempInt1 = 1002; scheduleId = "6"; startDate = "2026-12-17T00:00:00"; endDate = "2027-02-01T00:00:00"
        }))
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "7" } // the predicted date is the user's (session 7)
        tap(appointmentsTab().second.findViewById(R.id.schedule_item_container))
        val view = (activity.supportFragmentManager.findFragmentByTag("add_appointment_schedule") as AddAppointmentScheduleFragment).requireView()
        // the schedule's own template and predicted date, so Done doesn't ask for a date again
        assertEquals(listOf("WEEKLY", "Mon, 1 Feb 2027"), listOf(R.id.template_search, R.id.schedule_end_date).map { view.findViewById<EditText>(it).text.toString() })
    }

    @Test
    fun patientScheduleIsAddedEditedAndASyncedOneCancelled() {
        // Episode management is enabled so that the form can link the schedule to the open care
        // episode below.
        UserSessionCache.user!!.session = UserSession().apply { sessionId = "s-1"; episodeManagementEnabled = true }
        row("Service", "Id" to 3, "Name" to "District nursing", "DisplayName" to "District nursing", "UserId" to 501, "OrganisationId" to 1)
        row("SlotType", "Id" to 4, "Code" to "4", "DisplayName" to "Home visit", "UserId" to 501)
        row("Location", "Id" to 5, "LocationGuid" to "loc-5", "DisplayName" to "Oakford Health Centre")
        row("ScheduleTemplate", "Id" to 6, "Name" to "WEEKLY", "Description" to "Every week", "RecurrencePattern" to """{"weekly":{"interval":1},"Description":"Every week"}""", "UserId" to 501)
        val pathway = row("CarePathway", "Name" to "Wound care", "PatientId" to 1002)!!
        row("CareEpisode", "CarePathwayId" to pathway, "Id" to 77, "ServiceId" to 3, "Title" to "Leg ulcer") // open: no end date
        val form = add<AddAppointmentScheduleFragment>(R.id.floatPatientLayout, "add_appointment_schedule")
        val view = form.requireView()
        // Position 1 picks service 3, the only service saved here.
        view.findViewById<Spinner>(R.id.service_spinner).setSelection(1)
        tap(view.findViewById(R.id.template_search))
        pickFirst(form.childFragmentManager, "dialog_custom_templates")
        tap(view.findViewById(R.id.frequency_weekly))
        view.findViewById<Spinner>(R.id.slot_type_spinner).setSelection(1)
        tap(activity.findViewById(R.id.action_done_text))

        val saved = store.getLocalSchedules(1002)!!.single()!!
        // The ids are saved as strings. careEpisodeId 77 comes from the open episode of the
        // patient's pathway.
        assertEquals(listOf("3", "77", "4"), listOf(saved.serviceId, saved.careEpisodeId, saved.slotTypeId))
        // The pending row is titled by its template's recurrence; the upload names the template by its Id.
        val pending = summary().requireView().findViewById<RecyclerView>(R.id.scanList).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        assertEquals("Every week", pending.getChildAt(0).findViewById<TextView>(R.id.patient_schedule_title).text.toString())
        // The create body names template 6 by its Id.
        assertEquals(listOf("6"), CarePlanSyncDao().getCreateSchedulePostBodies(1002).map { it.patientSchedule!!.scheduleId })

        // The saved schedule reopens from the Summary for editing, just as the medication and the
        // task did.
        summary().onItemSelected(0, saved)
        idle()
        val edit = activity.supportFragmentManager.findFragmentByTag("add_appointment_schedule") as AddAppointmentScheduleFragment
        type(edit.requireView().findViewById(R.id.visit_duration), "45")
        tap(activity.findViewById(R.id.action_done_text))
        // The edited duration is stored as the Int 45 on the one pending schedule.
        assertEquals(listOf(45), store.getLocalSchedules(1002)!!.map { it!!.visitDuration })

        // A synced schedule on the Appointments tab, cancelled from its row with a reason.
        CarePlanSyncDao().savePatientSchedules(listOf(PatientSchedule().apply { id = "801"; tempInt1 = 1002; reason = "Dressing" }))
        val (tab, list) = appointmentsTab()
        tap(list.findViewById(R.id.schedule_cancel))
        val dialog = tab.childFragmentManager.findFragmentByTag("dialog_cancellation_reason") as DialogFragment
        // The first two shown texts of the dialog are its title and the label of the required
        // notes field.
        assertEquals(listOf("Cancel schedule", "Notes *"), texts(dialog.requireView()).take(2))
        type(dialog.requireView().findViewById(R.id.notesField), "Moved away")
        tap(dialog.requireView().findViewById(R.id.confirmButton))
        val cancel = CarePlanSyncDao().getCancelScheduleBodies(1002).single().cancelSchedule!!
        // The cancel body carries the typed notes as its reason and the synced id "801".
        assertEquals(listOf("Moved away", "801"), listOf(cancel.cancellationReason, cancel.patientScheduleId))
    }
}
