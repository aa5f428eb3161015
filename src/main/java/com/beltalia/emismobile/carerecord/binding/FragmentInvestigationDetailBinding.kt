package com.beltalia.emismobile.carerecord.binding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that InvestigationDetailFragment looks up and hands in, each set once.
 */
class FragmentInvestigationDetailBinding(
    val root: LinearLayout,
    val historyPageCount: TextView,
    val historyPageContainer: LinearLayout,
    val investigationDetailAbnormal: EmisTextView,
    val investigationDetailCode: EmisTextView,
    val investigationDetailDateContainer: LinearLayout,
    val investigationDetailDateRow: LinearLayout,
    val investigationDetailDate: EmisTextView,
    val investigationDetailDescription: EmisTextView,
    val investigationDetailDialogClose: EmisTextView,
    val investigationDetailHeader: LinearLayout,
    val investigationDetailRange: EmisTextView,
    val investigationDetailRoot: LinearLayout,
    val investigationDetailScroll: ScrollView,
    val investigationDetailSharedOrganisationContainer: LinearLayout,
    val investigationDetailSharedOrganisationLabel: EmisTextView,
    val investigationDetailSharedOrganisationLayout: LinearLayout,
    val investigationDetailSharedOrganisationName: EmisTextView,
    val investigationDetailTitle: EmisTextView,
    val investigationDetailValue: EmisTextView,
    val nextInvestigation: ImageView,
    val previousInvestigation: ImageView
)
