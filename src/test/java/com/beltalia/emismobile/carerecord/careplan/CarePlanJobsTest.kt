/*
 * Drives the care record screen end to end under Robolectric. Setup starts a StubServer through
 * StandIn, signs in, stores one patient and one slot through sync commands, runs some app-level
 * sync handlers and the patient's care plan sync, then opens CareRecordActivity on that slot. Each
 * test taps through a care plan flow by finding views and fragments by id and tag. It then checks
 * the pending Local* tables, and, after a patient-level sync, the CarePlan rows stored from the
 * server's replies. Most UI steps are followed by idling the main looper, because fragment
 * transactions and click handlers are posted to it.
 */
package com.beltalia.emismobile.carerecord.careplan

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.MenuItem
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlanFragment
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlanGoalsFragment
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlansFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanGoalFragment
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.util.UserSessionCache
import android.widget.EditText
import android.widget.ExpandableListView
import com.beltalia.emismobile.carerecord.careplan.edit.CarePlanTargetEditFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanActionFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanGoalsFragment
import android.widget.GridView
import com.google.android.material.tabs.TabLayout
import org.robolectric.shadows.ShadowPopupMenu
import com.beltalia.emismobile.carerecord.careplan.edit.DeleteCarePlanFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EndCarePlanDialog
import androidx.fragment.app.DialogFragment
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.carerecord.addgoal.MasterCarePlanPreviewFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanPagerFragment
import com.beltalia.emismobile.entities.SyncContext
import com.beltalia.emismobile.framework.util.AssetFileReader
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.entities.SyncTask
import com.beltalia.emismobile.syncmanager.handlers.SyncHandlerFactory
import com.google.gson.reflect.TypeToken
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.stubserver.StubServer
import com.beltalia.emismobile.testing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** C11: care plans from Alice Archer's record (slot 3001, patient 1001) after the app-level sync. */
@RunWith(RobolectricTestRunner::class)
class CarePlanJobsTest {
    /**
     * Held so teardown can stop the same server instance that setup started.
     */
    private lateinit var server: StubServer
    /**
     * The opened record. Most helpers search its decor view or its fragment manager.
     */
    private lateinit var activity: CareRecordActivity

    /**
     * The order matters. The server and session must exist before the commands run, and the
     * patient, slot and reference data must be stored before the activity opens and reads them.
     */
    @Before
    fun openRecord() {
        server = StandIn.start()
        StandIn.session()
        val patient = PatientDetails().apply { id = "c0ffee00-0000-4000-8000-000000001001"; internalId = 1001; name = "ARCHER, Alice" }
        // The payload is handed to the command as its context output, and the command's result
        // value is returned.
        command("AddPatientDetailsCommand", patient)
        command("AddSlotCommand", Slot().apply { slotId = 3001; patientId = 1001; patientName = "ARCHER, Alice" })
        // The app-level sync's reference data (the clinician) and care plan handlers (configuration, master plans, goal
        // definitions), then the patient's plans.
        appSync("RoutineSyncHandler", "CarePlanConfigSyncHandler", "CarePlanResourceSyncHandler", "CarePlanGoalMasterDefinitionSyncHandler")
        // Asserting true here makes a failed plan sync stop the setup at this point, rather than
        // surfacing later as a missing plan.
        assertEquals(true, command("CarePlanSyncCommand", patient))
        val bundle = Bundle().apply {
            putParcelable("slot", Slot().apply { slotId = 3001; patientId = 1001 })
            putString("launcherScreen", "Summary")
        }
        // The slot and the launcher screen travel in a bundle under "carerecord_bundle". setup()
        // takes the activity through to resumed, and idle() then runs whatever it posted.
        activity = Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", bundle)).setup().get()
        idle()
    }

    @After
    fun stop() {
        StandIn.stop(server)
        UserSessionCache.user = null // process-wide: set by the stand-in's sign-in and the opened record
        UserSessionCache.patient = null
    }

    /** Runs these handlers of the app-level sync, in its order. */
    private fun appSync(vararg handlers: String) {
        // Reads the app-level task list from assets and keeps the tasks whose handler type name is
        // one of the arguments. The file's order is kept, not the argument order. Each handler
        // runs inside StandIn.run and must report finished, and the assertion message names the
        // handler that did not.
        val tasks: List<SyncTask> = JsonUtils.fromJson(AssetFileReader.readAssetFile(null, SyncContext.ApplicationLevel.value), object : TypeToken<List<SyncTask>>() {}.type)
        tasks.filter { it.handlerType.toString() in handlers }
            .forEach { assertEquals(it.handlerType.toString(), true, StandIn.run { SyncHandlerFactory.createHandler(it)!!.isFinished() }) }
    }

    /**
     * Runs a sync command with the given settings as its input and returns the value StandIn.run
     * yields, which callers compare to true.
     */
    private fun sync(command: String, settings: CommandSettings = CommandSettings()) = StandIn.run {
        CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.$command", CommandContext<CommandSettings>().apply { input = settings }, null)
    }.value

    private fun command(name: String, output: Any) = StandIn.run {
        // Unlike sync, the object goes in as the context's output, and execute is called without a
        // listener.
        CommandRunner.execute("com.beltalia.emismobile.syncmanager.commandlist.$name", CommandContext<String>().apply { this.output = output })
    }.value

    /**
     * Runs only the tasks already due on the paused main looper. Delayed tasks need idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * use closes the cursor even when the assertion that follows fails.
     */
    private fun count(table: String) = DatabaseAccessor.rawQuery("SELECT COUNT(*) FROM $table", null)!!.use { it.moveToFirst(); it.getInt(0) }

    private fun tap(id: Int, root: View? = null) {
        // The search starts at root when given, so the same id can be told apart between a dialog
        // and the activity. A missing view fails with its resource name instead of a bare null.
        val v = (root ?: activity.window.decorView).findViewById<View>(id) ?: error("no view " + activity.resources.getResourceName(id))
        v.performClick(); idle()
    }

    /**
     * The fragment manager returns null for an unknown tag, and casting that to a non-null T
     * throws, so a missing screen fails here.
     */
    private inline fun <reified T : Fragment> top(tag: String): T = activity.supportFragmentManager.findFragmentByTag(tag) as T

    /** The text button the screen on top puts in the action bar. */
    private fun menuAction() {
        // Rebuilding the options menu and idling first makes the action view belong to the screen
        // now on top, not to the one shown before it.
        activity.invalidateOptionsMenu(); idle()
        tap(ResourceIds.ViewIds.menuAction)
    }

    /** Picks the item with this title from the popup menu on screen. */
    private fun popupItem(title: String) {
        // The popup's ListView is taken from Robolectric's latest popup window. It has no child
        // rows until it is measured and laid out, and the 1000 by 2000 bounds let getChildAt reach
        // the picked position. A missing title throws from first().
        val list = find<ListView>(shadowOf(activity.application).latestPopupWindow.contentView)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(list.getChildAt(position), position, 0); idle()
    }

    /**
     * Flattens the tree depth-first, with each parent before its children. That order decides
     * which view find returns first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> find(v: View): T = views(v).filterIsInstance<T>().first()

    /**
     * requireDialog throws if the tagged DialogFragment has no dialog showing, so this only works
     * once the dialog is up.
     */
    private fun dialogRoot(tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog().window!!.decorView

    private fun RecyclerView.row(text: String): View {
        // Laying out binds rows only for the 2000-pixel height, so this only searches rows that
        // fit in that height. A row matches when one of its TextViews has exactly this text, and
        // first() fails if none does.
        measure(0, 0); layout(0, 0, 1000, 2000)
        return (0 until childCount).map { getChildAt(it) }.first { texts(it).contains(text) }
    }

    /**
     * EditText extends TextView, so typed input is collected as well as labels.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs the patient-level sync and requires it to report success. The pending Local* tables are
     * emptied only when it succeeds.
     */
    private fun patientSync() = assertEquals(true, sync("PatientLevelSyncCommand", CommandSettings().apply { timeoutSeconds = 1001 }))

    /**
     * Counts the synced plans of patient 1001 with this status. The status is bound as a query
     * argument.
     */
    private fun plans(status: String) = DatabaseAccessor.rawQuery("SELECT COUNT(*) FROM CarePlan WHERE PatientId = 1001 AND Status = ?", arrayOf(status))!!.use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun aPlanAddedFromAMasterIsSavedAndUploaded() {
        // In this flow the first menu action opens the editor pager, and the second opens the
        // status popup. Picking Draft there writes the pending row.
        previewMaster("Falls prevention")
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Add_CarePlan") is MasterCarePlanPreviewFragment)
        menuAction()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit") is EditCarePlanPagerFragment)
        menuAction()
        popupItem("Draft")
        assertEquals(1, count("LocalCarePlan"))

        patientSync()
        assertEquals(0, count("LocalCarePlan"))
        // After the upload the pending row is gone, and the plan list comes back from the server
        // with two drafts.
        assertEquals(2, plans("Draft"))
    }

    @Test
    fun theRecordsSyncSendsAPlanAddedFromAMaster() {
        UserSessionCache.user!!.userId = 1 // as sign-in stores the user: its User row (UserId 1), UserInRoleId 501
        previewMaster("Falls prevention")
        menuAction()
        menuAction()
        popupItem("Active")
        assertEquals(1, count("LocalCarePlan"))

        // The activity's own sync menu item runs the upload. idleUntil keeps idling until the
        // pending table is empty, so the test ends only once the plan has been sent.
        shadowOf(activity).clickMenuItem(R.id.menu_sync)
        StandIn.idleUntil { count("LocalCarePlan") == 0 }
    }

    @Test
    fun aPlanFromAMasterTakesTheGoalItPicksWithItsTargetAndAction() {
        previewMaster("Falls prevention")
        val goal = activity.findViewById<RecyclerView>(R.id.dependentGoalsList).row("No falls in 3 months")
        // The goal's checkbox is marked pressed before the click, as a real touch would leave it.
        goal.findViewById<View>(R.id.cb_cp_goal_name).apply { isPressed = true; performClick() }; idle()
        menuAction()
        menuAction()
        popupItem("Draft")
        val saved = DatabaseAccessor.rawQuery("SELECT LocalEditCarePlanJson FROM LocalCarePlan", null)!!.use { it.moveToFirst(); it.getString(0) }
        // The saved JSON holds the ticked goal together with its target and its action, so picking
        // a goal brings its children with it.
        assertEquals(listOf(true, true, true), listOf("No falls in 3 months", "Weekly review", "Check walking aid").map { saved.contains(it) })
    }

    /** The preview of the master plan with this name, from the add menu's Care plan. */
    private fun previewMaster(name: String) {
        tap(R.id.fab_add)
        // The add menu opens as a dialog tagged "Float_Add". Its Care plan entry opens the master
        // picker tagged "MasterCareplanTemplate".
        tap(R.id.floatAddCarePlanLayout, dialogRoot("Float_Add"))
        dialogRoot("MasterCareplanTemplate").findViewById<RecyclerView>(R.id.item_picker_list).row(name).performClick(); idle()
    }

    @Test
    fun theMasterPreviewsAddGoalPicksTheMasterPlanAgain() {
        previewMaster("Falls prevention")
        // The preview's add goal button reopens the master picker. Picking another master replaces
        // the plan being previewed, and the title text shows the new name.
        tap(R.id.add_goal_button)
        dialogRoot("MasterCareplanTemplate").findViewById<RecyclerView>(R.id.item_picker_list).row("Leg ulcer care plan").performClick(); idle()
        assertEquals("Leg ulcer care plan", activity.findViewById<TextView>(R.id.resourceNameText).text.toString())
    }

    @Test
    fun theEditorsBackSavesTheChangedPlanAsADraftAndLeaves() {
        previewMaster("Falls prevention")
        menuAction()
        val editor = top<EditCarePlanPagerFragment>("care_plan_pager_edit")
        editor.requireView().findViewById<EditText>(R.id.edit_care_plan_title).apply { requestFocus(); setText("Falls prevention at home") }
        activity.onBackPressed(); idle()
        // The discard prompt is held by one of the pager's page fragments, not by the pager
        // itself. The test therefore searches the pages' child managers, and single() requires
        // exactly one of them to hold it.
        val page = editor.childFragmentManager.fragments.single { it.childFragmentManager.findFragmentByTag("DiscardPopup") != null }
        // The neutral button saves the change as a draft and leaves: the editor is gone and the
        // row is flagged IsDrafted = 1.
        tap(ResourceIds.ViewIds.neutralButton, (page.childFragmentManager.findFragmentByTag("DiscardPopup") as DialogFragment).requireDialog().window!!.decorView)
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit"))
        val json = DatabaseAccessor.rawQuery("SELECT LocalEditCarePlanJson FROM LocalCarePlan WHERE IsDrafted = 1", null)!!.use { it.moveToFirst(); it.getString(0) }
        assertTrue(json, json.contains("Falls prevention at home"))

        patientSync() // the new plan is listed as a draft beside Falls prevention
        assertEquals(2, plans("Draft"))
    }

    /** The Care Plans tab, with the options menu of the plan with this name open. */
    private fun planMenu(name: String): android.widget.PopupMenu {
        // The tab is picked by its text, not by its position.
        val tabs = find<TabLayout>(activity.window.decorView)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Care plans" }.select(); idle()
        val grid = activity.findViewById<GridView>(R.id.active_and_draft_care_plans_grid_view)
        // The grid fills asynchronously, so the test idles until its adapter has items. It then
        // lays the grid out so the plan tiles exist as children.
        StandIn.idleUntil { (grid.adapter?.count ?: 0) > 0 }
        grid.measure(0, 0); grid.layout(0, 0, 1000, 2000)
        val tile = (0 until grid.childCount).map { grid.getChildAt(it) }.first { texts(it).contains(name) }
        tap(R.id.active_or_draft_care_plan_more_options, tile)
        // Robolectric records the last popup shown, and that is the more-options menu the tap just
        // opened.
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    /**
     * Flattens fragments through the nested child managers, parent before children. Dialogs opened
     * by pages live there and are not in the activity's own list.
     */
    private fun fragments(list: List<Fragment>): List<Fragment> = list + list.flatMap { fragments(it.childFragmentManager.fragments) }

    private fun android.widget.PopupMenu.pick(id: Int) {
        // The menu's click listener is called directly with the item found by id, so the popup
        // never needs to be laid out.
        shadowOf(this).onMenuItemClickListener.onMenuItemClick(menu.findItem(id)); idle()
    }

    @Test
    fun aPlanIsViewedWithItsDetailsAndGoals() {
        planMenu("Leg ulcer care plan").pick(R.id.action_view_care_plan)
        val pager = top<CarePlanFragment>("care_plan_pager").requireView()
        assertEquals("Leg ulcer care plan", pager.findViewById<TextView>(R.id.TV_DETAIL_CARE_PLAN_TITLE).text.toString())
        tap(R.id.tabCarePlanGoalsContainer, pager)
        val goals = fragments(activity.supportFragmentManager.fragments).filterIsInstance<CarePlanGoalsFragment>().single()
        // The goal row on the goals page also shows its target's text.
        goals.requireView().findViewById<RecyclerView>(R.id.carePlanActiveGoalsRecyclerViewList).row("Ulcer healed").let { assertTrue(texts(it).contains("Wound measured weekly")) }
    }

    @Test
    fun aPlansDetailShowsItsStatusAndAuthorInsideThePager() {
        planMenu("Leg ulcer care plan").pick(R.id.action_view_care_plan)
        // idleFor also moves the looper clock forward, so posted-delayed layout work runs. idle()
        // alone would leave it queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) // the frames that lay the page out
        val pager = top<CarePlanFragment>("care_plan_pager").requireView().findViewById<ViewGroup>(R.id.carePlanPager)
        // the pager was 300dp high, which cut off the rows under the creation date
        val shown = listOf(R.id.TV_DETAIL_CARE_PLAN_STATUS, R.id.EXISTING_PLAN_ADDED_BY_DETAIL).map { id ->
            val view = pager.findViewById<TextView>(id)
            // The drawing rectangle is moved into the pager's coordinates. A row counts as shown
            // only if it has height and its bottom is no lower than the pager's height. For
            // example, a row with bottom 350 in a pager 300 pixels high counts as not shown.
            val rect = android.graphics.Rect().also { view.getDrawingRect(it); pager.offsetDescendantRectToMyCoords(view, it) }
            view.text.toString() to (rect.height() > 0 && rect.bottom <= pager.height)
        }
        assertEquals(listOf("Active" to true, "Nurse One" to true), shown)
    }

    @Test
    fun aPlansGoalsTabOpensOnATouchOnItsLabel() {
        planMenu("Leg ulcer care plan").pick(R.id.action_view_care_plan)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        val root = top<CarePlanFragment>("care_plan_pager").requireView() as ViewGroup
        // the label stood outside the zero-size tab that listens for the touch
        val label = root.findViewById<View>(R.id.tvTabCarePlanGoals)
        // The label's centre is found in the root's coordinates. The down and up events are then
        // sent through the root, so hit-testing decides which view gets the touch.
        val at = android.graphics.Rect().also { label.getDrawingRect(it); root.offsetDescendantRectToMyCoords(label, it) }
        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, it, at.exactCenterX(), at.exactCenterY(), 0))
        }
        idle()
        // Page 1 of the pager is the goals page.
        assertEquals(1, root.findViewById<androidx.viewpager.widget.ViewPager>(R.id.carePlanPager).currentItem)
    }

    @Test
    fun aListWithPlansDoesNotSayThereAreNone() {
        // planMenu has already waited for the grid to fill. The menu is closed again, because only
        // the list's state is being checked.
        planMenu("Leg ulcer care plan").dismiss()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_active_or_drafted_care_plans_title).visibility)
    }

    @Test
    fun aSyncedPlansMenuLetsItBeReviewed() {
        assertTrue(planMenu("Leg ulcer care plan").menu.findItem(R.id.action_review_care_plan).isEnabled)
    }

    @Test
    fun anActivePlansReviewHasItsOpenGoalsTab() {
        planMenu("Leg ulcer care plan").pick(R.id.action_review_care_plan)
        val tab = top<EditCarePlanPagerFragment>("care_plan_pager_edit").requireView().findViewById<TabLayout>(R.id.editCarePlanTabLayout).getTabAt(1)!!
        // Tab 1's title begins with "Open goals (", which is followed by the goal count.
        assertTrue(tab.text.toString(), tab.text.toString().startsWith("Open goals ("))
    }

    /** Picks an outcome and a reason in the end dialog, then ends. */
    private fun endWith(end: EndCarePlanDialog) {
        val root = end.requireDialog().window!!.decorView
        tap(R.id.tvCarePlanOutcomeValue, root)
        // The outcome and reason pickers open as the only DialogFragment child of the end dialog.
        // single() fails if a previous picker was left open.
        end.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireDialog().window!!.decorView
            .findViewById<RecyclerView>(R.id.item_picker_list).row("Goals met").performClick(); idle()
        tap(R.id.tvCarePlanReasonValue, root)
        end.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireDialog().window!!.decorView
            .findViewById<RecyclerView>(R.id.item_picker_list).row("Completed").performClick(); idle()
        // The valueText button confirms the end, with the outcome and reason chosen above.
        tap(R.id.valueText, root)
    }

    @Test
    fun aPlanIsEndedWithAnOutcomeAndReasonAndUploaded() {
        planMenu("Leg ulcer care plan").pick(R.id.action_end_care_plan)
        val end = fragments(activity.supportFragmentManager.fragments).filterIsInstance<EndCarePlanDialog>().single()
        val root = end.requireDialog().window!!.decorView
        tap(R.id.valueText, root)
        // Confirming before an outcome is picked must leave no pending end row.
        assertEquals(0, count("LocalEndCarePlan")) // no outcome picked: nothing ended
        endWith(end)
        assertEquals(1, count("LocalEndCarePlan"))

        patientSync()
        assertEquals(0, count("LocalEndCarePlan"))
        // After the upload, the plan comes back from the server with status Ended.
        assertEquals(1, plans("Ended"))
    }

    @Test
    fun anEndedPlansPendingRowHasItsNameAndReason() {
        planMenu("Leg ulcer care plan").pick(R.id.action_end_care_plan)
        endWith(fragments(activity.supportFragmentManager.fragments).filterIsInstance<EndCarePlanDialog>().single())
        // The pending end row is read back through the store for patient 1001, as the pending list
        // reads it.
        val row = com.beltalia.emismobile.carerecord.common.database.GsonProvider.create().getEndedCarePlans(1001)!!.single()!!
        assertEquals(listOf("Leg ulcer care plan", "Completed"), listOf(row.carePlanName, row.reason))
    }

    /** The Summary tab's pending list with this id, laid out. */
    private fun summaryList(id: Int): RecyclerView {
        val tabs = find<TabLayout>(activity.window.decorView)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Summary" }.select(); idle()
        return activity.findViewById(id)
    }

    @Test
    fun anEndedPlansUndoOnTheSummaryTakesTheEndBack() {
        planMenu("Leg ulcer care plan").pick(R.id.action_end_care_plan)
        endWith(fragments(activity.supportFragmentManager.fragments).filterIsInstance<EndCarePlanDialog>().single())
        // The undo button is found inside the ended plan's row of the pending list. Tapping it
        // removes the pending end row.
        tap(R.id.tv_pending_undo_end_care_plan, summaryList(R.id.endCarePlanList).row("Leg ulcer care plan"))
        assertEquals(0, count("LocalEndCarePlan"))
    }

    @Test
    fun anEndedPlanIsReadBackWithWhoEndedIt() {
        planMenu("Leg ulcer care plan").pick(R.id.action_end_care_plan)
        endWith(fragments(activity.supportFragmentManager.fragments).filterIsInstance<EndCarePlanDialog>().single())
        patientSync()
        // Exactly one synced plan is Ended, and it carries the display name of the user who ended
        // it.
        val ended = com.beltalia.emismobile.carerecord.common.database.GsonProvider.create().getCarePlans(1001)!!.single { it?.status == "Ended" }!!
        assertEquals("Nurse One", ended.updatedByUserDisplayName)
    }

    @Test
    fun aPlanIsDeletedWithAReasonAndUploaded() {
        planMenu("Falls prevention").pick(R.id.action_delete_care_plan)
        val root = top<DeleteCarePlanFragment>("Delete_Care_Plan_Popup_Fragment").requireView()
        // Pressing delete with no reason chosen shows the reason error.
        tap(R.id.delete_button, root)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.reason_error).visibility)
        tap(R.id.first_reason_radio_button, root)
        tap(R.id.delete_button, root)
        assertEquals(1, count("LocalDeleteCarePlan"))

        patientSync()
        assertEquals(0, count("LocalDeleteCarePlan"))
        // The deleted plan was the patient's only draft, so no drafts remain after the upload.
        assertEquals(0, plans("Draft"))
    }

    @Test
    fun aDeletedPlansUndoOnTheSummaryTakesTheDeleteBack() {
        planMenu("Falls prevention").pick(R.id.action_delete_care_plan)
        val root = top<DeleteCarePlanFragment>("Delete_Care_Plan_Popup_Fragment").requireView()
        tap(R.id.first_reason_radio_button, root)
        tap(R.id.delete_button, root)
        // The deleted plan's pending row is in the list with id linkList, and its undo removes the
        // pending delete.
        tap(R.id.tv_pending_undo_delete_care_plan, summaryList(R.id.linkList).row("Falls prevention"))
        assertEquals(0, count("LocalDeleteCarePlan"))
    }

    /** A row of the goals page of the plan editor, the first goal expanded: row 0 is that goal (its add bar shown), then its targets and actions. */
    private fun goalsPage(row: Int = 0): View {
        val editor = top<EditCarePlanPagerFragment>("care_plan_pager_edit")
        editor.requireView().findViewById<TabLayout>(R.id.editCarePlanTabLayout).getTabAt(1)!!.select(); idle()
        // The pager's child manager can hold more than one goals page instance. The one that is
        // resumed is the page on screen.
        val goals = editor.childFragmentManager.fragments.filterIsInstance<EditCarePlanGoalsFragment>().last { it.isResumed }
        val list = goals.requireView().findViewById<ExpandableListView>(R.id.goalsExpandableListView)
        list.expandGroup(0); list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Group 0 is expanded and laid out so its rows exist as children. Row 0 is the goal, and
        // later rows are its targets and then its actions; for example, goalsPage(1) is the first
        // target.
        return list.getChildAt(row)
    }

    @Test
    fun aPlansGoalIsGivenATargetAndAnActionThenThePlanIsReviewedAndUploaded() {
        val menu = planMenu("Leg ulcer care plan") // an active plan is reviewed, not activated
        // On this plan the menu shows review and hides activate.
        assertEquals(listOf(true, false), listOf(R.id.action_review_care_plan, R.id.action_activate_care_plan).map { menu.menu.findItem(it).isVisible })
        menu.pick(R.id.action_review_care_plan)
        tap(R.id.btn_add_target, goalsPage())
        val target = top<CarePlanTargetEditFragment>("care_plan_target_edit").requireView()
        tap(R.id.edit_care_plan_item_save, target)
        // Saving with an empty title is refused, and the error is set on the title field.
        assertTrue(target.findViewById<EditText>(R.id.edit_care_plan_item_title).error != null)
        target.findViewById<EditText>(R.id.edit_care_plan_item_title).setText("Wound smaller each week")
        tap(R.id.edit_care_plan_item_save, target)
        tap(R.id.btn_add_action, goalsPage()) // the action form fills today as its date created
        top<EditCarePlanActionFragment>("edit_care_plan_action_fragment").requireView()
            .findViewById<EditText>(R.id.ecpa_edit_action_title_val).setText("Dressing changed twice weekly")
        // The first menu action saves the action and returns to the pager. The second saves the
        // plan with no status popup, unlike a new plan.
        menuAction()

        assertTrue(top<EditCarePlanPagerFragment>("care_plan_pager_edit").isResumed)
        menuAction()
        val json = DatabaseAccessor.rawQuery("SELECT LocalEditCarePlanJson FROM LocalCarePlan", null)!!.use { it.moveToFirst(); it.getString(0) }
        assertTrue(json, json.contains("Wound smaller each week") && json.contains("Dressing changed twice weekly"))

        patientSync()
        assertEquals(0, count("LocalCarePlan"))
        // After the upload there is still exactly one active plan, the reviewed one.
        assertEquals(1, plans("Active"))
    }

    /** The goals the stand-in holds for the plan with this name, as the patient's sync brought them back. */
    private fun servedGoals(name: String) =
        DatabaseAccessor.rawQuery("SELECT CarePlanGoalsJson FROM CarePlan WHERE PatientId = 1001 AND Name = ?", arrayOf(name))!!.use { it.moveToFirst(); it.getString(0) ?: "" }

    @Test
    fun aDraftPlanIsActivatedAndUploaded() {
        planMenu("Falls prevention").pick(R.id.action_activate_care_plan)
        val list = fragments(activity.supportFragmentManager.fragments).filterIsInstance<CarePlansFragment>().single()
        // Activating first asks for confirmation in a dialog held by the plans list. Its positive
        // button opens the editor, and saving as Active there writes the pending row.
        tap(ResourceIds.ViewIds.positiveButton, (list.childFragmentManager.findFragmentByTag("Care_Plan_Fragment") as DialogFragment).requireDialog().window!!.decorView)
        assertTrue(top<EditCarePlanPagerFragment>("care_plan_pager_edit").isResumed)
        menuAction()
        popupItem("Active")
        assertEquals(1, count("LocalCarePlan"))

        patientSync()
        assertEquals(0, count("LocalCarePlan"))
        // Both plans are now active, and none is left as a draft.
        assertEquals(listOf(2, 0), listOf(plans("Active"), plans("Draft")))
    }

    /** Picks the row with this text in the list picker the fragment has open. */
    private fun pick(host: Fragment, text: String) {
        (host.childFragmentManager.findFragmentByTag("edit_action") as DialogFragment).requireDialog().window!!.decorView
            .findViewById<RecyclerView>(R.id.clinical_term_picker_all_list).row(text).performClick(); idle()
    }

    @Test
    fun anActionGivenAnOrganisationAndACodeIsCompletedAndUploaded() {
        appSync("TemplateSyncHandler") // the codes come with the templates
        planMenu("Leg ulcer care plan").pick(R.id.action_review_care_plan)
        tap(R.id.btn_add_action, goalsPage())
        val form = top<EditCarePlanActionFragment>("edit_care_plan_action_fragment")
        form.requireView().findViewById<EditText>(R.id.ecpa_edit_action_title_val).setText("Dressing changed twice weekly")
        tap(R.id.organisations_layout, form.requireView())
        pick(form, "Oakford Surgery")
        tap(R.id.code_layout, form.requireView())
        pick(form, "Follow-up encounter")
        assertEquals(listOf("Oakford Surgery", "Follow-up encounter"), listOf(R.id.ecpa_action_organisation_text, R.id.ecpa_action_code_text).map { form.requireView().findViewById<TextView>(it).text.toString() })
        tap(R.id.complete_action, form.requireView())
        // Completing an action opens the same end dialog, here tagged "Appointment_Notes", so
        // endWith picks its outcome and reason.
        endWith(form.childFragmentManager.findFragmentByTag("Appointment_Notes") as EndCarePlanDialog)

        assertTrue(top<EditCarePlanPagerFragment>("care_plan_pager_edit").isResumed)
        menuAction()
        patientSync()
        assertEquals(0, count("LocalCarePlan"))
        val goals = servedGoals("Leg ulcer care plan")
        // After the upload, the served goals must contain, as substrings, the action's title, two
        // identifier strings and the endedActionEntity key.
        assertTrue(goals, listOf("Dressing changed twice weekly", "7a2e0000-0000-4000-8000-000000000002", "390906007", "endedActionEntity").all { goals.contains(it) })
    }

    @Test
    fun aGoalIsAddedFromItsDefinitionAndEditedThenUploaded() {
        planMenu("Falls prevention").pick(R.id.action_edit_care_plan)
        val editor = top<EditCarePlanPagerFragment>("care_plan_pager_edit")
        editor.requireView().findViewById<TabLayout>(R.id.editCarePlanTabLayout).getTabAt(1)!!.select(); idle()
        val goals = editor.childFragmentManager.fragments.filterIsInstance<EditCarePlanGoalsFragment>().last { it.isResumed }
        // The add button is captured before the first tap so its visibility can be checked after
        // the add menu closes.
        val fab = goals.requireView().findViewById<View>(R.id.add_goal_fab)
        tap(R.id.add_goal_fab, goals.requireView())
        tap(R.id.addGoalMenuDismissArea, dialogRoot("Float_Add")) // closed untouched: the add button is back
        assertEquals(View.VISIBLE, fab.visibility)
        tap(R.id.add_goal_fab, goals.requireView())
        tap(R.id.addGoalLayout, dialogRoot("Float_Add"))
        pick(goals, "No falls in 3 months")
        // The definition picked in the picker is added through the preview's add button in that
        // same dialog.
        tap(R.id.goal_preview_add, (goals.childFragmentManager.findFragmentByTag("edit_action") as DialogFragment).requireDialog().window!!.decorView)
        tap(R.id.edit_goal_btn, goalsPage())
        val goal = top<EditCarePlanGoalFragment>("care_plan_goal_edit").requireView()
        assertEquals("No falls in 3 months", goal.findViewById<EditText>(R.id.edit_care_plan_item_title).text.toString())
        goal.findViewById<EditText>(R.id.edit_care_plan_item_title).setText("No falls in 6 months")
        tap(R.id.edit_care_plan_item_save, goal)

        menuAction()
        patientSync()
        assertEquals(0, count("LocalCarePlan"))
        val served = servedGoals("Falls prevention")
        // The old title must be absent, so the goal was edited rather than added a second time.
        assertTrue(served, served.contains("No falls in 6 months") && !served.contains("No falls in 3 months"))
    }

    @Test
    fun aGoalsTargetIsEditedAndUploaded() {
        planMenu("Leg ulcer care plan").pick(R.id.action_review_care_plan)
        // Row 1 is the expanded goal's first target.
        tap(R.id.edit_action_or_target_btn, goalsPage(1))
        val target = top<CarePlanTargetEditFragment>("care_plan_target_edit").requireView()
        assertEquals("Wound measured weekly", target.findViewById<EditText>(R.id.edit_care_plan_item_title).text.toString())
        target.findViewById<EditText>(R.id.edit_care_plan_item_title).setText("Wound measured twice weekly")
        tap(R.id.edit_care_plan_item_save, target)

        menuAction()
        patientSync()
        assertEquals(0, count("LocalCarePlan"))
        val served = servedGoals("Leg ulcer care plan")
        assertTrue(served, served.contains("Wound measured twice weekly") && !served.contains("Wound measured weekly"))
    }

    @Test
    fun aGoalIsTypedInFromTheAddGoalMenuAndUploaded() {
        planMenu("Falls prevention").pick(R.id.action_edit_care_plan)
        val editor = top<EditCarePlanPagerFragment>("care_plan_pager_edit")
        editor.requireView().findViewById<TabLayout>(R.id.editCarePlanTabLayout).getTabAt(1)!!.select(); idle()
        tap(R.id.add_goal_fab, editor.childFragmentManager.fragments.filterIsInstance<EditCarePlanGoalsFragment>().last { it.isResumed }.requireView())
        tap(R.id.editGoalLayout, dialogRoot("Float_Add"))
        val goal = top<EditCarePlanGoalFragment>("care_plan_goal_edit").requireView()
        // A goal typed in from the add menu opens with an empty title.
        assertEquals("", goal.findViewById<EditText>(R.id.edit_care_plan_item_title).text.toString())
        goal.findViewById<EditText>(R.id.edit_care_plan_item_title).setText("Walks unaided indoors")
        tap(R.id.edit_care_plan_item_save, goal)

        menuAction()
        patientSync()
        assertTrue(servedGoals("Falls prevention").contains("Walks unaided indoors"))
    }

    /** A new action on the active plan's first goal, under review, titled and assigned to this kind ("" for none). */
    private fun newAction(assignedTo: String = ""): EditCarePlanActionFragment {
        planMenu("Leg ulcer care plan").pick(R.id.action_review_care_plan)
        tap(R.id.btn_add_action, goalsPage())
        val form = top<EditCarePlanActionFragment>("edit_care_plan_action_fragment")
        form.requireView().findViewById<EditText>(R.id.ecpa_edit_action_title_val).setText("Dressing changed twice weekly")
        val spinner = form.requireView().findViewById<Spinner>(R.id.ecpa_edit_action_assigned_to_spinner)
        // The spinner item is chosen by its exact text. The default "" picks the item whose text
        // is empty, and an unknown text throws from first().
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == assignedTo }); idle()
        return form
    }

    /** Saves the action and the plan, uploads them and hands back the goals the stand-in then holds. */
    private fun saveAndServe(): String {
        // Two menu actions are needed, as in the review test: one saves the action, and one saves
        // the plan.
        menuAction()
        assertTrue(top<EditCarePlanPagerFragment>("care_plan_pager_edit").isResumed)
        menuAction()
        patientSync()
        assertEquals(0, count("LocalCarePlan"))
        return servedGoals("Leg ulcer care plan")
    }

    private fun text(form: Fragment, id: Int) = form.requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun anActionAssignedToATeamIsUploaded() {
        val form = newAction("Team")
        tap(R.id.target_team_value, form.requireView())
        pick(form, "Oakford DN team")
        assertEquals("Oakford DN team", text(form, R.id.target_team_value))
        assertEquals(View.GONE, form.requireView().findViewById<View>(R.id.responsible_service_value).visibility) // only the team row is offered
        val goals = saveAndServe()
        // "Team" is matched with its quotes, so it only matches a JSON string value equal to Team.
        assertTrue(goals, goals.contains("\"Team\"") && goals.contains("team-1"))
    }

    @Test
    fun anActionAssignedToAServiceIsUploaded() {
        val form = newAction("Service")
        tap(R.id.responsible_service_value, form.requireView())
        pick(form, "DistrictNursing")
        assertEquals("DistrictNursing", text(form, R.id.responsible_service_value))
        val goals = saveAndServe()
        assertTrue(goals, goals.contains("\"Service\"") && goals.contains("\"assignedToResponsiblePartyId\":\"1\""))
    }

    @Test
    fun anActionAssignedToAUserIsUploaded() {
        val form = newAction("User")
        tap(R.id.organisation_person_layout, form.requireView())
        pick(form, "Nurse Two")
        assertEquals("Nurse Two", text(form, R.id.organisation_person_layout))
        val goals = saveAndServe()
        assertTrue(goals, goals.contains("\"User\"") && goals.contains("Nurse Two"))
    }

    @Test
    fun anActionAssignedToAPatientAssociateIsUploaded() {
        // The associate list is put on the session patient before the form opens, because the form
        // builds its picker rows from it as "displayName - relationship".
        UserSessionCache.patient!!.patientAssociates = com.google.gson.JsonParser.parseString("[{\"patientAssociateId\": 77, \"displayName\": \"Bob Archer\", \"relationshipToPatient\": \"Son\"}]").asJsonArray
        val form = newAction("Family/Relationship link")
        tap(R.id.patient_associate_layout, form.requireView())
        (form.childFragmentManager.findFragmentByTag("Consultation_Type") as DialogFragment).requireDialog().window!!.decorView
            .findViewById<RecyclerView>(R.id.item_picker_list).row("Bob Archer - Son").performClick(); idle()
        assertEquals("Bob Archer - Son", text(form, R.id.patient_associate_layout))
        val goals = saveAndServe()
        assertTrue(goals, goals.contains("FamilyRelationship") && goals.contains("77"))
    }

    @Test
    fun anActionGivenATemplateIsUploaded() {
        val form = newAction()
        tap(R.id.template_layout, form.requireView())
        (form.childFragmentManager.findFragmentByTag("Consultation_Type") as DialogFragment).requireDialog().window!!.decorView
            .findViewById<RecyclerView>(R.id.item_picker_list).row("Falls risk").performClick(); idle()
        assertEquals("Falls risk", text(form, R.id.ecpa_action_template_text))
        val goals = saveAndServe()
        assertTrue(goals, goals.contains("tpl-falls"))
    }

    @Test
    fun anActionLinkedToADocumentIsUploaded() {
        patientSync() // the patient's documents
        val form = newAction()
        tap(R.id.linked_documents_layout, form.requireView())
        // The documents picker is tagged "TimePicker". Ticking a document's checkbox and closing
        // the picker writes the document's name into the form.
        val documents = form.childFragmentManager.findFragmentByTag("TimePicker") as DialogFragment
        documents.requireDialog().window!!.decorView.findViewById<RecyclerView>(R.id.documentsRecyclerView).row("Clinic letter").let { tap(R.id.checkBoxId, it) }
        tap(R.id.documentsCloseText, documents.requireDialog().window!!.decorView)
        assertTrue(text(form, R.id.ecpa_edit_action_linked_documents_value).contains("Clinic letter"))
        val goals = saveAndServe()
        assertTrue(goals, goals.contains("100102"))
    }

    @Test
    fun anActionsReviewNoteIsUploaded() {
        val form = newAction()
        val notes = form.requireView().findViewById<View>(R.id.ecpa_add_review_notes_layout_container)
        tap(R.id.subtitleText, notes) // Add review note opens its form
        assertEquals(View.VISIBLE, notes.findViewById<View>(R.id.infoContainer).visibility)
        menuAction()
        assertTrue(form.isResumed) // an opened note with no text stops the save
        notes.findViewById<EditText>(R.id.inputEdit).setText("Healing well, exudate reduced")
        val goals = saveAndServe()
        assertTrue(goals, goals.contains("Healing well, exudate reduced"))
    }

    @Test
    fun anActionsOwnServiceAndTeamAreUploaded() {
        val form = newAction()
        tap(R.id.responsible_service_layout, form.requireView())
        pick(form, "DistrictNursing")
        tap(R.id.target_team_layout, form.requireView())
        pick(form, "Oakford DN team")
        assertEquals(listOf("DistrictNursing", "Oakford DN team"), listOf(R.id.action_service, R.id.action_team).map { text(form, it) })
        val goals = saveAndServe()
        assertTrue(goals, goals.contains("\"serviceName\"") && goals.contains("\"teamName\""))
    }

    @Test
    fun aMeasuredActionsNewValueIsUploadedWithItsDate() {
        appSync("TemplateSyncHandler") // the codes come with the templates
        val form = newAction()
        tap(R.id.code_layout, form.requireView())
        pick(form, "Length of wound")
        form.requireView().findViewById<EditText>(R.id.ecpa_framework_edit_text_1).setText("4.5")
        menuAction()
        assertTrue(form.isResumed) // a new value with no date is refused
        tap(R.id.measured_new_value_date, form.requireView())
        ((form.childFragmentManager.findFragmentByTag("DatePicker") as DialogFragment).requireDialog() as android.app.DatePickerDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.UK).format(java.util.Date())
        val goals = saveAndServe()
        // The expected JSON is a number 4.5, followed by today's date formatted yyyy-MM-dd with
        // T00:00:00 appended.
        assertTrue(goals, goals.contains("\"newValue\":4.5") && goals.contains("\"newValueDate\":\"${today}T00:00:00\""))
    }

    @Test
    fun aDeletedActionIsLeftOutOfTheUpload() {
        newAction()
        menuAction() // the action is on the plan's goal
        // Row 2 is the new action, after the goal and its target.
        tap(R.id.edit_action_or_target_btn, goalsPage(2))
        val form = top<EditCarePlanActionFragment>("edit_care_plan_action_fragment")
        tap(R.id.delete_action, form.requireView())
        tap(ResourceIds.ViewIds.positiveButton, (form.childFragmentManager.findFragmentByTag("Care_Plan_Fragment") as DialogFragment).requireDialog().window!!.decorView)
        assertTrue(top<EditCarePlanPagerFragment>("care_plan_pager_edit").isResumed)
        menuAction()
        patientSync()
        assertEquals(0, count("LocalCarePlan"))
        val goals = servedGoals("Leg ulcer care plan")
        // The goal is still served, but the deleted action does not appear in it.
        assertTrue(goals, goals.contains("Ulcer healed") && !goals.contains("Dressing changed twice weekly"))
    }
}
