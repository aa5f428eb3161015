/*
 * Binds annotated images to grid items, each showing a code label and an AnnotationGridView
 * holding that image's annotations. During binding, the stored image for the item's GUID is read
 * from the encrypted document store for the cached user and decoded into a bitmap. Once the
 * container is laid out, the bitmap's size is compared with the container to compute scale
 * factors. Tapping a grid opens AnnotationPreviewFragment in the host activity's fragment
 * container, with that image as the fragment's argument.
 */
package com.beltalia.emismobile.carerecord.consultation.photos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.AnnotationViews
import com.beltalia.emismobile.carerecord.consultation.view.AnnotationGridView
import com.beltalia.emismobile.carerecord.consultation.view.AnnotationPreviewFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.AnnotationImage
import com.beltalia.emismobile.entities.annotation.Annotation
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.templates.customview.EmisTextView as TemplateEmisTextView

class AnnotationImageAdapter(
    private val annotationImages: ArrayList<AnnotationImage>,
    private val careRecordActivity: CareRecordActivity,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Container-to-bitmap ratios, shared across all items, so they hold the values from whichever
     * bitmap was measured last.
     */
    private var scaleX = 1f
    private var scaleY = 1f

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val holder = viewHolder as AnnotationViewHolder
        val annotationImage = annotationImages[i]
        holder.annotationViewBinding.codeLabel.text = annotationImage.code
        // The cast requires the runtime list to be an ArrayList; any other list type throws
        // ClassCastException here.
        if (annotationImage.annotations != null) {
            holder.annotationViewBinding.annotationGrid.setAnnotations(annotationImage.annotations as ArrayList<Annotation>)
        }

        annotationImage.imageGuid?.let {
            holder.annotationViewBinding.annotationGrid.setImageGuid(it)
        }

        // The grid gets the item's container and annotation label so it can place its output
        // inside this item's layout.
        holder.annotationViewBinding.annotationGrid.setLayoutViews(
            holder.annotationViewBinding.rlParent,
            holder.annotationViewBinding.annotationLabel
        )
        holder.annotationViewBinding.annotationGrid.setSource(true)
        val imageGuid = annotationImage.imageGuid
        // The image is loaded only when there are annotations to show over it. A missing user, an
        // empty document or undecodable bytes all leave the scale unchanged.
        if (imageGuid != null && annotationImage.annotations != null) {
            val user = UserSessionCache.getUser()
            if (user != null) {
                val string = EncryptedDocumentStore.readEncryptedDocument(user.cdb, imageGuid, true)
                if (string != null && string.isNotEmpty()) {
                    val bytes = StringCodec.decodeToBytes(string)
                    // BitmapFactory returns null when the bytes are not a supported image, which
                    // the check below handles.
                    val bitMap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bitMap != null) {
                        // Deferred with post so that it runs after layout; before that, the
                        // container's width and height can still be zero.
                        holder.annotationViewBinding.rlParent.post {
                            updateScale(
                                holder.annotationViewBinding.rlParent,
                                bitMap
                            )
                        }
                    }

                }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val root = LayoutInflater.from(viewGroup.context)
            .inflate(CareRecordResources.LayoutIds.annotationItem, viewGroup, false)
        // Each view is looked up explicitly and fails fast with the missing resource's name,
        // instead of failing later during binding.
        val annotationGrid = root.findViewById<AnnotationGridView>(CareRecordResources.ViewIds.annotationGrid)
            ?: throw NullPointerException(
                "Missing required view with ID: ${root.resources.getResourceName(CareRecordResources.ViewIds.annotationGrid)}"
            )

        val codeLabel = root.findViewById<EmisTextView>(CareRecordResources.ViewIds.codeLabel)
            ?: throw NullPointerException(
                "Missing required view with ID: ${root.resources.getResourceName(CareRecordResources.ViewIds.codeLabel)}"
            )
        val annotationLabel = root.findViewById<TemplateEmisTextView>(CareRecordResources.ViewIds.annotationLabel)
            ?: throw NullPointerException(
                "Missing required view with ID: ${root.resources.getResourceName(CareRecordResources.ViewIds.annotationLabel)}"
            )
        val rlParent = root.findViewById<RelativeLayout>(CareRecordResources.ViewIds.rlParent)
            ?: throw NullPointerException(
                "Missing required view with ID: " + root.resources.getResourceName(CareRecordResources.ViewIds.rlParent)
            )

        return AnnotationViewHolder(
            AnnotationViews(
                root as ConstraintLayout,
                annotationGrid,
                codeLabel,
                annotationLabel,
                rlParent
            )
        )
    }

    private fun updateScale(container: RelativeLayout, bitMap: Bitmap) {
        val width = container.measuredWidth
        val height = container.measuredHeight
        // Container width divided by bitmap width. For example, a 600-pixel container and a
        // 1200-pixel bitmap give 0.5. A bitmap decoded as non-null has a non-zero size, so the
        // division is defined.
        scaleX = container.width / bitMap.width.toFloat()
        scaleY = container.height / bitMap.height.toFloat()

    }

    override fun getItemCount(): Int {
        return annotationImages.size
    }

    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    inner class AnnotationViewHolder(annotationItemBinding: AnnotationViews) :
        RecyclerView.ViewHolder(annotationItemBinding.rootLayout),
        View.OnClickListener {
        val annotationViewBinding = annotationItemBinding

        init {
            // Only taps on the grid open the preview; the rest of the item has no click listener
            // here.
            annotationItemBinding.annotationGrid.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // The item is looked up by its current position at tap time, not a position saved at
            // bind time.
            val image = annotationImages[absoluteAdapterPosition]
            val annotationPreviewFragment = AnnotationPreviewFragment()
            val args = Bundle()
            // The preview reads the image back from its arguments under this key, so both sides
            // must use the same string.
            args.putParcelable("annotationImages", image)
            annotationPreviewFragment.setArguments(args)
            // Shown in fragmentContainer under the tag "Annotation_View", which can be used to
            // find the fragment later.
            careRecordActivity.addFragment(
                CareRecordResources.ViewIds.fragmentContainer,
                annotationPreviewFragment,
                "Annotation_View",
                true
            )
        }
    }
}
