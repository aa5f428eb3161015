package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views that ReferralEntryAdapter looks up and hands in, each set once.
 */
class ReferralStatusItemBinding(
    val root: LinearLayout,
    val referralDate: EmisTextView,
    val referralFrom: EmisTextView,
    val referralItemLayout: LinearLayout,
    val referralOptions: EmisTextView,
    val referralStatusText: EmisTextView,
    val referralTerm: EmisTextView,
    val referralUrgency: EmisTextView
)
