package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that ProblemFragment looks up and hands in, each set once.
 */
class ProblemFragmentBinding(
    val root: CoordinatorLayout,
    val mainLayout: LinearLayout,
    val healthAdminTitleLayout: LinearLayout,
    val headerLayout: LinearLayout,
    val activeRecycler: EmisRecyclerView,
    val minorPastRecycler: EmisRecyclerView,
    val significantPastRecycler: EmisRecyclerView,
    val healthAdminRecycler: EmisRecyclerView,
    val bodyLayout: LinearLayout,
    val titleText: EmisTextView,
    val labelText: EmisTextView,
    val subtitleText: EmisTextView,
    val captionText: EmisTextView,
    val activeContainer: LinearLayout,
    val activeHeading: EmisTextView,
    val healthAdminContainer: LinearLayout,
    val healthAdminListLayout: LinearLayout,
    val healthAdminHeading: EmisTextView,
    val minorPastContainer: LinearLayout,
    val minorPastHeading: EmisTextView,
    val activeEmptyText: EmisTextView,
    val healthAdminEmptyText: EmisTextView,
    val minorPastEmptyText: EmisTextView,
    val significantPastEmptyText: EmisTextView,
    val significantPastContainer: LinearLayout,
    val significantPastHeading: EmisTextView
)
