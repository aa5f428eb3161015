/*
 * Binds the dialog_problem_confirmation layout, whose root must be a LinearLayout, to its four
 * child views. inflate inflates the layout and passes it to bind, and bind looks each child up
 * through required. A missing id fails at once with a NullPointerException naming that id, and a
 * root of another type fails the cast, so every field is non-null once built.
 */
package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R

/**
 * The views of R.layout.dialog_problem_confirmation that ProblemConfirmationDialogFragment uses.
 */
class ProblemConfirmationBinding(
    private val root: LinearLayout,
    val btnReferralReasonDialogCancel: TextView,
    val btnReferralDialogSave: TextView,
    val tvKeepAsUnfinished: TextView,
    val llProblemDialogContainer: LinearLayout
) {
    /**
     * root is a private constructor property, so callers reach it only through this getter.
     */
    fun getRoot(): LinearLayout = root

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ProblemConfirmationBinding =
            bind(inflater.inflate(R.layout.dialog_problem_confirmation, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        /**
         * The root cast is the first argument, so a wrong root type throws before any child
         * lookup. When inflate was called with attachToParent true, the view arriving here is the
         * parent, and the cast applies to it.
         */
        @JvmStatic
        fun bind(view: View): ProblemConfirmationBinding = ProblemConfirmationBinding(
            view as LinearLayout,
            required(view, R.id.btn_referral_reason_dialog_cancel),
            required(view, R.id.btn_referral_dialog_save),
            required(view, R.id.tv_keep_as_unfinished),
            required(view, R.id.ll_problem_dialog_container)
        )
    }
}
