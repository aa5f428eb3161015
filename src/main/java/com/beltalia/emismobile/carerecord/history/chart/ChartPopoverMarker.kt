package com.beltalia.emismobile.carerecord.history.chart

import android.content.Context
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R
import com.github.mikephil.charting.c.h
import com.github.mikephil.charting.d.i
import com.github.mikephil.charting.d.l
import com.github.mikephil.charting.f.c_2
import com.github.mikephil.charting.k.d_2
import com.github.mikephil.charting.k.g

class ChartPopoverMarker(context: Context, layoutResource: Int) : h(context, layoutResource) {

    private val popoverText: TextView = findViewById(R.id.popover_text)

    /**
     * Entries of type i show two values joined by "/"; every other entry shows a single value.
     */
    override fun a(entry: l, highlight: c_2) {
        when (entry) {
            is i -> popoverText.text = g.b(entry.b) + "/" + g.b(entry.c)
            else -> popoverText.text = g.b(entry.a())
        }
        super.a(entry, highlight)
    }

    /**
     * Moves the marker left by half its width and up by its full height, so a 200x80 view gives
     * (-100, -80).
     */
    override fun getOffset(): d_2 {
        return d_2(-(width / 2).toFloat(), (-height).toFloat())
    }
}
