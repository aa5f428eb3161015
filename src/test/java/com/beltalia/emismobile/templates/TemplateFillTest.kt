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

/** T1 and T2: the server stand-in's template filled from the consultation screen, its annotation row configured and drawn on; then the rules the rows rest on. */
@RunWith(RobolectricTestRunner::class)
class TemplateFillTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    @After
    fun signOut() {
        UserSessionCache.user = null
    }

    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
    }

    /** After the first sync, the record of a synced patient opened on its consultation screen, and the template picked there. */
    private fun openTemplate(): Pair<CareRecordActivity, CareRecordTemplateFragment> {
        StandIn.session()
        StandIn.run { CommandRunner.executeWithListener("com.beltalia.emismobile.syncmanager.commandlist.AppLevelSyncCommand", CommandContext<CommandSettings>().apply { input = CommandSettings() }, null) }
        val bundle = Bundle().apply {
            putParcelable("slot", Slot().apply { slotId = 3001; patientId = 1001 })
            putString("launcherScreen", "consultation")
        }
        val activity = Robolectric.buildActivity(CareRecordActivity::class.java, Intent().putExtra("carerecord_bundle", bundle)).setup().get()
        idle()
        val consultation = activity.supportFragmentManager.findFragmentByTag("Add_Consultation") as AddConsultationFragment
        consultation.requireView().findViewById<View>(R.id.add_consultation_add_template).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val choice = (0 until picker.listView.adapter.count).first { picker.listView.adapter.getItem(it) == "Wound assessment" }
        picker.listView.performItemClick(null, choice, choice.toLong())
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        return activity to activity.supportFragmentManager.findFragmentByTag("Template") as CareRecordTemplateFragment
    }

    private fun rows(template: Fragment) = all(template.requireView(), RecyclerView::class.java).first().also { layOut(it) }

    private fun menuAction(activity: CareRecordActivity, id: Int) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id).actionView!!.performClick()

    /** T1: from the consultation screen of a synced patient's record, a template is filled, Done hands it back and saving stores it for upload. */
    @Test
    fun doneReturnsTheFilledTemplateToTheConsultationWhichStoresItForUpload() {
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate()
            all(rows(template).findViewHolderForAdapterPosition(1)!!.itemView, EditText::class.java).first().setText("Granulating, no slough")
            menuAction(activity, R.id.menu_done)
            idle()

            val consultation = activity.supportFragmentManager.findFragmentByTag("Add_Consultation") as AddConsultationFragment
            consultation.requireView().findViewById<Spinner>(R.id.add_consultation_type).setSelection(1)
            consultation.requireView().findViewById<View>(R.id.add_consultation_save).performClick() // stored at once; the record's list behind it is another part's
            val upload = JsonUtils.toJson(SyncDataAccessProvider.createClinicalRecordStore().getNewConsultationPostBodies(1001, false))!!
            assertTrue(upload, upload.contains("Granulating, no slough"))
        } finally {
            StandIn.stop(server)
        }
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** T2: the template's annotation row is configured with a code (Done refused until one is picked), then opens the image editor; shapes drawn there (filled ellipse, a rectangle deleted, line and sketch in a chosen size and colour) are saved into the row. */
    @Test
    fun annotationDrawnInTheImageEditorIsSavedIntoTheTemplate() {
        val server = StandIn.start()
        try {
            val (activity, template) = openTemplate()
            rows(template).findViewHolderForAdapterPosition(14)!!.itemView.findViewById<View>(ResourceIds.ViewIds.configureButton).performClick()
            idle()
            val configure = activity.supportFragmentManager.findFragmentByTag("AnnotationConfigureFragment")!!
            menuAction(activity, R.id.action_done) // refused until a code is picked
            assertEquals(View.VISIBLE, configure.requireView().findViewById<View>(R.id.helperText).visibility)
            configure.requireView().findViewById<View>(ResourceIds.ViewIds.footer_layout).performClick()
            StandIn.idleUntil { configure.childFragmentManager.findFragmentByTag("CommonTemplateItemPickerFragment")?.view != null }
            val codes = configure.childFragmentManager.findFragmentByTag("CommonTemplateItemPickerFragment")!!.requireView()
                .findViewById<RecyclerView>(R.id.item_picker_recycler).also { layOut(it) }
            val code = all(codes.findViewHolderForAdapterPosition(0)!!.itemView, android.widget.TextView::class.java).first { it.hasOnClickListeners() }
            val term = code.text.toString()
            code.performClick()
            idle()
            menuAction(activity, R.id.action_done)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))

            rows(template).findViewHolderForAdapterPosition(14)!!.itemView.findViewById<View>(ResourceIds.ViewIds.editImageButton).performClick()
            idle()
            val editor = activity.supportFragmentManager.findFragmentByTag("EditImageFragment") as EditImageFragment
            val root = editor.requireView()
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1600)
            fun tap(vararg ids: Int) = ids.forEach { root.findViewById<View>(it).performClick() }
            val canvas = root.findViewById<View>(R.id.annotationView)
            fun stroke(vararg points: Float) {
                touch(canvas, MotionEvent.ACTION_DOWN, points[0], points[1])
                touch(canvas, MotionEvent.ACTION_MOVE, points[2], points[3])
                touch(canvas, MotionEvent.ACTION_UP, points[2], points[3])
            }
            tap(R.id.shape_menu_layout, R.id.filled_ellipse_layout, R.id.shape_menu_layout, R.id.rectangle_layout)
            tap(R.id.delete_shape_layout) // the new rectangle, still selected
            tap(R.id.pen_size_menu_layout, R.id.pen_size_7_layout, R.id.colour_menu_layout, R.id.colour_option_2, R.id.line_layout)
            stroke(50f, 50f, 200f, 120f)
            tap(R.id.free_sketch_layout)
            stroke(60f, 300f, 160f, 380f)
            menuAction(activity, R.id.menu_save)
            idle()

            assertTrue(template.isVisible)
            val filled = template.validateTemplate(false).first!!
            assertTrue(filled, listOf("\"FilledEllipse\"", "\"Line\"", "\"Pencil\"", "\"penSize\":\"7\"").all { filled.contains(it) })
            assertFalse(filled, filled.contains("\"Rectangle\""))
            assertTrue(term + " in " + filled, term.isNotEmpty() && filled.contains(term))
        } finally {
            StandIn.stop(server)
        }
    }

    private lateinit var detail: TemplateDetail

    /** The stand-in's first template in a bare host, as AddConsultationFragment opens it (data fragment, then the pager). */
    private fun hostTemplate(): Pair<FragmentHost, TemplatePagerFragment> {
        com.beltalia.emismobile.testing.FakeAndroidKeyStore.install()
        val json = JsonParser.parseString(StubServer::class.java.getResource("/data/templates.json")!!.readText())
            .asJsonObject["items"].asJsonArray[0].toString()
        detail = JsonUtils.fromJson(json, TemplateDetail::class.java) as TemplateDetail
        val host = Robolectric.buildActivity(FragmentHost::class.java).setup().get()
        val data = TemplateDataFragment().apply { templateDetail = detail }
        TemplateEventBuilder.populateFragment(detail.templateDefinition!!, data)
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
        pick(8, ResourceIds.ViewIds.pick_button, 0, 2) // CodePickList "Signs of infection": Erythema, Pain
        pick(10, R.id.cc_add, 1) // TextPickList "Equipment": Foam dressing
        layOut(list) // single-choice TextPickList "Pain level": Severe
        list.findViewHolderForAdapterPosition(9)!!.itemView.findViewById<View>(ResourceIds.ViewIds.itemValue).performClick()
        idle()
        val single = host.supportFragmentManager.findFragmentByTag("ItemPicker") as ComponentPickerDialog
        val options = single.requireView().findViewById<RecyclerView>(ResourceIds.ViewIds.pickerList)
        layOut(options)
        all(options.findViewHolderForAdapterPosition(2)!!.itemView, RadioButton::class.java).first().performClick()
        single.requireView().findViewById<View>(ResourceIds.ViewIds.pickerButton).performClick()
        idle()
        val filled = pager.validateTemplate(false).first!!
        assertTrue(filled, listOf("271807003", "22253000", "Foam dressing", "Severe").all { filled.contains(it) })
        assertFalse(filled, filled.contains("247441003"))
    }

    @Test
    fun templateOpensAsTabsRecordsValuesRefusesAnInvalidRowAndReturnsTheFilledTemplate() {
        val (_, pager) = hostTemplate()

        val tabs = pager.requireView().findViewById<TabLayout>(ResourceIds.ViewIds.templateTabs)!!
        assertEquals(detail.templateDefinition!!.pages!!.map { it?.title }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        val list = all(pager.requireView(), RecyclerView::class.java).first()
        layOut(list)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        all(row(1), EditText::class.java).first().setText("Granulating, no slough") // FreeText "Notes"
        all(row(4), android.widget.CheckBox::class.java).first().isChecked = true // DiaryEntry "Next review"
        val bp = row(5) // BloodPressure: systolic must be above diastolic
        bp.findViewById<EditText>(ResourceIds.ViewIds.systolic_input)!!.setText("80")
        bp.findViewById<EditText>(ResourceIds.ViewIds.diastolic_input)!!.setText("120")
        assertNull(pager.validateTemplate(false).first)

        bp.findViewById<View>(ResourceIds.ViewIds.info_icon)!!.performClick() // the row's menu: its remove item resets the row
        (list.findViewHolderForAdapterPosition(5) as MenuItem.OnMenuItemClickListener).onMenuItemClick(RoboMenuItem(ResourceIds.ViewIds.removeItem))
        assertEquals("", bp.findViewById<EditText>(ResourceIds.ViewIds.systolic_input)!!.text.toString())
        bp.findViewById<EditText>(ResourceIds.ViewIds.systolic_input)!!.setText("128")
        bp.findViewById<EditText>(ResourceIds.ViewIds.diastolic_input)!!.setText("84")

        assertTrue(pager.validateTemplate(false).first != null) // Done's check passes now
        val filled = pager.validateTemplate(true).first!! // the events the host saves as the filled template
        assertTrue(filled, listOf("Granulating, no slough", "\"128\"", "390906007").all { filled.contains(it) })
    }
}
