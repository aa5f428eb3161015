/*
 * Hosts the tabbed care plan editor: it inflates a pager and tab bar, works out which care plan is
 * being edited, and keeps that plan in a saved-state view model so it survives recreation. The
 * plan comes from a pending local draft passed in the arguments or, failing that, from the
 * activity-wide shared care plan view model. Tab labels are built by a TabLayoutMediator from the
 * plan's status and goal counts. Every user action (menu button, status popup, close via run,
 * draft save or submit) is passed to the pager adapter's current page. binding must be set in
 * onCreateView and careRecordActivity in onAttach before onViewCreated reads them.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.beltalia.emismobile.framework.ResourceIds
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.CarePlanTabViews
import com.beltalia.emismobile.carerecord.careplan.adapter.EditCarePlanPagerAdapter
import com.beltalia.emismobile.carerecord.careplan.model.CarePlanModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.EditCarePlanViewModel
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.LocalCarePlan
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Modifier
import java.util.ArrayList

/**
 * Acts as its own click listener for the menu button, its own popup-menu listener for status
 * choices, and an Action whose run decides between a discard prompt and closing the current page.
 */
class EditCarePlanPagerFragment : Fragment(), View.OnClickListener, PopupMenu.OnMenuItemClickListener, Action {

    private lateinit var binding: CarePlanTabViews

    @JvmField
    var pagerAdapter: EditCarePlanPagerAdapter? = null

    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var editCarePlanViewModel: EditCarePlanViewModel
    private lateinit var carePlanSharedViewModel: CarePlanViewModel

    /**
     * Resolved once in onViewCreated; it drives the title, the status tab label and the branching
     * in onClick.
     */
    private var carePlan: CarePlanBase? = null
    /**
     * Filled from the shared view model's active, draft and ended goal lists when those are
     * non-null.
     */
    private var allGoals: ArrayList<CarePlanGoals>? = null
    private var selectedGoals: ArrayList<CarePlanGoals>? = null
    private var removedGoals: ArrayList<CarePlanGoals>? = null

    companion object {
        /**
         * Stores both values under the keys that onViewCreated reads back; either may be null.
         */
        fun newInstance(
            pendingLocalCarePlan: LocalCarePlan?,
            selectedCarePlanMenuOption: String?
        ): EditCarePlanPagerFragment {
            val fragment = EditCarePlanPagerFragment()
            val args = Bundle().apply {
                putParcelable("pendingLocalCarePlan", pendingLocalCarePlan)
                putString("selectedCarePlanMenuOption", selectedCarePlanMenuOption)
            }
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The root must be a LinearLayout, because it is cast to one when the binding is built.
        val view = layoutInflater.inflate(CareRecordResources.LayoutIds.editCarePlanPager, container, false)

        // Bind the required views; a missing one is reported by its resource name.
        var missingId = CareRecordResources.ViewIds.editCarePlanViewPager
        // missingId is updated before each lookup, so the exception names the first absent view;
        // for example, with the pager present but no tab layout, the message names the tab layout
        // ID.
        val viewPager = view.findViewById<ViewPager2>(missingId)
        if (viewPager != null) {
            missingId = CareRecordResources.ViewIds.editCarePlanTabLayout
            val tabLayout = view.findViewById<TabLayout>(missingId)
            if (tabLayout != null) {
                missingId = CareRecordResources.ViewIds.editCarePlanTitleText
                val titleText = view.findViewById<EmisTextView>(missingId)
                if (titleText != null) {
                    binding = CarePlanTabViews(
                        view as LinearLayout,
                        viewPager,
                        tabLayout,
                        titleText
                    )

                    return binding.rootLayout
                }
            }
        }
        // Reached only when one of the three lookups returns null; the binding is then never set.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Makes the activity rebuild its menu, which leads to onPrepareOptionsMenu adding this
        // screen's menu button.
        careRecordActivity.invalidateOptionsMenu()

        setHasOptionsMenu(true)

        // Throws if the fragment is not attached to an activity at this point.
        val activityContext = activity ?: throw Exception("Invalid Activity")
        // Scoped to the activity, so this view model's state is shared with the other care record
        // screens in that activity.
        carePlanSharedViewModel =
            ViewModelProvider(activityContext).get(CarePlanViewModel::class.java)

        // Load existing pending care plan if one exists and there isn't one set.
        editCarePlanViewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(careRecordActivity.application, this)
        ).get(EditCarePlanViewModel::class.java)
        // The arguments only seed the saved state when it is empty, so after recreation the
        // restored draft wins over the original arguments.
        if (editCarePlanViewModel.getPendingLocalCarePlan() == null) {
            arguments?.getParcelable<LocalCarePlan>("pendingLocalCarePlan")?.let {
                editCarePlanViewModel.state.set("pendingLocalCarePlan", it)
            }
        }

        // An empty option string is ignored, which leaves any option already held in saved state.
        arguments?.getString("selectedCarePlanMenuOption")?.let { menuOption ->
            if (menuOption.isNotEmpty()) {
                editCarePlanViewModel.state.set("selectedCarePlanMenuOption", menuOption)
            }
        }

        // Gson returns null for null JSON, so when there is no pending draft the elvis falls back
        // to the shared view model's current plan; static fields are skipped when parsing.
        carePlan = GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create().fromJson<CarePlanBase>(
            editCarePlanViewModel.getPendingLocalCarePlan()?.localEditCarePlanJson,
            object : TypeToken<CarePlanBase>() {}.type
        )
            ?: carePlanSharedViewModel.carePlanState.value?.carePlanBase

        // The local edit copy is seeded only once, so edits already held in saved state are kept
        // across recreation.
        if (editCarePlanViewModel.getLocalEditCarePlan() == null) {
            editCarePlanViewModel.setLocalEditCarePlan(carePlan)
        }

        // Check for a local version of the care plan.
        if (editCarePlanViewModel.getPendingLocalCarePlan() != null) {
            // Parses the draft JSON again only to read its guid, then looks up the stored plan for
            // this slot and guid; if one is found, it is published so observers of the shared view
            // model see it.
            val localEditPlan = JsonUtils.fromJson<CarePlanBase>(
                editCarePlanViewModel.getPendingLocalCarePlan()?.localEditCarePlanJson,
                object : TypeToken<CarePlanBase>() {}.type
            )
            localEditPlan.guid?.let { guid ->
                GsonProvider.create().getCarePlan(careRecordActivity.slotId, guid)
                    ?.let { localCarePlan ->
                        carePlanSharedViewModel.publishState(
                            CarePlanModel(
                                careRecordActivity.slotId,
                                localCarePlan
                            )
                        )
                    }
            }
        }

        // The title is also kept in saved state under "carePlanTitle".
        carePlan?.let {
            editCarePlanViewModel.state.set("carePlanTitle", it.name)
            binding.titleText.text = it.name
        }

        carePlanSharedViewModel.activeGoals?.let { carePlanGoals ->
            allGoals = carePlanGoals as ArrayList<CarePlanGoals>
        }

        carePlanSharedViewModel.draftGoals?.let { carePlanGoals ->
            selectedGoals = carePlanGoals as ArrayList<CarePlanGoals>
        }

        carePlanSharedViewModel.endedGoals?.let { carePlanGoals ->
            removedGoals = carePlanGoals as ArrayList<CarePlanGoals>
        }

        // Created after carePlan and the goal lists are set, because the tab labels read them when
        // the mediator configures each tab.
        pagerAdapter = EditCarePlanPagerAdapter(
            this@EditCarePlanPagerFragment,
            ResourceConstants.carePlanTabCount()
        )
        binding.viewPager.adapter = pagerAdapter
        // Must come after the adapter is assigned, since TabLayoutMediator.attach throws if the
        // ViewPager2 has no adapter.
        setupTabs()


        // Picks the action bar title from the selected menu option; a null or unrecognised option
        // gives an empty title.
        val message = when (editCarePlanViewModel.getSelectedCarePlanMenuOption()) {
            ResourceConstants.newCarePlanOption() -> resources.getString(
                CareRecordResources.Strings.newCarePlanTitle
            )
            ResourceConstants.editCarePlanOption() -> resources.getString(
                CareRecordResources.Strings.editCarePlanTitle
            )
            ResourceConstants.activateCarePlanOption() -> resources.getString(
                CareRecordResources.Strings.activateCarePlan
            )
            ResourceConstants.reviewCarePlanOption() -> resources.getString(
                CareRecordResources.Strings.reviewCarePlanTitle
            )
            else -> ""
        }
        AppUtils.setActionBarTitle(
            careRecordActivity.supportActionBar,
            message
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException unless the host is a CareRecordActivity; the reference is
        // needed by onViewCreated, which runs later.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Adds the care plan menu button on every menu preparation, with this fragment handling its
     * clicks.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        AppUtils.addMenuButton(
            menu,
            this@EditCarePlanPagerFragment,
            resources.getString(
                CareRecordResources.Strings.carePlanMenuTitle
            )
        )
    }

    /**
     * Only the menu action button is handled, and nothing happens if carePlan or the selected
     * option is null. For a plan that is not newly created, any of the four branches sends
     * performAction(null) straight to the current page. The status popup appears only when the
     * status equals the editable status, the plan's action is not the activate option, and the
     * selected option is the activate option. For a newly created plan the popup always appears.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            ResourceIds.ViewIds.menuAction -> {
                carePlan?.let { carePlan ->
                    editCarePlanViewModel.getSelectedCarePlanMenuOption()?.let { action ->
                        if (!carePlan.isNewCarePlanCreated) {
                            when {
                                carePlan.status == null -> {
                                    performAction(null)
                                    return
                                }
                                carePlan.status != careRecordActivity.getString(
                                    CareRecordResources.Strings.editableCarePlanStatus
                                ) -> {
                                    performAction(null)
                                    return
                                }
                                (carePlan.action != null && carePlan.action == ResourceConstants.activateCarePlanOption()) -> {
                                    performAction(null)
                                    return
                                }
                                action != ResourceConstants.activateCarePlanOption() -> {
                                    performAction(null)
                                    return
                                }
                                else -> {
                                }
                            }
                        }
                        // Anchored to the clicked view; item clicks come back to onMenuItemClick.
                        PopupMenu(activity as Context, v).apply {
                            menuInflater.inflate(CareRecordResources.Menus.carePlanStatusMenu, menu)
                            setOnMenuItemClickListener(this@EditCarePlanPagerFragment)
                        }.run {
                            show()
                        }
                    }
                }
            }
        }


    }

    /**
     * && binds tighter than ||, so the discard dialog appears when the current page reports
     * hasChanges, or when it reports isEdited and the view model has unsaved changes; otherwise
     * the page closes. The dialog is shown on the page's child fragment manager with the discard
     * request code.
     */
    override fun run() {
        if (pagerAdapter?.currentFragment()
                ?.hasChanges() == true || pagerAdapter?.currentFragment()?.isEdited() == true
            && editCarePlanViewModel.hasUnsavedChanges() == true) {
            pagerAdapter?.currentFragment()?.let { fragment ->
                AlertDialogFragment.Factory.newInstance(
                    fragment.getString(
                        CareRecordResources.Strings.discardPopupTitle
                    ),
                    fragment.getString(
                        CareRecordResources.Strings.discardPopupMessage
                    ),
                    fragment.resources.getString(
                        CareRecordResources.Strings.discardPopupPositiveButton
                    ),
                    fragment.resources.getString(
                        CareRecordResources.Strings.discardPopupNegativeButton
                    ),
                    fragment.resources.getString(
                        CareRecordResources.Strings.discardPopupNeutralButton
                    ),
                    RequestCode.REQ_CODE_DISCARD.value
                ).show(
                    fragment.childFragmentManager,
                    "DiscardPopup"
                )
            }
        } else {
            pagerAdapter?.currentFragment()?.close()
        }
    }

    /**
     * Maps each of the two status items to its status string for the current page; returns true
     * for every item, so the click is always consumed.
     */
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        when (menuItem?.itemId) {
            CareRecordResources.ViewIds.editableStatusMenuItem -> {
                performAction(careRecordActivity.getString(CareRecordResources.Strings.editableCarePlanStatus))
            }
            CareRecordResources.ViewIds.alternativeStatusMenuItem -> {
                performAction(careRecordActivity.getString(CareRecordResources.Strings.alternativeCarePlanStatus))
            }
        }
        return true
    }

    /**
     * The strategy runs once per tab position. The status tab shows the open-goal count of the
     * local edit copy when the status is the counted status. It shows the pending-goal count when
     * the status is editable or the plan is new. Otherwise its text is left unset. A null status
     * is compared as "".
     */
    fun setupTabs() {
        TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager,
            TabLayoutMediator.TabConfigurationStrategy { carePlanTab, i ->
                when (i) {
                    ResourceConstants.goalsTabIndex() -> {
                        carePlanTab.text =
                            careRecordActivity.getString(CareRecordResources.Strings.goalsTabTitle)
                    }
                    ResourceConstants.statusTabIndex() -> {
                        carePlan?.let { carePlan ->

                            when {
                                (carePlan.status ?: "") == careRecordActivity.getString(
                                    CareRecordResources.Strings.countedCarePlanStatus
                                ) -> {
                                    carePlanTab.text =
                                        "${careRecordActivity.getString(CareRecordResources.Strings.countedStatusTabTitle)} " +
                                            "(${CarePlanViewModel.countOpenGoals(
                                                editCarePlanViewModel.getLocalEditCarePlan()?.goals as MutableList<CarePlanGoals>?
                                            )})"
                                }
                                (carePlan.status ?: "") == careRecordActivity.getString(
                                    CareRecordResources.Strings.editableCarePlanStatus
                                ) || carePlan.isNewCarePlanCreated -> {
                                    carePlanTab.text =
                                        "${careRecordActivity.getString(CareRecordResources.Strings.editableStatusTabTitle)} " +
                                            "(${CarePlanViewModel.countPendingGoals(
                                                editCarePlanViewModel.getLocalEditCarePlan()?.goals as MutableList<CarePlanGoals>?
                                            )})"
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    // Shows the selected-goal list size, so three selected goals give the title
                    // followed by "(3)"; with a null list the label is left unset.
                    ResourceConstants.selectedGoalsTabIndex() -> {
                        selectedGoals?.let {
                            carePlanTab.text =
                                "${careRecordActivity.getString(CareRecordResources.Strings.selectedGoalsTabTitle)} (${it.size})"
                        }
                    }
                    else -> {
                    }
                }
            }
        ).attach()

        // The pager does not save or restore its own page, so after recreation it opens on the
        // first tab.
        binding.viewPager.isSaveEnabled = false
    }

    /**
     * Does nothing when there is no adapter or no current page.
     */
    private fun performAction(action: String?) {

        pagerAdapter?.currentFragment()?.let {
            handleAction(it, action)
        }
    }

    /**
     * A page that refuses the action sends the user to the goals tab instead; a null action means
     * no status change was chosen.
     */
    private fun handleAction(fragment: EditCarePlanPage, action: String?) {
        if (fragment.canPerformAction(action)) {
            fragment.performAction(action, editCarePlanViewModel.getSelectedCarePlanMenuOption())
        } else {
            moveToGoalsTab()
        }
    }

    private fun moveToGoalsTab() {
        // The check avoids setting the same page again when the goals tab is already showing.
        if (binding.viewPager.currentItem != ResourceConstants.goalsTabIndex()) {
            binding.viewPager.currentItem = ResourceConstants.goalsTabIndex()
        }
    }

    /** Called when the care record is left with this editor open: keeps the edits as a draft. */
    fun saveUnsavedChanges() {
        // Submits only when the view model reports unsaved changes.
        if (editCarePlanViewModel.hasUnsavedChanges()) submitCarePlan()
    }

    /**
     * Forces a submit from the current page with no action and no menu action; only the page
     * currently shown submits.
     */
    fun submitCarePlan() {
        pagerAdapter?.currentFragment()?.submit(
            action = null,
            menuAction = null,
            forceSubmit = true
        )
    }
}
