package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that HealthStatusFragment looks up and hands in, each set once.
 */
class FragmentHealthStatusBinding(
    val root: CoordinatorLayout,
    val recyclerView: EmisRecyclerView,
    val label: EmisTextView,
    val container: LinearLayout,
    val sideLayout: LinearLayout,
    val headerText: EmisTextView,
    val emptyText: EmisTextView
)
