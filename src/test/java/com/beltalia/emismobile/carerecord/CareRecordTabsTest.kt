/*
 * Opens CareRecordActivity on a stored patient's slot and checks the read-only tabs: each lists
 * the rows stored for that patient and opens a detail from a row. openTab launches the activity,
 * idles, selects the tab by its label, and returns the activity together with the tab's fragment
 * from the pager's child fragments. Rows are written with row() or PatientSync.syncPatient before
 * openTab, because a tab reads the store when it opens. One test adds rows after opening and
 * refreshes the pager instead. Lists are laid out by hand before their children are read, and
 * touch sends real down and up events through a row, so that the row's own handling decides which
 * view acts.
 */
package com.beltalia.emismobile.carerecord

import com.beltalia.emismobile.testing.row
import com.beltalia.emismobile.testing.storedPatient
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.DialogFragment
import com.beltalia.emismobile.entities.OrgConfig
import org.robolectric.shadows.ShadowPopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.appointments.AppointmentScheduleFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.history.view.ValueHistoryFragment
import com.beltalia.emismobile.carerecord.diary.fragments.DiaryEntryListFragment
import com.beltalia.emismobile.carerecord.healthstatus2.HealthStatusFragment
import com.beltalia.emismobile.carerecord.immunisation.ImmunisationFragment
import com.beltalia.emismobile.carerecord.document2.DocumentListFragment
import com.beltalia.emismobile.carerecord.allergy.detail.AllergyListFragment
import com.beltalia.emismobile.testing.StandIn
import android.webkit.WebView
import com.beltalia.emismobile.carerecord.investigation.InvestigationsFragment
import com.beltalia.emismobile.carerecord.medication.MedicationDetailDialogFragment
import com.beltalia.emismobile.carerecord.medication.MedicationFragment
import com.beltalia.emismobile.carerecord.problems.ProblemDetailDialog
import com.beltalia.emismobile.carerecord.problems.ProblemFragment
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.consultation.view.ConsultationFragment
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.syncmanager.batch.PatientSync
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C3: the care record's read-only tabs list the patient's stored rows and open their details; a document downloads and shows. */
@RunWith(RobolectricTestRunner::class)
class CareRecordTabsTest {

    @Before
    fun patient() = storedPatient()

    @After
    fun signOut() {
        UserSessionCache.user = null // process-wide: later tests sign in their own user
    }

    /** The patient's record opened on its slot as the appointments list opens it, then the tab with this label picked. */
    private inline fun <reified T : Fragment> openTab(label: String, slot: Int = 70, patient: Int = 7): Pair<CareRecordActivity, T> {
        // This is the same bundle shape that the appointments list passes: a slot parcelable plus
        // "launcherScreen", under "carerecord_bundle".
        val bundle = Bundle().apply {
            putParcelable("slot", Slot().apply { slotId = slot; patientId = patient })
            putString("launcherScreen", "Summary")
        }
        val activity = Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", bundle)).setup().get()
        // Idling lets the pager and its tabs attach before the TabLayout is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // If the tabs are missing, the failure message lists the fragments that are present.
        val tabs = checkNotNull(activity.findViewById<TabLayout>(R.id.tabLayout)) { "no tabs: " + activity.supportFragmentManager.fragments }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == label }.select()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = activity.supportFragmentManager.findFragmentByTag("care_record_pager")!!
        // single() fails if the pager holds no fragment of type T, or more than one.
        return activity to pager.childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * Reads only the row views that exist, so the list must be laid out first.
     */
    private fun RecyclerView.texts(): List<String> = (0 until childCount).flatMap { texts(getChildAt(it)) }

    /**
     * Unlike the forms test's texts, this one keeps hidden TextViews as well, so the assertions
     * also see text that is not shown.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the list itself, so a lookup can chain straight into texts() or getChildAt.
     */
    private fun RecyclerView.layOut() = apply { measure(0, 0); layout(0, 0, 1000, 2000) }

    /** A finger's touch on the view, delivered through its row as the list hands it on. */
    private fun touch(row: View, view: View) {
        // Takes the view's own bounds and maps them into the row's coordinates. The events below
        // then land on the view's centre as seen by the row.
        val at = android.graphics.Rect().also { view.getDrawingRect(it); (row as ViewGroup).offsetDescendantRectToMyCoords(view, it) }
        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach {
            // A down and then an up at the same point, both with time 0 and no meta state, reach
            // the view only through the row's dispatchTouchEvent.
            row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, it, at.exactCenterX(), at.exactCenterY(), 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun problemsAreListedBySectionAndOpenTheirDetail() {
        row("Problem", "PatientId" to 7, "Term" to "Asthma", "ProblemType" to "Active", "OnsetDate" to "01-Jan-2020") // the category where the patient sync stores it
        row("Problem", "PatientId" to 7, "Term" to "Fractured wrist", "ProblemType" to "Significant Past", "OnsetDate" to "02-Feb-2015")
        val (activity, fragment) = openTab<ProblemFragment>("Problems")

        val active = fragment.requireView().findViewById<RecyclerView>(R.id.activeRecycler).layOut()
        // startsWith allows a row to add more text after the term. The message reports the item
        // count, the child count and the texts if the check fails.
        assertTrue("${active.adapter?.itemCount} ${active.childCount} ${active.texts()}", active.texts().any { it.startsWith("Asthma") })
        // A "Significant Past" problem is listed in its own recycler.
        assertTrue(fragment.requireView().findViewById<RecyclerView>(R.id.significantPastRecycler).layOut().texts().any { it.startsWith("Fractured wrist") })

        // A click on the row itself opens the problem detail, tagged "Problem_Detail".
        active.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Problem_Detail") is ProblemDetailDialog)
    }

    /** A touch on an inbound referral's term, the row's body, opens its detail. */
    @Test
    fun aReferralRowOpensItsDetail() {
        row("Referral", "PatientId" to 7, "Term" to "Wound care", "ReferralType" to "inbound", "ReferralFrom" to "Oakford Surgery")
        val (activity, fragment) = openTab<com.beltalia.emismobile.carerecord.referraldialog.ReferralStatusFragment>("Referrals")
        val row = fragment.requireView().findViewById<RecyclerView>(R.id.inbound_referrals_list).layOut().getChildAt(0)
        val term = row.findViewById<TextView>(R.id.referral_term)
        assertEquals("Wound care", term.text.toString())
        // The term is touched through its row, not clicked directly, so the row's touch handling
        // is what opens the detail.
        touch(row, term)
        // The referral detail is shown under the same "Problem_Detail" tag as a problem's detail.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Problem_Detail") is com.beltalia.emismobile.carerecord.referraldialog.ReferralDetailDialog)
    }

    /** A referral the organisation made itself arrives with its detail: the sync keeps it, so the tab lists a self referral whose ⋮ offers the moves from its status. */
    @Test
    fun aSyncedSelfReferralIsListedWithItsStatusMenu() {
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "18" }
        // internalId 7 ties the synced referral to the stored patient. isSelfReferral in the
        // referral's detail places it in the self referrals list.
        PatientSync().syncPatient("""{"internalId":7,"id":"pg-7","name":"Ann Smith","referrals":{"inbound":[{"term":"Leg ulcer dressing","status":"Active",
            "referralObservationId":900,"referralDetail":{"isSelfReferral":true,"referralStatus":"Active","referralObservationGuid":"r-900","referralObservationId":900}}]}}""")
        val (_, fragment) = openTab<com.beltalia.emismobile.carerecord.referraldialog.ReferralStatusFragment>("Referrals")
        // The row's options text is the ⋮ glyph checked below, and a click on it opens a popup
        // menu.
        val options = fragment.requireView().findViewById<RecyclerView>(R.id.self_referrals_list).layOut().getChildAt(0).findViewById<TextView>(R.id.referral_options)
        assertEquals("⋮", options.text.toString())
        options.performClick()
        // The latest popup is read through Robolectric's shadow. Only its visible items count,
        // which for an Active referral are the two listed.
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf("Rejected", "Ended"), (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() })
    }

    /** A referral's date arrives as dd-MMM-yyyy: the sync keeps it as the store keeps times, which the row reads. */
    @Test
    fun aSyncedReferralShowsItsDate() {
        PatientSync().syncPatient("""{"internalId":7,"id":"pg-7","name":"Ann Smith","referrals":{"inbound":[{"date":"02-Nov-2026","term":"Wound care"}]}}""")
        val (_, fragment) = openTab<com.beltalia.emismobile.carerecord.referraldialog.ReferralStatusFragment>("Referrals")
        val row = fragment.requireView().findViewById<RecyclerView>(R.id.inbound_referrals_list).layOut().getChildAt(0)
        // The row shows the same string that arrived in the sync.
        assertEquals("02-Nov-2026", row.findViewById<TextView>(R.id.referral_date).text.toString())
    }

    @Test
    fun medicationIsSplitByTypeAndOpensItsDetail() {
        // The Type column decides which recycler a medication is listed in: Acute or Repeat.
        row("Medication", "PatientId" to 7, "Term" to "Amoxicillin 500mg capsules", "Dosage" to "One three times a day", "Type" to "Acute")
        row("Medication", "PatientId" to 7, "Term" to "Salbutamol inhaler", "Dosage" to "Two puffs when required", "Type" to "Repeat")
        val (activity, fragment) = openTab<MedicationFragment>("Medication")

        val acute = fragment.requireView().findViewById<RecyclerView>(R.id.acute_recycler_view).layOut()
        assertTrue(acute.texts().any { it.contains("Amoxicillin 500mg capsules") })
        assertTrue(fragment.requireView().findViewById<RecyclerView>(R.id.repeat_recycler_view).layOut().texts().any { it.contains("Salbutamol inhaler") })

        acute.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The detail is a dialog fragment tagged "Medication_Detail" that shows the dosage.
        val detail = activity.supportFragmentManager.findFragmentByTag("Medication_Detail") as MedicationDetailDialogFragment
        assertTrue(texts(detail.requireView()).contains("One three times a day"))
    }

    @Test
    fun aMedicationWithoutAQuantityShowsNoNullInItsRow() {
        // No Quantity column is written, so the row has to render a missing quantity.
        row("Medication", "PatientId" to 7, "Term" to "Amoxicillin 500mg capsules", "Dosage" to "One three times a day", "Type" to "Acute")
        val (_, fragment) = openTab<MedicationFragment>("Medication")
        val texts = fragment.requireView().findViewById<RecyclerView>(R.id.acute_recycler_view).layOut().texts()
        // The check fails on any text containing "null" and reports every text of the row.
        assertTrue(texts.toString(), texts.any { it.contains("One three times a day") } && texts.none { it.contains("null") })
    }

    @Test
    fun anInvestigationsValueHistoryShowsEveryValueInTableAndChart() {
        // The row holds the latest value, and its history JSON holds one earlier value, two values
        // in all.
        row("Value", "PatientId" to 7, "Term" to "Haemoglobin", "Value" to "135", "Units" to "g/L", "Date" to "10-Mar-2026",
            "HistoryJsonContent" to """[{"term":"Haemoglobin","value":"128","units":"g/L","date":"10-Jan-2026"}]""")
        val (activity, fragment) = openTab<InvestigationsFragment>("Investigations")
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view).layOut()
        assertTrue(list.texts().any { it.contains("Haemoglobin") })

        touch(list.getChildAt(0), list.getChildAt(0).findViewById(R.id.investigation_trend_count_txt)) // the count "(2)"
        // The count opens the history, a ValueHistoryFragment tagged "CareRecordHistory".
        val history = activity.supportFragmentManager.findFragmentByTag("CareRecordHistory") as ValueHistoryFragment
        val table = history.requireView().findViewById<RecyclerView>(R.id.history_list).layOut()
        // Each history row yields four texts: date, value, units and an empty one. The later value
        // comes first.
        assertEquals(listOf("10-Mar-2026", "135", "g/L", "", "10-Jan-2026", "128", "g/L", ""), table.texts()) // newest first
        history.requireView().findViewById<View>(R.id.graph_button).performClick()
        // The graph button swaps the views: the table goes and the graph shows.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.table_layout, R.id.graph_layout).map { history.requireView().findViewById<View>(it).visibility })
        // The chart has at least one entry for each of the two values.
        assertTrue(history.requireView().findViewById<LineChart>(R.id.line_chart).data.entryCount >= 2)
    }

    /** A result given in words, as urine tests give it, still opens its history. */
    @Test
    fun aValueHistoryWithWordedValuesOpens() {
        // Neither the current value nor the history value is a number.
        row("Value", "PatientId" to 7, "Term" to "Urine protein", "Value" to "Negative", "Date" to "10-Mar-2026",
            "HistoryJsonContent" to """[{"term":"Urine protein","value":"Trace","date":"10-Jan-2026"}]""")
        val (activity, fragment) = openTab<InvestigationsFragment>("Investigations")
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view).layOut()
        touch(list.getChildAt(0), list.getChildAt(0).findViewById(R.id.investigation_trend_count_txt))
        val history = activity.supportFragmentManager.findFragmentByTag("CareRecordHistory") as ValueHistoryFragment
        val table = history.requireView().findViewById<RecyclerView>(R.id.history_list).layOut()
        // Both worded values appear in the history table.
        assertTrue(table.texts().toString(), table.texts().containsAll(listOf("Negative", "Trace")))
    }

    /** On a tablet a result given in words, with no units, still shows its value in the row. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    fun aTabletsInvestigationRowShowsAValueWithoutUnits() {
        row("Value", "PatientId" to 7, "Term" to "Urine protein", "Value" to "Negative", "Date" to "10-Mar-2026")
        val (_, fragment) = openTab<InvestigationsFragment>("Investigations")
        val texts = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view).layOut().texts()
        // The term and the value are joined by one space, with nothing for the missing units.
        assertTrue(texts.toString(), texts.any { it.startsWith("Urine protein Negative") })
    }

    @Test
    fun theAppointmentsTabListsSchedulesUnderTheirServicesName() {
        // Service 3 gives the name, and the schedule refers to it through ServiceId 3.
        row("Service", "Id" to 3, "Name" to "District nursing", "UserId" to 501)
        row("PatientSchedule", "Id" to 801, "PatientId" to 7, "ServiceId" to 3, "Reason" to "Dressing") // as the patient sync stores it
        val (_, fragment) = openTab<AppointmentScheduleFragment>("Appointments")
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView).layOut()
        // The row shows the service's Name, not the schedule's Reason.
        assertEquals("District nursing", list.getChildAt(0).findViewById<TextView>(R.id.schedule_service_name).text.toString())
    }

    /** A downloaded consultation as the patient sync stores it. */
    private fun consultation() = row("Consultation", "PatientId" to 7, "Id" to 102, "Author" to "Nurse One", "JsonContent" to
        """{"id":"102","source":"Riverside Clinic","author":"Nurse One","date":"2026-12-01T10:00:00","dateTime":"2026-12-01T10:00:00",
            "consultationPages":[{"sections":[{"sectionType":"History","events":[{"observation":{"originalTerm":"Leg ulcer review"}}]}]}]}""")

    /** C3: the Consultations tab draws its rows as the screen lays it out. */
    @Test
    fun theConsultationsTabDrawsItsRows() {
        consultation()
        val (_, tab) = openTab<ConsultationFragment>("Consultations")
        // The list is read without layOut, so a row only appears if the screen itself laid the
        // list out. The height goes into the failure message.
        val list = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue("${list.height} ${list.texts()}", list.texts().contains("Nurse One"))
    }

    /** C3: once a sync brings consultations, "No matching consultations" goes. */
    @Test
    fun consultationsThatArriveWithASyncHideNoMatchingConsultations() {
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "23" } // mobile edit of downloaded consultations
        // The tab opens before any consultation exists, so it first shows its empty state.
        val (activity, tab) = openTab<ConsultationFragment>("Consultations")
        consultation()
        CareRecordCache.clearAll() // as a new download leaves it
        (activity.supportFragmentManager.findFragmentByTag("care_record_pager") as CareRecordPagerFragment).refresh()
        shadowOf(Looper.getMainLooper()).idle()
        // The empty message is hidden once the reload finds the consultation.
        assertEquals(View.GONE, tab.requireView().findViewById<View>(R.id.noResultsView).visibility)
    }

    /** C3: with the list searched down to its second consultation, that consultation's menu opens its own data stamp. */
    @Test
    fun aSearchedConsultationsMenuOpensItsOwnDataStamp() {
        // Both data provenance flags are set on the user's org config, so the consultation menu
        // offers the data stamp.
        UserSessionCache.user!!.orgConfig = OrgConfig().apply { dataProvenanceEnabled = true; dataProvenanceViewEnabled = true }
        row("Consultation", "PatientId" to 7, "Id" to 102, "Author" to "Nurse One", "JsonContent" to
            """{"id":"102","groupId":1,"source":"Riverside Clinic","author":"Nurse One","date":"2026-12-01T10:00:00","dateTime":"2026-12-01T10:00:00",
                "consultationPages":[{"sections":[{"sectionType":"History","events":[{"observation":{"originalTerm":"Leg ulcer review"}}]}]}]}""")
        row("Consultation", "PatientId" to 7, "Id" to 103, "Author" to "Doctor Two", "JsonContent" to
            """{"id":"103","groupId":2,"source":"Hill Surgery","author":"Doctor Two","date":"2026-11-01T10:00:00","dateTime":"2026-11-01T10:00:00",
                "authorisingUserName":"Dr Two","enteredByUserName":"Dr Two",
                "consultationPages":[{"sections":[{"sectionType":"History","events":[{"observation":{"originalTerm":"Cough"}}]}]}]}""")
        val (_, tab) = openTab<ConsultationFragment>("Consultations")
        val search = tab.requireView().findViewById<EditText>(R.id.searchEditText)
        search.setText("Doctor")
        // The search runs on the keyboard's search action, not as the text changes.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Filtering finishes later, so this waits until the list holds only the second
        // consultation.
        StandIn.idleUntil { list.layOut().texts().let { "Doctor Two" in it && "Nurse One" !in it } }
        list.getChildAt(0).findViewById<View>(R.id.id_consultation_options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's click listener is called directly with the data stamp item, as a tap on that
        // item would call it.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_data_stamp))
        shadowOf(Looper.getMainLooper()).idle()
        // The stamp is a dialog in the tab's own child fragment manager.
        val stamp = tab.childFragmentManager.findFragmentByTag("Data_stamp_fragment") as DialogFragment
        // The stamp shows the user names from the second consultation's JSON, so the menu acted on
        // the searched row and not on the first stored one.
        assertTrue(texts(stamp.requireView()).toString(), texts(stamp.requireView()).any { it.contains("Dr Two") })
    }

    /** C3: a consultation's data stamp closes on its Dismiss. */
    @Test
    fun aConsultationsDataStampClosesOnDismiss() {
        UserSessionCache.user!!.orgConfig = OrgConfig().apply { dataProvenanceEnabled = true; dataProvenanceViewEnabled = true }
        row("Consultation", "PatientId" to 7, "Id" to 103, "Author" to "Doctor Two", "JsonContent" to
            """{"id":"103","groupId":2,"source":"Hill Surgery","author":"Doctor Two","date":"2026-11-01T10:00:00","dateTime":"2026-11-01T10:00:00",
                "consultationPages":[{"sections":[{"sectionType":"History","events":[{"observation":{"originalTerm":"Cough"}}]}]}]}""")
        val (_, tab) = openTab<ConsultationFragment>("Consultations")
        val list = tab.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        StandIn.idleUntil { "Doctor Two" in list.layOut().texts() }
        list.getChildAt(0).findViewById<View>(R.id.id_consultation_options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_data_stamp))
        shadowOf(Looper.getMainLooper()).idle()
        val stamp = tab.childFragmentManager.findFragmentByTag("Data_stamp_fragment") as DialogFragment
        // Dismiss removes the stamp dialog from the fragment manager.
        stamp.requireView().findViewById<View>(R.id.data_stamp_dismiss_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, tab.childFragmentManager.findFragmentByTag("Data_stamp_fragment"))
    }

    /** Taps the first row (or the view of the row that takes the tap) and returns the detail it opens. */
    private fun RecyclerView.openFirst(activity: CareRecordActivity, tag: String, target: Int = View.NO_ID): Fragment {
        // With the default NO_ID, findViewById returns null and the row itself is clicked.
        // Otherwise the target view inside the row takes the click.
        layOut().getChildAt(0).let { it.findViewById<View>(target) ?: it }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A missing detail fails with its tag as the message.
        return checkNotNull(activity.supportFragmentManager.findFragmentByTag(tag)) { tag }
    }

    @Test
    fun diaryHealthStatusAllergiesAndImmunisationsListTheirEntriesAndOpenTheirDetail() {
        // One row is written for each of the four tabs before any tab opens. Each openTab below
        // launches a new activity.
        row("DiaryEntry", "PatientId" to 7, "Term" to "Review leg ulcer", "Date" to "20-Jan-2025", "OrderDate" to "2025-01-20")
        row("HealthStatus", "PatientId" to 7, "Term" to "Never smoked", "Value" to "Smoking", "Date" to "01-Mar-2025")
        row("Allergy", "PatientId" to 7, "Term" to "Penicillin allergy", "AssociatedText" to "Rash", "Date" to "01-Feb-2010")
        row("Immunisation", "PatientId" to 7, "Term" to "Influenza vaccine", "Date" to "01-Oct-2025")

        val (diaryHost, diary) = openTab<DiaryEntryListFragment>("Diary")
        val entries = diary.requireView().findViewById<RecyclerView>(R.id.diary_entries_recycler).layOut()
        assertTrue(entries.texts().any { it.contains("Review leg ulcer") })
        entries.openFirst(diaryHost, "DiaryEntry_Detail")

        val (statusHost, status) = openTab<HealthStatusFragment>("Health status")
        val statuses = status.requireView().findViewById<RecyclerView>(R.id.health_status_recycler_view).layOut()
        assertTrue(statuses.texts().any { it.contains("Never smoked") })
        statuses.openFirst(statusHost, "Health_Status_Detail")

        val (allergyHost, allergies) = openTab<AllergyListFragment>("Allergies")
        val allergyList = allergies.requireView().findViewById<RecyclerView>(R.id.allergiesRecycler).layOut()
        assertTrue(allergyList.texts().any { it.contains("Penicillin allergy") })
        // The allergy row opens its detail from a touch on its term, so it goes through touch and
        // not openFirst.
        touch(allergyList.getChildAt(0), allergyList.getChildAt(0).findViewById(R.id.term))
        assertTrue(allergyHost.supportFragmentManager.findFragmentByTag("Allergy_Detail") != null)

        val (immunisationHost, immunisations) = openTab<ImmunisationFragment>("Immunisations")
        val vaccines = immunisations.requireView().findViewById<RecyclerView>(R.id.immunisation_recycler_view).layOut()
        assertTrue(vaccines.texts().any { it.contains("Influenza vaccine") })
        vaccines.openFirst(immunisationHost, "Immunisation_Detail")
    }

    @Test
    fun aDocumentDownloadsFromItsRowAndShows() {
        // StandIn serves the document download, and finally stops it even if the test fails.
        val server = StandIn.start()
        try {
            // This patient and slot are separate from the default 7 and 70, so they are passed to
            // openTab.
            row("Patient", "PatientId" to 1001, "Name" to "Alice Archer")
            row("Slot", "SlotId" to 71, "PatientId" to 1001)
            row("Document", "PatientId" to 1001, "Id" to 100101, "Term" to "Discharge letter", "FileType" to "txt", "IsAvailable" to 1, "Date" to "01-Nov-2026")
            val (activity, documents) = openTab<DocumentListFragment>("Documents", 71, 1001)
            val list = documents.requireView().findViewById<RecyclerView>(R.id.documentRecyclerView).layOut()
            assertTrue(list.texts().any { it.contains("Discharge letter") })
            touch(list.getChildAt(0), list.getChildAt(0).findViewById(R.id.document_type_value_val))
            // The download and the viewer finish later, so this waits until the document viewer
            // has resumed.
            StandIn.idleUntil { activity.supportFragmentManager.findFragmentByTag("Document_View")?.isResumed == true }
            val page = activity.supportFragmentManager.findFragmentByTag("Document_View")!!.requireView().findViewById<WebView>(R.id.document_webview)
            // The WebView was loaded with the text served for this document, read through its
            // shadow.
            assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("wound care plan agreed"))
        } finally {
            StandIn.stop(server)
        }
    }

    /** A document's detail, from its row's menu, shows its date, description and size each in its own row. */
    @Test
    fun aDocumentsDetailShowsItsDateDescriptionAndSize() {
        row("Patient", "PatientId" to 1001, "Name" to "Alice Archer")
        row("Slot", "SlotId" to 71, "PatientId" to 1001)
        // Size is in bytes.
        row("Document", "PatientId" to 1001, "Id" to 100101, "Term" to "Discharge letter", "FileType" to "txt", "IsAvailable" to 1,
            "Date" to "01-Nov-2026", "AssociatedText" to "Wound review", "Size" to 2076180) // 1 MiB and 1003 KiB
        val (activity, documents) = openTab<DocumentListFragment>("Documents", 71, 1001)
        val list = documents.requireView().findViewById<RecyclerView>(R.id.documentRecyclerView).layOut()
        // the row's long-press menu item "Details", as its menu hands it to the row
        val menu = androidx.appcompat.widget.PopupMenu(activity, list).apply { inflate(R.menu.document_item_menu) }.menu
        (list.getChildViewHolder(list.getChildAt(0)) as androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener)
            .onMenuItemClick(menu.findItem(R.id.action_document_detail))
        shadowOf(Looper.getMainLooper()).idle()
        val detail = activity.supportFragmentManager.findFragmentByTag("Document_Detail")!!.requireView()
        // 2076180 ÷ 1048576 is about 1.98, and the field shows 1.9, so the size is cut, not
        // rounded, to one decimal. The documentAuthor field holds the description from
        // AssociatedText.
        assertEquals(listOf("01-Nov-2026", "Wound review", "1.9 MB"),
            listOf(R.id.documentDate, R.id.documentAuthor, R.id.documentSize).map { detail.findViewById<TextView>(it).text.toString() })
    }
}
