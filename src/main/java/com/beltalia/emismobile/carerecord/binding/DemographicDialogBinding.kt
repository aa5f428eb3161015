package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import com.beltalia.emismobile.framework.view.EmisTextView
import com.google.android.material.tabs.TabLayout

/**
 * The views of R.layout.fragment_demographic_dialog, handed in by PatientWarningsDialogFragment once
 * it has found them all.
 */
class DemographicDialogBinding(
    val root: RelativeLayout,
    val headerLayout: LinearLayout,
    val warningsLabel: EmisTextView,
    val tabLayout: TabLayout,
    val tabContainer: LinearLayout,
    val viewPager: ViewPager
)
