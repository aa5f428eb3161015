package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that ImmunisationFragment looks up and hands in, each set once.
 */
class ImmunisationBinding(
    val root: LinearLayout,
    val recyclerView: EmisRecyclerView,
    val descText: EmisTextView,
    val countText: EmisTextView,
    val noDataLayout: LinearLayout,
    val listLayout: LinearLayout,
    val noDataText: EmisTextView
)
