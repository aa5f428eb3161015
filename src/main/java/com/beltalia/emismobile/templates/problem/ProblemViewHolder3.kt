/*
 * Provides two listeners that pass a ProblemViewHolder3 to refreshCodes. TextChangeWatcher calls
 * it after an edit. ItemSelectedListener calls it on a selection unless a shared BooleanRef flag
 * is set, and the caller can set that flag before a selection made in code.
 */
package com.beltalia.emismobile.templates.problem

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ProblemViewHolder3(view: View) : TemplateViewHolder(view) {
    class TextChangeWatcher(
        private val view: TextView,
        private val holder: ProblemViewHolder3
    ) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Refresh runs only when the view's current text hashes equal to the edited text. A
            // null editable counts as 0, and a null view text returns with no refresh.
            val oldHash = view.text?.hashCode()
            val newHash = editable?.hashCode() ?: 0
            if (oldHash == null) return
            if (oldHash == newHash) {
                refreshCodes(holder)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    }

    class ItemSelectedListener(
        private val skipRefresh: Ref.BooleanRef,
        private val holder: ProblemViewHolder3
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (!skipRefresh.element) {
                refreshCodes(holder)
            }
            // The flag is cleared after every selection, so setting it suppresses just the next
            // refresh.
            skipRefresh.element = false
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}

    }
}
