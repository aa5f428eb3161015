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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** T1: a template from the server stand-in's data, opened as AddConsultationFragment opens it (data fragment, then the pager). */
@RunWith(RobolectricTestRunner::class)
class TemplateFillTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    @Test
    fun templateOpensAsTabsRecordsValuesRefusesAnInvalidRowAndReturnsTheFilledTemplate() {
        com.beltalia.emismobile.testing.FakeAndroidKeyStore.install()
        val json = JsonParser.parseString(StubServer::class.java.getResource("/data/templates.json")!!.readText())
            .asJsonObject["items"].asJsonArray[0].toString()
        val detail = JsonUtils.fromJson(json, TemplateDetail::class.java) as TemplateDetail
        val host = Robolectric.buildActivity(FragmentHost::class.java).setup().get()
        val data = TemplateDataFragment().apply { templateDetail = detail }
        TemplateEventBuilder.populateFragment(detail.templateDefinition!!, data)
        host.supportFragmentManager.beginTransaction().add(data, "Template_Data").commitNow()
        val pager = TemplatePagerFragment()
        host.show(pager, "Template")
        idle()

        val tabs = pager.requireView().findViewById<TabLayout>(ResourceIds.ViewIds.templateTabs)!!
        assertEquals(detail.templateDefinition!!.pages!!.map { it?.title }, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        val list = all(pager.requireView(), RecyclerView::class.java).first()
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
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
