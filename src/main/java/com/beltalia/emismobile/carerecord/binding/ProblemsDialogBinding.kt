/*
 * Binds the problems_dialog layout to its root LinearLayout and twenty child views. These are a
 * search box, a close button, and lists with their text views for groups named active, health
 * admin, minor past and significant past. inflate inflates the layout and passes it to bind. bind
 * casts the root and resolves every child through required, so a layout lacking any of these ids
 * fails at once rather than leaving a null field.
 */
package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.framework.components.EmisMobileEditText

/**
 * The views of R.layout.problems_dialog that LinkedProblemsDialogFragment uses, looked up once by bind.
 */
class ProblemsDialogBinding(
    val root: LinearLayout,
    val activeEmpty: TextView,
    val activeEmptyLabel: TextView,
    val activeHeader: TextView,
    val activeList: RecyclerView,
    val close: TextView,
    val healthAdminEmpty: TextView,
    val healthAdminHeader: TextView,
    val healthAdminLabel: TextView,
    val healthAdminLabelHdr: TextView,
    val healthAdminList: RecyclerView,
    val healthAdminListHeader: TextView,
    val minorPastEmpty: TextView,
    val minorPastHeader: TextView,
    val minorPastLabel: TextView,
    val minorPastList: RecyclerView,
    val searchBoxText: EmisMobileEditText,
    val significantPastEmpty: TextView,
    val significantPastHeader: TextView,
    val significantPastLabel: TextView,
    val significantPastList: RecyclerView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ProblemsDialogBinding =
            bind(inflater.inflate(R.layout.problems_dialog, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        @JvmStatic
        fun bind(view: View): ProblemsDialogBinding {
            // Arguments are evaluated top to bottom, so the first missing id in this list is the
            // one reported. required infers each view type from the matching constructor
            // parameter, so an id that points at a view of another class throws ClassCastException
            // while bind builds its arguments. The ids must stay in the constructor's parameter
            // order; swapping two TextView ids compiles and quietly pairs fields with the wrong
            // views.
            return ProblemsDialogBinding(
                view as LinearLayout,
                required(view, R.id.activeEmpty),
                required(view, R.id.activeEmptyLabel),
                required(view, R.id.activeHeader),
                required(view, R.id.activeList),
                required(view, R.id.close),
                required(view, R.id.healthAdminEmpty),
                required(view, R.id.healthAdminHeader),
                required(view, R.id.healthAdminLabel),
                required(view, R.id.healthAdminLabelHdr),
                required(view, R.id.healthAdminList),
                required(view, R.id.healthAdminListHeader),
                required(view, R.id.minorPastEmpty),
                required(view, R.id.minorPastHeader),
                required(view, R.id.minorPastLabel),
                required(view, R.id.minorPastList),
                required(view, R.id.searchBoxText),
                required(view, R.id.significantPastEmpty),
                required(view, R.id.significantPastHeader),
                required(view, R.id.significantPastLabel),
                required(view, R.id.significantPastList)
            )
        }
    }
}
