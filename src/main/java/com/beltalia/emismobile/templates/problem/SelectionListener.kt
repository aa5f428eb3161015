package com.beltalia.emismobile.templates.problem

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class SelectionListener (private val flag: Ref.BooleanRef,
                         private val problem: ProblemViewHolder)
    : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        // A set flag swallows exactly one selection, for example one made by code.
        if (!flag.element) {
            problem.refreshProblemEntries()
        }
        // Cleared on every call, so only that single selection is skipped.
        flag.element = false
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {

    }
}
