package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that PendingNotesFragment looks up and hands in, each set once.
 */
class PendingNotesBinding(
    val root: CoordinatorLayout,
    val pendingNotesContainer: LinearLayout,
    val consultationHeader: EmisTextView,
    val consultationList: EmisRecyclerView,
    val referralHeader: EmisTextView,
    val pendingNotesTitle: EmisTextView,
    val consultationSection: LinearLayout,
    val referralSection: LinearLayout,
    val pendingSection: LinearLayout,
    val referralList: EmisRecyclerView,
    val pendingNotesFooter: LinearLayout
)
