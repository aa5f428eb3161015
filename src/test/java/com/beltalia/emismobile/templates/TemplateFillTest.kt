/*
 * Robolectric tests that fill clinical templates through their views, then check the JSON text the
 * template produces when it is validated, handed back to the consultation, or stored for upload.
 * Tests that use openTemplate start StandIn's server, build CareRecordActivity on its consultation
 * screen and pick a template by title; they stop the server in finally even when an assertion
 * fails. The other tests use hostTemplate, which reads the first template from templates.json and
 * shows a TemplatePagerFragment in a bare FragmentHost with no activity flow. Before reading rows,
 * every test lays out the RecyclerView it needs so that view holders exist. Results are checked by
 * searching the JSON for expected substrings.
 */
package com.beltalia.emismobile.templates

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.templates.TemplateDetail
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.stubserver.StubServer
import com.beltalia.emismobile.templates.dialogs.TemplateDataFragment
import com.beltalia.emismobile.templates.dialogs.TemplatePagerFragment
import com.beltalia.emismobile.testing.FragmentHost
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.RadioButton
import com.beltalia.emismobile.templates.dialogs.ComponentPickerDialog
import android.widget.Spinner
import com.beltalia.emismobile.templates.dialogs.CodePickerDialogFragment
import androidx.fragment.app.Fragment
import com.beltalia.emismobile.templates.dialogs.EditImageFragment
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.consultation.edit.AddConsultationFragment
import com.beltalia.emismobile.carerecord.consultation.edit.CareRecordTemplateFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.framework.commandcentre.CommandContext
import com.beltalia.emismobile.framework.commandcentre.CommandRunner
import com.beltalia.emismobile.framework.commandcentre.response.CommandSettings
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.beltalia.emismobile.testing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.annotation.Config
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/** T1 and T2: the server stand-in's template filled from the consultation screen, its annotation row configured and drawn on; then the rules the rows rest on. */
@RunWith(RobolectricTestRunner::class)
class TemplateFillTest {
    /**
     * Runs the tasks queued on the main looper that are due now, so the work posted by clicks,
     * dialogs and fragment transactions is done before the next step; delayed posts need idleFor
     * instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first walk that lists v itself first, then each child subtree in child order, keeping
     * views of the given type; a view that isn't a ViewGroup adds only itself. Tests rely on this
     * order when they take .first(), e.g. the first EditText or CheckBox inside a row.
     */
    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun signOut() {
        // Clears the cached user so that a session set up by one test is not seen by the next.
        UserSessionCache.user = null
    }

    /**
     * RecyclerView creates holders only for positions that fit in its bounds, so a 1080 by 20000
     * pixel layout lets findViewHolderForAdapterPosition return rows far down the list, such as
     * position 15. It is called again after any change that adds views to a row.
     */
    private fun layOut(list: RecyclerView) {
        // Both specs are EXACTLY, so the list takes this size whatever its children ask for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
    }

    /**
     * Set by openTemplate and kept so that later steps can pause, save state and recreate the same
     * activity; tests that use only hostTemplate never touch it.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<CareRecordActivity>

    /** After the first sync, the record of a synced patient opened on its consultation screen, and the template picked there. */
    private fun openTemplate(title: String = "Wound assessment"): Pair<CareRecordActivity, CareRecordTemplateFragment> {
        // The session is set up before the sync, because the sync command runs under it.
        StandIn.session()
        // The app-level sync command is resolved by its class name and run with default settings
        // and a null listener inside StandIn.run, before the activity is built.
        StandIn.run { CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.AppLevelSyncCommand", CommandContext<CommandSettings>().apply { input = CommandSettings() }, null) }
        // The activity reads this bundle under the carerecord_bundle extra: slot 3001 for patient
        // 1001, with launcherScreen set to consultation.
        val bundle = Bundle().apply {
            putParcelable("slot", Slot().apply { slotId = 3001; patientId = 1001 })
            putString("launcherScreen", "consultation")
        }
        // Robolectric's setup() takes the activity through create, start, resume and visible. The
        // controller is kept for the recreate tests.
        controller = Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", bundle)).setup()
        val activity = controller.get()
        idle()
        // An unchecked cast of a null result throws here, so a missing consultation fragment fails
        // the test at this line.
        val consultation = activity.supportFragmentManager.findFragmentByTag("Add_Consultation") as AddConsultationFragment
        consultation.requireView().findViewById<View>(R.id.add_consultation_add_template).performClick()
        // The template list appears as an AlertDialog, so it is read as the latest dialog shown
        // rather than looked up by tag.
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // first throws NoSuchElementException when no entry equals the title, e.g. when the sync
        // stored no template called "Falls risk".
        val choice = (0 until picker.listView.adapter.count).first { picker.listView.adapter.getItem(it) == title }
        // The click goes through the list's item-click listener; the row view is null because the
        // listener uses only the position.
        picker.listView.performItemClick(null, choice, choice.toLong())
        // Advances the looper clock by two seconds so that delayed posts run as well; the Template
        // fragment is looked up only after that.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        return activity to activity.supportFragmentManager.findFragmentByTag("Template") as CareRecordTemplateFragment
    }

    /**
     * Returns the first RecyclerView under the fragment's view and lays it out each time, so each
     * call reflects rows that have grown since the last one.
     */
    private fun rows(template: Fragment) = all(template.requireView(), RecyclerView::class.java).first().also { layOut(it) }

    /**
     * Clicks the toolbar item's action view rather than dispatching a menu selection, so the
     * listener attached to that view is the code under test. The !! fails if the item has no
     * action view.
     */
    private fun menuAction(activity: CareRecordActivity, id: Int) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id).actionView!!.performClick()

    /** T1: from the consultation screen of a synced patient's record, a template is filled, Done hands it back and saving stores it for upload. */
    @Test
    fun doneReturnsTheFilledTemplateToTheConsultationWhichStoresItForUpload() {
        // The returned server is passed back to StandIn.stop in finally.
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate()
            // Position 1 is the template's first editable row; its first EditText takes the note
            // that the upload is later searched for.
            all(rows(template).findViewHolderForAdapterPosition(1)!!.itemView, EditText::class.java).first().setText("Granulating, no slough")
            menuAction(activity, R.id.menu_done)
            idle()

            val consultation = activity.supportFragmentManager.findFragmentByTag("Add_Consultation") as AddConsultationFragment
            // A type other than the first entry is picked before saving.
            consultation.requireView().findViewById<Spinner>(R.id.add_consultation_type).setSelection(1)
            consultation.requireView().findViewById<View>(R.id.add_consultation_save).performClick() // stored at once; the record's list behind it is another part's
            // Reads the pending consultation bodies for patient 1001 from the clinical record
            // store and turns them into one JSON string; the !! fails if either step yields null.
            val upload = JsonUtils.toJson(SyncDataAccessProvider.createClinicalRecordStore().getNewConsultationPostBodies(1001, false))!!
            // The whole upload is the assertion message, so a failure shows what was stored.
            assertTrue(upload, upload.contains("Granulating, no slough"))
        } finally {
            StandIn.stop(server)
        }
    }

    /** T1: Done refuses a filled template while its required row (the stand-in's "Falls risk" walking aid) is empty, and takes it once that is filled. */
    @Test
    fun doneRefusesATemplateWhileItsRequiredRowIsEmpty() {
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate("Falls risk")
            val consultation = activity.supportFragmentManager.findFragmentByTag("Add_Consultation") as AddConsultationFragment
            // Local helper: the first EditText in the row at position gets the value; rows() lays
            // the list out again on each call.
            fun text(position: Int, value: String) = all(rows(template).findViewHolderForAdapterPosition(position)!!.itemView, EditText::class.java).first().setText(value)
            text(2, "Uses a frame outdoors") // Comments
            menuAction(activity, R.id.menu_done)
            idle()
            // isNullOrEmpty accepts both a list never created and an empty one, so either outcome
            // counts as Done being refused.
            assertTrue(consultation.filledTemplates.isNullOrEmpty())
            text(3, "Zimmer frame") // Walking aid, required
            menuAction(activity, R.id.menu_done)
            idle()
            // After the required row is filled, the same Done adds exactly one filled template.
            assertEquals(1, consultation.filledTemplates!!.size)
        } finally {
            StandIn.stop(server)
        }
    }

    /** The configure screen's searchable picker: the item with that text is tapped. */
    private fun pickItem(configure: Fragment, text: String) {
        // The picker child fragment is added asynchronously, so the loop idles until its view
        // exists.
        StandIn.idleUntil { configure.childFragmentManager.findFragmentByTag("CommonTemplateItemPickerFragment")?.view != null }
        // The picker list is laid out tall enough that every adapter position has a holder.
        val items = configure.childFragmentManager.findFragmentByTag("CommonTemplateItemPickerFragment")!!.requireView()
            .findViewById<RecyclerView>(R.id.item_picker_recycler).also { layOut(it) }
        (0 until items.adapter!!.itemCount).map { all(items.findViewHolderForAdapterPosition(it)!!.itemView, android.widget.TextView::class.java) }
            .first { row -> row.any { it.text.toString() == text } }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    /** Picks a date in the dialog on top, as the user does. */
    private fun pickDate(dialog: DatePickerDialog, date: Calendar) {
        // Calendar.MONTH and DatePickerDialog both count months from zero, so the fields pass
        // through unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        // The positive button delivers the date to the dialog's listener, as a user's OK would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * T1: a single code row records its numeric value with its unit and the qualifiers picked for it (Done refused while
     * the value is missing); a problem code row records its date, comment and problem fields (status, significance,
     * episode, duration, then an ended problem's end date); Done then hands the filled template to the consultation.
     */
    @Test
    @Config(qualifiers = "h10000dp") // every row on screen, as in the lists laid out here
    fun singleCodeRowsRecordValueQualifiersAndProblemFields() {
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate()
            val fm = activity.supportFragmentManager
            val consultation = fm.findFragmentByTag("Add_Consultation") as AddConsultationFragment
            // Local helpers: row gives the bound row at a position; item gives the first child of
            // its selected-items container, which is the view of the first code picked into that
            // row.
            fun row(position: Int) = rows(template).findViewHolderForAdapterPosition(position)!!.itemView
            fun item(position: Int) = row(position).findViewById<ViewGroup>(ResourceIds.ViewIds.selected_items_container).getChildAt(0)
            // Ticks the first entry in the row's code picker and confirms it; the picker is found
            // under the shared ItemPicker tag.
            fun code(position: Int) { // the row's picker: its code ticked
                row(position).findViewById<View>(ResourceIds.ViewIds.pick_button).performClick()
                idle()
                val picker = fm.findFragmentByTag("ItemPicker") as CodePickerDialogFragment
                val codes = picker.requireView().findViewById<RecyclerView>(ResourceIds.ViewIds.pickerList).also { layOut(it) }
                all(codes.findViewHolderForAdapterPosition(0)!!.itemView, CheckBox::class.java).first().isChecked = true
                picker.requireView().findViewById<View>(ResourceIds.ViewIds.pickerButton).performClick()
                idle()
            }

            // At this point the code is picked but has no numeric value yet.
            code(3) // "Wound size": a numeric code in cm with two qualifiers
            menuAction(activity, R.id.menu_done)
            idle()
            assertTrue(consultation.filledTemplates.isNullOrEmpty()) // refused: no value
            // The qualifier picker opens under the same ItemPicker tag as the code picker, and its
            // first two entries are ticked.
            item(3).findViewById<View>(R.id.qualifier_link).performClick()
            idle()
            val qualifiers = fm.findFragmentByTag("ItemPicker")!!.requireView()
            val choices = qualifiers.findViewById<RecyclerView>(ResourceIds.ViewIds.pickerList).also { layOut(it) }
            (0..1).forEach { all(choices.findViewHolderForAdapterPosition(it)!!.itemView, CheckBox::class.java).first().isChecked = true }
            qualifiers.findViewById<View>(ResourceIds.ViewIds.pickerButton).performClick()
            idle()
            // Spinner selection listeners are called from layout, so after setSelection the list
            // is laid out and idled before any views that depend on the choice are read.
            item(3).findViewById<Spinner>(R.id.qualifier_spinner).setSelection(2) // Left
            rows(template)
            idle()
            item(3).findViewById<EditText>(R.id.qualifier_text_value).setText("Medial malleolus")
            // The value 4.5 is expected in the JSON as the string "4.5", together with the unit
            // "cm".
            item(3).findViewById<EditText>(R.id.numeric_value).setText("4.5")

            code(15) // "Leg ulcer": a problem code with date and comment
            // The event date opens a DialogFragment tagged DatePicker, whose dialog is a
            // DatePickerDialog.
            item(15).findViewById<View>(R.id.event_date).performClick()
            idle()
            // Onset is the first day of the month before today; e.g. on the 20th of any month it
            // is the 1st of the previous month.
            val onset = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 1) }
            pickDate((fm.findFragmentByTag("DatePicker") as DialogFragment).dialog as DatePickerDialog, onset)
            item(15).findViewById<EditText>(R.id.associated_text).setText("Recurring, left calf")
            item(15).findViewById<Spinner>(R.id.problem_significance_spinner).setSelection(2) // Significant
            // Choosing the custom entry is what makes the duration field take a number; the list
            // is laid out again so that the field can be read.
            item(15).findViewById<Spinner>(R.id.problem_days_spinner).setSelection(7) // Custom
            rows(template)
            idle()
            // A duration of 45 is expected as "durationDays":45.
            item(15).findViewById<EditText>(R.id.problem_duration_text).setText("45")
            // validateTemplate returns a pair whose first value is the template's JSON, or null
            // when a row is refused; the !! turns a refusal into a failure here.
            val active = template.validateTemplate(false).first!!
            // %tF formats the calendar as year-month-day, so the onset is matched as a date
            // without its time.
            assertTrue(active, listOf("\"4.5\"", "\"cm\"", "7771000", "Medial malleolus", "402863005", "Recurring, left calf",
                String.format("%tF", onset), "\"problemStatus\":\"Active\"", "SignificantProblem", "\"episodeStatus\":\"NewEpisode\"",
                "\"durationDays\":45", "\"codeId\":1520").all { active.contains(it) })

            // Changing the status to the ended choice makes the row ask for an end date, so the
            // list is laid out again before that field is used.
            item(15).findViewById<Spinner>(R.id.problem_status_spinner).setSelection(2) // Past/ended: its end date is picked
            rows(template)
            idle()
            // This date dialog is shown directly rather than through a tagged fragment, so it is
            // taken from ShadowDialog.
            item(15).findViewById<View>(R.id.problem_onset_start).performClick()
            // The end date is the first day of the current month, which falls after the onset
            // picked above.
            val end = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
            pickDate(ShadowDialog.getLatestDialog() as DatePickerDialog, end)
            menuAction(activity, R.id.menu_done)
            idle()
            // single() fails unless exactly one filled template came back; its author field holds
            // the JSON that is checked.
            val filled = consultation.filledTemplates!!.single().author!! // the filled template, back on the consultation
            assertTrue(filled, listOf("\"problemStatus\":\"Past\"", "\"onsetEndDateTime\":\"" + String.format("%tF", end), "SignificantProblem", "\"4.5\"").all { filled.contains(it) })
        } finally {
            StandIn.stop(server)
        }
    }

    /**
     * Dispatches one synthetic touch at (x, y) with down time, event time and meta state all zero;
     * only the action and coordinates vary.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** T2: the template's annotation row is configured with a code (Done refused until one is picked), then opens the image editor; shapes drawn there (filled ellipse, a rectangle deleted, line and sketch in a chosen size and colour, text in a chosen font and size) are saved into the row; choosing another image asks before clearing them. */
    @Test
    fun annotationDrawnInTheImageEditorIsSavedIntoTheTemplate() {
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate()
            // Row 14 is the annotation row; its configure button opens AnnotationConfigureFragment
            // in the activity's fragment manager.
            rows(template).findViewHolderForAdapterPosition(14)!!.itemView.findViewById<View>(ResourceIds.ViewIds.configureButton).performClick()
            idle()
            val configure = activity.supportFragmentManager.findFragmentByTag("AnnotationConfigureFragment")!!
            menuAction(activity, R.id.action_done) // refused until a code is picked
            // The visible helper text is the only sign that Done was refused.
            assertEquals(View.VISIBLE, configure.requireView().findViewById<View>(R.id.helperText).visibility)
            // The footer opens the code picker as a child fragment of the configure screen.
            configure.requireView().findViewById<View>(ResourceIds.ViewIds.footer_layout).performClick()
            StandIn.idleUntil { configure.childFragmentManager.findFragmentByTag("CommonTemplateItemPickerFragment")?.view != null }
            val codes = configure.childFragmentManager.findFragmentByTag("CommonTemplateItemPickerFragment")!!.requireView()
                .findViewById<RecyclerView>(R.id.item_picker_recycler).also { layOut(it) }
            // The first clickable TextView of the first code row is tapped, and its text is kept
            // as term so the saved JSON can be checked for it later.
            val code = all(codes.findViewHolderForAdapterPosition(0)!!.itemView, android.widget.TextView::class.java).first { it.hasOnClickListeners() }
            val term = code.text.toString()
            code.performClick()
            idle()
            menuAction(activity, R.id.action_done)
            // Done on the configure screen returns to the template through delayed work, hence
            // idleFor instead of idle.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))

            rows(template).findViewHolderForAdapterPosition(14)!!.itemView.findViewById<View>(ResourceIds.ViewIds.editImageButton).performClick()
            idle()
            val editor = activity.supportFragmentManager.findFragmentByTag("EditImageFragment") as EditImageFragment
            val root = editor.requireView()
            // The editor's root gets a fixed 1080 by 1600 layout so that the canvas has a size and
            // the touch points below fall inside it.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1600)
            // Local helper: clicks each view id in the given order, as a user tapping through
            // menus would.
            fun tap(vararg ids: Int) = ids.forEach { root.findViewById<View>(it).performClick() }
            val canvas = root.findViewById<View>(R.id.annotationView)
            // A stroke is a down at the first point, a move to the second and an up at the second;
            // e.g. (50, 50) to (200, 120) draws the line.
            fun stroke(vararg points: Float) {
                touch(canvas, MotionEvent.ACTION_DOWN, points[0], points[1])
                touch(canvas, MotionEvent.ACTION_MOVE, points[2], points[3])
                touch(canvas, MotionEvent.ACTION_UP, points[2], points[3])
            }
            // The shape menu is opened again before each shape choice; the rectangle is drawn
            // last, so it is the one still selected.
            tap(R.id.shape_menu_layout, R.id.filled_ellipse_layout, R.id.shape_menu_layout, R.id.rectangle_layout)
            // Deleting the selected rectangle leaves the filled ellipse, which is why "Rectangle"
            // must be absent from the saved JSON.
            tap(R.id.delete_shape_layout) // the new rectangle, still selected
            // Pen size and colour are set before the line tool is chosen, and the saved JSON is
            // expected to hold "penSize":"7".
            tap(R.id.pen_size_menu_layout, R.id.pen_size_7_layout, R.id.colour_menu_layout, R.id.colour_option_2, R.id.line_layout)
            stroke(50f, 50f, 200f, 120f)
            tap(R.id.free_sketch_layout)
            stroke(60f, 300f, 160f, 380f)
            tap(R.id.text_menu_layout) // text in Arial Black 16, typed in the bottom sheet and placed on the image
            // The two spinner positions are the choices that the assertions expect to appear as
            // Arial Black and a font size of 16.
            root.findViewById<Spinner>(R.id.font_spinner).setSelection(1)
            root.findViewById<Spinner>(R.id.font_size_spinner).setSelection(2)
            // Laying the root out again delivers the spinners' selection callbacks before text is
            // added.
            root.layout(0, 0, 1080, 1600)
            idle()
            tap(R.id.add_text_layout)
            idle()
            // The text is typed into a bottom sheet that is a child of the editor, found by its
            // tag.
            val sheet = editor.childFragmentManager.findFragmentByTag("Text_bottom_sheet_dialog")!!.requireView()
            sheet.findViewById<EditText>(ResourceIds.ViewIds.inputField).setText("Slough at edge")
            sheet.findViewById<View>(ResourceIds.ViewIds.searchIcon).performClick()
            // The root is measured and laid out again so that the placed text gets a width, which
            // the next assertion reads as the sign that it is drawn on the image.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1600)
            idle()
            assertTrue(root.findViewById<View>(R.id.annotation_text).width > 0) // the text shows on the image
            menuAction(activity, R.id.menu_save)
            idle()

            // Saving closes the editor and shows the template fragment again.
            assertTrue(template.isVisible)
            val filled = template.validateTemplate(false).first!!
            assertTrue(filled, listOf("\"FilledEllipse\"", "\"Line\"", "\"Pencil\"", "\"penSize\":\"7\"", "Slough at edge", "Arial Black", "\"fontSize\":\"16\"").all { filled.contains(it) })
            assertFalse(filled, filled.contains("\"Rectangle\""))
            // term is checked as non-empty too, so an empty code text cannot pass the contains
            // check.
            assertTrue(term + " in " + filled, term.isNotEmpty() && filled.contains(term))

            // Another image: the drawings are cleared once the question is confirmed, and a code is asked for again.
            rows(template).findViewHolderForAdapterPosition(14)!!.itemView.findViewById<View>(ResourceIds.ViewIds.configureButton).performClick()
            idle()
            val again = activity.supportFragmentManager.findFragmentByTag("AnnotationConfigureFragment")!!
            // Tapping the image area to choose another image first asks for confirmation in a
            // dialog tagged Care_Plan_Fragment; its positive button confirms.
            again.requireView().findViewById<View>(ResourceIds.ViewIds.content_layout).performClick()
            idle()
            (again.childFragmentManager.findFragmentByTag("Care_Plan_Fragment") as DialogFragment).requireView().findViewById<View>(R.id.positiveButton).performClick()
            // A new image is picked; choosing it drops the earlier code, so Done is refused until
            // a code is picked again.
            pickItem(again, "Body outline")
            menuAction(activity, R.id.action_done) // refused: the code went with the old image
            assertEquals(View.VISIBLE, again.requireView().findViewById<View>(R.id.helperText).visibility)
            again.requireView().findViewById<View>(ResourceIds.ViewIds.footer_layout).performClick()
            pickItem(again, term)
            menuAction(activity, R.id.action_done)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            val changed = template.validateTemplate(false).first!!
            // Neither the shape nor the text drawn on the old image survives the change.
            assertFalse(changed, changed.contains("FilledEllipse") || changed.contains("Slough at edge"))
            // The row's caption now shows the name of the new image.
            assertEquals("Body outline", rows(template).findViewHolderForAdapterPosition(14)!!.itemView
                .findViewById<android.widget.TextView>(ResourceIds.ViewIds.captionId).text.toString())
        } finally {
            StandIn.stop(server)
        }
    }

    /**
     * Set by hostTemplate and read by the tests that compare the pager with the template's own
     * pages.
     */
    private lateinit var detail: TemplateDetail

    /** The stand-in's first template in a bare host, as AddConsultationFragment opens it (data fragment, then the pager). */
    private fun hostTemplate(savedEvents: String? = null): Pair<FragmentHost, TemplatePagerFragment> {
        // Installed before the host activity is built.
        com.beltalia.emismobile.testing.FakeAndroidKeyStore.install()
        // Reads templates.json from the test resources next to StubServer, takes the first element
        // of its items array and turns it back into a string for JsonUtils to parse.
        val json = JsonParser.parseString(StubServer::class.java.getResource("/data/templates.json")!!.readText())
            .asJsonObject["items"].asJsonArray[0].toString()
        detail = JsonUtils.fromJson(json, TemplateDetail::class.java) as TemplateDetail
        val host = Robolectric.buildActivity(FragmentHost::class.java).setup().get()
        // A null savedEvents means the template opens with no saved events; a JSON string is
        // passed through as the events to restore.
        val data = TemplateDataFragment().apply { templateDetail = detail; savedEventsJson = savedEvents }
        // The data fragment is filled from the template definition before it is added, so the
        // pager finds it populated.
        TemplateEventBuilder.populateFragment(detail.templateDefinition!!, data)
        // commitNow attaches the data fragment synchronously, so it is in the fragment manager
        // before the pager is shown.
        host.supportFragmentManager.beginTransaction().add(data, "Template_Data").commitNow()
        val pager = TemplatePagerFragment()
        host.show(pager, "Template")
        idle()
        return host to pager
    }

    /** Pick lists: the codes and texts ticked in a row's picker become that row's events. */
    @Test
    fun pickListsRecordTheItemsTickedInTheirPicker() {
        val (host, pager) = hostTemplate()
        val list = all(pager.requireView(), RecyclerView::class.java).first()
        // Local helper: clicks the given opener in the row at position, ticks the listed picker
        // positions and confirms. The list is laid out first because an earlier pick can change
        // row heights.
        fun pick(position: Int, opener: Int, vararg items: Int) {
            layOut(list)
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(opener).performClick()
            idle()
            val picker = host.supportFragmentManager.findFragmentByTag("ItemPicker") as CodePickerDialogFragment
            val choices = picker.requireView().findViewById<RecyclerView>(ResourceIds.ViewIds.pickerList)
            layOut(choices)
            items.forEach { all(choices.findViewHolderForAdapterPosition(it)!!.itemView, CheckBox::class.java).first().isChecked = true }
            picker.requireView().findViewById<View>(ResourceIds.ViewIds.pickerButton).performClick()
            idle()
        }
        // Entries 0 and 2 are ticked and entry 1 is left unticked, so the code of entry 1 must be
        // absent from the result.
        pick(8, ResourceIds.ViewIds.pick_button, 0, 2) // CodePickList "Signs of infection": Erythema, Pain
        pick(10, R.id.cc_add, 1) // TextPickList "Equipment": Foam dressing
        layOut(list) // single-choice TextPickList "Pain level": Severe
        // A single-choice row opens a ComponentPickerDialog with radio buttons instead of the code
        // picker's checkboxes.
        list.findViewHolderForAdapterPosition(9)!!.itemView.findViewById<View>(ResourceIds.ViewIds.itemValue).performClick()
        idle()
        val single = host.supportFragmentManager.findFragmentByTag("ItemPicker") as ComponentPickerDialog
        val options = single.requireView().findViewById<RecyclerView>(ResourceIds.ViewIds.pickerList)
        layOut(options)
        all(options.findViewHolderForAdapterPosition(2)!!.itemView, RadioButton::class.java).first().performClick()
        single.requireView().findViewById<View>(ResourceIds.ViewIds.pickerButton).performClick()
        idle()
        val filled = pager.validateTemplate(false).first!!
        // The ticked codes and texts are matched as substrings of the JSON from validateTemplate.
        assertTrue(filled, listOf("271807003", "22253000", "Foam dressing", "Severe").all { filled.contains(it) })
        assertFalse(filled, filled.contains("247441003"))
    }

    /** A stored pick list event without occurrences is taken by its row without building an item. */
    @Test
    fun pickListRowsTakeAStoredEventWithoutOccurrences() {
        // The test asserts nothing: it passes as long as handleEvent returns without throwing for
        // both rows.
        val (_, pager) = hostTemplate()
        val list = all(pager.requireView(), RecyclerView::class.java).first()
        layOut(list)
        for (position in listOf(8, 10)) { // CodePickList "Signs of infection", TextPickList "Equipment"
            val holder = list.findViewHolderForAdapterPosition(position) as com.beltalia.emismobile.templates.problem.TemplateViewHolder
            // The event has one encounter event with only text9 set, and occurrences is left
            // unset.
            holder.handleEvent(com.beltalia.emismobile.entities.templates.ComponentEvent().apply {
                encounterEvents = listOf(com.beltalia.emismobile.entities.templates.EncounterEvent().apply { text9 = "Foam dressing" })
            })
        }
    }

    /** A single-choice pick list's stored event of the secondary type alone shows its item. */
    @Test
    fun singleChoicePickListShowsAStoredSecondaryEvent() {
        val (host, pager) = hostTemplate()
        val list = all(pager.requireView(), RecyclerView::class.java).first()
        layOut(list)
        val holder = list.findViewHolderForAdapterPosition(9) as com.beltalia.emismobile.templates.problem.TemplateViewHolder // "Pain level"
        holder.handleEvent(com.beltalia.emismobile.entities.templates.ComponentEvent().apply {
            // Only the event type is set, read from the secondaryEventType string resource;
            // occurrences [2] points at the third option, the same "Severe" picked by index 2 in
            // the pick-list test.
            encounterEvents = listOf(com.beltalia.emismobile.entities.templates.EncounterEvent().apply { eventType = host.getString(ResourceIds.StringIds.secondaryEventType) })
            occurrences = listOf(2)
        })
        assertEquals("Severe", holder.itemView.findViewById<android.widget.TextView>(ResourceIds.ViewIds.itemValue).text.toString())
    }

    @Test
    fun templateOpensAsTabsRecordsValuesRefusesAnInvalidRowAndReturnsTheFilledTemplate() {
        val (host, pager) = hostTemplate()

        val tabs = pager.requireView().findViewById<TabLayout>(ResourceIds.ViewIds.templateTabs)!!
        // The tabs must match the template's pages in number and order, compared by title.
        assertEquals(detail.templateDefinition!!.pages!!.map { it?.title }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        val list = all(pager.requireView(), RecyclerView::class.java).first()
        layOut(list)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        all(row(1), EditText::class.java).first().setText("Granulating, no slough") // FreeText "Notes"
        // The DiaryEntry row is filled by ticking its checkbox.
        all(row(4), android.widget.CheckBox::class.java).first().isChecked = true // DiaryEntry "Next review"
        all(row(2), CheckBox::class.java).first().isChecked = true // SingleText "Dressing used"
        // Systolic 80 and diastolic 120 break the row's rule, so validation must refuse the
        // template.
        val bp = row(5) // BloodPressure: systolic must be above diastolic
        bp.findViewById<EditText>(ResourceIds.ViewIds.systolic_input)!!.setText("80")
        bp.findViewById<EditText>(ResourceIds.ViewIds.diastolic_input)!!.setText("120")
        // A refused row makes the first value of the pair null.
        assertNull(pager.validateTemplate(false).first)
        val error = bp.findViewById<android.widget.TextView>(ResourceIds.ViewIds.error_view)!! // the refused row says why
        assertEquals(View.VISIBLE to "Systolic value (80) must be higher than diastolic value (120)", error.visibility to error.text.toString())

        // The info icon opens the row's menu; the remove item is then delivered by calling the
        // holder's own OnMenuItemClickListener with a RoboMenuItem, without going through a popup.
        bp.findViewById<View>(ResourceIds.ViewIds.info_icon)!!.performClick() // the row's menu: its remove item resets the row
        (list.findViewHolderForAdapterPosition(5) as MenuItem.OnMenuItemClickListener).onMenuItemClick(RoboMenuItem(ResourceIds.ViewIds.removeItem))
        // Removing the item resets the row to empty, so valid values can be entered afresh.
        assertEquals("", bp.findViewById<EditText>(ResourceIds.ViewIds.systolic_input)!!.text.toString())
        bp.findViewById<EditText>(ResourceIds.ViewIds.systolic_input)!!.setText("128")
        bp.findViewById<EditText>(ResourceIds.ViewIds.diastolic_input)!!.setText("84")

        assertTrue(pager.validateTemplate(false).first != null) // Done's check passes now
        // With true, the returned JSON is checked for the text, the blood pressure value, the
        // DiaryEntry row's code and the SingleText row's label.
        val filled = pager.validateTemplate(true).first!! // the events the host saves as the filled template
        assertTrue(filled, listOf("Granulating, no slough", "\"128\"", "390906007", "Dressing used").all { filled.contains(it) })

        layOut(list) // Hyperlink opens its page; Information shows its RTF as HTML
        // The link click starts an ACTION_VIEW activity, which Robolectric records instead of
        // launching.
        row(12).findViewById<View>(ResourceIds.ViewIds.componentLink).performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://localhost/guidance/wound-care", opened.action to opened.dataString)
        // The WebView shadow keeps the data last passed to loadDataWithBaseURL, which is where the
        // Information row's converted text goes.
        val info = shadowOf(all(row(13), WebView::class.java).first()).lastLoadDataWithBaseURL.data
        assertTrue(info, info.contains("Measure the wound at its longest point."))
    }

    /** A filled template saved with fewer pages' events than the template has opens with its rows. */
    @Test
    fun templateSavedWithFewerPagesThanItHasOpens() {
        // An empty JSON array has no events for any page, which is fewer pages than the template
        // defines.
        val (_, pager) = hostTemplate("[]")
        val list = all(pager.requireView(), RecyclerView::class.java).first()
        // The expected count is, for each section of the first page, one item for the section
        // itself plus one per component, with null components counting as zero; e.g. sections with
        // 3 and 2 components give 4 + 3 = 7 items.
        assertEquals(detail.templateDefinition!!.pages!![0]!!.sections!!.sumOf { 1 + (it.components?.size ?: 0) }, list.adapter!!.itemCount)
    }

    /** A qualifier ticked and then unticked in the qualifier picker is left out of the row. */
    @Test
    @Config(qualifiers = "h10000dp")
    fun qualifierUntickedInThePickerIsNotAdded() {
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate()
            val fm = activity.supportFragmentManager
            fun row() = rows(template).findViewHolderForAdapterPosition(3)!!.itemView // "Wound size"
            fun item() = row().findViewById<ViewGroup>(ResourceIds.ViewIds.selected_items_container).getChildAt(0)
            // Local helper: the first CheckBox in the picker row at position.
            fun box(list: RecyclerView, position: Int) = all(list.findViewHolderForAdapterPosition(position)!!.itemView, CheckBox::class.java).first()
            row().findViewById<View>(ResourceIds.ViewIds.pick_button).performClick()
            idle()
            val picker = fm.findFragmentByTag("ItemPicker")!!.requireView()
            box(picker.findViewById<RecyclerView>(ResourceIds.ViewIds.pickerList).also { layOut(it) }, 0).isChecked = true
            picker.findViewById<View>(ResourceIds.ViewIds.pickerButton).performClick()
            idle()
            item().findViewById<View>(R.id.qualifier_link).performClick()
            idle()
            val qualifiers = fm.findFragmentByTag("ItemPicker")!!.requireView()
            val choices = qualifiers.findViewById<RecyclerView>(ResourceIds.ViewIds.pickerList).also { layOut(it) }
            box(choices, 0).isChecked = true // Right/Left
            box(choices, 1).isChecked = true // Site detail
            // Unticking the second entry before confirming must leave it out of what the picker
            // returns.
            box(choices, 1).isChecked = false
            qualifiers.findViewById<View>(ResourceIds.ViewIds.pickerButton).performClick()
            idle()
            // The first qualifier shows as a spinner in the item, and no text field is added for
            // the unticked one.
            assertTrue(item().findViewById<View>(R.id.qualifier_spinner) != null)
            assertNull(item().findViewById<View>(R.id.qualifier_text_value))
        } finally {
            StandIn.stop(server)
        }
    }

    /** T1: Done on a template left blank (every row seen) asks about it; Dismiss closes the question. */
    @Test
    @Config(qualifiers = "h10000dp")
    fun blankTemplatesQuestionClosesOnDismiss() {
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate()
            // Laying the list out binds every row, which is what "every row seen" requires before
            // Done asks about the blank template.
            rows(template)
            menuAction(activity, R.id.menu_done)
            idle()
            // The question is a DialogFragment held by the template fragment's own child fragment
            // manager.
            val question = template.childFragmentManager.findFragmentByTag("EmptyTemplatePopup") as DialogFragment
            question.requireView().findViewById<View>(R.id.empty_template_dismiss_button).performClick()
            idle()
            // After Dismiss, the fragment is removed from the manager, not just hidden.
            assertNull(template.childFragmentManager.findFragmentByTag("EmptyTemplatePopup"))
        } finally {
            StandIn.stop(server)
        }
    }

    /** T1: the blank template's question comes back as it was when the phone is turned. */
    @Test
    @Config(qualifiers = "h10000dp")
    fun blankTemplatesQuestionComesBackWhenThePhoneIsTurned() {
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate()
            rows(template)
            menuAction(activity, R.id.menu_done)
            idle()
            // recreate destroys the activity and builds a new one from its saved state, so
            // fragments must be looked up again on the new instance.
            controller.recreate()
            idle()
            val restored = controller.get().supportFragmentManager.findFragmentByTag("Template")!!
            val question = restored.childFragmentManager.findFragmentByTag("EmptyTemplatePopup") as DialogFragment
            // The restored question shows its secondary button, as it did before the recreate.
            assertEquals(View.VISIBLE, question.requireView().findViewById<View>(R.id.empty_template_secondary_button).visibility)
        } finally {
            StandIn.stop(server)
        }
    }

    /** T1: the qualifier picker left open while the app goes to the background (its state handed to Android) and the phone is then turned. */
    @Test
    @Config(qualifiers = "h10000dp")
    fun qualifierPickerOpenWhileTheAppGoesToTheBackgroundAndThePhoneIsTurned() {
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate()
            fun row() = rows(template).findViewHolderForAdapterPosition(3)!!.itemView // "Wound size"
            row().findViewById<View>(ResourceIds.ViewIds.pick_button).performClick()
            idle()
            val codes = activity.supportFragmentManager.findFragmentByTag("ItemPicker")!!.requireView()
            all(codes.findViewById<RecyclerView>(ResourceIds.ViewIds.pickerList).also { layOut(it) }.findViewHolderForAdapterPosition(0)!!.itemView, CheckBox::class.java).first().isChecked = true
            codes.findViewById<View>(ResourceIds.ViewIds.pickerButton).performClick()
            idle()
            row().findViewById<ViewGroup>(ResourceIds.ViewIds.selected_items_container).getChildAt(0).findViewById<View>(R.id.qualifier_link).performClick()
            idle()
            // The state is saved the way Android saves it when the app goes to the background:
            // pause, then stop, then save into a Bundle.
            val state = Bundle()
            controller.pause().stop().saveInstanceState(state)
            // Writing the bundle into a Parcel makes any value that cannot be parcelled fail here,
            // as it would when Android keeps the state.
            android.os.Parcel.obtain().apply { writeBundle(state) }.recycle()
            // The app returns to the foreground before the recreate, so the picker is restored
            // from the state saved above.
            controller.start().resume()
            controller.recreate()
            idle()
            val fm = controller.get().supportFragmentManager
            // The restored picker, taken from the new activity's fragment manager, still confirms
            // through its button.
            fm.findFragmentByTag("ItemPicker")!!.requireView().findViewById<View>(ResourceIds.ViewIds.pickerButton).performClick()
            idle()
            // Confirming removes the picker from the new activity's fragment manager.
            assertNull(fm.findFragmentByTag("ItemPicker"))
        } finally {
            StandIn.stop(server)
        }
    }
}
