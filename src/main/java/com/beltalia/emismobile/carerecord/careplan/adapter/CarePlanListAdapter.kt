package com.beltalia.emismobile.carerecord.careplan.adapter

import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.common.adapter.ViewSelectionListener
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags

class CarePlanListAdapter(var carePlansList: ArrayList<CarePlanBase>,
                          private val careRecordActivity: CareRecordActivity,
                          private val adapterCallbackWithView: ViewSelectionListener): RecyclerView.Adapter<CarePlanListAdapter.CarePlanViewHolder>() {

    /**
     * Binds the care plan at the given position to the views of the row.
     */
    override fun onBindViewHolder(holder: CarePlanViewHolder, position: Int) {
        val carePlanBase: CarePlanBase = carePlansList[position]
        holder.name.setText(carePlanBase.name)
        // The separate reason line appears only on phones and only when a reason is present.
        if(!AppUtils.isTablet() && !TextUtils.isEmpty(carePlanBase.reason)) {
            holder.reason.visibility = View.VISIBLE
        } else {
            holder.reason.visibility = View.GONE
        }
        holder.reason.setText(carePlanBase.reason)
        // Converts the stored timestamp pattern into a day, abbreviated month and year for
        // display.
        holder.endDate.setText(DateTimeUtils.reformatDate(carePlanBase.endDate, "yyyy-MM-dd'T'HH:mm:ss", "dd-MMM-yyyy"))
        holder.endedBy.setText(carePlanBase.updatedByUserDisplayName)

        // Resolve the text of the reason the care plan was ended; the "other" reason uses the free text entered by the user
        var endReason: String? = ""
        // Every matching reason overwrites the result, so the last match wins; with no match or no
        // definition the text stays empty. The "other" check is case-sensitive.
        carePlanBase.carePlanMasterGuid?.let { carePlanMasterGuid ->
            GsonProvider.create().getCarePlanResourceDefinition(carePlanMasterGuid)?.carePlanReasons?.forEach { carePlanReason ->
                val endedCarePlanEntity = carePlanBase.endedCarePlanEntity
                if (endedCarePlanEntity != null && carePlanReason != null && carePlanReason.newReasonId == endedCarePlanEntity.reasonNotMetId) {
                    endReason = if (carePlanReason.description.contains(careRecordActivity.getString(CareRecordResources.Strings.other), false)) {
                        // A null free-text reason shows as an empty description rather than the
                        // reason's own label.
                        endedCarePlanEntity.otherReason ?: ""
                    } else {
                        carePlanReason.description
                    }
                }
            }
        }
        holder.reasonDescription.setText(endReason)

        // The organisation icon sits at the end of the description; the else branch clears it so a
        // reused row does not keep a previous plan's icon.
        if(carePlanBase != null && !carePlanBase.organisationIds.isNullOrEmpty()) {
            holder.reasonDescription.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(careRecordActivity, CareRecordResources.DrawableIds.organisation_icon), null)
        } else {
            holder.reasonDescription.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        // Both branches set visibility so a reused row always reflects the current sync support.
        holder.moreOptions?.let {
            if (UserFeatureFlags.isSyncVersionSupported()) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE;
            }
        }

    }

    /**
     * Creates the new views for the list items, by inflating the specific layout provided in
     * the fragment_ended_care_plans_item layout file
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarePlanViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(CareRecordResources.LayoutIds.fragment_ended_care_plans_item, parent, false)
        return CarePlanViewHolder(view)
    }

    /**
     * returns the size of total number of care plans present.
     */
    override fun getItemCount(): Int {
        return carePlansList.size
    }

    /**
     * Inner class to declare the views on each row in the care plan list page.
     */
    inner class CarePlanViewHolder(val view: View): RecyclerView.ViewHolder(view),View.OnClickListener {
        val name: TextView = view.findViewById(CareRecordResources.ViewIds.ended_care_plan_name)
        val reason: TextView = view.findViewById(CareRecordResources.ViewIds.care_plan_reason)
        val endDate: TextView = view.findViewById(CareRecordResources.ViewIds.ended_date_value)
        val endedBy: TextView = view.findViewById(CareRecordResources.ViewIds.ended_by_person_name)
        val reasonDescription: TextView = view.findViewById(CareRecordResources.ViewIds.ended_reason_description)
        val moreOptions: ImageView = view.findViewById(CareRecordResources.ViewIds.end_care_plan_more_options)

        init {
            //set onClick listener to the single care plan list item
            view.setOnClickListener(this);
            //set onClick listener to the more options icon (three dot) in the ended care plans
            moreOptions.setOnClickListener(this);
        }

        override fun onClick(v: View?) {
            val adapterPosition = adapterPosition
            // NO_POSITION means the row is no longer bound to an item, for example after removal,
            // so the click is dropped.
            if(adapterPosition != RecyclerView.NO_POSITION){
                if (v != null) {
                    // The clicked view is passed on so the listener can tell a row click from a
                    // more-options click.
                    adapterCallbackWithView.onViewItemSelected(v, carePlansList[adapterPosition] as Parcelable)
                }
            }
        }
    }
}
