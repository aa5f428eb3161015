/*
 * Shows each consultation section model as one row: its heading goes in a title label, and beneath
 * it sits a nested vertical list driven by a ConsultationSectionAdapter built for that model. The
 * activity and the photo listener given here are passed unchanged to every nested adapter. Each
 * holder looks up its two views once when created, so binding only fills them.
 */
package com.beltalia.emismobile.carerecord.consultation.sections

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.consultation.photos.PhotoAdapter
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.consultation.ui.ConsultationSectionUIModel
import com.beltalia.emismobile.framework.view.EmisRecyclerView

class ConsultationSectionListAdapter(
    private val consultationSections: List<ConsultationSectionUIModel>,
    private val careRecordActivity: CareRecordActivity,
    private val onPhotoDownloaded: PhotoAdapter.PhotoActionListener
)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // --- Sub Classes ---
    class SectionTitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView
        val sectionList: EmisRecyclerView

        init {
            // Both views are looked up once per holder, so each later bind reuses them without
            // searching the row again.
            sectionList = view.findViewById(CareRecordResources.ViewIds.consultation_section_observation_list)
            titleView = view.findViewById(CareRecordResources.ViewIds.consultation_title_label)
        }
    }

    // --- Overrides

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sectionTitleViewHolder = holder as SectionTitleViewHolder
        val section = consultationSections[position]

        if (section != null) {
            sectionTitleViewHolder.titleView.setText(section.heading)

            val sectionList = sectionTitleViewHolder.sectionList
            if (section != null) {
                // A new nested adapter and layout manager are created on every bind, so a rebound
                // row always shows the model currently at its position.
                sectionList.adapter = ConsultationSectionAdapter(section, careRecordActivity, onPhotoDownloaded)
                sectionList.layoutManager = LinearLayoutManager(careRecordActivity)
            }
        }
    }

    public override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(CareRecordResources.LayoutIds.fragment_consultation_view_all_section_item, viewGroup, false)

        // No getItemViewType override exists here, so every row shares one view type and this
        // single layout.
        return SectionTitleViewHolder(view)
    }

    public override fun getItemCount(): Int {
        // The row count follows the list passed to the constructor; this adapter never changes
        // that list.
        return consultationSections.size
    }
}
