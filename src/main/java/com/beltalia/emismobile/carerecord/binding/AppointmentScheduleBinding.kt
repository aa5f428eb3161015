package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that AppointmentScheduleFragment looks up and hands in, each set once.
 */
class AppointmentScheduleBinding(
    val root: LinearLayout,
    val recyclerView: EmisRecyclerView,
    val emptyText: EmisTextView,
    val warningText: EmisTextView,
    val headerText: EmisTextView
)
