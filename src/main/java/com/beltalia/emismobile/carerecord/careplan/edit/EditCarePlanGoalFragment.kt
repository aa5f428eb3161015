/*
 * Adds a goal to, or edits a goal in, the care plan copy held by the edit pager's view model. On
 * view creation it finds the pager by tag and shares its view model, then fills the title and
 * reason fields from the starting goal. On save it checks that the title is not blank and builds a
 * copy of that goal with the typed text. It adds or replaces that copy in the plan, marks goal
 * items as edited, has the pager submit its current page, and then pops this editor off the back
 * stack.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.UUID

/**
 * Adds a goal to the care plan being edited, or edits the goal chosen in the goals page. The goal
 * is kept in the edited plan held by the edit pager; the plan is saved when it is submitted.
 */
class EditCarePlanGoalFragment : Fragment(), View.OnClickListener {

    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel
    private var titleInput: EditText? = null
    private var reasonInput: EditText? = null
    private var goal: CarePlanGoals? = null
    private var isAdd = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity; any other host throws ClassCastException here.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_edit_care_plan_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pager must already be in the activity's fragment manager, or opening this editor
        // throws.
        val pager = careRecordActivity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit")
            ?: throw IllegalStateException(getString(R.string.invalid_edit_fragment))
        // The pager is both the store owner and the saved-state owner, so this returns the pager's
        // own view model instance, and the goal lands in the pager's edited plan.
        editCarePlanViewModel = ViewModelProvider(pager, SavedStateViewModelFactory(careRecordActivity.application, pager))
            .get(EditCarePlanViewModel::class.java)
        // requireArguments throws unless the fragment was built with newInstance.
        isAdd = requireArguments().getBoolean(KEY_IS_ADD)
        goal = if (isAdd) editCarePlanViewModel.getSelectedGoal() else editCarePlanViewModel.getEditCarePlanGoalModel()
        titleInput = view.findViewById(R.id.edit_care_plan_item_title)
        reasonInput = view.findViewById(R.id.edit_care_plan_item_reason)
        // A goal's own title wins; the stored goal name is used only when the goal or its title is
        // null.
        titleInput?.setText(goal?.title ?: editCarePlanViewModel.getGoalName())
        reasonInput?.setText(goal?.reason ?: editCarePlanViewModel.getGoalDescription())
        view.findViewById<View>(R.id.edit_care_plan_item_save)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (titleInput?.text.isNullOrBlank()) {
            titleInput?.error = getString(R.string.edit_care_plan_title_required)
            return
        }
        // With no starting goal, a blank CarePlanGoals is the base for the copy.
        val edited = (goal ?: CarePlanGoals()).copy(title = titleInput?.text.toString(), reason = reasonInput?.text?.toString())
        if (isAdd) {
            edited.action = ResourceConstants.newLabel
            edited.status = ResourceConstants.draftStatus
            edited.blankGoalId = UUID.randomUUID().toString()
            edited.dateCreated = DateTimeUtils.currentTimestamp()
            // addGoal appends only to an existing goals list, so a missing list is created first.
            if (editCarePlanViewModel.getLocalEditCarePlan()?.goals == null) {
                editCarePlanViewModel.getLocalEditCarePlan()?.goals = arrayListOf()
            }
            editCarePlanViewModel.addGoal(edited)
        } else {
            // An existing action is kept, so a goal added earlier keeps the new label when edited
            // again.
            if (edited.action == null) edited.action = ResourceConstants.editedLabel
            editCarePlanViewModel.replaceGoal(edited)
        }
        // This makes hasUnsavedChanges true, which the pager's back handling checks.
        editCarePlanViewModel.setGoalItemsEdited(true)
        saveUnsavedChanges()
        closeEditor()
    }

    /** Keeps the edited plan as the pending local care plan, as the pager's submit does. */
    fun saveUnsavedChanges() {
        (careRecordActivity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit") as? EditCarePlanPagerFragment)?.submitCarePlan()
    }

    private fun closeEditor() {
        careRecordActivity.hideKeyboard(view)
        careRecordActivity.supportFragmentManager.popBackStack()
    }

    companion object {
        private const val KEY_IS_ADD = "isAdd"

        fun newInstance(isAdd: Boolean) = EditCarePlanGoalFragment().apply {
            arguments = Bundle().apply { putBoolean(KEY_IS_ADD, isAdd) }
        }
    }
}
