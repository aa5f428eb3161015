/*
 * Draws a chart popover that shows the highlighted entry's value, formatted with no decimal places
 * and with thousands separators. It places the popover centred above the touched point.
 */
package com.beltalia.emismobile.carerecord.history.chart

import android.content.Context
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Utils

class ChartPopoverMarker(context: Context, layoutResource: Int) : MarkerView(context, layoutResource) {

    /**
     * The !! makes construction fail at once if the marker layout has no popover_text view.
     */
    private val popoverText: TextView = findViewById(R.id.popover_text)!!

    /**
     * Candle entries show two values joined by "/"; every other entry shows a single value.
     */
    override fun refreshContent(entry: Entry, highlight: Highlight) {
        when (entry) {
            is CandleEntry -> popoverText.text = Utils.formatNumber(entry.high, 0, true) + "/" + Utils.formatNumber(entry.low, 0, true)
            else -> popoverText.text = Utils.formatNumber(entry.y, 0, true)
        }
        // The text is set before calling super, because MarkerView measures and lays itself out
        // there, so the size used by getOffset fits the new text.
        super.refreshContent(entry, highlight)
    }

    override fun getOffset(): MPPointF {
        // This moves the popover left by half its width and up by its full height, so its bottom
        // centre sits on the point. For example, a 120×40 marker gets an offset of (-60, -40).
        return MPPointF(-(width / 2).toFloat(), (-height).toFloat())
    }
}
