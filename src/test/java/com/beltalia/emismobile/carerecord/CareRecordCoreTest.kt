/*
 * Drives CareRecordActivity under Robolectric from a stored patient's slot (patient 7, slot 70
 * unless a test says otherwise): the summary's counts and pending changes, the tabs and sections
 * list, the banner's demographics and warnings dialog, consent, the referral form and its pickers,
 * and logout. Data goes in either as raw rows through row() and DatabaseAccessor or through the
 * GsonProvider store, and most tests read the store back after pressing Save. Every interaction is
 * a real click, touch or picker answer followed by idle(), so dialog fragments and transactions
 * are committed before they are looked up by tag. After each test the signed-in user and
 * CareRecordCache are cleared, because both outlive the test instance.
 */
package com.beltalia.emismobile.carerecord

import com.beltalia.emismobile.testing.row
import com.beltalia.emismobile.testing.storedPatient
import android.content.ContentValues
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.ClinicalTermItemPickerFragment
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.consent.ConsentReasonDialogFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.demographics.DemographicsDetailDialog
import com.beltalia.emismobile.carerecord.demographics.PatientDemographicsFragment
import com.beltalia.emismobile.carerecord.demographics.PatientWarningsDialogFragment
import com.beltalia.emismobile.carerecord.inboundreferral.InboundReferralFragment
import com.beltalia.emismobile.carerecord.inboundreferral.ProblemConfirmationDialogFragment
import com.beltalia.emismobile.carerecord.referraldialog.ReferralStatusFragment
import com.beltalia.emismobile.carerecord.summary.DeleteWarningFragment
import com.beltalia.emismobile.carerecord.summary.SummaryFragment
import com.beltalia.emismobile.carerecord.timefilter.TimeOfDayFilter
import com.beltalia.emismobile.carerecord.warnings2.WarningsDialogFragment
import com.beltalia.emismobile.authenticationmanager.controllers.LoginActivity
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.OrgConfig
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.UserSession
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.testing.StandIn
import com.beltalia.emismobile.resources.ResourceConstants
import com.beltalia.emismobile.syncmanager.database.CarePlanSyncDao
import com.beltalia.emismobile.syncmanager.database.ReferenceDataSyncWriter
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** C1, C2, C4, C10, C12: the care record's tabs, summary, demographics dialog, consent and referral form, opened on a stored patient's slot. */
@RunWith(RobolectricTestRunner::class)
class CareRecordCoreTest {

    /**
     * Created on first use. JUnit builds a new test instance for each test method, so this is once
     * per test. It reads and writes the same records the screens show, as the save-and-read-back
     * checks rely on.
     */
    private val store by lazy { GsonProvider.create() }

    /**
     * Runs before each test, so every test starts from storedPatient()'s patient and then adds its
     * own rows.
     */
    @Before
    fun patient() = storedPatient()

    @After
    fun signOut() {
        UserSessionCache.user = null // process-wide: later tests sign in their own user
        CareRecordCache.clearAll() // the cache is not keyed by patient
    }

    /**
     * Runs everything queued on the main looper. Clicks, fragment commits and dialogs only take
     * effect after it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The record opened on the patient's slot as the appointment list opens it. */
    private fun open(launcher: String = "Summary", slot: Int = 70, patient: Int = 7): CareRecordActivity {
        // Worked example: with the defaults, a Slot with slotId 70 and patientId 7 and the
        // launcherScreen "Summary" go into a bundle under "carerecord_bundle". Passing
        // getString(R.string.launcher_referral) lands on the referral form instead, and slot 3001
        // with patient 1001 opens the record the sync downloaded.
        val bundle = Bundle().apply {
            putParcelable("slot", Slot().apply { slotId = slot; patientId = patient })
            putString("launcherScreen", launcher)
        }
        // setup() runs the activity to resumed. The idle after it lets what the activity posts,
        // such as the opening warnings dialog, appear before the caller looks.
        return Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", bundle)).setup().get().also { idle() }
    }

    /**
     * The summary is a child of the pager fragment tagged "care_record_pager". single() fails if
     * the pager holds no SummaryFragment or more than one.
     */
    private fun summary(activity: CareRecordActivity) = activity.supportFragmentManager.findFragmentByTag("care_record_pager")!!
        .childFragmentManager.fragments.filterIsInstance<SummaryFragment>().single()

    /**
     * Measures with spec 0 (unspecified) and lays out at 1000×2000 so the RecyclerView binds rows
     * and getChildAt returns them. Only rows that fit in that area become children.
     */
    private fun RecyclerView.layOut() = apply { measure(0, 0); layout(0, 0, 1000, 2000) }

    /**
     * Collects every TextView's text depth-first, in view order. Buttons, edit texts and radio
     * buttons are TextViews, so their text is included and nothing inside them is searched.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Two problems make the Problems count, and the task plus the referral make the two pending
     * changes.
     */
    @Test
    fun summaryCountsThePatientsRecordsAndEditsAndDeletesItsPendingChanges() {
        row("Problem", "PatientId" to 7, "Term" to "Asthma", "ProblemType" to "Active", "OnsetDate" to "01-Jan-2020")
        row("Problem", "PatientId" to 7, "Term" to "Fractured wrist", "ProblemType" to "Significant Past", "OnsetDate" to "02-Feb-2015")
        store.saveTask(LocalTask().apply { status = 7; priority = 70; title = "Phone the GP" }) // as the task form fills it
        store.saveInboundReferral(LocalInboundReferral().apply {
            patientId = 7; slotId = 70; modeType = "Add"; comment = "" // as the form saves it
            referralTarget = JsonUtils.toJson(Service().apply { name = "Physiotherapy" })
        })
        val activity = open()
        val summary = summary(activity)
        val view = summary.requireView()
        assertEquals("Problems (2)", view.findViewById<TextView>(R.id.countLabel).text.toString())
        assertEquals(getString(R.string.pending_changes) + " (2)", view.findViewById<TextView>(R.id.imageLabel).text.toString())

        // delete: the task's delete action, then the warning (cancel keeps the task, confirm deletes it)
        val tasks = view.findViewById<RecyclerView>(R.id.imageList).layOut()
        // The task must be listed before it can be deleted from its row.
        assertTrue(texts(tasks).contains("Phone the GP"))
        // Taps the first task row's delete, then the given button on the warning, which is added
        // to the summary's own child fragment manager.
        fun warn(button: Int) {
            tasks.getChildAt(0).findViewById<View>(R.id.task_delete_button).performClick()
            idle()
            (summary.childFragmentManager.findFragmentByTag("dialog_delete_warning") as DeleteWarningFragment).requireView().findViewById<View>(button).performClick()
            idle()
        }
        // Cancel leaves the single task in the store.
        warn(R.id.delete_cancel)
        assertEquals(1, store.getLocalTasks(7)!!.size)
        // Confirm removes it from both the store and the summary's list adapter.
        warn(R.id.delete_confirm)
        assertTrue(store.getLocalTasks(7).isNullOrEmpty())
        assertEquals(0, tasks.adapter!!.itemCount)

        // edit: a tap on the referral opens it in the referral form
        val referrals = view.findViewById<RecyclerView>(R.id.reportList).layOut()
        assertTrue(texts(referrals).contains("Physiotherapy"))
        // The referral's row opens the form in the activity's fragment manager under
        // "Add_Referral", not inside the summary.
        referrals.getChildAt(0).findViewById<View>(R.id.pending_referral_surface_layout).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Add_Referral") is InboundReferralFragment)
    }

    /** C1, C3: a record downloaded from the server stand-in counts its own rows and shows its latest values; the problem another organisation shares is kept for consent. */
    @Test
    fun aDownloadedRecordCountsItsOwnRows() {
        // StandIn.start() returns the server that finally stops, so it is stopped even when an
        // assertion fails.
        val server = StandIn.start()
        try {
            StandIn.session()
            // The app-level sync runs with an empty CommandSettings input and no listener. The
            // record opened next reads what it stored.
            StandIn.run { CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.AppLevelSyncCommand", CommandContext<CommandSettings>().apply { input = CommandSettings() }, null) }
            val summary = summary(open(slot = 3001, patient = 1001)).requireView()
            // The three labels are read by their ids countLabel, titleLabel and statusLabel, in
            // that order. The summary counts 3 problems, while the cache call below, with shared
            // data, returns 4.
            assertEquals(listOf("Problems (3)", "Allergies (2)", "Health status (2)"),
                listOf(R.id.countLabel, R.id.titleLabel, R.id.statusLabel).map { summary.findViewById<TextView>(it).text.toString() })
            assertEquals(4, CareRecordCache.getProblems(1001, false).size) // with shared data shown
            val weight = CareRecordCache.getValueEntries(1001, true)!!.first { it.code == "27113001" } // an investigation shows its latest value
            assertEquals(listOf("Body weight", "70", "20-Nov-2026"), listOf(weight.term, weight.value, weight.date))
        } finally {
            StandIn.stop(server)
        }
    }

    /** C1: the Sections button lists the record's sections. */
    @Test
    fun theSectionsButtonListsTheRecordsSections() {
        // The Sections button adds "navigation_list". Its titles must include at least Summary and
        // Consultations, and the failure message prints every title found.
        val activity = open()
        activity.findViewById<View>(R.id.navigationButton).performClick()
        idle()
        val list = activity.supportFragmentManager.findFragmentByTag("navigation_list")!!.requireView().findViewById<RecyclerView>(R.id.navigation_titles_list)
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("Summary", "Consultations")))
    }

    @Test
    fun theBannerOpensTheDemographicsDialogWithThePatientsDetailsAndCarers() {
        // carers are shown from session level 3
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "3" }
        // Stores one carer as JSON in the patient's PatientAssociatesJsonValue column, with a
        // name, a relationship and a home phone.
        DatabaseAccessor.updateRows("Patient", ContentValues().apply {
            put("PatientAssociatesJsonValue", """[{"displayName":"Bob Smith","relationshipToPatient":"Son","homePhone":"0111 222"}]""")
        }, "PatientId = ?", arrayOf("7"))
        // One allergy makes the third tab read "Allergies (1)". No warnings are stored, so the
        // second reads "Warnings (0)".
        row("Allergy", "PatientId" to 7, "Term" to "Penicillin")
        val activity = open()

        activity.findViewById<View>(R.id.patient_banner_layout).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("DemographicDialogFragment") as PatientWarningsDialogFragment
        val tabs = dialog.requireView().findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Demographics", "Warnings (0)", "Allergies (1)"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val demographics = dialog.childFragmentManager.fragments.filterIsInstance<PatientDemographicsFragment>().single().requireView()
        // The demographics tab shows the stored patient's name.
        assertTrue(texts(demographics).contains("Ann Smith"))

        // a carer opens its own details
        val carer = demographics.findViewById<View>(R.id.tv_carer_name).parent as View
        // The carer's row is the parent of tv_carer_name. Its name line reads name, " - ",
        // relationship.
        assertEquals("Bob Smith - Son", (carer.findViewById<TextView>(R.id.tv_carer_name)).text.toString())
        carer.performClick()
        idle()
        // Found by type, among the activity's fragments, rather than by tag.
        val detail = activity.supportFragmentManager.fragments.filterIsInstance<DemographicsDetailDialog>().single().requireView()
        assertEquals("Bob Smith", detail.findViewById<TextView>(R.id.text3).text.toString())
        assertEquals("0111 222", detail.findViewById<TextView>(R.id.text12).text.toString())
        // "1 of 1" is the carer's position among the patient's carers, and there is only one.
        assertEquals("1 of 1", detail.findViewById<TextView>(R.id.plainText1).text.toString())
    }

    /** The record's demographics, opened from the patient banner. */
    private fun openDemographics(): View {
        // Same steps as the banner test, but returns only the demographics tab's view, for tests
        // that just read it.
        val activity = open()
        activity.findViewById<View>(R.id.patient_banner_layout).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("DemographicDialogFragment") as PatientWarningsDialogFragment
        return dialog.childFragmentManager.fragments.filterIsInstance<PatientDemographicsFragment>().single().requireView()
    }

    @Test
    fun aCarersUnrecordedRelationshipIsLeftBlank() {
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "3" } // carers are shown
        // This carer has no relationshipToPatient.
        DatabaseAccessor.updateRows("Patient", ContentValues().apply {
            put("PatientAssociatesJsonValue", """[{"displayName":"Bob Smith","homePhone":"0111 222"}]""")
        }, "PatientId = ?", arrayOf("7"))
        val demographics = openDemographics()
        // The separator stays and nothing follows it.
        assertEquals("Bob Smith - ", demographics.findViewById<TextView>(R.id.tv_carer_name).text.toString())
    }

    @Test
    fun theDemographicsShowEachValueUnderItsOwnLabel() {
        // the registered organisation rows show for a community organisation from session level 20
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "20" }
        // The Community organisation type, together with the level-20 session set above, brings in
        // the registered organisation row.
        UserSessionCache.user!!.orgConfig = OrgConfig().apply { organisationType = "Community" }
        // The values are written straight to the Patient row. The interpreter flag is stored as
        // the text "true".
        DatabaseAccessor.updateRows("Patient", ContentValues().apply { // as the patient sync stores them
            put("UsualGp", "Dr Green"); put("Address", "12 Mill Lane"); put("PostCode", "OK1 2AB"); put("AccessInstructions", "Key safe 1234")
            put("MobilePhone", "07700 901001"); put("WorkPhone", "01632 960002"); put("MainLanguageTerm", "Welsh"); put("MainLanguageCode", "1064")
            put("InterpreterRequired", "true"); put("OrganisationName", "Oakford Surgery")
        }, "PatientId = ?", arrayOf("7"))
        val demographics = openDemographics()
        // each value's label is the first view of its row
        fun labels(view: View): Map<String, String> = when {
            // Worked example: a row group [TextView "Usual GP", TextView value] maps the value to
            // "Usual GP", and a matching row is not searched further. Any other group is searched
            // child by child and the maps are merged, with a later equal text overwriting an
            // earlier one.
            view is ViewGroup && view.childCount > 1 && view.getChildAt(0) is TextView ->
                (1 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<TextView>().associate { it.text.toString() to (view.getChildAt(0) as TextView).text.toString() }
            view is ViewGroup -> (0 until view.childCount).map { labels(view.getChildAt(it)) }.fold(emptyMap()) { a, b -> a + b }
            else -> emptyMap()
        }
        val shown = labels(demographics)
        // Two derived values are checked: Address and PostCode are joined by a newline, and "true"
        // shows as "Yes". filterKeys keeps only the expected values, so other rows are ignored,
        // but a missing or mislabelled value still fails.
        assertEquals(mapOf("Dr Green" to "Usual GP", "12 Mill Lane\nOK1 2AB" to "Address", "Key safe 1234" to "Access instructions",
            "07700 901001" to "Mobile", "01632 960002" to "Work phone", "Welsh" to "Main language", "Yes" to "Interpreter required",
            "Oakford Surgery" to "Registered organisation"), shown.filterKeys { it in listOf("Dr Green", "12 Mill Lane\nOK1 2AB", "Key safe 1234",
            "07700 901001", "01632 960002", "Welsh", "Yes", "Oakford Surgery") })
    }

    @Test
    fun aReferralIsFilledFromItsPickersAndSaved() {
        // Each table gets one row, so the first row of each picker is the one asserted.
        row("Service", "Id" to 11, "Name" to "Physiotherapy", "OrganisationId" to 42, "IsActive" to 1)
        row("UserServices", "Id" to 5, "Name" to "Community nursing", "UserId" to 501)
        row("ReferralReference", "Cdb" to 0, "ClinicalTerm" to """[{"codeId":279039007,"term":"Back pain"}]""")
        // Launched straight onto the referral form.
        val activity = open(getString(R.string.launcher_referral))
        val form = activity.supportFragmentManager.findFragmentByTag("Add_Referral") as InboundReferralFragment
        val view = form.requireView()

        // each picker row opens its list; a tap on the first row picks it
        fun pick(row: Int, text: String) {
            // Every picker opens as a dialog tagged "Referral_Target" in the form's child fragment
            // manager. The clinical term picker has its own list id, and the others share the item
            // picker list.
            view.findViewById<View>(row).performClick()
            idle()
            val picker = form.childFragmentManager.findFragmentByTag("Referral_Target") as androidx.fragment.app.DialogFragment
            val list = picker.requireView().findViewById<RecyclerView>(
                if (picker is ClinicalTermItemPickerFragment<*>) R.id.clinical_term_picker_all_list else CareRecordResources.ViewIds.item_picker_list).layOut()
            // The expected text must be shown before the tap, and the tap always takes row 0.
            assertTrue(texts(list).contains(text))
            list.getChildAt(0).performClick()
            idle()
        }
        pick(R.id.referral_target, "Physiotherapy")
        pick(R.id.assigned_service, "Community nursing")
        pick(R.id.clinical_term, "Back pain")
        // Radio buttons are found by label anywhere in the form and checked directly, without a
        // click.
        radios(view).first { it.text == "Routine" }.isChecked = true
        radios(view).first { it.text == "NHS" }.isChecked = true
        // Position 1 of the purpose spinner.
        view.findViewById<Spinner>(CareRecordResources.ViewIds.referral_purpose_spinner).setSelection(1) // the referral's purpose

        view.findViewById<View>(R.id.save_referral).performClick()
        idle()
        // single() requires exactly one saved referral for patient 7.
        val saved = store.getInboundReferrals(7)!!.single()!!
        assertTrue(saved.referralTarget.contains("Physiotherapy"))
        assertTrue(saved.clinicalTerm.contains("Back pain"))
        assertTrue(saved.assignedService.contains("Community nursing"))
        // The slot id comes from the slot the record was opened on.
        assertEquals(70, saved.slotId)
    }

    @Test
    fun aReferralWithoutItsTargetIsNotSaved() {
        // Nothing is filled in, so the target is the first thing that fails on save.
        val activity = open(getString(R.string.launcher_referral))
        val form = activity.supportFragmentManager.findFragmentByTag("Add_Referral") as InboundReferralFragment
        form.requireView().findViewById<View>(R.id.save_referral).performClick()
        idle()
        assertEquals(View.VISIBLE, form.requireView().findViewById<View>(CareRecordResources.ViewIds.referral_target_error).visibility) // the target's error
        assertEquals("Select a referral target", form.requireView().findViewById<TextView>(CareRecordResources.ViewIds.referral_target_error).text.toString())
        // Nothing reaches the store, and the form stays on screen.
        assertTrue(store.getInboundReferrals(7).isNullOrEmpty())
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Add_Referral")!!.isVisible)
    }

    @Test
    fun theReferralFormOpensWithTheFirstRttStatusChosen() {
        // Turning episode management on makes the form show the RTT status row.
        UserSessionCache.user!!.session = UserSession().apply { episodeManagementEnabled = true } // the episode rows and RTT status show
        // Only one status is marked initial, so the form fills it in without a pick.
        row("SystemRttStatus", "CodeId" to 30, "Description" to "Waiting", "DisplayText" to "Waiting", "IsInitial" to 1)
        val activity = open(getString(R.string.launcher_referral))
        val form = activity.supportFragmentManager.findFragmentByTag("Add_Referral") as InboundReferralFragment
        assertTrue(texts(form.requireView().findViewById(R.id.initial_rtt_period_code)).contains("Waiting"))
    }

    @Test
    fun aChosenRttStatusStaysWhenTheTargetIsPickedAfterIt() {
        UserSessionCache.user!!.session = UserSession().apply { episodeManagementEnabled = true } // the episode rows and RTT status show
        // Two initial statuses, so the one the form starts with and the one picked below can be
        // told apart.
        row("SystemRttStatus", "CodeId" to 30, "Description" to "Waiting", "DisplayText" to "Waiting", "IsInitial" to 1)
        row("SystemRttStatus", "CodeId" to 31, "Description" to "Treatment started", "DisplayText" to "Treatment started", "IsInitial" to 1)
        row("Service", "Id" to 11, "Name" to "Physiotherapy", "OrganisationId" to 42, "IsActive" to 1)
        val activity = open(getString(R.string.launcher_referral))
        val form = activity.supportFragmentManager.findFragmentByTag("Add_Referral") as InboundReferralFragment
        // The status is picked first and the target second, so the check is that the later target
        // pick does not reset the status.
        pick(form, R.id.initial_rtt_period_code, "Treatment started")
        pick(form, R.id.referral_target, "Physiotherapy")
        val shown = texts(form.requireView().findViewById(R.id.initial_rtt_period_code))
        assertTrue(shown.toString(), shown.contains("Treatment started") && !shown.contains("Waiting"))
    }

    @Test
    fun aTargetWithNoFlaggedServiceTypeLeavesNoServiceTypeOfAnotherTargetOnTheSavedReferral() {
        UserSessionCache.user!!.session = UserSession().apply { episodeManagementEnabled = true } // service types follow the target
        row("Service", "Id" to 11, "Name" to "Physiotherapy", "OrganisationId" to 42, "IsActive" to 1)
        row("Service", "Id" to 12, "Name" to "Podiatry", "OrganisationId" to 77, "IsActive" to 1)
        row("UserServices", "Id" to 77, "Name" to "Community nursing", "UserId" to 501)
        // The only service type in reference data is flagged, and it is the same one the stored
        // referral starts with.
        row("ReferralReference", "Cdb" to 0, "ServiceType" to """[{"codeId":4200,"term":"Musculoskeletal","isExtraFlag":true}]""")
        // One active default care pathway with one active default episode title, written as the
        // routine sync writes them, so each picker below has its entry.
        ReferenceDataSyncWriter().saveOrganisationCarePathways(com.google.gson.JsonParser.parseString("""[{"Id":1,"Guid":"p-1","PathwayName":"District Nursing pathway",
            "Status":"Active","DisplayText":"District Nursing pathway","IsDefault":true,
            "OrganisationEpisodeTitles":[{"Id":4,"Guid":"t-4","Title":"Wound care","Status":"Active","IsDefault":true}]}]""").asJsonArray)
        // The reopened pending referral starts with Musculoskeletal as its service type.
        val (id, form) = reopenPendingReferral { serviceType = """{"codeId":4200,"term":"Musculoskeletal","isExtraFlag":true}""" }
        // Physiotherapy is picked and then replaced by Podiatry before the pathway and episode
        // title. pick() taps the row showing each text.
        for ((row, text) in listOf(R.id.referral_target to "Physiotherapy", R.id.referral_target to "Podiatry",
                R.id.care_pathway to "District Nursing pathway", R.id.episode_title to "Wound care")) pick(form, row, text)
        form.requireView().findViewById<View>(R.id.save_referral).performClick()
        idle()
        val saved = store.getInboundReferral(id, null)!!
        assertTrue(saved.referralTarget.contains("Podiatry"))
        assertFalse(saved.serviceType, saved.serviceType.contains("Musculoskeletal"))
    }

    @Test
    fun aReferralsCarePathwayAndEpisodeTitleArePickedFromTheOrganisationsPathways() {
        UserSessionCache.user!!.session = UserSession().apply { episodeManagementEnabled = true } // the episode rows show
        ReferenceDataSyncWriter().saveOrganisationCarePathways(com.google.gson.JsonParser.parseString("""[{"Id":1,"Guid":"p-1","PathwayName":"District Nursing pathway",
            "Status":"Active","DisplayText":"District Nursing pathway","IsDefault":true,
            "OrganisationEpisodeTitles":[{"Id":4,"Guid":"t-4","Title":"Wound care","Status":"Active","IsDefault":true}]}]""").asJsonArray) // as routine sync keeps them
        val activity = open(getString(R.string.launcher_referral))
        val form = activity.supportFragmentManager.findFragmentByTag("Add_Referral") as InboundReferralFragment
        // Each row's picker is answered with its first entry, the only one stored.
        for (row in listOf(R.id.care_pathway, R.id.episode_title)) {
            form.requireView().findViewById<View>(row).performClick()
            idle()
            val picker = form.childFragmentManager.findFragmentByTag("Referral_Target") as androidx.fragment.app.DialogFragment
            picker.requireView().findViewById<RecyclerView>(CareRecordResources.ViewIds.item_picker_list).layOut().getChildAt(0).performClick()
            idle()
        }
        assertTrue(texts(form.requireView().findViewById(R.id.care_pathway)).contains("District Nursing pathway"))
        assertTrue(texts(form.requireView().findViewById(R.id.episode_title)).contains("Wound care"))
    }

    @Test
    fun onlyAPendingTaskWhoseUploadFailedShowsTheSyncErrorIcon() {
        // Its location is an ordinary value, so the icon starts hidden.
        store.saveTask(LocalTask().apply { status = 7; priority = 70; title = "Phone the GP"; category = 3; location = "Dressing change" }) // as the task form fills it
        // Opens a fresh record on each call and reads the first task row's error icon.
        fun icon() = summary(open()).requireView().findViewById<RecyclerView>(R.id.imageList).layOut()
            .getChildAt(0).findViewById<View>(R.id.task_sync_error_icon).visibility
        assertEquals(View.GONE, icon())
        // the upload refused: PostTaskSyncHandler keeps its error on the task
        CarePlanSyncDao().saveTask(LocalTask().apply { taskType = store.getLocalTasks(7)!!.single()!!.taskType; location = "Bad request. Unknown assignee" })
        // The cache is dropped so the reopened summary reads the store again.
        CareRecordCache.clearAll()
        assertEquals(View.VISIBLE, icon())
    }

    @Test
    fun aCareEpisodeReadsAsItsTitleOnItsStartDateWithItsService() {
        row("Service", "Id" to 1, "Name" to "District Nursing", "UserId" to 501)
        // row() returns the new row's id, which links the episode below to this pathway.
        val pathway = row("CarePathway", "Name" to "District Nursing pathway", "PatientId" to 7)!!
        row("CareEpisode", "CarePathwayId" to pathway, "Id" to "ce-1", "Title" to "Wound care episode", "ServiceId" to 1, "StartDate" to "2026-11-02") // as the patient sync stores it
        // Worked example: the title "Wound care episode", the start "2026-11-02" and service 1
        // give "<title> on 02-Nov-2026 (District Nursing)", with the date reformatted to
        // dd-MMM-yyyy.
        assertEquals("Wound care episode on 02-Nov-2026 (District Nursing)", store.getOpenCareEpisodes(7)!!.single()!!.displayText)
    }

    /** C2: Undo on a pending consultation delete takes that delete (and only it) out of the store. */
    @Test
    fun aPendingConsultationDeleteUndoneOnTheSummaryIsGoneFromTheStore() {
        // Two pending deletes that differ only in their consultation guid.
        listOf("enc-1", "enc-2").forEach { // as the delete dialog saves them
            store.markConsultationDeleted(LocalDeleteConsultation(0, 7, 501, "Home visit", "2026-11-25T10:30:00", 70, null, "Duplicate entry", null, false, null, it, "p-7"))
        }
        val pending = summary(open()).requireView().findViewById<RecyclerView>(R.id.contactList).layOut()
        // The first row's swipe_background is tapped, and the row is expected to be the "enc-1"
        // delete.
        pending.getChildAt(0).findViewById<View>(R.id.swipe_background).performClick()
        idle()
        // Only the other delete is left.
        assertEquals(listOf("enc-2"), store.getDeletedConsultations(7)!!.map { it!!.consultationGuid })
    }

    @Test
    fun aSelfReferralsStatusIsChangedFromTheReferralsTab() {
        // a session level past 17 shows the status menu (the remote referral switch is on by default)
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "18" }
        // The referral row and its detail share ReferralObservationId 900. The detail's JSON marks
        // it a self-referral with status Active.
        row("Referral", "PatientId" to 7, "ReferralObservationId" to 900, "ReferralType" to "inbound", "Term" to "Back pain", "Status" to "Active")
        row("ReferralDetail", "PatientId" to 7, "ReferralObservationId" to 900,
            "ReferralJsonData" to """{"isSelfReferral":true,"referralStatus":"Active","referralObservationGuid":"obs-900","clinicalTerm":"Back pain","referralTargetName":"Physiotherapy"}""")
        val activity = open()
        // Tabs are found by their text, so their order does not matter here.
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Referrals" }.select()
        idle()
        val referrals = activity.supportFragmentManager.findFragmentByTag("care_record_pager")!!.childFragmentManager.fragments
            .filterIsInstance<ReferralStatusFragment>().single()
        // Self-referrals have their own list in ReferralStatusFragment.
        val list = referrals.requireView().findViewById<RecyclerView>(R.id.self_referrals_list).layOut()
        assertTrue(texts(list).contains("Back pain"))

        list.getChildAt(0).findViewById<View>(R.id.referral_options).performClick()
        // The popup menu is read back from the shadow, and its listener is called with menu_ended,
        // as a tap on that item would call it.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.menu_ended))
        idle()
        val status = store.getReferralStatuses(7)!!.single()!!
        // Worked values: the status moves from Active to Ended and is tied to slot 70 and to
        // referral 900, the ReferralObservationId stored above.
        assertEquals(listOf("Active", "Ended", 70, 900), listOf(status.previousStatus, status.currentStatus, status.slotId, status.referralId))
        // the status upload sends it under the referral's guid
        assertEquals("obs-900", com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider.createClinicalRecordStore().getReferralStatusBodies(7).single().referralGuid)
        // After the change the record is back on the Summary tab.
        assertEquals("Summary", tabs.getTabAt(tabs.selectedTabPosition)!!.text.toString())
        // the pending status names its referral's term and service
        val summary = summary(open())
        // A second record is opened to see the pending status on its summary.
        val pending = summary.requireView().findViewById<RecyclerView>(R.id.appointmentList).layOut()
        assertTrue(texts(pending).containsAll(listOf("Ended", "Back pain", "Physiotherapy")))
        // its row's Delete, then the warning's confirm, deletes it from the store
        pending.getChildAt(0).findViewById<View>(R.id.tv_pending_referral_status_delete).performClick()
        // The row's Delete, then the warning's confirm, as for tasks.
        idle()
        (summary.childFragmentManager.findFragmentByTag("dialog_delete_warning") as DeleteWarningFragment).requireView().findViewById<View>(R.id.delete_confirm).performClick()
        idle()
        assertTrue(store.getReferralStatuses(7).isNullOrEmpty())
    }

    /** C2: the summary lists the diary entries due within six weeks, as the patient sync stores them (dates dd-MMM-yyyy). */
    @Test
    fun theSummaryListsTheDiaryEntriesDueWithinSixWeeks() {
        // Entries due in 1 and in 60 days. Six weeks is 42 days, so only the first falls within
        // range.
        com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider.createClinicalRecordStore().saveDiaryEntries(
            listOf("Review dressing" to "1", "Annual review" to "60").map { (name, days) ->
                com.beltalia.emismobile.entities.DiaryEntry().apply { term = name; date = com.beltalia.emismobile.framework.util.AppUtils.getDaysFromNow(days); type = 7 }
            })
        val due = summary(open()).requireView().findViewById<RecyclerView>(R.id.attachmentList).layOut()
        // One row, because the 60-day entry is left out.
        assertEquals(1, due.adapter!!.itemCount)
        assertTrue(texts(due).contains("Review dressing"))
    }

    /** A complete pending referral, as the form saves it, reopened from the summary's pending changes. */
    private fun reopenPendingReferral(more: LocalInboundReferral.() -> Unit = {}): Pair<Int, InboundReferralFragment> {
        // more runs first and the fixed fields are set after it, so a caller can set any other
        // field but cannot change the patient, slot, target, term, dates or anything else set
        // here.
        store.saveInboundReferral(LocalInboundReferral().apply(more).apply {
            patientId = 7; slotId = 70; modeType = "Add"; comment = ""; urgency = "Routine"; nhsPrivate = "NHS"
            purpose = "Treatment"; referralMode = "Telephone"
            referralTarget = JsonUtils.toJson(Service().apply { name = "Physiotherapy" })
            assignedService = JsonUtils.toJson(InboundReferralAssignedToServiceUIModel(null, UserServices().apply { name = "Community nursing" }, false))
            clinicalTerm = """{"codeId":279039007,"term":"Back pain"}"""
            // Received on 2 January 2025 at 09:00, which the form shows as "Thu, 2 Jan 2025".
            referralReceivedDate = "2025-01-02T09:00:00"; referralReceivedTime = "09:00:00"
        })
        // single() requires this to be patient 7's only pending referral. The id is returned so
        // that tests can read the same row back after saving.
        val id = store.getInboundReferrals(7)!!.single()!!.localInboundReferralId
        val activity = open()
        // The referral is reached through the summary's pending list, as a person reopens it.
        val referrals = summary(activity).requireView().findViewById<RecyclerView>(R.id.reportList).layOut()
        referrals.getChildAt(0).findViewById<View>(R.id.pending_referral_surface_layout).performClick()
        idle()
        return id to activity.supportFragmentManager.findFragmentByTag("Add_Referral") as InboundReferralFragment
    }

    /** A finger's touch at the centre of the view, as a phone delivers it: through the window's root. */
    private fun touch(view: View) {
        // Asks any scrolling parent to bring the whole view on screen, then idles so its window
        // position is settled before it is read.
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        idle()
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // Worked example: a 200×60 view at window position (40, 300) gets DOWN and UP at (140,
        // 330). Sent through the root view, the event passes through each parent's dispatch and
        // the view's touch handling, which performClick skips.
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            view.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        idle()
    }

    /** Taps a row of the form and, on the list it opens, the entry showing text. */
    private fun pick(form: InboundReferralFragment, row: Int, text: String) {
        // Uses the same dialog tag and list as the referral test's local picker, but taps the row
        // showing text instead of the first row. first fails if no laid-out row shows the text.
        form.requireView().findViewById<View>(row).performClick()
        idle()
        val picker = form.childFragmentManager.findFragmentByTag("Referral_Target") as androidx.fragment.app.DialogFragment
        val list = picker.requireView().findViewById<RecyclerView>(CareRecordResources.ViewIds.item_picker_list).layOut()
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }.performClick()
        idle()
    }

    /** Taps a time row of the form and sets the time on the picker it opens. */
    private fun pickTime(form: InboundReferralFragment, row: Int, hour: Int, minute: Int) {
        form.requireView().findViewById<View>(row).performClick()
        idle()
        // The picker's dialog is a TimePickerDialog. updateTime sets the hour and minute, and the
        // positive button confirms as OK would.
        val time = (form.childFragmentManager.findFragmentByTag("TimePicker") as androidx.fragment.app.DialogFragment).dialog as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun anEPaperNoteSavedOnTheRecordsFormAsksToConfirmItsFreeTextProblems() {
        // an e-paper note once saved on the record's own form: its source and free-text problems stay, it is no longer an e-paper form
        val (id, form) = reopenPendingReferral {
            // The note keeps the e-paper label as its source and has two free-text problems, but
            // isEReferral is 0.
            sourceType = ResourceConstants.ePaperLabel; isEReferral = 0; linkedProblemsFreeText = """["Leg ulcer","Fall"]"""
        }
        val view = form.requireView()
        // Each free-text problem shows with the linked problem prefix.
        assertTrue(texts(view).contains(getString(R.string.linked_problem_prefix) + " Fall"))
        view.findViewById<View>(R.id.save_referral).performClick()
        idle()
        // Saving stops at the confirmation dialog, which lists the problems with its own prefix.
        val dialog = form.childFragmentManager.findFragmentByTag("ReferralProblemConfirmDialog") as ProblemConfirmationDialogFragment
        assertTrue(texts(dialog.requireView()).contains(getString(CareRecordResources.Strings.problem_prefix) + " Leg ulcer"))
        dialog.requireView().findViewById<View>(CareRecordResources.ViewIds.btn_referral_dialog_save).performClick()
        idle()
        val saved = store.getInboundReferral(id, null)!!
        // Worked result: the two problems are joined by a newline in the comment, and the comment
        // is marked amended.
        assertEquals(listOf("Leg ulcer\nFall", true), listOf(saved.comment, saved.isCommentAmended)) // the problems went into the comment, once
    }

    @Test
    fun unTickingTheLastReferralReasonTakesItOffTheReferral() {
        // Reference data holds one reason, unticked, while the pending referral has it ticked and
        // primary.
        row("ReferralReference", "Cdb" to 0, "ReferralReasons" to """[{"codeId":1,"term":"Pain","legacyCode":"P1","isPrimary":false,"isChecked":false}]""")
        val (_, form) = reopenPendingReferral { referralReasons = """[{"codeId":1,"term":"Pain","legacyCode":"P1","isPrimary":true,"isChecked":true}]""" }
        val view = form.requireView()
        assertTrue(texts(view).contains("Pain"))
        view.findViewById<View>(R.id.referral_reasons).performClick()
        idle()
        val picker = form.childFragmentManager.findFragmentByTag("Referral_Target") as androidx.fragment.app.DialogFragment
        val reasons = picker.requireView().findViewById<RecyclerView>(CareRecordResources.ViewIds.item_picker_list).layOut()
        // Unticks the only ticked reason in the picker.
        reasons.getChildAt(0).findViewById<View>(CareRecordResources.ViewIds.checkBoxId).performClick()
        idle()
        // The reason leaves the form at once, before any save.
        assertFalse(texts(view).contains("Pain"))
    }

    @Test
    fun aTimeOfDayRangeEndingBeforeItStartsIsRefused() {
        val (_, form) = reopenPendingReferral()
        val view = form.requireView()
        // The time type spinner. BETWEEN brings up the from and to rows.
        val times = view.findViewById<Spinner>(CareRecordResources.ViewIds.referral_time_type_spinner)
        times.setSelection(TimeOfDayFilter.BETWEEN.ordinal)
        // Measured, laid out and idled so the spinner can report its new selection before the rows
        // are checked.
        times.measure(0, 0); times.layout(0, 0, 800, 100)
        idle()
        assertEquals(View.VISIBLE, view.findViewById<View>(CareRecordResources.ViewIds.time_of_day_child_container).visibility) // the from and to rows
        pickTime(form, R.id.from_time, 15, 0)
        pickTime(form, R.id.to_time, 9, 0)
        // The pickers accept a range that ends before it starts and show it as picked.
        assertEquals(listOf("15:00", "09:00"), listOf(R.id.from_time, R.id.to_time).map { view.findViewById<TextView>(it).text.toString() })

        view.findViewById<View>(R.id.save_referral).performClick()
        idle()
        // The save is refused with the start time's error.
        assertEquals(View.VISIBLE, view.findViewById<View>(CareRecordResources.ViewIds.time_of_day_start_time_error).visibility) // the start time's error
        // The stored referral is unchanged and still has no time of day.
        assertEquals(null, store.getInboundReferrals(7)!!.single()!!.timeOfDay)

        // Only the end changes, to 17:30, which is after 15:00.
        pickTime(form, R.id.to_time, 17, 30)
        view.findViewById<View>(R.id.save_referral).performClick()
        idle()
        val saved = store.getInboundReferrals(7)!!.single()!!.timeOfDay!!
        // Both ends are kept in the saved value, each time preceded by "T".
        assertTrue(saved, saved.contains("T15:00") && saved.contains("T17:30"))
    }

    @Test
    fun aPendingReferralIsReopenedFromTheSummaryAndItsDateAndTimeChangedInPlace() {
        val (id, form) = reopenPendingReferral()
        val view = form.requireView()
        // The stored 2025-01-02, shown with its weekday.
        assertEquals("Thu, 2 Jan 2025", view.findViewById<TextView>(CareRecordResources.ViewIds.referral_date_value).text.toString()) // the referral date

        // a touch on the referral date opens the date picker, the referral time row the time picker
        touch(view.findViewById(CareRecordResources.ViewIds.referral_date_value))
        val date = (form.childFragmentManager.findFragmentByTag("DatePicker") as androidx.fragment.app.DialogFragment).dialog as DatePickerDialog
        // updateDate counts months from 0, so 2 is March: 5 March 2025, a Wednesday.
        date.updateDate(2025, 2, 5)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The time row opens the time picker with a plain click.
        pickTime(form, R.id.referral_received_time_layout, 14, 30)
        assertEquals("Wed, 5 Mar 2025", view.findViewById<TextView>(CareRecordResources.ViewIds.referral_date_value).text.toString())
        assertEquals("14:30", view.findViewById<TextView>(CareRecordResources.ViewIds.referral_date_time_value).text.toString())

        view.findViewById<View>(R.id.save_referral).performClick()
        idle()
        val saved = store.getInboundReferrals(7)!!.single()!!
        // Same local id, so the pending referral was updated rather than duplicated.
        assertEquals(id, saved.localInboundReferralId)
        // Both the received date and the made date take the picked day, and the time keeps hours
        // and minutes.
        assertEquals(listOf("2025-03-05", "2025-03-05", "14:30"), listOf(saved.referralReceivedDate?.take(10), saved.referralMadeDate?.take(10), saved.referralReceivedTime?.take(5)))
        assertTrue(saved.referralTarget.contains("Physiotherapy"))
    }

    @Test
    fun theSharedDataSwitchRecordsTheConsentWithItsReason() {
        row("PatientWarning", "PatientId" to 7, "UserId" to 501, "WarningId" to 1, "Term" to "Lives with a dog", "OrganisationId" to 42)
        val activity = open()
        activity.findViewById<View>(R.id.patient_banner_layout).performClick()
        idle()
        val demographics = activity.supportFragmentManager.findFragmentByTag("DemographicDialogFragment") as PatientWarningsDialogFragment
        val tabs = demographics.requireView().findViewById<TabLayout>(R.id.tab_layout)
        // Tab 1 is Warnings.
        tabs.getTabAt(1)!!.select()
        idle()
        val warnings = demographics.findWarningsFragment()!!.requireView()
        assertEquals(View.VISIBLE, warnings.findViewById<View>(R.id.shared_data_layout).visibility) // a warning from another organisation

        // shared data on asks for the reason; the reason is picked on the spinner and saved
        consentWithAReason(activity, warnings.findViewById(R.id.shared_data_switch))
        val saved = store.getLatestPatientConsent(7)!!
        // The values stored by the save are status 7, scope 70 and the reason text "Emergency" in
        // the notes.
        assertEquals(listOf(7, 70, "Emergency"), listOf(saved.consentStatus, saved.consentScope, saved.consentNotes))
        assertTrue(store.getPatientConsent(7)!!.isRecorded) // the patient's consent is on record
        // The consent popup is gone after the save.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("PatientConsentPopup") == null)
    }

    /** C4: the patient's warnings show in a dialog as the record opens, and under the demographics' Warnings tab. */
    @Test
    fun thePatientsWarningsShowAsTheRecordOpensAndUnderTheWarningsTab() {
        row("PatientWarning", "PatientId" to 7, "UserId" to 501, "WarningId" to 1, "Term" to "Dog in property")
        row("PatientWarning", "PatientId" to 7, "UserId" to 501, "WarningId" to 2, "Term" to "Uses oxygen")
        val activity = open()
        // The warnings dialog opens by itself with the record, under "Patient_Warning".
        val opening = (activity.supportFragmentManager.findFragmentByTag("Patient_Warning") as WarningsDialogFragment).requireView()
        assertTrue(texts(opening.findViewById<RecyclerView>(R.id.warnings_list).layOut()).containsAll(listOf("Dog in property", "Uses oxygen")))
        activity.findViewById<View>(R.id.patient_banner_layout).performClick()
        idle()
        val demographics = activity.supportFragmentManager.findFragmentByTag("DemographicDialogFragment") as PatientWarningsDialogFragment
        // The same warnings sit under tab 1 of the banner's dialog.
        demographics.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        idle()
        val list = demographics.findWarningsFragment()!!.requireView().findViewById<RecyclerView>(R.id.demographic_warnings_list).layOut()
        assertTrue(texts(list).containsAll(listOf("Dog in property", "Uses oxygen")))
    }

    /** S8: the record's drawer Log out logs out; with a change pending it asks first: Cancel stays, Log out goes to the login screen. */
    @Test
    fun theRecordsDrawerLogsOutAskingFirstWhileAChangeIsPending() {
        // Drains the started intents until none is left or a LoginActivity intent is found. Each
        // call consumes what it reads, so a later call only sees intents started after the earlier
        // one.
        fun loginStarted() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name }
        var activity = open()
        // With no pending change, Log out finishes the record and starts the login at once.
        activity.findViewById<View>(R.id.txt_logout).performClick()
        idle()
        assertTrue(activity.isFinishing && loginStarted())

        // A pending task makes Log out ask first.
        store.saveTask(LocalTask().apply { status = 7; priority = 70; title = "Phone the GP" })
        activity = open()
        // Each call taps Log out again and returns the view of the "PendingUnSyncedWarning"
        // dialog.
        fun warning() = activity.findViewById<View>(R.id.txt_logout).performClick().let { idle(); (activity.supportFragmentManager.findFragmentByTag("PendingUnSyncedWarning") as DialogFragment).requireView() }
        // Cancel keeps the record open and starts nothing.
        warning().findViewById<View>(R.id.negative_button).performClick()
        idle()
        assertFalse(activity.isFinishing || loginStarted())
        // Log out on the warning then finishes the record and goes to the login.
        warning().findViewById<View>(R.id.positive_button).performClick()
        idle()
        assertTrue(activity.isFinishing && loginStarted())
    }

    /** The switch asks for the reason, Emergency is picked on the spinner and saved. */
    private fun consentWithAReason(activity: CareRecordActivity, switch: View, touchAgain: Boolean = false) {
        switch.performClick()
        idle()
        val consent = activity.supportFragmentManager.findFragmentByTag("PatientConsentPopup") as ConsentReasonDialogFragment
        val spinner = consent.requireView().findViewById<Spinner>(R.id.spinner_consent_reason)
        // A down event at (1, 1) reaches the spinner before its selection is set, as a finger's
        // touch comes first.
        val touch = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        spinner.dispatchTouchEvent(touch)
        // The position of Emergency's display text in ConsentReason.getData() is used as the
        // spinner position, so that list and the spinner's entries must be in the same order.
        spinner.setSelection(ConsentReason.getData().indexOf(ConsentReason.Emergency.displayText))
        // Laid out and idled so the spinner can report the selection.
        spinner.measure(0, 0); spinner.layout(0, 0, 800, 100)
        idle()
        // The same down event again, when asked, after the selection has been made.
        if (touchAgain) spinner.dispatchTouchEvent(touch).also { idle() }
        consent.requireView().findViewById<View>(R.id.btn_consent_save).performClick()
        idle()
    }

    /** C1: consent with a reason, from the record's Shared data switch, shows the problem another organisation shares. */
    @Test
    fun consentWithAReasonShowsTheSharedRows() {
        // One problem of the patient's own, and one from organisation 42 that appears only after
        // consent.
        row("Problem", "PatientId" to 7, "Term" to "Asthma", "ProblemType" to "Active")
        row("Problem", "PatientId" to 7, "Term" to "Hypertension", "ProblemType" to "Active", "OrganisationId" to 42)
        val activity = open()
        val problems = summary(activity).requireView().findViewById<TextView>(R.id.countLabel)
        assertEquals("Problems (1)", problems.text.toString())
        consentWithAReason(activity, activity.findViewById(R.id.consent_switch))
        // The same label view updates in place to 2.
        assertEquals("Problems (2)", problems.text.toString())
    }

    /** A second touch on the reason spinner, the dropdown closed on the row picked, keeps that reason. */
    @Test
    fun aSecondTouchOnTheConsentReasonKeepsTheReasonPicked() {
        val activity = open()
        consentWithAReason(activity, activity.findViewById(R.id.consent_switch), touchAgain = true)
        // The saved reason is still Emergency after the extra touch.
        assertEquals("Emergency", store.getLatestPatientConsent(7)!!.consentNotes)
    }

    @Test
    fun anEPaperReferralTakesUpToThreeFreeTextProblems() {
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "18" } // referrals offered
        row("Service", "Id" to 11, "Name" to "Physiotherapy", "OrganisationId" to 42, "IsActive" to 1)
        row("UserServices", "Id" to 5, "Name" to "Community nursing", "UserId" to 501)
        row("ReferralReference", "Cdb" to 0, "ClinicalTerm" to """[{"codeId":279039007,"term":"Back pain"}]""")
        val activity = open(getString(R.string.launcher_epaper))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) // the tool bar's menu is laid out
        // The tool bar's referral action opens a popup window whose list holds the add menu.
        activity.findViewById<View>(R.id.action_referral).performClick()
        idle()
        // the pending notes' add menu: its "add referral" row
        fun list(v: View): android.widget.ListView? = v as? android.widget.ListView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        // Finds the first ListView, depth-first, in the popup's content.
        val rows = list(shadowOf(activity.application).latestPopupWindow.contentView)!!
        // The row is found by its menu item id rather than by its position.
        val add = (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as android.view.MenuItem).itemId == R.id.action_add_referral }
        // performItemClick with no view and id 0 runs the list's item click for that position.
        rows.performItemClick(null, add, 0)
        idle()
        val form = activity.supportFragmentManager.findFragmentByTag("Add_Referral") as InboundReferralFragment
        val link = form.requireView().findViewById<View>(R.id.add_offline_linked_problem)
        // Four taps give three rows, so the form stops adding free-text problems at three.
        repeat(4) { link.performClick() }
        val problems = form.requireView().findViewById<ViewGroup>(CareRecordResources.ViewIds.offline_linked_problems_container)
        assertEquals(3, problems.childCount)
        // Each row's first child is its EditText.
        fun problemRows(g: ViewGroup) = (0 until g.childCount).map { (g.getChildAt(it) as ViewGroup).getChildAt(0) as android.widget.EditText }
        problemRows(problems).forEachIndexed { i, row -> row.setText(listOf("Leg ulcer", "Fall", "Poor mobility")[i]) }

        // saved with its problems, the note is listed on the pending notes and reopens with them
        val view = form.requireView()
        // Each picker is answered with its first entry.
        for (picker in listOf(R.id.referral_target, R.id.assigned_service, R.id.clinical_term)) {
            view.findViewById<View>(picker).performClick()
            idle()
            val dialog = form.childFragmentManager.findFragmentByTag("Referral_Target") as androidx.fragment.app.DialogFragment
            dialog.requireView().findViewById<RecyclerView>(if (dialog is ClinicalTermItemPickerFragment<*>) R.id.clinical_term_picker_all_list
                else CareRecordResources.ViewIds.item_picker_list).layOut().getChildAt(0).performClick()
            idle()
        }
        radios(view).first { it.text == "Routine" }.isChecked = true
        radios(view).first { it.text == "NHS" }.isChecked = true
        view.findViewById<View>(R.id.save_referral).performClick()
        idle()
        // The saved note is listed in the e-paper notes container.
        val notes = activity.supportFragmentManager.findFragmentByTag("EPaper_notes_Container")!!.requireView()
        val listed = notes.findViewById<RecyclerView>(R.id.referral_list).layOut()
        assertTrue(texts(listed).contains("Physiotherapy"))
        listed.getChildAt(0).findViewById<View>(R.id.pending_referral_surface_layout).performClick()
        idle()
        val reopened = activity.supportFragmentManager.findFragmentByTag("Add_Referral") as InboundReferralFragment
        // Reopening builds a new form instance, so the problems shown come from the saved note and
        // not from the old form.
        assertTrue(reopened !== form)
        val shown = problemRows(reopened.requireView().findViewById(CareRecordResources.ViewIds.offline_linked_problems_container))
        // The problems come back in the order they were typed.
        assertEquals(listOf("Leg ulcer", "Fall", "Poor mobility"), shown.map { it.text.toString() })
    }

    @Test
    fun everyTabOfTheRecordOpens() {
        // care plans are offered from session level 15 when the organisation has them
        UserSessionCache.user!!.session = UserSession().apply { emisMobileNativeReferenceNumber = "18" }
        // With the level set above and care plans on, every tab appears.
        UserSessionCache.user!!.orgConfig = OrgConfig().apply { carePlanEnabled = true }
        val activity = open()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val labels = activity.resources.getStringArray(R.array.navigation_all_menu_labels).toList()
        // The tab labels must equal the navigation_all_menu_labels array, in order.
        assertEquals(labels, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = activity.supportFragmentManager.findFragmentByTag("care_record_pager")!!
        // Tabs are selected from last to first. Each selected page's fragment, tagged "f" plus its
        // index, must have a view.
        for (i in labels.indices.reversed()) {
            tabs.getTabAt(i)!!.select()
            idle()
            assertTrue(labels[i], pager.childFragmentManager.findFragmentByTag("f$i")?.view != null)
        }
    }

    /** C1: a deceased patient's banner gives the age at death in whole years, a birthday in a leap year counting as in a common one. */
    @Test
    fun theBannerGivesADeceasedPatientsAgeAtDeath() {
        DatabaseAccessor.updateRows("Patient", ContentValues().apply {
            put("BirthDateTime", "2000-03-01T00:00:00"); put("DeathDateTime", "2021-03-01T00:00:00"); put("PatientStatus", "Deceased")
        }, "PatientId = ?", arrayOf("7"))
        val activity = open()
        // Worked example: born 1 March 2000, died 1 March 2021, so 2021 − 2000 = 21 with the
        // anniversary on the death date itself. It is shown as "01-Mar-2021 (21", then the years
        // string, then ")".
        assertEquals("01-Mar-2021 (21" + getString(R.string.years) + ")", activity.findViewById<TextView>(R.id.deceased_date).text.toString())
    }

    /** C1: a sync error with no message still opens the error dialog, with an empty body. */
    @Test
    fun aSyncErrorWithNoMessageOpensTheErrorDialog() {
        val activity = open()
        // null is passed as the message.
        activity.showSyncError(null)
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("syncErrorMessageDialog") as DialogFragment
        // The body is empty. The bodyText id comes from the framework module.
        assertEquals("", dialog.requireView().findViewById<TextView>(com.beltalia.emismobile.framework.R.id.bodyText).text.toString())
    }

    /**
     * Depth-first list of every RadioButton in the view tree.
     */
    private fun radios(view: View): List<RadioButton> = when (view) {
        is RadioButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { radios(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads strings from the application's resources.
     */
    private fun getString(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)
}
