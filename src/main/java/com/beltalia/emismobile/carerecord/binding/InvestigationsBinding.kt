package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that InvestigationsFragment looks up and hands in, each set once.
 */
class InvestigationsBinding(
    private val rootLayout: LinearLayout,
    val titleText: EmisTextView,
    val recyclerView: EmisRecyclerView,
    val resultsLayout: LinearLayout,
    val listLayout: LinearLayout,
    val noItemsText: EmisTextView,
    val headerText: EmisTextView
) {
    fun getRoot(): LinearLayout = rootLayout
}
