/*
 * A vertical, non-reversed linear layout manager that refuses vertical scrolling.
 */
package com.beltalia.emismobile.resources

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The orientation and reverse layout are fixed in the superclass call, so callers pass only a
 * context.
 */
class CustomLinearLayoutManager(
    context: Context
) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

    // Disable vertical scrolling
    override fun canScrollVertically(): Boolean = false
}
