/*
 * Shows care plans as cards in a GridView, reading rows straight from the mutable carePlans list
 * rather than from the ArrayAdapter's own storage. getView reuses row views by keeping their child
 * views in a CarePlanItemHolder stored in the view's tag. Each bind styles the row by draft status
 * and review date, then sets the edit icon's visibility from a feature flag. A tap on the edit
 * icon is passed to the parent GridView as an item click, so the grid's item-click listener
 * handles both row and icon taps.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.resources.ResourceConstants

class ActiveCarePlansAdapter(context:Context, var carePlans:ArrayList<CarePlanBase>?)
	: ArrayAdapter<ActiveCarePlansAdapter.CarePlanItemHolder>(context, R.layout.care_plan_item)
{
	/**
	 * A null carePlans list counts as empty, so the grid shows no rows.
	 */
	override fun getCount():Int
	{
		return (carePlans?.size ?: 0)
	}

	override fun getView(position: Int, view: View?, parent: ViewGroup): View
	{
		var carePlanView = view
		val careItemHolder: CarePlanItemHolder
		// A null view means there is nothing to recycle, so the row is inflated and its child
		// views are looked up once and cached in the holder.
		if (carePlanView == null)
		{
			val carePlanItemLayout = R.layout.care_plan_item
			carePlanView = android.view.LayoutInflater.from(context).
					   inflate(carePlanItemLayout, null)

			careItemHolder = CarePlanItemHolder()
			careItemHolder.cardView = carePlanView.findViewById(R.id.carePlanBackground)
			careItemHolder.nameView = carePlanView.findViewById(R.id.carePlanName)
			careItemHolder.statusView = carePlanView.findViewById(R.id.status)
			careItemHolder.dateCreatedView = carePlanView.findViewById(R.id.dateCreatedValue)
			careItemHolder.createdByView = carePlanView.findViewById(R.id.createdByUserInRoleDisplayNameValue)
			careItemHolder.reviewDateView = carePlanView.findViewById(R.id.reviewDateValue)
			careItemHolder.overdueView = carePlanView.findViewById(R.id.overdueValue)
			careItemHolder.reviewedView = carePlanView.findViewById(R.id.reviewedValue)
			careItemHolder.ignoredView = carePlanView.findViewById(R.id.ignoredValue)
			careItemHolder.organisationIcon = carePlanView.findViewById(R.id.icSyncedOrganisation)
			careItemHolder.editIcon = carePlanView.findViewById(R.id.active_or_draft_care_plan_more_options)

			carePlanView.tag = careItemHolder
		}
		else
		{
			careItemHolder = carePlanView.tag as CarePlanItemHolder
		}

		// rebound on every call so a recycled view forwards its current position
		careItemHolder.editIcon?.setOnClickListener{v -> forwardItemClick(parent, position, v) }

		// When the entry (or the list) is null, only the edit icon listener and its visibility are
		// updated below; the text and flags from the row's last binding stay as they were.
		val carePlan = carePlans?.get(position)

		if (carePlan != null)
		{

			careItemHolder.nameView?.text = carePlan.name
			careItemHolder.statusView?.text = carePlan.status?.toUpperCase()
			// The timestamp is re-parsed from the pattern yyyy-MM-dd'T'HH:mm:ss into a day,
			// abbreviated month and year string.
			careItemHolder.dateCreatedView?.text = DateTimeUtils.reformatDate(carePlan.dateCreated,
																			  "yyyy-MM-dd'T'HH:mm:ss",
																			  "dd-MMM-yyyy")
			careItemHolder.createdByView?.text = carePlan.createdByUserInRoleDisplayName
			careItemHolder.reviewDateView?.text = DateTimeUtils.reformatDate(carePlan.reviewDate,
																				 "yyyy-MM-dd'T'HH:mm:ss",
																				 "dd-MMM-yyyy")


			// The reviewed and overdue markers are worked out separately from the same review
			// timestamp; a null review date hides both.
			if(carePlan.reviewDate != null && AppUtils.isDateOnlyToday(carePlan.reviewDate, "yyyy-MM-dd'T'HH:mm:ss"))
			{
				careItemHolder.reviewedView?.visibility =  View.VISIBLE
			}
			else
			{
				careItemHolder.reviewedView?.visibility = View.GONE
			}

			if(carePlan.reviewDate != null && AppUtils.isDateTimeInPast(carePlan.reviewDate, "yyyy-MM-dd'T'HH:mm:ss"))
			{
				careItemHolder.overdueView?.visibility =  View.VISIBLE
			}
			else
			{
				careItemHolder.overdueView?.visibility =  View.GONE
			}

			// This block runs after the marker checks on purpose: for a draft whose review date is
			// in the past, overdue is first set VISIBLE and then replaced by INVISIBLE here.
			if(carePlan.status == ResourceConstants.draftStatus)
			{
				careItemHolder.reviewedView?.visibility = View.GONE
				careItemHolder.overdueView?.visibility = View.INVISIBLE
				careItemHolder.ignoredView?.visibility = View.INVISIBLE
				careItemHolder.reviewDateView?.visibility = View.INVISIBLE
				AppUtils.setTextAppearanceCompat(context,
												 careItemHolder.nameView,
												 R.style.DraftCarePlanNameText)
				AppUtils.setTextAppearanceCompat(context,
												 careItemHolder.dateCreatedView,
												 R.style.DraftCarePlanDetailText)
				AppUtils.setTextAppearanceCompat(context,
												 careItemHolder.createdByView,
												 R.style.DraftCarePlanDetailText)
				AppUtils.setTextAppearanceCompat(context,
												 careItemHolder.reviewDateView,
												 R.style.DraftCarePlanDetailText)
				careItemHolder.cardView?.setBackgroundColor(ContextCompat.getColor(context, R.color.draftCarePlanBackground))

			}
			else
			{
				// These are reset to VISIBLE because a recycled row may have been hidden by the
				// draft branch.
				careItemHolder.ignoredView?.visibility = View.VISIBLE
				careItemHolder.reviewDateView?.visibility = View.VISIBLE
				// A recycled draft row still has the draft text styles.
				for (textView in arrayOf(careItemHolder.nameView, careItemHolder.dateCreatedView, careItemHolder.createdByView, careItemHolder.reviewDateView))
				{
					AppUtils.setTextAppearanceCompat(context, textView, R.style.EnabledTextAppearance)
				}
				careItemHolder.cardView?.setBackgroundColor(ContextCompat.getColor(context, R.color.carePlanBackground))
			}

			// The sync icon stays INVISIBLE rather than GONE, so the card layout keeps its space
			// whether or not the plan has organisation ids.
			if(carePlan.organisationIds != null && carePlan.organisationIds!!.isNotEmpty())
			{
				careItemHolder.organisationIcon?.visibility = View.VISIBLE
			}
			else
			{
				careItemHolder.organisationIcon?.visibility = View.INVISIBLE
			}


		}

		if (UserFeatureFlags.isSyncVersionSupported())
		{
			careItemHolder.editIcon?.visibility = View.VISIBLE
		}
		else
		{
			careItemHolder.editIcon?.visibility = View.GONE
		}

		// Never null here, because the view was either passed in or inflated above.
		return carePlanView!!
	}

	/**
	 * Holds nullable references, so every use goes through ?. and a missing id in the layout
	 * leaves that field null.
	 */
	class CarePlanItemHolder
	{
		var cardView: CardView? = null
		var nameView: TextView? = null
		var statusView: TextView? = null
		var dateCreatedView: TextView? = null
		var createdByView: TextView? = null
		var reviewDateView: TextView? = null
		var overdueView: TextView? = null
		var reviewedView: TextView? = null
		var ignoredView: TextView? = null
		var organisationIcon: ImageView? = null
		var editIcon: ImageView? = null
	}

	companion object
	{
		// Requires the adapter to be attached to a GridView, or the cast throws; the click is
		// reported with id 0 at the given position.
		fun forwardItemClick(parent: ViewGroup, position: Int, view: View)
		{
			(parent as GridView).performItemClick(view, position, 0)
		}
	}

}
