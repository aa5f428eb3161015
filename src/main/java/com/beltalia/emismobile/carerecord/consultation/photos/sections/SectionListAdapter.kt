/*
 * Lays out each consultation section as a heading with either its text or a grid of images beneath
 * it. onBindViewHolder chooses the branch by heading. A section headed "Document" hides the text
 * and fills the nested photo list with a PhotoAdapter over its documents. Any other section shows
 * its text and reveals the nested list only when it has annotation images, which an
 * AnnotationImageAdapter serves. Both grids get a new adapter and GridLayoutManager on every bind.
 */
package com.beltalia.emismobile.carerecord.consultation.photos.sections

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.consultation.photos.AnnotationImageAdapter
import com.beltalia.emismobile.carerecord.consultation.photos.PhotoAdapter
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.AnnotationImage
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.view.EmisRecyclerView

class SectionListAdapter(private val consultationSections: List<ConsultationSectionUIModel>, private val careRecordActivity: CareRecordActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as SectionViewHolder
        val sectionModel = consultationSections[position]
        // The list's element type is non-null, so this block always runs; it only names the model
        // for the branches below.
        sectionModel?.let { sectionModel ->
            viewHolder.v1SectionValue.visibility = View.VISIBLE
            viewHolder.titleLabel.text = sectionModel.heading
            viewHolder.titleValue.text = sectionModel.text
            // The comparison is exact and case-sensitive, so a heading of "document" or
            // "Documents" takes the text branch.
            if (sectionModel.heading == "Document") {
                viewHolder.photoList.visibility = View.VISIBLE
                viewHolder.titleValue.visibility = View.GONE
                sectionModel.documents?.let { documents ->
                    val photoAdapter = PhotoAdapter(documents, careRecordActivity, null)
                    // AppUtils.isTablet() returning false gives 2 columns and true gives 4; the
                    // annotation branch below uses the same rule.
                    val spanCount = if (!AppUtils.isTablet()) { 2 } else { 4 }
                    viewHolder.photoList.layoutManager = GridLayoutManager(careRecordActivity, spanCount)
                    viewHolder.photoList.adapter = photoAdapter
                }
            } else {
                viewHolder.titleValue.visibility = View.VISIBLE
                // The list is hidden first so that a recycled holder which showed images for an
                // earlier section does not keep them when this section has none.
                viewHolder.photoList.visibility = View.GONE
                //Handle annotation images
                sectionModel.annotationImages?.let { annotationImages ->
                    if (annotationImages.isNotEmpty()) {
                        viewHolder.photoList.visibility = View.VISIBLE
                        // Requires the list to be an ArrayList at runtime; any other List
                        // implementation makes this cast throw ClassCastException.
                        val adapter = AnnotationImageAdapter(annotationImages as ArrayList<AnnotationImage>, careRecordActivity)
                        val spanCount = if (!AppUtils.isTablet()) { 2 } else { 4 }
                        viewHolder.photoList.layoutManager = GridLayoutManager(careRecordActivity, spanCount)
                        viewHolder.photoList.adapter = adapter
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val v = inflater.inflate(R.layout.fragment_consultation_view_all_section_item, viewGroup, false)
        return SectionViewHolder(v)
    }

    override fun getItemCount(): Int {
        return consultationSections.size
    }


    //---------------------------------------------------------------------------------------------
    //INNER CLASS - VIEWHOLDER
    //---------------------------------------------------------------------------------------------
    class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleLabel: TextView = view.findViewById(R.id.consultation_title_label)
        val titleValue: TextView = view.findViewById(R.id.consultation_title_value)
        /**
         * One nested list serves both document photos and annotation images; onBindViewHolder
         * swaps its adapter and layout manager for each section.
         */
        val photoList: EmisRecyclerView = view.findViewById(R.id.consultation_photo_list)
        val v1SectionValue: LinearLayout = view.findViewById(R.id.consultation_v1_section_value)
    }

    //---------------------------------------------------------------------------------------------
    //COMPANION OBJECT - STATIC
    //---------------------------------------------------------------------------------------------
    companion object

}
