package com.beltalia.emismobile.templates.problem

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * TextWatcher that notifies the view holder of a change once the edited text matches the
 * watched view's text, compared by hash code.
 * @constructor Creates a [ChangeWatcher] for the given view and view holder.
 * @param view The edit view of the component
 * @param problem The component view holder
 */
class ChangeWatcher(
        private val view: TextView,
        private val problem: ProblemViewHolder)
    : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * If the hash code of the watched view's text matches that of [s], propagates the change to
     * [ProblemViewHolder.refreshProblemEntries].
     *
     * @param s the [Editable] object matching the TextWatcher view.
     * @see ProblemViewHolder.refreshProblemEntries
     */
    override fun afterTextChanged(s: Editable?) {
        val vs = view.text?.hashCode()
        // A null s hashes as 0. A null view text gives a null vs, which never equals ts, so no
        // refresh happens.
        val ts = Integer.valueOf(s?.hashCode() ?: 0)
        // Equal hashes mean the edit belongs to the watched view's current text, apart from hash
        // collisions.
        if (vs == ts) {
            problem.refreshProblemEntries()
        }
    }


}
