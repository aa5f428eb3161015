package com.beltalia.emismobile.carerecord.consultation.sections

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.ItemViewHolder
import com.beltalia.emismobile.carerecord.consultation.view.AnnotationGridView
import com.beltalia.emismobile.carerecord.consultation.view.AnnotationPreviewFragment
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.consultation.AnnotatedImage
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.framework.view.EmisTextView

/**
 * Renders annotated images as cards and opens a preview when one is tapped. onCreateViewHolder
 * inflates the card and gathers its child views into an ItemViewHolder binding. onBindViewHolder
 * fills that binding with the date and title text, adds the note when the list holds a single
 * image, and passes the annotations and image guid to the AnnotationGridView. For items with both
 * a guid and annotations, bind also reads the encrypted image for the cached user and decodes it
 * to a Bitmap. After the footer is laid out, it stores footer-to-bitmap scale factors in fields
 * that all rows share. Tapping the grid pushes an AnnotationPreviewFragment that carries the
 * tapped AnnotatedImage.
 */
class AnnotatedImageAdapter(private val annotationImages: ArrayList<AnnotatedImage>, private val careRecordActivity: CareRecordActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ratio of footer width to bitmap width, written by scaleToView. There is one value for the
     * whole adapter, so each posted bind overwrites the last.
     */
    private var scaleX: Float = 1f
    private var scaleY: Float = 1f

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as AnnotationImageViewHolder
        val annotationImage = annotationImages[position]
        val displayText = SpannableStringBuilder()
        // Both optional lines start hidden so that a recycled holder does not keep the previous
        // item's text.
        viewHolder.annotationViewBinding.dateView.visibility = View.GONE
        if (annotationImage.styledText != null) {
            viewHolder.annotationViewBinding.dateView.visibility = View.VISIBLE
            viewHolder.annotationViewBinding.dateView.setText(annotationImage.styledText, TextView.BufferType.SPANNABLE)
            displayText.append(annotationImage.styledText)
        }
        // valueView is set to GONE here, and nothing in this adapter makes it visible again.
        viewHolder.annotationViewBinding.valueView.visibility = View.GONE
        if (annotationImage.styledTitle != null && annotationImage.styledTitle!!.isNotEmpty()) {
            // A space is added only when styledText has already contributed text. With styledText
            // "A" and styledTitle "B" the line reads "A B"; with only a title it reads "B".
            if (displayText.isNotEmpty()) {
                displayText.append(" ")
            }
            displayText.append(annotationImage.styledTitle)
            viewHolder.annotationViewBinding.dateView.visibility = View.VISIBLE
            viewHolder.annotationViewBinding.dateView.setText(displayText, TextView.BufferType.SPANNABLE)
        }

        // The note appears only when the adapter holds exactly one image; with two or more images,
        // every card hides it.
        if (annotationImages.size == 1) {
            viewHolder.annotationViewBinding.titleView.visibility = View.VISIBLE
            viewHolder.annotationViewBinding.titleView.setText(annotationImage.styledNote, TextView.BufferType.SPANNABLE)
        } else {
            viewHolder.annotationViewBinding.titleView.visibility = View.GONE
        }

        annotationImage.annotations?.let {
            viewHolder.annotationViewBinding.annotationGrid.setAnnotations(it)
        }

        annotationImage.imageGuid?.let {
            viewHolder.annotationViewBinding.annotationGrid.setImageGuid(it)
        }


        viewHolder.annotationViewBinding.annotationGrid.setLayoutViews(viewHolder.annotationViewBinding.footerLayout, viewHolder.annotationViewBinding.statusView)
        viewHolder.annotationViewBinding.annotationGrid.setSource(true)

        val annotatedImage = annotationImages[position]
        // The bitmap is loaded only when the item has an image guid, has annotations and a user is
        // cached in UserSessionCache; otherwise the scale factors keep their previous values,
        // which start at 1.
        annotatedImage.imageGuid?.let {imageGuid ->
            annotatedImage.annotations?.let {
                val footerLayout = viewHolder.annotationViewBinding.footerLayout
                UserSessionCache.user?.let {user ->
                    val encryptedDocument =
                            EncryptedDocumentStore.readEncryptedDocument(user.cdb, imageGuid, true)
                    if (encryptedDocument != null && encryptedDocument.isNotEmpty()) {
                        val decoded = StringCodec.decodeToBytes(encryptedDocument)
                        // decodeByteArray returns null when the bytes are not a decodable image,
                        // and that case leaves the scale factors untouched.
                        val bitMap: Bitmap? = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                        if (bitMap != null) {
                            // Posting waits until the footer has been laid out, so its width and
                            // height are set; read directly during bind, they can still be 0.
                            footerLayout.post {
                                scaleToView(footerLayout, this, bitMap!!)
                            }
                        }
                    }
                }
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.annotation_item, parent, false)
        // Looks up a child view and fails with its resource name when it is missing
        fun <T : View> requireView(id: Int): T =
                view.findViewById<T>(id) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val annotationGridView: AnnotationGridView = requireView(R.id.annotation_grid)
        val footerLayout: RelativeLayout = requireView(R.id.footer_layout)
        val titleView: EmisTextView = requireView(R.id.title_view)
        val dateView: EmisTextView = requireView(R.id.date_view)
        val valueView: EmisTextView = requireView(R.id.value_view)
        // status_view is typed as the templates.customview EmisTextView, unlike the framework.view
        // EmisTextView used for the other text views.
        val statusView: com.beltalia.emismobile.templates.customview.EmisTextView = requireView(R.id.status_view)
        val rlParent: RelativeLayout = requireView(R.id.rl_parent)

        // The root of annotation_item must be a LinearLayout, or this cast throws when the holder
        // is created.
        val itemBinding = ItemViewHolder(view as LinearLayout, annotationGridView, footerLayout, titleView, dateView, valueView, statusView, rlParent)
        return AnnotationImageViewHolder(itemBinding)
    }

    //---------------------------------------------------------------------------------------------
    //ITEM COUNT
    //---------------------------------------------------------------------------------------------
    override fun getItemCount(): Int {
        return annotationImages.size
    }

    //---------------------------------------------------------------------------------------------
    //VIEW HOLDER - ANNOTATION IMAGE
    //---------------------------------------------------------------------------------------------
    inner class AnnotationImageViewHolder(annotationItemBinding: ItemViewHolder) : RecyclerView.ViewHolder(annotationItemBinding.rootLayout), View.OnClickListener {

        var annotationViewBinding: ItemViewHolder = annotationItemBinding

        /**
         * The position is read at the moment of the tap, so the fragment receives the item that
         * the card shows at that time.
         */
        override fun onClick(view: View) {
            if (careRecordActivity != null) {
                val annotationImage = annotationImages[this.absoluteAdapterPosition]
                val fragment = AnnotationPreviewFragment()
                val bundle = Bundle()
                // The item is passed under the "annotationImages" key as a Parcelable, so
                // AnnotatedImage must implement Parcelable or the cast throws.
                bundle.putParcelable("annotationImages", annotationImage as Parcelable)
                fragment.arguments = bundle
                careRecordActivity.showFragment(R.id.fragment_container, fragment, "Annotation_View", true)
            }
        }

        //-----------------------------------------------------------------------------------------
        //ANNOTATION IMAGE VIEW HOLDER - INIT
        //-----------------------------------------------------------------------------------------
        init {
            // Only the annotation grid gets this listener; no other view in the card is wired to
            // onClick.
            annotationItemBinding.annotationGrid.setOnClickListener(this)
        }


    }

    //---------------------------------------------------------------------------------------------
    //COMPANION OBJECT - STATIC METHODS
    //---------------------------------------------------------------------------------------------
    companion object {

        /**
         * Takes the adapter as a parameter because the companion has no instance. For example, a
         * footer 540 pixels wide over a bitmap 1080 pixels wide gives scaleX = 540 / 1080 = 0.5.
         */
        private fun scaleToView(view: RelativeLayout, adapter: AnnotatedImageAdapter, bitMap: Bitmap) {
            val cellWidth = view.measuredWidth
            val cellHeight = view.measuredHeight
            adapter.scaleX = view.width.toFloat() / bitMap.width.toFloat()
            adapter.scaleY = view.height.toFloat() / bitMap.height.toFloat()
        }

    }

}
