/*
 * Edits one target of a care plan goal, or creates a new one, inside the care plan edit flow. When
 * its view is created it finds the edit pager fragment by tag and takes that pager's
 * EditCarePlanViewModel. It then fills the title and reason boxes from the child model's target,
 * if there is one. Save checks for a title, builds the edited target and hands it to the view
 * model with the current goal. It then marks goal items edited, asks the pager to submit the plan,
 * hides the keyboard and pops this fragment. The pager must already be registered under its tag,
 * or view creation throws.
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
import com.beltalia.emismobile.entities.CarePlanTargets
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.UUID

/**
 * Adds a target to a goal of the care plan being edited, or edits the target chosen in the goals
 * page. The goal is the one the goals page stored in the pager's view model.
 */
class CarePlanTargetEditFragment : Fragment(), View.OnClickListener {

    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel
    private var titleInput: EditText? = null
    private var reasonInput: EditText? = null
    private var target: CarePlanTargets? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not a CareRecordActivity; later steps
        // need its fragment manager, application and keyboard helper.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_edit_care_plan_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = careRecordActivity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit")
            ?: throw IllegalStateException(getString(R.string.invalid_edit_fragment))
        // Scoping the model to the pager fragment, not this one, gives this fragment the same
        // instance as any other fragment scoped to that pager, so the edit lands in shared state.
        editCarePlanViewModel = ViewModelProvider(pager, SavedStateViewModelFactory(careRecordActivity.application, pager))
            .get(EditCarePlanViewModel::class.java)
        // A child model with no target means a new target.
        target = editCarePlanViewModel.getEditCarePlanChildModel()?.targets
        // Every later use of these boxes goes through ?., so a missing id leaves the box null and
        // is skipped rather than crashing.
        titleInput = view.findViewById(R.id.edit_care_plan_item_title)
        reasonInput = view.findViewById(R.id.edit_care_plan_item_reason)
        titleInput?.setText(target?.title)
        reasonInput?.setText(target?.reason)
        view.findViewById<View>(R.id.edit_care_plan_item_save)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // A null or blank title sets the error on the field and returns before anything is saved,
        // submitted or closed.
        if (titleInput?.text.isNullOrBlank()) {
            titleInput?.error = getString(R.string.edit_care_plan_title_required)
            return
        }
        // With no existing target, a new CarePlanTargets gets the current timestamp, the new label
        // as action and a random local id. In both cases copy then returns an object carrying the
        // typed title and reason, so the target read from the view model is not itself modified
        // here.
        val edited = (target ?: CarePlanTargets(dateCreated = DateTimeUtils.currentTimestamp()).apply {
            action = ResourceConstants.newLabel
            localTargetId = UUID.randomUUID().toString()
        }).copy(title = titleInput?.text.toString(), reason = reasonInput?.text?.toString())
        // A new target already carries the new label, so only an existing target whose action is
        // still null gets the edited label; one that already has an action keeps it.
        if (edited.action == null) edited.action = ResourceConstants.editedLabel
        // ifEmpty turns an empty added-goal value into null, so updateGoalTarget receives null
        // rather than an empty value.
        editCarePlanViewModel.updateGoalTarget(editCarePlanViewModel.getEditCarePlanGoal(),
            editCarePlanViewModel.getAddCarePlanGoal().ifEmpty { null }, edited)
        editCarePlanViewModel.setGoalItemsEdited(true)
        (careRecordActivity.supportFragmentManager.findFragmentByTag("care_plan_pager_edit") as? EditCarePlanPagerFragment)?.submitCarePlan()
        careRecordActivity.hideKeyboard(view)
        // The fragment manager carries out this pop after the click handler returns, not
        // immediately.
        careRecordActivity.supportFragmentManager.popBackStack()
    }
}
