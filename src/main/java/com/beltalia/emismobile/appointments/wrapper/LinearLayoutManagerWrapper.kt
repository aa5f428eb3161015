/*
 * Vertical, non-reversed linear layout manager for RecyclerView that turns off predictive item
 * animations and swallows index-out-of-bounds failures during child layout, so a mismatched
 * adapter skips that layout pass instead of crashing.
 */
package com.beltalia.emismobile.appointments.wrapper

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LinearLayoutManagerWrapper(context: Context) :
    LinearLayoutManager(context, VERTICAL, false) {

    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Inconsistent adapter data during layout is ignored instead of crashing
        }
    }
}
