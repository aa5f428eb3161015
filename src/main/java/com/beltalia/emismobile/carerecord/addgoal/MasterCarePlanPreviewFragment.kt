/*
 * Lets the user pick a master care plan resource, previews its name, dependent goals and one
 * chosen goal's targets and actions, and on the menu action turns the resource's master definition
 * into a new CarePlanBase. The selected resource, its looked-up definition and the chosen goal
 * definitions are held in fields, and every change of resource goes through refreshPreview to
 * rebuild the views. The picked resource and goal selection are kept in the fragment-scoped
 * GoalSelectionViewModel so onViewCreated can restore them after recreation. On confirm, the built
 * plan is published to the activity-scoped CarePlanViewModel, the back stack is popped and the
 * edit pager fragment is added. onAttach must run before onCreate, and onViewCreated must set both
 * view models before any refresh.
 */
package com.beltalia.emismobile.carerecord.addgoal

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.carerecord.CareRecordResources.DrawableIds
import com.beltalia.emismobile.carerecord.CareRecordResources.LayoutIds
import com.beltalia.emismobile.carerecord.CareRecordResources.Strings
import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds
import com.beltalia.emismobile.carerecord.binding.PreviewBinding
import com.beltalia.emismobile.carerecord.careplan.adapter.DependentGoalsAdapter
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanPagerFragment
import com.beltalia.emismobile.carerecord.careplan.model.CarePlanModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.GoalSelectionViewModel
import com.beltalia.emismobile.carerecord.common.callbacks.Consumer
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.dialog.ItemPickerDialog
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanContributingServices
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.CarePlanResourceDefinition
import com.beltalia.emismobile.entities.CarePlanResources
import com.beltalia.emismobile.entities.IDisplayText
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.careplan.GoalMasterDefinition
import com.beltalia.emismobile.entities.careplan.MasterAction
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.UUID

class MasterCarePlanPreviewFragment : Fragment(), View.OnClickListener,
    DependentGoalsAdapter.DependentGoalsListener, Consumer<Any?> {
    /**
     * Replaced by a new adapter each time updateDependentGoals finds dependent goals, and left as
     * it was when none are found.
     */
    private var dependentGoalsAdapter: DependentGoalsAdapter? = null
    private lateinit var binding: PreviewBinding
    private lateinit var carePlanSharedViewModel: CarePlanViewModel
    private lateinit var masterCarePlanPreviewViewModel: GoalSelectionViewModel
    /**
     * Assigned only in the menu-action branch of onClick, so buildGoals, which writes to it, must
     * run after that assignment.
     */
    private lateinit var carePlanBase: CarePlanBase
    private var carePlanManager: CareRecordStore? = null
    /**
     * Both picker lists are filled once in onCreate from the store and stay null if the store or
     * its query returns null.
     */
    private var resourcesList: ArrayList<CarePlanResources>? = null
    private var pickerResourcesList: ArrayList<CarePlanResources>? = null
    /**
     * The currently selected resource, taken from saved state first, then from the fragment
     * arguments, or replaced by a pick in accept.
     */
    private var carePlanResources: CarePlanResources? = null
    /**
     * Derived from carePlanResources by loadResourceDefinition and read by updateDependentGoals
     * and by the menu action.
     */
    private var carePlanResourceDefinition: CarePlanResourceDefinition? = null
    /**
     * Set by onGoalsSelected, cleared when a new resource is picked, and turned into CarePlanGoals
     * by buildGoals.
     */
    private var selectedGoalDefinitions: List<GoalMasterDefinition>? = null
    private lateinit var careRecordActivity: CareRecordActivity

    /**
     * Receives the picker's choice. Only a CarePlanResources pick changes anything; other values
     * fall through the type check.
     */
    override fun accept(item: Any?) {
        val itemPicked = item as IDisplayText?

        if (itemPicked is CarePlanResources){
            // The pick is stored under the key that onViewCreated reads back, and the goal
            // selection is reset because those goals came from the previous resource.
            masterCarePlanPreviewViewModel.state.set("selectedCarePlanResources", itemPicked)
            masterCarePlanPreviewViewModel.setGoalItemChecked(null)
            masterCarePlanPreviewViewModel.setSelectedGoalMasterDefinitions(null)
            masterCarePlanPreviewViewModel.setGoalMasterDefinition(null)
            selectedGoalDefinitions = null
            carePlanResources = itemPicked
            refreshPreview()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        carePlanManager = GsonProvider.create()
        // filterNotNullTo copies only the non-null entries into a new ArrayList.
        resourcesList = carePlanManager?.getAllCarePlanResources()?.filterNotNullTo(ArrayList())
        pickerResourcesList = carePlanManager?.getCarePlanResources()?.filterNotNullTo(ArrayList())
        // careRecordActivity is already set because onAttach runs before onCreate.
        careRecordActivity.invalidateOptionsMenu()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = layoutInflater.inflate(
            LayoutIds.fragment_master_care_plan_preview,
            viewGroup,
            false
        )
        binding = PreviewBinding.bind(view)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppUtils.setActionBarTitle(
            careRecordActivity.supportActionBar,
            resources.getString(Strings.master_care_plan_preview_title)
        )
        // Scoped to the activity, so the CarePlanModel published in onClick lives on after this
        // fragment is popped.
        carePlanSharedViewModel = ViewModelProvider(careRecordActivity).get(
            CarePlanViewModel::class.java
        )
        // Scoped to this fragment with a saved-state factory, so its state map survives recreation
        // of the fragment.
        masterCarePlanPreviewViewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(
                careRecordActivity.application,
                this
            )
        )[GoalSelectionViewModel::class.java]
        // Saved state wins over the arguments, so a resource picked in the dialog is not replaced
        // by the original argument after recreation.
        carePlanResources =
            masterCarePlanPreviewViewModel.state["selectedCarePlanResources"]
        if (carePlanResources == null) carePlanResources =
            arguments?.getParcelable("carePlanResources")
        // Must follow the view model setup above, because loadResourceDefinition calls
        // carePlanSharedViewModel.
        refreshPreview()

        val goalMasterDefinition =
            masterCarePlanPreviewViewModel.getGoalMasterDefinition()
        val selectedGoals =
            masterCarePlanPreviewViewModel.getSelectedGoalMasterDefinitions()
        // Restores the goal preview only when both the shown goal and the selection list were kept
        // in the view model.
        if (goalMasterDefinition != null && selectedGoals != null) onGoalsSelected(
            goalMasterDefinition,
            selectedGoals
        )
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Registers this fragment as the action's listener, so a tap reaches onClick with the
        // menuAction id.
        AppUtils.setupMenuAction(menu, this, resources.getString(Strings.master_care_plan_preview_action))
    }

    override fun onResume() {
        super.onResume()
        careRecordActivity.setFabHidden(false)
    }

    private fun refreshPreview() {
        // The definition has to be loaded first, because bindViews reads it through
        // updateDependentGoals.
        loadResourceDefinition()
        bindViews()
    }

    private fun loadResourceDefinition() {
        // When there is no resource or no resource guid, the previous definition is cleared.
        carePlanResourceDefinition = if (carePlanResources != null && carePlanResources!!.resourceGuid != null)
            carePlanSharedViewModel.findResourceDefinition(carePlanResources!!.resourceGuid) else null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity; the cast throws for any other host.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onClick(view: View?) {
        if (view == null) return
        val viewId = view.id
        if (viewId == ViewIds.add_goal_button) {
            // The picker is opened for MasterCarePlans with both resource lists, and its result
            // comes back through accept because the listener is this fragment.
            val itemPickerDialog = ItemPickerDialog.newTemplateInstance(
                resourcesList, pickerResourcesList, ItemPickerType.MasterCarePlans,
                null
            )
            itemPickerDialog.listener = this
            itemPickerDialog.show(parentFragmentManager, "MasterCareplanTemplate")
        } else if (viewId == ResourceIds.ViewIds.menuAction) {
            // The selected resource is saved even when no master definition exists; in that case
            // this save is the click's only effect.
            carePlanResources?.let { carePlanManager?.saveCarePlanResource(it) }
            val master = carePlanResourceDefinition?.carePlanMasterDefinition

            if (master != null) {
                carePlanBase = CarePlanBase()
                carePlanBase.newCarePlanCreated = true
                // A fresh random guid is created on each confirm, so confirming twice would build
                // two distinct plans.
                carePlanBase.guid = UUID.randomUUID().toString()
                carePlanBase.patientId = careRecordActivity.slotId.toLong()
                carePlanBase.reason = master.reason
                carePlanBase.name = master.name
                carePlanBase.code = master.code
                carePlanBase.term = master.codeTerm
                carePlanBase.responsibleServiceGuid = master.responsibleService?.guid
                carePlanBase.responsibleServiceName = master.responsibleService?.displayName
                // Each null link in these safe-call chains leaves the field null instead of
                // throwing.
                carePlanBase.responsibleTeamId = master.responsibleTeam?.teamId?.toLong()
                carePlanBase.responsibleTeamName = master.responsibleTeam?.displayName
                carePlanBase.namedClinicianName = master.namedClinician?.displayName
                carePlanBase.namedClinicianUserInRoleId =
                    master.namedClinician?.userInRoleId?.toString()
                carePlanBase.namedClinicianUserInRoleGuid = master.namedClinician?.userInRoleGuid
                carePlanBase.namedPerson = master.namedPerson
                carePlanBase.resourceOrNotes = master.resourceNotes
                carePlanBase.carePlanMasterGuid = carePlanResources?.resourceGuid
                carePlanBase.createdByUserInRoleId = UserSessionCache.getUser()?.userInRoleId?.toLong()
                // The time part is the literal 00:00:00, so only the current date varies in the
                // stored value.
                carePlanBase.dateCreated = DateTimeUtils.formatCurrentDate("yyyy-MM-dd'T'00:00:00");
                // Set only when an organisation id exists; otherwise the field keeps whatever
                // CarePlanBase holds by default.
                master.responsibleService?.organisationId?.let { carePlanBase.responsibleServiceId = it.toString()}
                val services = ArrayList<CarePlanContributingServices>()
                // A null entry still adds a CarePlanContributingServices, with a null name and a
                // null id.
                master.contributingServices?.forEach { service ->
                    val contributingServices = CarePlanContributingServices()
                    contributingServices.serviceName = service?.displayName
                    contributingServices.serviceId = service?.organisationId?.toLong()
                    services.add(contributingServices)
                }
                carePlanBase.contributingServices = services

                // Goals are added before publishing so the published model already carries them.
                buildGoals()
                carePlanSharedViewModel.publishState(
                    CarePlanModel(
                        careRecordActivity.slotId,
                        carePlanBase
                    )
                )

                // popBackStack is asynchronous; the pager is then added under the tag
                // care_plan_pager_edit in the same container.
                careRecordActivity.supportFragmentManager.popBackStack()

                careRecordActivity.addFragment(
                    ViewIds.fragment_container, EditCarePlanPagerFragment.newInstance(
                        null,
                        ResourceConstants.newLabel
                    ), "care_plan_pager_edit",true
                )
            }
        }
    }

    /**
     * A null selection produces an empty goal list, never a null one.
     */
    private fun buildGoals() {
        val goals = ArrayList<CarePlanGoals>()
        selectedGoalDefinitions?.forEach { definition ->
            goals.add(carePlanSharedViewModel.createGoalFromDefinition(definition))
        }
        carePlanBase.goals = goals
    }

    private fun bindViews() {
        // Runs on every refresh, so a goal preview left over from a previous resource is hidden
        // and the dependent goals are rebuilt.
        binding.resourceNameText.text = carePlanResources?.name
        binding.addGoalButton.setOnClickListener(this)
        hideGoalSection()
        updateDependentGoals()
    }

    private fun updateDependentGoals() {
        val dependentGoals = carePlanResourceDefinition?.carePlanMasterDefinition?.dependentGoalIdentifiers
        // A null list and an empty list are treated alike: the container is hidden and the
        // no-dependent-goals message is shown.
        if (dependentGoals != null && dependentGoals.isNotEmpty()) {
            binding.dependentGoalsContainer.visibility = View.VISIBLE
            binding.dependentGoalsMessage.text = resources.getString(Strings.dependent_goals_message)
            // This fragment is the listener, so goal choices in the list come back through
            // onGoalsSelected.
            dependentGoalsAdapter = DependentGoalsAdapter(dependentGoals, careRecordActivity, this)
            binding.dependentGoalsList.adapter = dependentGoalsAdapter
        } else {
            binding.dependentGoalsContainer.visibility = View.GONE
            binding.dependentGoalsMessage.text = resources.getString(Strings.no_dependent_goals_message)
        }
    }

    private fun showGoalPreview(tempGoalMasterDefinition: GoalMasterDefinition?) {
        // A null definition leaves the preview panels exactly as they were.
        if (tempGoalMasterDefinition != null) {
            binding.masterCareplanIncludeGoalContainer.thirdLabel.text = tempGoalMasterDefinition.title
            binding.masterCareplanIncludeGoalContainer.fourthLabel.text = tempGoalMasterDefinition.reason
            binding.masterCareplanIncludeGoalContainer.secondLabel.text = tempGoalMasterDefinition.codeTerm
            val targets = tempGoalMasterDefinition.targets
            // Old target rows are removed first, so selecting goals again does not stack rows from
            // earlier selections.
            if (binding.masterCareplanIncludeGoalContainer.thirdPanel.childCount > 0) binding.masterCareplanIncludeGoalContainer.thirdPanel.removeAllViews()
            if (targets != null) for (target in targets) {
                val targetItemView = inflateItemView(LayoutIds.item_goal_preview)
                val targetLabelText =
                    targetItemView.findViewById<TextView>(ViewIds.goal_preview_name)
                val targetImageView = targetItemView.findViewById<ImageView>(ViewIds.goal_preview_icon)
                targetImageView.setImageResource(DrawableIds.ic_goal_target)
                targetLabelText.text = target?.title
                // Every inflated row carries the same ids from its layout, so new ids are
                // generated to keep the repeated rows from sharing them.
                targetLabelText.id = View.generateViewId()
                targetItemView.id = View.generateViewId()
                addChildView(binding.masterCareplanIncludeGoalContainer.thirdPanel, targetItemView)
            }
            showActions(tempGoalMasterDefinition.actions)
        }
    }

    override fun onGoalsSelected(
        tempGoalMasterDefinition: GoalMasterDefinition?,
        selectedGoalMasterDefinitions: List<GoalMasterDefinition>
    ) {

        // Replaces any earlier selection, then swaps the placeholder label for the goal panel that
        // hideGoalSection hid.
        selectedGoalDefinitions = selectedGoalMasterDefinitions
        binding.masterCareplanIncludeGoalContainer.firstLabel.visibility = View.GONE
        binding.masterCareplanIncludeGoalContainer.secondPanel.visibility = View.VISIBLE
        showGoalPreview(tempGoalMasterDefinition)
    }

    private fun showActions(master: List<MasterAction?>?) {
        // Clears the previous goal's actions, for the same reason as the target panel above.
        if (binding.masterCareplanIncludeGoalContainer.fourthPanel.childCount > 0) binding.masterCareplanIncludeGoalContainer.fourthPanel.removeAllViews()
        if (master != null) for (action in master) {
            val targetItemView = inflateItemView(LayoutIds.item_goal_preview)
            val targetLabelText =
                targetItemView.findViewById<TextView>(ViewIds.goal_preview_name)
            val targetImageView = targetItemView.findViewById<ImageView>(ViewIds.goal_preview_icon)
            targetImageView.setImageResource(DrawableIds.ic_goal_action)
            targetLabelText.text = action?.title
            targetLabelText.id = View.generateViewId()
            targetItemView.id = View.generateViewId()
            addChildView(binding.masterCareplanIncludeGoalContainer.fourthPanel, targetItemView)
        }
    }

    private fun addChildView(panelToAddView: LinearLayout, newItemView: View?) {
        if (newItemView != null) {
            panelToAddView.addView(newItemView)
        }
    }

    private fun inflateItemView(layoutId: Int): View {
        // Inflating with a null parent means the layout's root layout parameters are not applied;
        // addView then gives the row the LinearLayout's defaults.
        return LayoutInflater.from(careRecordActivity).inflate(layoutId, null)
    }

    /**
     * Only the goal panel is hidden here; onGoalsSelected makes it visible again.
     */
    private fun hideGoalSection() {
        binding.masterCareplanIncludeGoalContainer.secondPanel.visibility = View.GONE
    }

    companion object
}
