/*
 * Shows a goal picker dialog that, once a goal resource is chosen, replaces its search list with a
 * preview of that goal's title, reason, code term, targets and actions. onCreate reads the picker
 * arguments and the goals already on the plan. accept looks up the chosen resource's master
 * definition and either opens the preview or reports a duplicate. onClick handles the preview's
 * back and add buttons and closing the dialog. The chosen resource, its definition and the preview
 * flag live in the view model's state under string keys, so onViewCreated can reopen the preview
 * after the view is rebuilt.
 */
package com.beltalia.emismobile.carerecord.addgoal

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.SummaryRowBinding
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanGoalsFragment
import com.beltalia.emismobile.carerecord.careplan.viewmodel.GoalSelectionViewModel
import com.beltalia.emismobile.carerecord.common.callbacks.OnItemSelectedListener
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.ClinicalTermItemPickerFragment
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.careplan.GoalMasterDefinition
import com.beltalia.emismobile.entities.careplan.MasterAction
import com.beltalia.emismobile.entities.careplan.MasterTarget
import com.beltalia.emismobile.entities.config.CarePlanGoalResource
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode

/**
 * T is the picker's item type; accept acts only on CarePlanGoalResource items and ignores any
 * other item.
 */
class GoalPreviewDialogFragment<T: IDisplayText>: ClinicalTermItemPickerFragment<T>() {

    private var carePlanManager: CareRecordStore? = null
    /**
     * Goals already on the care plan, from the "goalList" argument, which accept compares by title
     * to block duplicates. It is null when the argument is missing, and then every goal is let
     * through.
     */
    private var goals: ArrayList<CarePlanGoals>? = null
    /**
     * Assigned in onViewCreated; showPreview and setSectionVisibility write into it, so they must
     * not run before then.
     */
    private lateinit var carePlanGoalPreviewBinding: SummaryRowBinding
    private lateinit var viewModel: GoalSelectionViewModel
    private var itemSelectedListener: OnItemSelectedListener<T>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        carePlanManager = GsonProvider.create()
        val arg = arguments
        pickerType = arg?.getSerializable("itemPickerType") as ItemPickerType?
        allItemTypes = arg?.getParcelableArrayList("allItemTypes")
        frequentlyUsedItemTypes = arg?.getParcelableArrayList("frequentlyUsedItemTypes")
        // The saved-state factory lets the view model's state survive recreation, which
        // onViewCreated relies on to restore the preview.
        viewModel = ViewModelProvider(this, SavedStateViewModelFactory(requireActivity().application, this))[GoalSelectionViewModel::class.java]
        goals = arg?.getParcelableArrayList("goalList")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On phones the dialog takes the full screen width and the height from
        // AppUtils.getDialogHeight; tablets keep the default dialog size.
        if (!AppUtils.isTablet()) {
            val activity = careRecordActivity
            if (activity != null) {
                val w = activity.resources.displayMetrics.widthPixels
                val h = AppUtils.getDialogHeight(activity)
                dialog?.window?.setLayout(w, h)
            }
        }
        configureHeadings()
        // Must be assigned before the setSectionVisibility or showPreview calls below, which both
        // use this binding.
        carePlanGoalPreviewBinding = clinicalTermItemPickerFragment.careplanGoalPreviewContainer
        clinicalTermItemPickerFragment.previewAddButton.setOnClickListener(this)
        clinicalTermItemPickerFragment.previewBackButton.setOnClickListener(this)

        // A null flag, as on first open, leaves the search list showing.
        val openSummary = viewModel.state.get<Boolean>("goalPreviewVisible")
        if (openSummary != null && openSummary) {
            setSectionVisibility(View.GONE, View.VISIBLE, View.VISIBLE,
                    View.GONE, View.VISIBLE, View.VISIBLE)
            // If the view model has no definition, the sections still switch to preview mode but
            // no content is filled in.
            viewModel.getGoalMasterDefinition()?.let {
                showPreview(it)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.goal_preview_back -> {
                // Clearing the flag stops onViewCreated from reopening the preview after
                // recreation.
                viewModel.state["goalPreviewVisible"] = false
                clinicalTermItemPickerFragment.titleText.text = AppUtils.getStringResource(R.string.select_goal)
                setSectionVisibility(View.VISIBLE, View.GONE, View.GONE,
                        View.VISIBLE, View.GONE, View.GONE)
            }
            R.id.goal_preview_add -> {
                // The dialog is dismissed first, and the parent fragment is read afterwards to
                // deliver the result.
                dismiss()
                val parent = parentFragment
                // With any other parent, the resource is not saved and no goal is passed on.
                if (parent is EditCarePlanGoalsFragment) {
                    val goalResource = viewModel.state.get<CarePlanGoalResource>("goalResource")
                    if (goalResource != null) {
                        carePlanManager?.saveGoalResource(goalResource)
                    }
                    // The parent receives the master definition rather than the picked resource,
                    // so it is cast to a GoalMasterDefinition listener below.
                    itemSelectedListener = parent as OnItemSelectedListener<T>
                    viewModel.getGoalMasterDefinition()?.let {
                        (itemSelectedListener as OnItemSelectedListener<GoalMasterDefinition>?)?.accept(it)
                    }
                }
            }
            R.id.clinical_term_picker_close -> {
                setSearchIcon()
                dismiss()
            }
        }
    }

    /**
     * The parent must be an EditCarePlanGoalsFragment here, as the cast is not checked.
     */
    private fun setSearchIcon() {
        (parentFragment as EditCarePlanGoalsFragment).showFab()
    }

    /**
     * The resource is stored even when no definition is found for its resourceGuid, and in that
     * case the view does not change.
     */
    override fun accept(item: T) {
        if (item is CarePlanGoalResource) {
            val selectedGoal = item
            viewModel.state["goalResource"] = selectedGoal
            val goalDefinition = carePlanManager?.getGoalDefinition(selectedGoal.resourceGuid)
            goalDefinition?.let {
                viewModel.state["goalMasterDefinition"] = it
                // Duplicates are matched by title only. If goals is null, the result is null and
                // the != true test treats it as no match, so the preview opens. For example, with
                // goals titled A and B, picking a definition titled B shows the error dialog
                // instead.
                val goalExists = goals?.any { goal -> goal.title == it.title }
                if (goalExists != true) {
                    clinicalTermItemPickerFragment.titleText.text = AppUtils.getStringResource(R.string.goal_preview)
                    viewModel.state["goalPreviewVisible"] = true
                    setSectionVisibility(View.GONE, View.VISIBLE, View.VISIBLE,
                            View.GONE, View.VISIBLE, View.VISIBLE)
                    showPreview(it)
                } else {
                    // The message uses the title read back through
                    // viewModel.getGoalMasterDefinition(), after "goalMasterDefinition" was set
                    // above.
                    val alertDialogFragment = AlertDialogFragment.Factory.newInstance(
                            AppUtils.getStringResource(R.string.add_goal_error_title),
                            getString(R.string.goal_already_added, viewModel
                                    .getGoalMasterDefinition()?.title),
                            null, null, getString(R.string.ok),
                            RequestCode.REQ_CODE_ADD_GOAL_ERROR_DIALOG.value)
                    alertDialogFragment.show(
                            childFragmentManager, "Care_Plan_Fragment")
                    // Made non-cancelable so the user must press OK, and this fragment receives
                    // the result as its listener.
                    alertDialogFragment.isCancelable = false
                    alertDialogFragment.listener = this
                }
            }
        }
    }

    /**
     * Can be called again for another goal, because each list panel is cleared before its rows are
     * added.
     */
    private fun showPreview(goalDefinition: GoalMasterDefinition) {
        carePlanGoalPreviewBinding.thirdLabel.text = goalDefinition.title
        carePlanGoalPreviewBinding.fourthLabel.text = goalDefinition.reason
        carePlanGoalPreviewBinding.secondLabel.text = goalDefinition.codeTerm
        showTargets(goalDefinition.targets)
        showActions(goalDefinition.actions)
    }

    private fun showTargets(targets: List<MasterTarget?>?) {
        // Clears rows left from an earlier preview, so a new goal's targets are not appended to
        // the old ones.
        if (carePlanGoalPreviewBinding.thirdPanel.childCount > 0) {
            carePlanGoalPreviewBinding.thirdPanel.removeAllViews()
        }
        // A null list leaves the panel empty, and a null entry still gets a row with a blank
        // title.
        targets?.forEach { target ->
            val itemView = inflateItemView(R.layout.goal_preview_item)
            val label = itemView.findViewById<TextView>(R.id.goal_preview_name)
            val image = itemView.findViewById<ImageView>(R.id.goal_preview_icon)
            image.setImageResource(R.drawable.ic_goal_target)
            label.text = target?.title
            // Every row is inflated from the same layout, so a fresh id keeps the rows distinct
            // within the panel.
            itemView.id = View.generateViewId()
            addItemView(carePlanGoalPreviewBinding.thirdPanel, itemView)
        }
    }

    /**
     * Works like showTargets, but for actions, using the fourth panel and the action icon.
     */
    private fun showActions(actions: List<MasterAction?>?) {
        if (carePlanGoalPreviewBinding.fourthPanel.childCount > 0) {
            carePlanGoalPreviewBinding.fourthPanel.removeAllViews()
        }
        actions?.forEach { action ->
            val itemView = inflateItemView(R.layout.goal_preview_item)
            val label = itemView.findViewById<TextView>(R.id.goal_preview_name)
            val image = itemView.findViewById<ImageView>(R.id.goal_preview_icon)
            image.setImageResource(R.drawable.ic_goal_action)
            label.text = action?.title
            itemView.id = View.generateViewId()
            addItemView(carePlanGoalPreviewBinding.fourthPanel, itemView)
        }
    }

    private fun addItemView(layout: LinearLayout, view: View?) {
        view?.let {
            layout.addView(view)
        }
    }

    private fun inflateItemView(resId: Int): View {
        return LayoutInflater.from(careRecordActivity).inflate(resId, null)
    }

    /**
     * Arguments follow the parameter order. Preview mode passes (GONE, VISIBLE, VISIBLE, GONE,
     * VISIBLE, VISIBLE) and search mode the reverse. The first label is hidden in both modes.
     */
    private fun setSectionVisibility(searchVisibility: Int, backButtonVisibility: Int, addButtonVisibility: Int, itemListVisibility: Int, containerVisibility: Int, secondPanelVisibility: Int) {
        clinicalTermItemPickerFragment.searchLayout.visibility = searchVisibility
        clinicalTermItemPickerFragment.previewBackButton.visibility = backButtonVisibility
        clinicalTermItemPickerFragment.previewAddButton.visibility = addButtonVisibility
        clinicalTermItemPickerFragment.itemListLayout.visibility = itemListVisibility
        carePlanGoalPreviewBinding.containerPanel.visibility = containerVisibility
        carePlanGoalPreviewBinding.firstLabel.visibility = View.GONE
        carePlanGoalPreviewBinding.secondPanel.visibility = secondPanelVisibility
    }

    override fun onKeyImeChange(keyCode: Int, event: KeyEvent?) {
        // A back key from the keyboard also restores the parent's floating action button before
        // the base class handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setSearchIcon()
        }
        super.onKeyImeChange(keyCode, event)
    }
}
