/*
 * Turns the fragment_allergy_detail layout into one object. inflate builds the views, bind casts
 * the root and runs required for each id, and the constructor only stores what bind hands it. A
 * failed lookup stops the whole bind, so no half-filled object is returned.
 */
package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R

/**
 * The views of R.layout.fragment_allergy_detail that AllergyDetailFragment uses, looked up once by bind.
 */
class FragmentAllergyDetailBinding(
    val root: LinearLayout,
    val associatedText: TextView,
    val closeButton: TextView,
    val date: TextView,
    val organisationContainer: LinearLayout,
    val organisationText: TextView,
    val term: TextView
) {
    companion object {
        /**
         * A null parent gives the inflated root no layout parameters from a parent. A non-null
         * parent with attachToParent true makes the inflater return parent, which bind then treats
         * as the LinearLayout root.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentAllergyDetailBinding =
            bind(inflater.inflate(R.layout.fragment_allergy_detail, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        @JvmStatic
        fun bind(view: View): FragmentAllergyDetailBinding {
            // For example, a layout without R.id.term runs the five earlier lookups and then
            // throws, with a message ending in id/term. A root of another class throws
            // ClassCastException before any of them.
            return FragmentAllergyDetailBinding(
                view as LinearLayout,
                required(view, R.id.associatedText),
                required(view, R.id.closeButton),
                required(view, R.id.date),
                required(view, R.id.organisationContainer),
                required(view, R.id.organisationText),
                required(view, R.id.term)
            )
        }
    }
}
