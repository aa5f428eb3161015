/*
 * Checks the text ChartPopoverMarker writes into its popover_text view after refreshContent, with
 * the marker built from the app's layout id. A CandleEntry shows a slash-joined pair. A plain
 * Entry shows its y value, which this test expects with its decimals dropped.
 */
package com.beltalia.emismobile.carerecord.history.chart

import android.app.Application
import android.widget.TextView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.R
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** An investigation's value history chart (C3): the popover shows the tapped value, "a/b" for blood pressure. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChartPopoverMarkerTest {

    @Test
    fun showsTheTappedValueOrTheBloodPressurePair() {
        val marker = ChartPopoverMarker(RuntimeEnvironment.getApplication(), CareRecordResources.LayoutIds.chart_popover_marker)
        val text = marker.findViewById<TextView>(R.id.popover_text)!!

        // CandleEntry takes x, high, low, open and close. High and open are both 120, and low and
        // close both 80, so either pair reads 120/80.
        marker.refreshContent(CandleEntry(0f, 120f, 80f, 120f, 80f), Highlight(0f, 100f, 0))
        assertEquals("120/80", text.text.toString())

        // A y value of 5.4 is expected to show as "5", so the fractional part is not displayed.
        marker.refreshContent(Entry(1f, 5.4f), Highlight(1f, 5.4f, 0))
        assertEquals("5", text.text.toString())
    }
}
