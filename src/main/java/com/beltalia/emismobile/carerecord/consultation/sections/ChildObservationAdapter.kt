/*
 * Shows a list of prebuilt SpannableStringBuilder observations, one text view per row. Each row
 * inflates a single EmisTextView and wraps it in a LabelPairBinding. onBindViewHolder puts the
 * observation's spans into that view, or hides the view when the observation is empty.
 */
package com.beltalia.emismobile.carerecord.consultation.sections

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.LabelPairBinding
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.framework.view.EmisTextView

class ChildObservationAdapter(private val childObservations: List<SpannableStringBuilder>, private val careRecordActivity: CareRecordActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Returning the position makes every row its own view type, so RecyclerView never moves a
     * holder from one position to another and creates a separate holder for each position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val labelTitle: EmisTextView = inflater.inflate(R.layout.section_child_text, viewGroup, false) as EmisTextView
        // The inflated view is passed as both arguments, so a single EmisTextView fills both roles
        // of the binding and is also the holder's itemView.
        val labelValue = labelTitle
        val binding = LabelPairBinding(labelTitle, labelValue)
        return ObservationViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val viewHolder = holder as ObservationViewHolder
        val spannableStringBuilder: SpannableStringBuilder = childObservations[i]
        // An empty observation hides the view with GONE so the row takes no height; setting
        // visibility in both branches keeps a rebound view correct.
        if (spannableStringBuilder.isNotEmpty()) {
            viewHolder.binding.valueLabel.visibility = View.VISIBLE
            viewHolder.binding.valueLabel.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
        } else {
            viewHolder.binding.valueLabel.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        // Both branches return the list size, so an empty list gives 0 either way.
        return if (childObservations.isEmpty()) 0 else childObservations.size
    }

    //---------------------------------------------------------------------------------------------
    //OBSERVATION VIEW HOLDER
    //---------------------------------------------------------------------------------------------
    inner class ObservationViewHolder(val binding: LabelPairBinding) : RecyclerView.ViewHolder(binding.titleLabel)

}
