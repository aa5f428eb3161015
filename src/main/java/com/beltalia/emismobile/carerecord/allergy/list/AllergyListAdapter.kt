/*
 * Binds allergy records to RecyclerView rows and opens a detail dialog when a row is tapped. Each
 * holder keeps the Allergy it was last bound to, and its click goes through the companion's
 * showAllergyDetail. That method parcels the record for AllergyDetailFragment and shows it through
 * the host activity. onBindViewHolder picks the row content from the richText flag and, in rich
 * mode, from whether the device is a tablet. updateAllergies swaps the list and redraws every row.
 */
package com.beltalia.emismobile.carerecord.allergy.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.allergy.detail.AllergyDetailFragment
import com.beltalia.emismobile.carerecord.binding.AllergyItemBinding
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.framework.util.AppUtils

class AllergyListAdapter constructor(private var allergies:List<Allergy>, private val activity: CareRecordActivity?, private val richText: Boolean): RecyclerView.Adapter<AllergyListAdapter.AllergyViewHolder>() {

    inner class AllergyViewHolder(val binding: AllergyItemBinding): RecyclerView.ViewHolder(binding.root), View.OnClickListener
    {
        // Set on every bind, so a reused holder opens the record it currently shows rather than
        // the one it first displayed.
        var allergy: Allergy? = null

        init {
            binding.container.setOnClickListener(this)
        }

        override fun onClick(v: View)
        {
            showAllergyDetail(this@AllergyListAdapter, allergy)
        }
    }

    fun updateAllergies(allergies:List<Allergy>) {
        this.allergies = allergies
        notifyDataSetChanged()
    }

    override fun getItemViewType(pos: Int): Int {
        // Each position is its own view type, so a holder is only ever reused for the same
        // position.
        return pos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllergyViewHolder {

        val binding = AllergyItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return AllergyViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AllergyViewHolder, position: Int) {

        val allergy = allergies[position]
        holder.allergy = allergy

        // Records that carry an organisation id get an indicator icon next to the term
        if (allergy.organisationIdVal?.isNotEmpty() == true) {
            if(activity != null) {
                holder.binding.term.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(activity!!, CareRecordResources.DrawableIds.organisationIcon),
                    null,
                    null,
                    null
                )
            }
        } else {
            holder.binding.term.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        if (richText) {
            if(AppUtils.isTablet()) {
                // On tablets term and associated text share one line, each in its own colour
                var richText: String = ""

                if(allergy.term != null && allergy.term!!.isNotEmpty() && activity != null) {
                    richText = richText + "<font color=\"" + ContextCompat.getColor(activity!!, CareRecordResources.ColorResources.termColour) + "\">" + allergy.term + "</font>"
                }

                if(allergy.associatedText != null && allergy.associatedText!!.isNotEmpty() && activity != null) {
                    // Example: term "Penicillin" with associated text "rash" gives two font runs
                    // with a space before "rash", while with no term the associated text run has
                    // no leading space.
                    if(richText.isNotEmpty()) {
                        richText = richText + "<font color=\"" + ContextCompat.getColor(activity!!, CareRecordResources.ColorResources.associatedTextColour) + "\"> " + allergy.associatedText + "</font>"
                    } else {
                        richText = richText + "<font color=\"" + ContextCompat.getColor(activity!!, CareRecordResources.ColorResources.associatedTextColour) + "\">" + allergy.associatedText + "</font>"
                    }
                }

                // If both fields are empty or there is no activity, an empty string is parsed and
                // the term view is blank.
                holder.binding.term.setText(AppUtils.parseHtml(richText), TextView.BufferType.SPANNABLE)
            } else {
                if (allergy.term?.isNotEmpty() == true) {
                    holder.binding.term.text = allergy.term
                } else {
                    holder.binding.term.text = ""
                }
                if (allergy.associatedText?.isNotEmpty() == true) {
                    // associatedText is a nullable binding field, so these calls do nothing when
                    // the layout lacks that view.
                    holder.binding.associatedText?.visibility = VISIBLE
                    holder.binding.associatedText?.text = allergy.associatedText
                } else {
                    holder.binding.associatedText?.visibility = View.GONE
                    holder.binding.associatedText?.text = ""
                }
            }
        } else {
            // Plain mode shows one line: the term, or the associated text when the term is null or
            // empty. For example, term "" with associated text "rash" shows "rash".
            val term = if (allergy.term.isNullOrEmpty()) allergy.associatedText else allergy.term
            holder.binding.term.text = term
        }

        holder.binding.date.text = allergy.date
    }

    override fun getItemCount(): Int {
        return allergies.size
    }

    companion object {
        fun showAllergyDetail(adapter: AllergyListAdapter?, allergy:Allergy?) {
            // Nothing happens when the adapter or its activity is null, and the "allergy" key
            // matches what AllergyDetailFragment reads in onCreate.
            if (adapter?.activity != null) {
                val allergyFragment = AllergyDetailFragment()
                val preloadBundle = Bundle()
                preloadBundle.putParcelable("allergy", allergy)
                allergyFragment.arguments = preloadBundle

                adapter.activity!!.showDialogFragment(allergyFragment, "Allergy_Detail")
            }
        }
    }
}
