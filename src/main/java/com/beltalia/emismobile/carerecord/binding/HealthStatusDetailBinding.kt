/*
 * Gathers the views of the health status detail screen into one object so the dialog can pass them
 * around together. Nothing here inflates or searches; the class only stores its arguments in
 * order.
 */
package com.beltalia.emismobile.carerecord.binding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that HealthStatusDetailDialog looks up and hands in, each set once.
 */
class HealthStatusDetailBinding(
    val rootView: LinearLayout,
    val pageCounter: TextView,
    val historyHeader: LinearLayout,
    val summaryHeader: LinearLayout,
    val detailLayout: LinearLayout,
    val dateText: EmisTextView,
    val titleLayout: LinearLayout,
    val rootLayout: LinearLayout,
    val scrollView: ScrollView,
    val titleText: EmisTextView,
    val valueText: EmisTextView,
    val closeButton: TextView,
    val organisationLayout: LinearLayout,
    val organisationName: EmisTextView,
    val secondaryText: EmisTextView,
    val footerLayout: LinearLayout,
    val nextButton: ImageView,
    val previousButton: ImageView,
    val subtitleText: EmisTextView
) {
    /**
     * Returns rootView itself, so callers can use the root name that the other bindings in this
     * package expose.
     */
    val root: LinearLayout
        get() = rootView
}
