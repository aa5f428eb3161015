/*
 * Shows one care plan as two tabs, details and goals, over a NonScrollableViewPager whose pages
 * come from a string-array of labels. onCreateView finds each required view by ID and builds the
 * binding. onViewCreated then creates the pages, gets the view model shared through the host
 * activity, and reads the plan from it to set the goal count and the action bar title. The
 * selected tab is kept in ResourceConstants.sectionTitle, which lives outside the fragment; it is
 * saved into the bundle, read back from it, and reapplied on view creation and on resume. The
 * activity's FAB is shown on resume and hidden when the view or the fragment is destroyed.
 */
package com.beltalia.emismobile.carerecord.careplan.detail

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.binding.CarePlanPagerBinding
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanPagerAdapter
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanPagerAdapter.CarePlanPageItem
import com.beltalia.emismobile.carerecord.careplan.model.CarePlanModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.common.util.NonScrollableViewPager
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.framework.components.Action
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.AppUtils.setActionBarTitle
import com.beltalia.emismobile.framework.util.AppUtils.toValidString
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.ResourceConstants
import com.google.gson.reflect.TypeToken

class CarePlanFragment:  Fragment(), View.OnClickListener, Action {
    companion object Factory {
        /**
         * The flag travels in the arguments bundle under "isFromPending", so it is still there
         * when the system recreates the fragment; onViewCreated reads it back.
         */
        fun newInstance( isFromPending: Boolean): CarePlanFragment {
            val fragment = CarePlanFragment()
            val args = Bundle()
            args.putBoolean("isFromPending" , isFromPending)
            fragment.arguments = args
            return fragment
        }
    }
    private var isFromPending: Boolean = false
    private lateinit var careRecordActivity: CareRecordActivity
    private lateinit var sharedViewModel: CarePlanViewModel
    private var carePlan: CarePlanBase? = null
    private lateinit var binding: CarePlanPagerBinding
    private lateinit var carePlanPager: NonScrollableViewPager

    private lateinit var navigationItems: MutableList<CarePlanPageItem>

    private var selectedView: View?=null
    private var selectedTabLabel: TextView?=null


    private var detailsTabView: View?=null
    private var detailsTabLabel: TextView?=null

    private var goalsTabView: View?=null
    private lateinit var goalsTabLabel: TextView
    private lateinit var detailsTabContainer: LinearLayout
    private lateinit var goalsTabContainer: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(CareRecordResources.LayoutIds.fragmentCarePlanPager, container, false)

        val pagerId = CareRecordResources.ViewIds.carePlanPager
        // Each lookup throws an NPE naming the missing resource, so a layout without a required
        // view fails here and not later on a null.
        val pagerView = view.findViewById<NonScrollableViewPager>(pagerId) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(pagerId))
        val tabsContainerId = CareRecordResources.ViewIds.tabsContainer
        val tabsContainerView = view.findViewById<LinearLayout>(tabsContainerId) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(tabsContainerId))
        val detailsContainerId = CareRecordResources.ViewIds.tabCarePlanDetailsContainer
        val detailsContainerView = view.findViewById<LinearLayout>(detailsContainerId) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(detailsContainerId))
        val goalsContainerId = CareRecordResources.ViewIds.tabCarePlanGoalsContainer
        val goalsContainerView = view.findViewById<LinearLayout>(goalsContainerId) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(goalsContainerId))
        val detailsLabelId = CareRecordResources.ViewIds.detailsTabLabel
        val detailsLabelView = view.findViewById<EmisTextView>(detailsLabelId) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(detailsLabelId))
        val detailsTabId = CareRecordResources.ViewIds.detailsTabView
        val detailsTabViewFound = view.findViewById<View>(detailsTabId) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(detailsTabId))
        val goalsLabelId = CareRecordResources.ViewIds.tvTabCarePlanGoals
        val goalsLabelView = view.findViewById<EmisTextView>(goalsLabelId) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(goalsLabelId))
        val goalsTabId = CareRecordResources.ViewIds.goalsTabView
        val goalsTabViewFound = view.findViewById<View>(goalsTabId) ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(goalsTabId))

        // The layout root must be a LinearLayout; any other root type makes this cast throw
        // ClassCastException.
        binding = CarePlanPagerBinding(view as LinearLayout, pagerView, tabsContainerView, detailsContainerView, goalsContainerView, detailsLabelView, detailsTabViewFound, goalsLabelView, goalsTabViewFound)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (arguments)?.let{
            isFromPending = it.getBoolean("isFromPending")

        }
        /**
         * Instantiate menu items
         */


        var menuLabels = mutableListOf<String>()
        // Pages follow the array order. A label equal to the goals string gets a goals page, and
        // every other label gets a detail page. For example, an array holding the details label
        // and then the goals label yields a detail page at index 0 and a goals page at index 1.
        menuLabels =  resources.getStringArray(CareRecordResources.ArrayIds.carePlanMenuLabels).toMutableList()
        navigationItems = mutableListOf()


        menuLabels.forEach { label ->
            val destinationFragment = when (label) {
                resources.getString(CareRecordResources.Strings.carePlanGoals) -> CarePlanGoalsFragment.newInstance( false)
                else ->{
                    CarePlanDetailFragment()
                }
            }
            // selectTab later finds a page by comparing a title with this label, so a tab title
            // must match its array label exactly to move the pager.
            navigationItems.add(CarePlanPageItem(label, destinationFragment))
        }

        /**
         * Instantiate interactable view.
         */
        carePlanPager = binding.carePlanPager
        detailsTabView = binding.detailsTabView
        goalsTabView = binding.goalsTabView
        detailsTabLabel = binding.detailsTabLabel
        goalsTabLabel = binding.tvTabCarePlanGoals
        detailsTabContainer = binding.tabCarePlanDetailsContainer
        goalsTabContainer = binding.tabCarePlanGoalsContainer
        detailsTabContainer.setOnClickListener(this)
        goalsTabContainer.setOnClickListener(this)
        // The details tab starts out as the selected one, so the first selectTab call hides its
        // indicator and resets its label style.
        selectedView = detailsTabView
        selectedTabLabel = detailsTabLabel

        // careRecordActivity is lateinit and is set in onAttach, which must run before this point.
        val mAdapter = CarePlanPagerAdapter( childFragmentManager, navigationItems, careRecordActivity)
        carePlanPager.adapter = mAdapter
        // The posted call runs later on the UI thread, after this method has finished, including
        // restoreSelectedTab. So the session's goals-by-default setting is applied last.
        carePlanPager.post {
            selectGoalsTabIfPermitted()
        }
        sharedViewModel  = ViewModelProvider(careRecordActivity)[CarePlanViewModel::class.java]
        if(isFromPending){
            val item = sharedViewModel.localEndCarePlan
            // A model is published only when parsing yields a non-null CarePlanBase; otherwise the
            // state is left as it was.
            val carePlanBase = JsonUtils.fromJson<CarePlanBase>(item?.localEndCarePlanJson,  object: TypeToken<CarePlanBase>() {}.type)
            if (carePlanBase != null) {
                val carePlanModel = CarePlanModel(careRecordActivity.slotId, carePlanBase)
                sharedViewModel.publishState(carePlanModel)

            }
        }

        // If the state holds no value, carePlan stays null, the goal count shows 0 and the action
        // bar title is null.
        carePlan = sharedViewModel.carePlanState.value?.carePlanBase

        // With three goals the label reads as the goals string followed by " ( 3 )"; when there is
        // no plan or no goal list it reads " ( 0 )".
        goalsTabLabel.text = careRecordActivity.getString(CareRecordResources.Strings.carePlanGoals)+" ( " +
                (carePlan?.goals?.size ?: 0)+" )"


        // Only a goals selection is ever saved (see onSaveInstanceState), so this restores the
        // goals tab after recreation, and restoreSelectedTab below acts on it.
        savedInstanceState?.let { savedInstance ->
            ResourceConstants.sectionTitle = savedInstance.getString("selected_tab").toValidString()
        }

        AppUtils.setActionBarTitle(careRecordActivity.delegate.supportActionBar, carePlan?.name)
        activity?.invalidateOptionsMenu()

        restoreSelectedTab()
    }

    private fun selectGoalsTabIfPermitted(){
        // A missing user or session counts as false, which leaves the details tab selected.
        val goalsTabAsDefaultSelected = UserSessionCache.user?.session?.showGoalsTabAsDefault ?: false
        if (goalsTabAsDefaultSelected) {
            goalsTabView?.let {
                selectTab(goalsTabLabel, it, resources.getString(CareRecordResources.Strings.carePlanGoals))
                // selectTab has already set the pager by title; this line then overrides that
                // position with ResourceConstants.startIndex.
                carePlanPager.setCurrentItem(ResourceConstants.startIndex)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // If the selected label's text differs from the details string, the goals title is saved;
        // otherwise nothing is saved. The goals label carries a " ( n )" count suffix, so its text
        // never equals the bare goals string.
        if(selectedTabLabel?.text.toString() !=resources.getString(CareRecordResources.Strings.carePlanDetails)){
            outState.putString("selected_tab", resources.getString(CareRecordResources.Strings.carePlanGoals))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a CareRecordActivity, or this cast throws.
        careRecordActivity = context as CareRecordActivity
    }

    override fun onResume() {
        super.onResume()
        // sectionTitle may have changed while the fragment was paused, so the tab is reapplied
        // here as well as in onViewCreated.
        restoreSelectedTab()
        careRecordActivity.setFabHidden(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        careRecordActivity.setFabHidden(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        careRecordActivity.setFabHidden(true)
    }


    /**
     * Select tab and display or hide relevant fragment.
     */
    private fun selectTab( tabLabel : TextView,  tabView : View, title: String) {
        // The title is written to the shared sectionTitle first, so a later restore or save sees
        // the new tab.
        ResourceConstants.sectionTitle = title

        selectedView?.visibility = View.GONE



        if (selectedTabLabel != null) {
            // The previous label goes back to the unselected style before the new one is styled,
            // so only one label looks selected at a time.
            AppUtils.setTextAppearanceCompat(activity, selectedTabLabel!!, CareRecordResources.ColorIds.unselectedTab)
        }

        selectedView = tabView
        selectedTabLabel = tabLabel
        tabView.visibility = View.VISIBLE

        AppUtils.setTextAppearanceCompat(activity, tabLabel, CareRecordResources.ColorIds.selectedTab)

        // indexOfFirst returns -1 when no page label equals the title.
        carePlanPager.currentItem = navigationItems.indexOfFirst {
            it.navTitle == title

        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // This branch selects by detailsTabTitle, so the pager only moves if that string
            // matches a label in the menu array.
            CareRecordResources.ViewIds.tabCarePlanDetailsContainer -> {
                if (detailsTabLabel != null && detailsTabView != null) {
                    detailsTabLabel?.let {
                        detailsTabView?.let { tabView ->
                            selectTab(it,
                                tabView, resources.getString(CareRecordResources.Strings.detailsTabTitle))
                        }
                    }
                }
            }
            CareRecordResources.ViewIds.tabCarePlanGoalsContainer -> {
                if (goalsTabLabel != null && detailsTabView != null) {
                    selectTab(goalsTabLabel, goalsTabView!!, resources.getString(CareRecordResources.Strings.carePlanGoals))
                }
            }
        }
    }

    /**
     * Select the tab that was selected prior to orientation change.
     */
    private fun restoreSelectedTab(){
        // Only a non-details title can lead to a change, and selectTabIfGoals acts only on the
        // goals title. Any other value leaves the current tab as it is.
        if(ResourceConstants.sectionTitle != resources.getString(CareRecordResources.Strings.carePlanDetails)){
           selectTabIfGoals(ResourceConstants.sectionTitle)
       }

    }

    /**
     * A null title, or any title other than the goals string, does nothing.
     */
    private fun selectTabIfGoals(title: String?) {

        if(title != null){
            if( title==resources.getString(CareRecordResources.Strings.carePlanGoals)){
                goalsTabView?.let {
                    selectTab(goalsTabLabel, it, resources.getString(CareRecordResources.Strings.carePlanGoals))
                }
            }
        }
    }

    override fun run() {
        // sectionTitle is reset to the details string before leaving, so the next time this screen
        // opens, restoreSelectedTab will not reselect goals.
        ResourceConstants.sectionTitle = careRecordActivity.getString(CareRecordResources.Strings.carePlanDetails)
            // The back stack is popped only while the fragment is attached to its activity.
            if (this@CarePlanFragment.isAdded) {
                careRecordActivity.supportFragmentManager.popBackStack()
            }
    }


}
