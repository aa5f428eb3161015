package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The views that CareRecordHistoryFragment looks up and hands in, each set once.
 */
class CarerecordHistoryBinding(
    val rootView: LinearLayout,
    val historyRecyclerView: RecyclerView,
    val historyHeaderLayout: LinearLayout,
    val historyDetailsLayout: LinearLayout,
    val historyTitleText: TextView,
    val historySubtitleText: TextView
) {
    val root: LinearLayout
        get() = rootView
}
