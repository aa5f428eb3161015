package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that HealthStatusAdapter looks up and hands in, each set once.
 */
class HealthStatusItemBinding(
    val root: LinearLayout,
    val abnormalIcon: EmisTextView,
    val historyCountLayout: LinearLayout,
    val historyCountText: TextView,
    val itemLayout: LinearLayout,
    val statusTerm: EmisTextView,
    val statusValue: EmisTextView?,
    val timestamp: EmisTextView
)
