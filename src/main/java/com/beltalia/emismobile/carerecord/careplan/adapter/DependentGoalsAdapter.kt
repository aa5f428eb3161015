/*
 * Lists dependent goals with checkboxes and keeps the choices in a GoalSelectionViewModel scoped
 * to the fragment tagged "Add_CarePlan". The adapter must be created while that fragment exists,
 * or construction throws. When a user ticks a box, the goal is added to or removed from the
 * selected list, its position flag is updated, and both are written back to the view model.
 * Tapping a row only reports that goal to the listener and makes it the view model's current goal,
 * without changing the selection.
 */
package com.beltalia.emismobile.carerecord.careplan.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.careplan.viewmodel.GoalSelectionViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.careplan.DependentGoalIdentifier
import com.beltalia.emismobile.entities.careplan.GoalMasterDefinition
import com.google.android.material.checkbox.MaterialCheckBox

class DependentGoalsAdapter(private val dependentGoals: List<DependentGoalIdentifier>,
							private val activity: CareRecordActivity?,
							val listener: DependentGoalsAdapter.DependentGoalsListener)
	: RecyclerView.Adapter<RecyclerView.ViewHolder>()
{

	/**
	 * Throws if the activity is null or has no fragment with that tag; with a null activity the
	 * exception message is also null.
	 */
	private val viewModel: GoalSelectionViewModel = activity?.supportFragmentManager?.findFragmentByTag("Add_CarePlan")?.run {
		ViewModelProvider(this).get(GoalSelectionViewModel::class.java)
	} ?: throw Exception(activity?.getString(R.string.error_add_care_plan_not_found))

	/**
	 * One flag per dependent goal, indexed by adapter position; a new all-false array is used when
	 * the view model has none saved.
	 */
	private val checkedStates =  viewModel.getGoalItemChecked() ?: BooleanArray(dependentGoals.size)

	private val selectedGoals = viewModel.getSelectedGoalMasterDefinitions() ?: ArrayList()


	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
	{
		val dependentGoalHolder = holder as GoalViewHolder
		dependentGoalHolder.goal = dependentGoals[position]
		dependentGoalHolder.goalNameView.text = dependentGoals[position]?.goalMasterDefinition?.title

		// Restores the saved tick for this position; when the view model has no array yet, the
		// checkbox is left as it was.
		viewModel.getGoalItemChecked()?.let {
			 dependentGoalHolder.checkBox.isChecked = it[position]
		}

	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
	{
		val dependentGoalView = LayoutInflater.from(parent.context).inflate(R.layout.item_cp_dependent_goal, parent, false)
		return GoalViewHolder(dependentGoalView)
	}

	override fun getItemCount(): Int
	{
		return dependentGoals.size
	}

	inner class GoalViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener, CompoundButton.OnCheckedChangeListener
	{

		var goal: DependentGoalIdentifier? = null
		lateinit var goalNameView: TextView
		lateinit var checkBox: MaterialCheckBox
		private lateinit var rowContainer: LinearLayout

		init
		{
			checkBox = view.findViewById(R.id.cb_cp_goal_name)
			goalNameView = view.findViewById(R.id.tv_cp_goal_name_value)
			rowContainer = view.findViewById(R.id.ll_cp_goal_list_container)
			rowContainer.setOnClickListener(this)
			checkBox.setOnCheckedChangeListener(this)
		}

		// Reads goalMasterDefinition once so the same value goes to the listener and the view
		// model.
		override fun onClick(view: View?)
		{
			when(view?.id)
			{
				R.id.ll_cp_goal_list_container ->
				{
					goal?.let {
						val goalMasterDefinition = it.goalMasterDefinition //save reference to instance, goal may be null above
						listener.onGoalsSelected(goalMasterDefinition, selectedGoals)
						viewModel.setGoalMasterDefinition(goalMasterDefinition)
					}
				}
			}
		}

		override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean)
		{
			// Setting isChecked in onBindViewHolder also triggers this callback; the pressed check
			// makes sure only a user's tap changes the selection.
			if (checkBox.isPressed)//verifies the button is a user interaction
			{
				goal?.let {
					val goalMasterDefinition: GoalMasterDefinition = it.goalMasterDefinition!!
					// The list membership is flipped rather than set from isChecked: a goal that
					// is not in the list gets added, and one that is gets removed.
					if (selectedGoals.contains(goalMasterDefinition))
					{
						selectedGoals.remove(goalMasterDefinition)
					}
					else
					{
						selectedGoals.add(goalMasterDefinition)
					}
					// The listener is told only when a box is ticked; unticking just records
					// false.
					if (isChecked)//if the checkbox has just been selected/checked
					{
						listener.onGoalsSelected(goalMasterDefinition, selectedGoals)
						checkedStates[adapterPosition] = true
						viewModel.setGoalMasterDefinition(goalMasterDefinition)
					}
					else
					{
						checkedStates[adapterPosition] = false
					}
					// Both values are saved after every change, so a later adapter built from the
					// view model starts with the same ticks and selection.
					viewModel.setGoalItemChecked(checkedStates)
					viewModel.setSelectedGoalMasterDefinitions(selectedGoals)
				}
			}
		}
	}

	/**
	 * Receives the goal that was just ticked or tapped, along with the current list of selected
	 * goals.
	 */
	interface DependentGoalsListener
	{
		fun onGoalsSelected(goalMasterDefinition: GoalMasterDefinition?, selectedGoals:List<GoalMasterDefinition>)
	}
}
