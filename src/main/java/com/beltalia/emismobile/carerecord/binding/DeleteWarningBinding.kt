package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views of R.layout.fragment_delete_warning, handed in by DeleteWarningFragment once it has
 * found them all.
 */
class DeleteWarningBinding(
    val rootView: LinearLayout,
    val deleteCancel: EmisTextView,
    val deleteConfirm: EmisTextView,
    val deleteWarningBody: EmisTextView,
    val deleteWarningTitle: EmisTextView,
    val rootLayout: LinearLayout
)
