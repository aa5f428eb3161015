package com.beltalia.emismobile.carerecord.binding

import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.beltalia.emismobile.framework.components.SwipeLayout
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * The views of R.layout.pending_task_item, handed in by PendingTaskAdapter once it has found them
 * all; the row's root is its swipe layout.
 */
class PendingTaskItemBinding(
    val rootView: SwipeLayout,
    val taskSyncErrorIcon: EmisImageView,
    val taskTitle: EmisTextView,
    val pendingConsultationDeleteLayout: RelativeLayout,
    val buttonEdit: LinearLayout,
    val taskDeleteButton: EmisTextView,
    val swipeLayout: SwipeLayout,
    val errorMessage: EmisTextView
)
