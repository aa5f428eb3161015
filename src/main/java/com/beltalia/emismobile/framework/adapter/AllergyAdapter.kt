/*
 * Binds a list of allergies to RecyclerView rows, each showing the allergy term after a bullet
 * image. When an allergy has a non-empty organisation id value, its text also gets an extra
 * leading drawable. setAllergies swaps the whole list and rebinds every row.
 */
package com.beltalia.emismobile.framework.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.framework.ResourceIds

class AllergyAdapter (allergies: MutableList<Allergy>, activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    private var allergies = allergies
    private val enabled = true
    private val activity = activity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(ResourceIds.LayoutIds.alert_popup_item, parent, false)
        return AllergyViewHolder(view)
    }

    /**
     * Returning the position gives each row its own view type, so a recycled holder is reused only
     * for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val allergy = allergies[position]

        getItemViewType(position)
        val viewHolder = holder as AllergyAdapter.AllergyViewHolder
        viewHolder.allergy = allergy
        viewHolder.valueText.setText(allergy.term)

        val bullet = ContextCompat.getDrawable(activity, ResourceIds.DrawableIds.bullet)
        viewHolder.bulletImage.background = bullet

        // The else branch clears the drawable because holders are reused, so an external icon from
        // an earlier bind would otherwise stay on a row that has no organisation id value.
        if(allergy.organisationIdVal != null && allergy.organisationIdVal?.isNotEmpty() == true){
            val externalImage = ContextCompat.getDrawable(activity, ResourceIds.DrawableIds.external_image)
            viewHolder.valueText.setCompoundDrawablesWithIntrinsicBounds(externalImage, null, null, null)
        }else{
            viewHolder.valueText.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null)
        }
    }

    override fun getItemCount(): Int {
        return this.allergies.size

    }
    inner class AllergyViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener{

        var allergy: Allergy?= null
        val valueText: TextView
        val bulletImage: ImageView

        init {
            valueText = mView.findViewById(ResourceIds.ViewIds.alert_popup_val)
            bulletImage = mView.findViewById(ResourceIds.ViewIds.alert_popup_bullet)

            mView.setOnClickListener(this)
        }

        override fun onClick(v: View) {

        }
    }

    /**
     * The new list is stored by reference rather than copied. notifyDataSetChanged then rebinds
     * all rows, because no per-item change information is available.
     */
    fun setAllergies(newAllergy : MutableList<Allergy>){
        allergies = newAllergy
        notifyDataSetChanged()
    }
}
