package com.beltalia.emismobile.carerecord.binding

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that ProblemDetailDialog looks up and hands in, each set once.
 */
class ProblemDetailBinding(
    val root: LinearLayout,
    val commentView: EmisTextView,
    val notesContainer: LinearLayout,
    val notesView: EmisTextView,
    val captionView: EmisTextView,
    val subtitleView: EmisTextView,
    val resultView: EmisTextView,
    val headerRow: LinearLayout,
    val reviewDateView: EmisTextView,
    val organisationContainer: LinearLayout,
    val footerText: EmisTextView,
    val bodyRow: LinearLayout,
    val extraView: EmisTextView,
    val descriptionView: EmisTextView,
    val titleView: EmisTextView,
    val closeButton: EmisTextView,
    val footerRow: LinearLayout,
    val contentView: View,
    val scrollView: ScrollView
)
