/*
 * Shows the care plan being edited as an expandable list and routes taps in it to target, action
 * and goal edit screens. Each goal that is not ended becomes a parent row, and its targets
 * followed by its actions become its children. State comes from the parent fragment's
 * EditCarePlanViewModel. loadCarePlan reads the local edit plan, buildGoalList turns it into a
 * title list and a title-keyed map of parent models, and updateAdapter hands both to the adapter.
 * Edit taps store the goal text and the chosen goal, child or action id in that view model before
 * the next screen is shown. When accept receives a GoalMasterDefinition, it appends a goal to the
 * local plan and reruns the same three steps.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.carerecord.binding.EditCpGoalsFragmentBinding
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanGoalAdapter
import com.beltalia.emismobile.carerecord.addgoal.AddGoalMenuDialog
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.common.adapter.EditGoalListener
import com.beltalia.emismobile.carerecord.common.callbacks.OnItemSelectedListener
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.CarePlanTargets
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.careplan.EditGoalChildUIModel
import com.beltalia.emismobile.entities.careplan.EditGoalParentUIModel
import com.beltalia.emismobile.entities.careplan.GoalMasterDefinition
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.UserFeatureFlags
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * Serves three roles: click listener for the add-goal button, EditGoalListener for taps inside
 * list rows, and item-selected listener that takes goal definitions.
 */
class EditCarePlanGoalsFragment : Fragment(), View.OnClickListener, EditGoalListener, OnItemSelectedListener<IDisplayText> {

    private lateinit var editCPGoalsFragmentBinding: EditCpGoalsFragmentBinding
    /**
     * Set in onAttach, which the framework calls before onCreate, so onCreate and all later
     * callbacks can use it.
     */
    private lateinit var careRecordActivity: CareRecordActivity
    lateinit var editCarePlanViewModel: EditCarePlanViewModel
    private lateinit var carePlanSharedViewModel: CarePlanViewModel
    /**
     * Stays null until the view model returns a local edit plan, and loadCarePlan never clears it
     * when none is returned.
     */
    private var carePlan: CarePlanBase? = null
    /**
     * Goal titles in display order, rebuilt from scratch on each buildGoalList call.
     */
    private lateinit var carePlanGoals: ArrayList<String>
    /**
     * Keyed by goal title. If two goals share a title, the title appears twice in the list but the
     * map keeps only the later goal's model.
     */
    private lateinit var editGoalParentUIModelHashMap: HashMap<String, EditGoalParentUIModel>
    /**
     * JvmField exposes this as a plain field. It holds the plan's whole goal list, ended goals
     * included.
     */
    @JvmField
    var goals: ArrayList<CarePlanGoals>? = null
    /**
     * Created on the first updateAdapter call and reused after that.
     */
    private var goalsAdapter: CarePlanGoalAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsHelper.trackScreen(careRecordActivity, "Care Plan Goals Parent Screen")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        editCPGoalsFragmentBinding = EditCpGoalsFragmentBinding.inflate(layoutInflater, container, false)

        return editCPGoalsFragmentBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Under the feature flag the add button is shown and wired to onClick. Otherwise it gets
        // no click listener here.
        if(UserFeatureFlags.isFeature20Enabled()) {
            editCPGoalsFragmentBinding.addGoalFab.visibility = View.VISIBLE
            editCPGoalsFragmentBinding.addGoalFab.setOnClickListener(this)
        }

        // Scoped to the activity, so every fragment that asks for it this way gets the same
        // instance. accept uses it to create goals from definitions.
        carePlanSharedViewModel = activity?.let { ViewModelProvider(it).get(CarePlanViewModel::class.java) } ?: throw Exception("Invalid Activity")

        // Scoped to the parent fragment through a saved-state factory. Throws when this fragment
        // has no parent.
        editCarePlanViewModel = parentFragment?.let {
            ViewModelProvider(it, SavedStateViewModelFactory(careRecordActivity.application, it)).get(EditCarePlanViewModel::class.java)
        } ?: throw Exception(careRecordActivity.resources.getString(R.string.invalid_parent_fragment))
        // Must run after the view model is obtained and before buildGoalList, which reads
        // carePlan.
        loadCarePlan()

        buildGoalList()
        updateAdapter()

        editCPGoalsFragmentBinding.goalsExpandableListView.setGroupIndicator(null)
        editCPGoalsFragmentBinding.goalsExpandableListView.setChildIndicator(null)
        editCPGoalsFragmentBinding.goalsExpandableListView.setChildDivider(ContextCompat.getDrawable(careRecordActivity, R.color.divider))
        editCPGoalsFragmentBinding.goalsExpandableListView.divider = ContextCompat.getDrawable(careRecordActivity, R.color.divider)
        editCPGoalsFragmentBinding.goalsExpandableListView.dividerHeight = ResourceConstants.maxLength

        val params = editCPGoalsFragmentBinding.goalsExpandableListView.layoutParams
        // Fixes the list height at the screen height in pixels, whatever the layout params held
        // before.
        params.height = careRecordActivity.resources.displayMetrics.heightPixels
        editCPGoalsFragmentBinding.goalsExpandableListView.layoutParams = params
        ViewCompat.setNestedScrollingEnabled(editCPGoalsFragmentBinding.goalsExpandableListView, true)
        editCPGoalsFragmentBinding.goalsExpandableListView.requestLayout()

        showFabIfEnabled()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, which brings the add button back after onClick has hidden it.
        careRecordActivity.setFabHidden(false)
        showFabIfEnabled()
    }

    private fun showFabIfEnabled() {
        if (UserFeatureFlags.isFeature20Enabled()) {
            editCPGoalsFragmentBinding.addGoalFab.visibility = View.VISIBLE
        }
    }

    /**
     * When the view model returns null, the previously loaded carePlan is kept.
     */
    private fun loadCarePlan() {
        editCarePlanViewModel.getLocalEditCarePlan()?.let {
            carePlan = it
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        careRecordActivity = context as CareRecordActivity
    }

    private fun buildGoalList() {
        carePlanGoals = ArrayList()
        editGoalParentUIModelHashMap = HashMap()
        // Without a local plan, the list and map stay empty and neither view's visibility changes.
        carePlan?.let {
            // The cast requires goals to be an ArrayList or null.
            goals = it.goals as ArrayList<CarePlanGoals>?
            val isNotEmpty = !(goals.isNullOrEmpty())

            // isNotEmpty counts ended goals too, so a plan whose goals are all ended shows the
            // list view with no rows.
            editCPGoalsFragmentBinding.goalsExpandableListView.visibility = if (isNotEmpty) View.VISIBLE else View.GONE
            editCPGoalsFragmentBinding.noGoalsView.visibility = if (isNotEmpty) View.GONE else View.VISIBLE

            // Ended goals are skipped. For example, three goals where the second has endedStatus
            // yield two parent rows.
            goals?.forEach { goal ->
                if (goal.status != ResourceConstants.endedStatus) {
                    val childList = ArrayList<EditGoalChildUIModel>()
                    val model = EditGoalParentUIModel()
                    model.goals = goal
                    // Targets are added before actions, so each goal's children start with its
                    // targets.
                    addTargetChildren(goal, childList)
                    addActionChildren(goal, childList)
                    model.children = childList
                    val title = goal.title
                    // A goal without a title still gets a model built, but that model is never
                    // shown.
                    title?.let {
                        carePlanGoals.add(it)
                        editGoalParentUIModelHashMap[it] = model
                    }

                }
            }
        }
    }

    /**
     * The first call creates the adapter with the new list and map. Later calls reattach the same
     * adapter and pass it the freshly built list and map through updateGoals.
     */
    private fun updateAdapter() {
        goalsAdapter?.let {
            editCPGoalsFragmentBinding.goalsExpandableListView.setAdapter(it)
            it.updateGoals(carePlanGoals, editGoalParentUIModelHashMap)
        }
                ?: run {
                    goalsAdapter = CarePlanGoalAdapter(careRecordActivity, carePlanGoals, editGoalParentUIModelHashMap, this)
                    editCPGoalsFragmentBinding.goalsExpandableListView.setAdapter(goalsAdapter)
                }
    }

    /**
     * Every branch stores editGoal and addGoal in the view model before opening a screen. An
     * unknown id does nothing.
     */
    override fun onGoalEdited(id: Int, editGoal: String?, addGoal: String?, model: EditGoalChildUIModel?) {
        when (id) {
            // Needs a child model that carries a goal, otherwise nothing happens. Passes false to
            // newInstance, unlike a call with true.
            R.id.edit_goal_btn -> model?.goals?.let { goal ->
                editCarePlanViewModel.setEditCarePlanGoal(editGoal)
                editCarePlanViewModel.setAddCarePlanGoal(addGoal)
                editCarePlanViewModel.setEditCarePlanGoalModel(goal)
                openGoalEdit(false)
            }
            // selected true marks a target child, so the whole child model goes to the target
            // screen. selected false marks an action child, and a null selected does nothing.
            R.id.edit_action_or_target_btn -> model?.let {
                it.selected?.let { selected ->
                    if (selected) {
                        editCarePlanViewModel.setEditCarePlanGoal(editGoal)
                        editCarePlanViewModel.setAddCarePlanGoal(addGoal)
                        editCarePlanViewModel.setEditCarePlanChildModel(model)
                        openTargetEdit()
                    } else {
                        it.actions?.let { childModel ->
                            editCarePlanViewModel.setEditCarePlanGoal(editGoal)
                            editCarePlanViewModel.setAddCarePlanGoal(addGoal)
                            // Uses the action's id when present, else localCarePlanActionId.
                            editCarePlanViewModel.setEditCarePlanActionPosition(if (childModel.id != null) childModel.id else childModel.localCarePlanActionId)
                            openActionEdit()
                        }
                    }
                }
            }
            R.id.btn_add_target -> {
                editCarePlanViewModel.setEditCarePlanGoal(editGoal)
                editCarePlanViewModel.setAddCarePlanGoal(addGoal)
                // A fresh child with selected true and no target is what the target screen
                // receives for a new target.
                val childModel = EditGoalChildUIModel()
                childModel.selected = true
                editCarePlanViewModel.setEditCarePlanChildModel(childModel)
                openTargetEdit()
            }
            R.id.btn_add_action -> {
                editCarePlanViewModel.setEditCarePlanGoal(editGoal)
                editCarePlanViewModel.setAddCarePlanGoal(addGoal)
                // Passes null here, where the edit branch passes an action id.
                editCarePlanViewModel.setEditCarePlanActionPosition(null)

                openActionEdit()
            }
        }
    }

    private fun openTargetEdit() {
        careRecordActivity.showFragment(R.id.fragment_container, CarePlanTargetEditFragment(), "care_plan_target_edit", true)
    }

    fun openGoalEdit(isAdd: Boolean) {
        careRecordActivity.showFragment(R.id.fragment_container, EditCarePlanGoalFragment.newInstance(isAdd), "care_plan_goal_edit", true)
    }

    private fun openActionEdit() {
        careRecordActivity.showFragment(R.id.fragment_container, EditCarePlanActionFragment(), "edit_care_plan_action_fragment", true)
    }


    /**
     * Any selection unhides both buttons, but only a GoalMasterDefinition changes the plan.
     */
    override fun accept(type: IDisplayText) {
        careRecordActivity.setFabHidden(false)
        showFabIfEnabled()
        if (type is GoalMasterDefinition) {
            val goalDefinition = type
            val localEditCarePlan = editCarePlanViewModel.getLocalEditCarePlan()
            // Creates the goal list when the plan has none, so the add below has a list to go
            // into. With no local plan nothing is added, and null is still written back.
            if (localEditCarePlan != null && localEditCarePlan.goals == null) {
                localEditCarePlan.goals = arrayListOf()
            }
            localEditCarePlan?.goals?.add(
                carePlanSharedViewModel.createGoalFromDefinition(goalDefinition)
            )

            // Writes the plan back first, then reloads it into carePlan, rebuilds the list and
            // refreshes the adapter, in that order.
            editCarePlanViewModel.setLocalEditCarePlan(localEditCarePlan)
            loadCarePlan()
            buildGoalList()
            updateAdapter()
            // After the rebuild, the original goal items are marked, and the parent's tabs are
            // rebuilt when the parent is the pager fragment.
            editCarePlanViewModel.markOriginalGoalItemsModifiedAndSaved()
            if (parentFragment is EditCarePlanPagerFragment) {
                (parentFragment as EditCarePlanPagerFragment).setupTabs()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.add_goal_fab -> {
                // Opens the menu only when the activity's findFragment returns the pager. The
                // button stays hidden until onResume, accept or showFab shows it again.
                if (careRecordActivity.findFragment() is EditCarePlanPagerFragment) {
                    editCPGoalsFragmentBinding.addGoalFab.visibility = View.GONE
                    val addGoalMenu = AddGoalMenuDialog.newInstance()
                    careRecordActivity.showDialogFragment(addGoalMenu, "Float_Add")
                }
            }
        }
    }

    /**
     * Public form of showFabIfEnabled for callers outside this class.
     */
    fun showFab() {
        if (UserFeatureFlags.isFeature20Enabled()) editCPGoalsFragmentBinding.addGoalFab.visibility = View.VISIBLE
    }

    companion object {

        /**
         * Copies the goal's patientId onto each target before wrapping it, which changes the
         * target objects in place.
         */
        private fun addTargetChildren(goals: CarePlanGoals, list: ArrayList<EditGoalChildUIModel>) {
            goals.targets?.let {
                for (target in it) {
                    target.patientId = goals.patientId
                    addChild(target, list)
                }
            }
        }

        /**
         * Unlike targets, actions get no patientId copied onto them.
         */
        private fun addActionChildren(goals: CarePlanGoals, list: ArrayList<EditGoalChildUIModel>) {
            goals.actions?.let {
                for (action in it) {
                    addChild(action, list)
                }
            }
        }

        // selected is true for target children and false for action children
        private fun <T> addChild(item: T, list: ArrayList<EditGoalChildUIModel>) {
            // An item of any other type still adds an empty child, with selected, actions and
            // targets all left unset.
            val model = EditGoalChildUIModel()

            if (item is CarePlanActions) {
                model.selected = false
                model.actions = item
            } else if (item is CarePlanTargets) {
                model.selected = true
                model.targets = item
            }
            list.add(model)
        }
    }
}
