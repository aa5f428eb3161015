/*
 * Binds the fragment_allergy layout. inflate builds the views, and bind casts the root and fetches
 * each child through required, so a bind that returns holds a non-null view of the declared class
 * in every property.
 */
package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R

/**
 * The views of R.layout.fragment_allergy that AllergyListFragment uses, looked up once by bind.
 */
class FragmentAllergyBinding(
    val root: LinearLayout,
    val allergiesRecycler: RecyclerView,
    val contentLayout: LinearLayout,
    val emptyText: TextView,
    val headerText: TextView,
    val tabletLayout: LinearLayout
) {
    companion object {
        /**
         * If attachToParent is true and parent is non-null, the inflater returns parent, so bind
         * casts parent to LinearLayout and searches its whole subtree.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentAllergyBinding =
            bind(inflater.inflate(R.layout.fragment_allergy, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        @JvmStatic
        fun bind(view: View): FragmentAllergyBinding {
            // Arguments are evaluated left to right, so a root that is not a LinearLayout throws
            // ClassCastException before any lookup. A child of the wrong class throws
            // ClassCastException rather than the NullPointerException from required.
            return FragmentAllergyBinding(
                view as LinearLayout,
                required(view, R.id.allergiesRecycler),
                required(view, R.id.contentLayout),
                required(view, R.id.emptyText),
                required(view, R.id.headerText),
                required(view, R.id.tabletLayout)
            )
        }
    }
}
