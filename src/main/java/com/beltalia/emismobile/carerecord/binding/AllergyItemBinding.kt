/*
 * inflate inflates allergy_item and passes the result to bind. bind casts the root and looks up
 * four child views by id, once each, so an adapter can keep the binding instead of searching again
 * on every bind.
 */
package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R

/**
 * The views of R.layout.allergy_item that AllergyListAdapter uses, looked up once by bind.
 */
class AllergyItemBinding(
    val root: LinearLayout,
    val associatedText: TextView,
    val container: LinearLayout,
    val date: TextView,
    val term: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AllergyItemBinding =
            bind(inflater.inflate(R.layout.allergy_item, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        @JvmStatic
        fun bind(view: View): AllergyItemBinding {
            // The root cast throws ClassCastException if the layout's root is not a LinearLayout.
            // Each child's type is inferred from the constructor parameter, so an id that points
            // at a view of another type throws there too.
            return AllergyItemBinding(
                view as LinearLayout,
                required(view, R.id.associatedText),
                required(view, R.id.container),
                required(view, R.id.date),
                required(view, R.id.term)
            )
        }
    }
}
