/*
 * Renders the sections of one consultation as a vertical list of rows. Every row comes from the
 * same layout, and its optional parts are shown or hidden per section. onCreateViewHolder binds
 * the row's views into an ObservationBinding and gives all four nested lists one shared view pool.
 * onBindViewHolder then fills the title, the observation lines, the photo grid, the annotated or
 * legacy images and the child annotations, each in its own nested RecyclerView. The expand icon in
 * each row collapses or expands the child container with a height animation.
 */
package com.beltalia.emismobile.carerecord.consultation.sections

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.ObservationBinding
import com.beltalia.emismobile.carerecord.consultation.photos.AnnotationImageAdapter
import com.beltalia.emismobile.carerecord.consultation.photos.PhotoAdapter
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.AnnotationImage
import com.beltalia.emismobile.entities.consultation.AnnotatedImage
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.LinearLayoutAnimator
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.framework.view.EmisImageView
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Rows come from consultationSectionUIModel's uiSections, and the model's legacy annotationImages
 * are read from it too. The activity is the context for every nested adapter and layout manager,
 * and onPhotoDownloaded is passed unchanged to each PhotoAdapter.
 */
class ConsultationSectionAdapter(private var consultationSectionUIModel: ConsultationSectionUIModel, private val careRecordActivity: CareRecordActivity, private val onPhotoDownloaded: PhotoAdapter.PhotoActionListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds one section row. Only the expand icon gets this holder as its click listener, so
     * onClick receives clicks from that view alone.
     */
    inner class ObservationViewHolder(fragObservationViewHolder: ObservationBinding)
        : RecyclerView.ViewHolder(fragObservationViewHolder.root), View.OnClickListener {
        // The item currently bound to this holder
        var section: ConsultationSectionUIModel.ConsultationSectionUI? = null
        var observationBinding: ObservationBinding = fragObservationViewHolder

        init {
            // The listener is registered once, when the holder is created, so rebinding the holder
            // never adds a second listener.
            fragObservationViewHolder.consultationSectionChildExpandIcon.setOnClickListener(this)
        }

        public override fun onClick(view: View) {
            val id = view.id

            if (id == CareRecordResources.ViewIds.consultation_section_child_expand_icon) {
                // Collapse the child container when it is shown, expand it otherwise
                if (observationBinding.consultationSectionChildContainer.isShown) {
                    // isShown checks the container and all of its ancestors, so only a container
                    // that is actually on screen is collapsed. Resetting the icon's rotation marks
                    // the collapsed state.
                    AppUtils.resetImageRotation(observationBinding.consultationSectionChildExpandIcon)

                    // The animator runs from the container's current measured height.
                    // createHeightAnimator may return null, and then the ?. calls skip both the
                    // listener and start(), so nothing changes.
                    val animator = LinearLayoutAnimator.createHeightAnimator(
                            observationBinding.consultationSectionChildContainer.height,
                            observationBinding.consultationSectionChildContainer)

                    // The listener is attached before start() so that it observes the whole
                    // animation.
                    animator?.addListener(LinearLayoutAnimator.CollapseAnimatorListener(observationBinding.consultationSectionChildContainer))

                    animator?.start()
                } else {
                    // Flipping the icon upside down marks the expanded state, the same state
                    // onBindViewHolder sets for rows that have an expander.
                    AppUtils.rotateImageUpsideDown(observationBinding.consultationSectionChildExpandIcon)

                    LinearLayoutAnimator.animateExpand(observationBinding.consultationSectionChildContainer)
                }
            }
        }
    }

    /**
     * Read once from the model at construction and never reassigned in this class, so a different
     * list set on the model later is not seen.
     */
    private var sections = consultationSectionUIModel.uiSections
    /**
     * One pool is shared by the nested lists of every row this adapter creates, so their item
     * views can be recycled across rows instead of each nested list keeping its own.
     */
    private var recycledViewPool = RecyclerView.RecycledViewPool()

    companion object



    // --- Overrides

    public override fun getItemViewType(position: Int): Int {
        // Returning the position makes each row its own view type. RecyclerView therefore never
        // hands a holder made for one position to another position, and each position inflates its
        // own row.
        return position
    }

    /**
     * The row is inflated without attaching it to the parent; RecyclerView attaches it later.
     */
    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(CareRecordResources.LayoutIds.frag_observation_view_holder, parent, false)

        // Bind the inflated row, reporting the first required view that is missing
        var missingId = CareRecordResources.ViewIds.consultation_section_layout
        val sectionLayout = view.findViewById<LinearLayout>(missingId)
        if (sectionLayout != null) {
            missingId = CareRecordResources.ViewIds.consultation_photo_header
            val photoHeader = view.findViewById<LinearLayout>(missingId)
            if (photoHeader != null) {
                missingId = CareRecordResources.ViewIds.consultation_photo_list
                val photoList = view.findViewById<EmisRecyclerView>(missingId)
                if (photoList != null) {
                    missingId = CareRecordResources.ViewIds.consultation_section_annotation_list
                    val annotationList = view.findViewById<EmisRecyclerView>(missingId)
                    if (annotationList != null) {
                        missingId = CareRecordResources.ViewIds.consultation_section_child_annotations_list
                        val childAnnotationsList = view.findViewById<EmisRecyclerView>(missingId)
                        if (childAnnotationsList != null) {
                            missingId = CareRecordResources.ViewIds.consultation_section_child_container
                            val childContainer = view.findViewById<LinearLayout>(missingId)
                            if (childContainer != null) {
                                missingId = CareRecordResources.ViewIds.consultation_section_child_observations_list
                                val childObservationsList = view.findViewById<EmisRecyclerView>(missingId)
                                if (childObservationsList != null) {
                                    missingId = CareRecordResources.ViewIds.consultation_section_child_title
                                    val childTitle = view.findViewById<EmisTextView>(missingId)
                                    if (childTitle != null) {
                                        missingId = CareRecordResources.ViewIds.consultation_section_child_expand_icon
                                        val childExpandIcon = view.findViewById<EmisImageView>(missingId)
                                        if (childExpandIcon != null) {
                                            // The root is cast to LinearLayout, so the row
                                            // layout's root must be a LinearLayout or a
                                            // ClassCastException is thrown here.
                                            val binding = ObservationBinding(view as LinearLayout, sectionLayout, photoHeader,
                                                    photoList, annotationList, childAnnotationsList, childContainer,
                                                    childObservationsList, childTitle, childExpandIcon)

                                            val existingInjection = ObservationViewHolder(binding);

                                            // All four nested lists join the adapter-wide pool
                                            // before the holder is returned.
                                            existingInjection.observationBinding.consultationSectionChildAnnotationsList.setRecycledViewPool(recycledViewPool)
                                            existingInjection.observationBinding.consultationPhotoList.setRecycledViewPool(recycledViewPool)
                                            existingInjection.observationBinding.consultationSectionChildObservationsList.setRecycledViewPool(recycledViewPool)
                                            existingInjection.observationBinding.consultationSectionAnnotationList.setRecycledViewPool(recycledViewPool)

                                            return existingInjection;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // This is reached only when a lookup returned null, and missingId still holds that
        // lookup's ID. getResourceName turns the ID into its resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Each bind sets the visibility of the title, observations, expander and child annotations
     * from the section's own data. If sections is null or the entry is null, the holder is left
     * untouched.
     */
    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns ObservationViewHolder.
        val vh = holder as ObservationViewHolder
        val section = if (sections != null) sections!![position] else null

        if (section != null) {
            vh.section = section

            val currentBinding = vh.observationBinding

            // A null or empty title hides the title view entirely.
            if (section.title != null
                    && !section.title!!.isEmpty()) {
                currentBinding.consultationSectionChildTitle.visibility = View.VISIBLE
                // SPANNABLE stores the text as a Spannable, so spans can be added to it later.
                currentBinding.consultationSectionChildTitle.setText(section.title, TextView.BufferType.SPANNABLE)
            } else {
                currentBinding.consultationSectionChildTitle.visibility = View.GONE
            }

            // The joined text is only used to test for content. For bodyTexts ["", " "], it is a
            // newline followed by two spaces, which trims to empty, so hasObservations is false
            // and the list is hidden.
            val bodyText = section.bodyTexts?.let { TextUtils.join("\n ", it) }
            val hasObservations = bodyText != null && bodyText.isNotEmpty() && bodyText.trim().isNotEmpty()
            if (hasObservations) {
                currentBinding.consultationSectionChildObservationsList.visibility = View.VISIBLE

                val bodyTexts = section.bodyTexts

                val observationsList = currentBinding.consultationSectionChildObservationsList
                if (bodyTexts != null) {
                    // A new adapter and layout manager are set on every bind. The list receives
                    // the raw bodyTexts, not the joined string.
                    observationsList.adapter = ChildObservationAdapter(bodyTexts, careRecordActivity)
                    observationsList.layoutManager = LinearLayoutManager(careRecordActivity)
                }
            } else {
                currentBinding.consultationSectionChildObservationsList.visibility = View.GONE
            }

            // Show the expander when there are child annotations or observations
            val allAnnotations = section.annotationOverlays
            // For example, with no overlays but non-blank body text the expander is still shown.
            // With null or empty overlays and blank text, it is hidden.
            val showExpander = !(allAnnotations ?: emptyList<AnnotatedImage>()).isEmpty() || hasObservations

            if (showExpander) {
                // Rows with content start expanded: the icon is flipped and the container is made
                // visible, which is the state onClick collapses from.
                AppUtils.rotateImageUpsideDown(currentBinding.consultationSectionChildExpandIcon)
                currentBinding.consultationSectionChildExpandIcon.visibility = View.VISIBLE
                currentBinding.consultationSectionChildContainer.visibility = View.VISIBLE

            } else {

                // INVISIBLE keeps the icon's space in the layout, while GONE removes the empty
                // container altogether.
                currentBinding.consultationSectionChildExpandIcon.visibility = View.INVISIBLE
                currentBinding.consultationSectionChildContainer.visibility = View.GONE
            }

            // Display Section Photos
            if (!(section.documentDetails ?: emptyList()).isEmpty()) {
                // Photos go into a grid of 4 columns on tablets and 2 otherwise, with the row's
                // photo listener passed through to PhotoAdapter.
                currentBinding.consultationPhotoList.visibility = View.VISIBLE
                currentBinding.consultationPhotoHeader.visibility = View.VISIBLE
                val images = section.documentDetails
                val photoList = currentBinding.consultationPhotoList

                val listener = this.onPhotoDownloaded
                if (images != null && careRecordActivity != null) {
                    val adapter = PhotoAdapter(images, careRecordActivity, listener)

                    val numberOfColumns = if (AppUtils.isTablet()) 4 else 2
                    photoList.layoutManager = GridLayoutManager(careRecordActivity, numberOfColumns)
                    photoList.adapter = adapter
                }
            }

            // Display legacy or annotated images
            val legacyImages = this.consultationSectionUIModel.annotationImages
            val images = section.annotatedImages
            if ((legacyImages != null && !legacyImages.isEmpty())
            || (images != null && !images.isEmpty())) {
                currentBinding.consultationPhotoHeader.visibility = View.VISIBLE

                // With the flag on but no annotated images on the section, control falls to the
                // legacy branch. For example, legacy images present and an empty
                // section.annotatedImages give the legacy grid even with the flag enabled.
                if (UserFeatureFlags.isFeature23Enabled() && images != null && !images.isEmpty()) {
                    // With the feature enabled, render the annotated images
                    currentBinding.consultationSectionAnnotationList.visibility = View.VISIBLE

                    val annotationList = currentBinding.consultationSectionAnnotationList
                    setupAnnotationList(images, annotationList)

                } else {
                    // Otherwise render the legacy annotation images
                    val annotatedImages = consultationSectionUIModel.annotationImages as ArrayList<AnnotationImage>?
                    val list = currentBinding.consultationSectionAnnotationList
                    // The legacy list uses the same 4-or-2 column grid as the photos, inside the
                    // annotation list view.
                    if (annotatedImages != null && careRecordActivity != null) {
                        val adapter = AnnotationImageAdapter(annotatedImages, careRecordActivity)
                        val numberOfColumns = if (AppUtils.isTablet()) 4 else 2
                        list.layoutManager = GridLayoutManager(careRecordActivity, numberOfColumns)
                        list.adapter = adapter
                    }
                }
            }

            // Display child annotations if the feature is enabled.
            if (UserFeatureFlags.isFeature23Enabled() && allAnnotations != null && allAnnotations.isNotEmpty()) {
                val annotationsList = currentBinding.consultationSectionChildAnnotationsList
                currentBinding.consultationSectionChildAnnotationsList.visibility = View.VISIBLE
                setupAnnotationList(allAnnotations, annotationsList)
            } else {
                currentBinding.consultationSectionChildAnnotationsList.visibility = View.GONE
            }
        }
    }

    /**
     * Serves both the section's annotated images and its child overlays. Each call sets up a
     * vertical list with a new AnnotatedImageAdapter, replacing any adapter the list already had.
     */
    private fun setupAnnotationList(images: ArrayList<AnnotatedImage>, list: RecyclerView) {
        if (images != null && careRecordActivity != null) {
            val adapter = AnnotatedImageAdapter(images, careRecordActivity)

            list.layoutManager = LinearLayoutManager(careRecordActivity)
            list.adapter = adapter
        }
    }

    public override fun getItemCount(): Int {

        // A null list and an empty list both give 0 rows, so onBindViewHolder is never called for
        // a position.
        return if (sections != null && !sections!!.isEmpty()) {
            sections!!.size
        } else {
            0
        }
    }
}
