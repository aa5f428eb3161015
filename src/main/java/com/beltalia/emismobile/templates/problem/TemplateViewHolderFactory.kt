/*
 * Builds row holders for template components. createViewHolder picks a layout from
 * ResourceIds.Layout2 by numeric view type, inflates it in the parent's context without attaching
 * it, and wraps it in the matching holder class. Types 3, 9 and 10 share one layout and one holder
 * class. Only type 13 depends on a feature flag. When the flag is on, type 13 binds its child
 * views by hand into an EditImageViews object before building the holder. A disabled flag and any
 * unlisted type both fall back to the empty layout and EmptyViewHolder.
 */
package com.beltalia.emismobile.templates.problem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.binding.EditImageViews
import com.beltalia.emismobile.templates.customview.EmisEditText
import com.beltalia.emismobile.templates.customview.EmisTextView
import com.beltalia.emismobile.templates.customview.drawingView.AnnotationBaseView

// Maps a view type to the view holder that displays it.
object TemplateViewHolderFactory {

    @JvmStatic
    fun createViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        // The numbers here must match the view types the caller assigns to its rows. A mismatch
        // shows the wrong layout, or the empty row for unknown numbers.
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.sectionLayout, parent, false)
                // Section rows use NotesComponentHolder.
                NotesComponentHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.freeTextLayout, parent, false)
                // Free text uses EditableComponentHolder, a different class from the single-text
                // holder below, so changes to one don't carry over to the other.
                EditableComponentHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.singleTextLayout, parent, false)
                // Single-line text uses EditableComponentViewHolder.
                EditableComponentViewHolder(view)
            }
            3 -> {
                // Coded rows are ProblemComponent rows (value, date, comment, qualifiers and
                // problem fields) under the code list holder.
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.multiSelectCodePickListLayout, parent, false)
                ComponentViewHolder(view)
            }
            4 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.diaryEntryLayout, parent, false)
                // The diary entry layout is shown by FollowUpViewHolder.
                FollowUpViewHolder(view)
            }
            5 -> {
                // YesNoPrompt has no finished holder (ProblemViewHolder3 implements none of the
                // row's members), so it is shown as an empty row.
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.yesNoPromptLayout, parent, false)
                EmptyViewHolder(view)
            }
            6 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.bloodPressureLayout, parent, false)
                // Blood pressure has its own layout and holder.
                BloodPressureViewHolder(view)
            }
            7 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.singleSelectTextPickListLayout, parent, false)
                // The single-select text pick list uses SingleSelectPickListViewHolder.
                SingleSelectPickListViewHolder(view)
            }
            8 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.multiSelectTextPickListLayout, parent, false)
                // The multi-select text pick list uses PickListViewHolder.
                PickListViewHolder(view)
            }
            9 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.multiSelectCodePickListLayout, parent, false)
                // Same layout and holder as type 3, so editing that layout also changes types 9
                // and 10.
                ComponentViewHolder(view)
            }
            10 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.multiSelectCodePickListLayout, parent, false)
                // Also shares the type 3 layout and holder.
                ComponentViewHolder(view)
            }
            11 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.hyperlinkLayout, parent, false)
                // Hyperlink rows use LinkComponentHolder.
                LinkComponentHolder(view)
            }
            12 -> {
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.textInformationLayout, parent, false)
                // Text information rows are shown by HtmlViewHolder.
                HtmlViewHolder(view)
            }
            13 -> {

                // The flag is read each time a type 13 holder is created. Toggling it affects only
                // holders created afterwards, not ones already built.
                if (UserFeatureFlags.isAnnotationImageDownloadEnabled()) {
                    val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.annotationLayout, parent, false)
                    // Each required child view is looked up in turn; the first missing one fails the binding.
                    val titleView = view.findViewById<EmisTextView>(ResourceIds.ViewIds.titleId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.titleId
                        )}")
                    // Lookups run in the same order as the constructor arguments below, and the
                    // first missing view throws before any binding is built.
                    val subtitleView = view.findViewById<EmisTextView>(ResourceIds.ViewIds.subtitleId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.subtitleId
                        )}")
                    val toolBarView = view.findViewById<ConstraintLayout>(ResourceIds.ViewIds.toolbarId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.toolbarId
                        )}")
                    // The annotation view must be an AnnotationBaseView or a subclass, since the
                    // holder drives drawing through this type.
                    val annotationView = view.findViewById<AnnotationBaseView>(ResourceIds.ViewIds.annotationId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.annotationId
                        )}")
                    val labelView = view.findViewById<EmisTextView>(ResourceIds.ViewIds.labelId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.labelId
                        )}")
                    val noteView = view.findViewById<EmisEditText>(ResourceIds.ViewIds.noteId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.noteId
                        )}")
                    val valueView = view.findViewById<EmisTextView>(ResourceIds.ViewIds.valueId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.valueId
                        )}")
                    // Start and end use the framework.view EmisTextView, a different class from
                    // the customview EmisTextView used by the other text views. The layout must
                    // declare each view with the matching class.
                    val startView = view.findViewById<com.beltalia.emismobile.framework.view.EmisTextView>(ResourceIds.ViewIds.startId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.startId
                        )}")
                    val endView = view.findViewById<com.beltalia.emismobile.framework.view.EmisTextView>(ResourceIds.ViewIds.endId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.endId
                        )}")
                    // The divider is bound as a plain View, so the layout may use any view type
                    // for it.
                    val dividerView = view.findViewById<View>(ResourceIds.ViewIds.dividerId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.dividerId
                        )}")
                    val hintView = view.findViewById<EmisTextView>(ResourceIds.ViewIds.hintId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.hintId
                        )}")
                    val captionView = view.findViewById<EmisTextView>(ResourceIds.ViewIds.captionId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.captionId
                        )}")
                    val statusView = view.findViewById<EmisTextView>(ResourceIds.ViewIds.statusId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.statusId
                        )}")
                    // The container must be a RelativeLayout to match the binding's parameter
                    // type.
                    val containerView = view.findViewById<RelativeLayout>(ResourceIds.ViewIds.containerId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.containerId
                        )}")
                    // The info title is bound from detailId and the info value from actionId. When
                    // changing the layout, go by these ids, not by the variable names.
                    val infoTitleView = view.findViewById<EmisTextView>(ResourceIds.ViewIds.detailId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.detailId
                        )}")
                    val infoValueView = view.findViewById<EmisTextView>(ResourceIds.ViewIds.actionId)
                        ?: throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(
                            ResourceIds.ViewIds.actionId
                        )}")
                    // The cast requires annotationLayout's root to be a ConstraintLayout and
                    // throws ClassCastException otherwise. It runs only after all sixteen child
                    // lookups have passed. The argument order must follow the EditImageViews
                    // constructor exactly, because several parameters share a type and a swap
                    // would still compile.
                    val binding = EditImageViews(
                        view as ConstraintLayout,
                        titleView,
                        subtitleView,
                        toolBarView,
                        annotationView,
                        labelView,
                        noteView,
                        valueView,
                        startView,
                        endView,
                        dividerView,
                        hintView,
                        captionView,
                        statusView,
                        containerView,
                        infoTitleView,
                        infoValueView
                    )
                    // Unlike the other holders, AnnotationViewHolder is built from the binding
                    // rather than from the raw view.
                    AnnotationViewHolder(binding)
                } else {
                    // With the flag off, type 13 rows show the empty layout, so annotations simply
                    // don't appear.
                    val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.emptyLayout, parent, false)
                    EmptyViewHolder(view)
                }

            }
            else -> {
                // Any other view type, including negatives and numbers above 13, gets an empty row
                // instead of failing.
                val view = LayoutInflater.from(parent.context).inflate(ResourceIds.Layout2.emptyLayout, parent, false)
                EmptyViewHolder(view)
            }
        }
    }
}
