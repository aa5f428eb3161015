/*
 * Builds one object over the views of fragment_diary_entry_detail. inflate creates the layout,
 * bind casts the root and fetches each child through required, and the constructor keeps the
 * results as read-only properties. Each call builds a new object over the tree it is handed.
 */
package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.beltalia.emismobile.carerecord.R

/**
 * The views of R.layout.fragment_diary_entry_detail that DiaryEntryDetailDialog uses, looked up once by bind.
 */
class FragmentDiaryEntryDetailBinding(
    val root: LinearLayout,
    val diaryEntryDetailDialogClose: TextView,
    val llOrganisationContainer: LinearLayout,
    val tvAssociatedText: TextView,
    val tvDuration: TextView,
    val tvOrganisation: TextView,
    val tvTerm: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentDiaryEntryDetailBinding =
            bind(inflater.inflate(R.layout.fragment_diary_entry_detail, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        @JvmStatic
        fun bind(view: View): FragmentDiaryEntryDetailBinding {
            // The root cast runs first, then the children in property order. The first id absent
            // from the tree throws NullPointerException naming it, and a child of another class
            // throws ClassCastException.
            return FragmentDiaryEntryDetailBinding(
                view as LinearLayout,
                required(view, R.id.diaryEntryDetailDialogClose),
                required(view, R.id.llOrganisationContainer),
                required(view, R.id.tvAssociatedText),
                required(view, R.id.tvDuration),
                required(view, R.id.tvOrganisation),
                required(view, R.id.tvTerm)
            )
        }
    }
}
