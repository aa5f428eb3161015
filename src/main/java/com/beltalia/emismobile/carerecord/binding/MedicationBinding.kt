package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that MedicationFragment looks up and hands in, each set once.
 */
class MedicationBinding(
    val root: CoordinatorLayout,
    val acuteLabel: EmisTextView,
    val acuteLayout: LinearLayout,
    val acuteTitle: EmisTextView,
    val acuteRecyclerView: EmisRecyclerView,
    val repeatDispensingRecyclerView: EmisRecyclerView,
    val repeatRecyclerView: EmisRecyclerView,
    val repeatDispensingLabel: EmisTextView,
    val repeatDispensingTitle: EmisTextView,
    val repeatDispensingLayout: LinearLayout,
    val repeatLabel: EmisTextView,
    val repeatTitle: EmisTextView,
    val repeatLayout: LinearLayout,
    val acuteEmptyText: EmisTextView,
    val repeatDispensingEmptyText: EmisTextView,
    val repeatEmptyText: EmisTextView
)
