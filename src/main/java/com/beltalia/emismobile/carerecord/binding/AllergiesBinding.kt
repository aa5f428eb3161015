package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views of R.layout.patient_allergies_fragment, handed in by AllergiesFragment once it has
 * found them all.
 */
class AllergiesBinding(
    val root: LinearLayout,
    val recyclerView: EmisRecyclerView,
    val allergiesLayout: LinearLayout,
    val emptyText: EmisTextView,
    val titleText: EmisTextView,
    val scrollView: NestedScrollView,
    val countText: EmisTextView
)
