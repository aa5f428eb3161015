/*
 * Binds the picker layout's title, close button, search input, frequently used and full item lists
 * with their labels, empty-state text, and back and add buttons. inflate creates the tree and
 * passes it to bind, which casts the root to LinearLayout and resolves every id through required,
 * so a missing view fails at bind time. The preview container view is handed to
 * SummaryRowBinding.bind and stored as that nested binding.
 */
package com.beltalia.emismobile.carerecord.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.framework.components.EmisMobileEditText

/**
 * The views of R.layout.fragment_clinical_term_item_picker that ClinicalTermItemPickerFragment
 * uses.
 */
class ClinicalTermItemPickerBinding(
    val root: LinearLayout,
    val titleText: TextView,
    val closeButton: ImageView,
    val searchInput: EmisMobileEditText,
    val frequentlyUsedHeader: TextView,
    val frequentlyUsedItemsPickerList: RecyclerView,
    val resultsLabel: TextView,
    val allItemsPickerList: RecyclerView,
    val emptyStateText: TextView,
    val searchLayout: View,
    val itemListLayout: View,
    val previewBackButton: View,
    val previewAddButton: View,
    val careplanGoalPreviewContainer: SummaryRowBinding
) {
    companion object {
        /**
         * JvmStatic makes inflate a static method on the class for Java callers, matching the
         * static bind and inflate of the Java bindings.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ClinicalTermItemPickerBinding =
            bind(inflater.inflate(R.layout.fragment_clinical_term_item_picker, parent, attachToParent))

        /** Throws with the id's name when the layout lacks a bound view. */
        private fun <T : View> required(view: View, id: Int): T =
            view.findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        /**
         * The cast of view to LinearLayout throws ClassCastException when the layout root is
         * another type. Each required call takes its type from the constructor parameter it fills,
         * so a view of the wrong type also fails with ClassCastException at that argument.
         */
        @JvmStatic
        fun bind(view: View): ClinicalTermItemPickerBinding = ClinicalTermItemPickerBinding(
            view as LinearLayout,
            required(view, R.id.clinical_term_picker_title),
            required(view, R.id.clinical_term_picker_close),
            required(view, R.id.clinical_term_picker_search),
            required(view, R.id.clinical_term_picker_frequent_header),
            required(view, R.id.clinical_term_picker_frequent_list),
            required(view, R.id.clinical_term_picker_results_label),
            required(view, R.id.clinical_term_picker_all_list),
            required(view, R.id.clinical_term_picker_empty),
            required(view, R.id.clinical_term_picker_search),
            required(view, R.id.clinical_term_picker_list_layout),
            required(view, R.id.goal_preview_back),
            required(view, R.id.goal_preview_add),
            SummaryRowBinding.bind(required(view, R.id.careplan_goal_preview_container))
        )
    }
}
