/*
 * Builds a binding for the immunisation detail layout. inflate inflates the layout and hands it to
 * bind, which casts the top view to LinearLayout and fetches each listed child through required.
 * Every lookup must succeed, so a partly bound object is never returned. A missing id, or a view
 * of the wrong class, stops bind with an exception.
 */
package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R

/**
 * The views of R.layout.immunisation_detail that ImmunisationDetailFragment uses, looked up once by bind.
 */
class ImmunisationDetailBinding(
    val root: LinearLayout,
    val immunisationDetailAssociatedText: TextView,
    val immunisationDetailCurrentParent: LinearLayout,
    val immunisationDetailDate: TextView,
    val immunisationDetailDateParent: LinearLayout,
    val immunisationDetailDialogClose: TextView,
    val immunisationDetailHasHistory: TextView,
    val immunisationDetailHeader: LinearLayout,
    val immunisationDetailHistoryParent: LinearLayout,
    val immunisationDetailNext: ImageView,
    val immunisationDetailOrganisation: TextView,
    val immunisationDetailOrganisationParent: LinearLayout,
    val immunisationDetailPageIndicator: TextView,
    val immunisationDetailPrevious: ImageView,
    val immunisationDetailTerm: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ImmunisationDetailBinding =
            bind(inflater.inflate(R.layout.immunisation_detail, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        @JvmStatic
        fun bind(view: View): ImmunisationDetailBinding {
            // Arguments are evaluated left to right, so the root cast fails first with
            // ClassCastException. After that, the first id absent from the tree is the one named
            // in the exception, even if later ids are missing too.
            return ImmunisationDetailBinding(
                view as LinearLayout,
                required(view, R.id.immunisationDetailAssociatedText),
                required(view, R.id.immunisationDetailCurrentParent),
                required(view, R.id.immunisationDetailDate),
                required(view, R.id.immunisationDetailDateParent),
                required(view, R.id.immunisationDetailDialogClose),
                required(view, R.id.immunisationDetailHasHistory),
                required(view, R.id.immunisationDetailHeader),
                required(view, R.id.immunisationDetailHistoryParent),
                required(view, R.id.immunisationDetailNext),
                required(view, R.id.immunisationDetailOrganisation),
                required(view, R.id.immunisationDetailOrganisationParent),
                required(view, R.id.immunisationDetailPageIndicator),
                required(view, R.id.immunisationDetailPrevious),
                required(view, R.id.immunisationDetailTerm)
            )
        }
    }
}
