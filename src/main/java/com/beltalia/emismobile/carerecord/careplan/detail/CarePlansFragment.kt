/*
 * Shows one patient's care plans, with active and draft plans in a grid and ended plans in a
 * recycler list, and offers a per-plan popup menu to view, edit, activate, review, end or delete.
 * Loading is handed to a CarePlanViewModel taken from the host activity, and this fragment is
 * passed along to it. Before opening another screen, the chosen plan is wrapped in a CarePlanModel
 * and published to that shared view model, because the fragments opened next are created without
 * the plan. Confirmation dialogs report back through onResult, keyed by request code. onAttach
 * must set careRecordActivity before onCreate runs, and onCreateView must build carePlansBinding
 * before onViewCreated reads it.
 */
package com.beltalia.emismobile.carerecord.careplan.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.beltalia.emismobile.carerecord.CareRecordResources.LayoutIds
import com.beltalia.emismobile.carerecord.CareRecordResources.Menus
import com.beltalia.emismobile.carerecord.CareRecordResources.Strings
import com.beltalia.emismobile.carerecord.CareRecordResources.StyleIds
import com.beltalia.emismobile.carerecord.CareRecordResources.ViewIds
import com.beltalia.emismobile.carerecord.binding.CarePlansBinding
import com.beltalia.emismobile.carerecord.careplan.adapter.ActiveCarePlansAdapter
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanListAdapter
import com.beltalia.emismobile.carerecord.careplan.edit.DeleteCarePlanFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EditCarePlanPagerFragment
import com.beltalia.emismobile.carerecord.careplan.edit.EndCarePlanDialog
import com.beltalia.emismobile.carerecord.careplan.model.CarePlanModel
import com.beltalia.emismobile.carerecord.careplan.viewmodel.CarePlanViewModel
import com.beltalia.emismobile.carerecord.common.adapter.ViewSelectionListener
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.enums.EndCarePlanEnum
import com.beltalia.emismobile.framework.sync.AlertDialogFragment
import com.beltalia.emismobile.framework.sync.BaseDialogFragment
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.RequestCode
import com.beltalia.emismobile.framework.view.EmisGridView
import com.beltalia.emismobile.framework.view.EmisRecyclerView
import com.beltalia.emismobile.framework.view.EmisTextView
import com.beltalia.emismobile.resources.CustomLinearLayoutManager
import com.beltalia.emismobile.resources.ResourceConstants

/**
 * Acts as the listener for grid item clicks, popup menu choices, item selection in the ended-plan
 * list, and dialog results.
 */
class CarePlansFragment : Fragment(), AdapterView.OnItemClickListener,
        PopupMenu.OnMenuItemClickListener, ViewSelectionListener,
        BaseDialogFragment.DialogResultListener {

    /**
     * Set in onAttach and used from onCreate onward, so it is initialised before any other
     * callback reads it.
     */
    lateinit var careRecordActivity: CareRecordActivity
    lateinit var activeAndDraftCarePlansGridView: EmisGridView
    lateinit var carePlansRecyclerView: RecyclerView
    lateinit var noActiveOrDraftCarePlansTitle: TextView
    lateinit var noEndedCarePlansTitle: TextView
    lateinit var viewAllEndedCarePlansHeader: LinearLayout
    lateinit var activeAndDraftCarePlansTitle: TextView
    lateinit var endedCarePlansTitle: TextView
    /**
     * onItemClick indexes this list by grid position, so it must hold plans in the grid's order;
     * while it is null, a grid click does nothing.
     */
    var activeAndDraftCarePlans: ArrayList<CarePlanBase>? = null
    var endedCarePlans: ArrayList<CarePlanBase>? = null
    var activeCarePlans: ArrayList<CarePlanBase>? = null
    var draftCarePlans: ArrayList<CarePlanBase>? = null
    var carePlanGridAdapter: ActiveCarePlansAdapter? = null
    var carePlanListAdapter: CarePlanListAdapter? = null
    lateinit var carePlansBinding: CarePlansBinding

    /**
     * Stays 0 when the fragment has no arguments or no "patientId" key.
     */
    private var patientId: Int = 0
    private var carePlansViewModel: CarePlanViewModel? = null
    /**
     * Set by both click handlers before the menu is shown; the lock check and every menu action
     * read it.
     */
    private var selectedCarePlan: CarePlanBase? = null
    /**
     * Kept so onMenuItemClick can dismiss the menu that was shown last.
     */
    private var carePlanMenu: PopupMenu? = null

    companion object {
        /**
         * Pairs the patient id with a plan into the model that is published to the view model.
         */
        private fun createCarePlanEvent(patientId: Int, carePlan: CarePlanBase): CarePlanModel {
            return CarePlanModel(patientId, carePlan)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout's root must be a NestedScrollView, because the cast in the binding
        // constructor below throws otherwise.
        val rootView = inflater.inflate(LayoutIds.fragment_care_plans, container, false)
        val activeAndDraftCarePlansGridView = rootView.findRequiredView<EmisGridView>(ViewIds.active_and_draft_care_plans_grid_view)
        val noCarePlansLayout = rootView.findRequiredView<LinearLayout>(ViewIds.no_care_plans_layout)
        val carePlansLayout = rootView.findRequiredView<LinearLayout>(ViewIds.care_plans_layout)
        val carePlanRecyclerViewList = rootView.findRequiredView<EmisRecyclerView>(ViewIds.care_plan_recycler_view_list)
        val noActiveOrDraftedCarePlansTitle = rootView.findRequiredView<EmisTextView>(ViewIds.no_active_or_drafted_care_plans_title)
        val noEndedCarePlansTitle = rootView.findRequiredView<EmisTextView>(ViewIds.no_ended_care_plans_title)
        val tvActiveAndDraftCarePlansTitle = rootView.findRequiredView<EmisTextView>(ViewIds.tv_active_and_draft_care_plans_title)
        val tvEndedCarePlansTitle = rootView.findRequiredView<EmisTextView>(ViewIds.tv_ended_care_plans_title)
        val viewAllEndedCarePlansHeader = rootView.findRequiredView<LinearLayout>(ViewIds.view_all_ended_care_plans_header)

        carePlansBinding = CarePlansBinding(rootView as NestedScrollView,
                activeAndDraftCarePlansGridView,
                noCarePlansLayout,
                carePlansLayout,
                carePlanRecyclerViewList,
                noActiveOrDraftedCarePlansTitle,
                noEndedCarePlansTitle,
                tvActiveAndDraftCarePlansTitle,
                tvEndedCarePlansTitle,
                viewAllEndedCarePlansHeader)
        return carePlansBinding.root
    }

    /**
     * Throws with the resource name when an id is missing, so a layout mismatch fails here and not
     * later on a null view.
     */
    private fun <T : View?> View.findRequiredView(id: Int): T =
            this.findViewById<T>(id)
                    ?: throw NullPointerException("Missing required view with ID: ${resources.getResourceName(id)}")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Depends on onAttach having already assigned careRecordActivity, which the Fragment
        // lifecycle guarantees.
        AnalyticsHelper.trackScreen(careRecordActivity, "Care Plans Screen")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getInt returns 0 for an absent key, so a missing id loads plans for patient 0.
        arguments?.apply { patientId = getInt("patientId") }
        activeAndDraftCarePlansGridView = carePlansBinding.activeAndDraftCarePlansGridView as EmisGridView
        noActiveOrDraftCarePlansTitle = carePlansBinding.noActiveOrDraftedCarePlansTitle
        noEndedCarePlansTitle = carePlansBinding.noEndedCarePlansTitle
        viewAllEndedCarePlansHeader = carePlansBinding.viewAllEndedCarePlansHeader
        carePlansRecyclerView = carePlansBinding.carePlanRecyclerViewList
        activeAndDraftCarePlansTitle = carePlansBinding.tvActiveAndDraftCarePlansTitle
        endedCarePlansTitle = carePlansBinding.tvEndedCarePlansTitle
        // Grid taps, including taps on an item's more-options icon, are routed to onItemClick.
        activeAndDraftCarePlansGridView.onItemClickListener = this
        carePlansRecyclerView.layoutManager = CustomLinearLayoutManager(careRecordActivity)

        // Must come before the load call, because the safe call below would silently skip loading
        // if the view model were still null.
        initViewModel()
        // Shows the content layout and hides the empty-state layout before loading starts.
        carePlansBinding.carePlansLayout.visibility = View.VISIBLE
        carePlansBinding.noCarePlansLayout.visibility = View.GONE
        carePlansViewModel?.loadCarePlans(careRecordActivity, patientId, this)
    }

    private fun initViewModel() {
        // Scoped to the activity, so every fragment in the same activity shares this instance and
        // the state published to it.
        carePlansViewModel = ViewModelProvider(careRecordActivity).get(CarePlanViewModel::class.java)
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        careRecordActivity = activity as CareRecordActivity
    }

    /**
     * If the tapped view is the more-options icon, shows the menu and publishes the plan,
     * otherwise opens the plan; a position outside the list throws from get.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedCarePlan = activeAndDraftCarePlans?.get(position)
        val viewID = view?.id
        val carePlan = selectedCarePlan ?: return
        if (viewID != null && viewID == ViewIds.active_or_draft_care_plan_more_options) {
            // The non-null assertion holds because viewID was non-null only if view was non-null.
            val moreView: ImageView = view!!.findViewById(ViewIds.active_or_draft_care_plan_more_options)
            showMoreOptionsMenu(moreView, carePlan.status, carePlan.organisationIds)
            postCarePlanEvent(carePlan, patientId)
            return
        }
        openCarePlan(carePlan)
    }

    /**
     * Called for the ended-plan list; viewItem must be a CarePlanBase or the cast throws. Unlike
     * the grid path, the more-options branch here shows the menu without publishing the plan.
     */
    override fun onViewItemSelected(viewClicked: View, viewItem: Parcelable) {
        val viewID = viewClicked.id
        val carePlan = viewItem as CarePlanBase
        selectedCarePlan = carePlan
        if (viewID == ViewIds.end_care_plan_more_options) {
            val moreView: ImageView = viewClicked.findViewById(ViewIds.end_care_plan_more_options)
            showMoreOptionsMenu(moreView, carePlan.status, carePlan.organisationIds)
        } else {
            openCarePlan(carePlan)
        }
    }

    /**
     * Publishes the plan before the detail fragment is shown, since the fragment is created
     * without it.
     */
    private fun openCarePlan(carePlan: CarePlanBase) {
        postCarePlanEvent(carePlan, patientId)
        val carePlanFragment = CarePlanFragment.newInstance(false)
        careRecordActivity.showFragment(ViewIds.fragment_container, carePlanFragment, "care_plan_pager", true)
    }

    private fun showEndCarePlanDialog() {
        // Reads the plan from the view model's current state, not from selectedCarePlan; if
        // nothing has been published, no dialog appears, which is why the end action publishes
        // first.
        val args = carePlansViewModel?.carePlanState?.value?.carePlanBase ?: return
        val endCarePlanDialog = EndCarePlanDialog.newInstance(
                EndCarePlanEnum.CARE_PLAN.displayText, args.name, args.dateCreated)
        endCarePlanDialog.show(childFragmentManager, "Appointment_Notes")
    }

    /**
     * Public entry to reload the list; it recreates the view model if it is missing and repeats
     * the same visibility reset and load as onViewCreated.
     */
    fun loadCarePlans() {
        if (carePlansViewModel == null) initViewModel()
        carePlansBinding.carePlansLayout.visibility = View.VISIBLE
        carePlansBinding.noCarePlansLayout.visibility = View.GONE
        carePlansViewModel?.loadCarePlans(careRecordActivity, patientId, this)
    }

    private fun showMoreOptionsMenu(view: ImageView?, status: String?, orgIds: String?) {
        // Wraps the activity in the popup style; a new PopupMenu replaces any earlier reference on
        // each call.
        val contextThemeWrapper = ContextThemeWrapper(careRecordActivity, StyleIds.popup_menu_style)
        carePlanMenu = PopupMenu(contextThemeWrapper, view)
        carePlanMenu?.inflate(Menus.care_plan_menu_options)
        carePlanMenu?.setOnMenuItemClickListener(this)
        val myMenuOptions = carePlanMenu?.menu
        if (myMenuOptions != null) {
            configureMenuOptions(myMenuOptions, status, orgIds)
        }
        carePlanMenu?.show()
    }

    /**
     * Draft shows Activate and active shows Review; ended hides Edit and End. When orgIds is
     * non-empty or the plan is locked, draft and active plans disable Edit, End, Delete and their
     * own action, while ended plans disable only Delete. Example: active, orgIds "", not locked
     * gives Review visible and all enabled. Any other status leaves the menu as inflated.
     */
    private fun configureMenuOptions(menu: Menu, status: String?, orgIds: String?) {
        val draftMenu = menu.findItem(ViewIds.action_activate_care_plan)
        val reviewMenu = menu.findItem(ViewIds.action_review_care_plan)
        val editMenu = menu.findItem(ViewIds.action_edit_care_plan)
        val endMenu = menu.findItem(ViewIds.action_end_care_plan)
        val deleteMenu = menu.findItem(ViewIds.action_delete_care_plan)
        val isCarePlanLocked = isCurrentCarePlanLocked()
        // A null string and an empty string both count as having no organisation ids.
        val isOrgIdsIsNotNull = orgIds?.isNotEmpty() ?: false

        if (status == ResourceConstants.draftStatus) {
            draftMenu.isVisible = true
            if (isOrgIdsIsNotNull || isCarePlanLocked) {
                editMenu.isEnabled = false
                draftMenu.isEnabled = false
                endMenu.isEnabled = false
                deleteMenu.isEnabled = false
            }
        } else if (status == ResourceConstants.activeStatus) {
            reviewMenu.isVisible = true
            if (isOrgIdsIsNotNull || isCarePlanLocked) {
                editMenu.isEnabled = false
                reviewMenu.isEnabled = false
                endMenu.isEnabled = false
                deleteMenu.isEnabled = false
            }
        } else if (status == ResourceConstants.endedStatus) {
            editMenu.isVisible = false
            endMenu.isVisible = false
            if (isOrgIdsIsNotNull || isCarePlanLocked) {
                deleteMenu.isEnabled = false
            }
        }
    }

    /**
     * Returns true only if a plan is selected, its guid is non-null, and GsonProvider reports a
     * record for this patient and guid.
     */
    private fun isCurrentCarePlanLocked(): Boolean {
        val gsonProvider = GsonProvider.create()
        selectedCarePlan?.guid?.let {
            return gsonProvider.hasRecord(patientId, it)
        }
        return false
    }

    /**
     * Dismisses the menu and returns true for every item, including a null item or an unmatched
     * id.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The editor is opened with only a mode label; the plan comes from whatever was
            // published earlier.
            ViewIds.action_edit_care_plan -> openCarePlanEditor(ResourceConstants.editLabel)
            ViewIds.action_view_care_plan -> selectedCarePlan?.let { openCarePlan(it) }
            // Opens a confirmation; on OK, onResult opens the editor in activate mode.
            ViewIds.action_activate_care_plan -> {
                val title = careRecordActivity.getString(Strings.activate_care_plan)
                val draftConfirmMessage = careRecordActivity.getString(Strings.care_plan_activate_warning_message)
                val draftPositiveButtonName = careRecordActivity.getString(Strings.preview)
                val draftNegativeButtonName = careRecordActivity.getString(Strings.cancel_caps)
                showConfirmDialog(title, draftConfirmMessage, draftPositiveButtonName, draftNegativeButtonName, RequestCode.REQ_CODE_ACTIVATE_CARE_PLAN_DIALOG.value)
            }
            ViewIds.action_review_care_plan -> openCarePlanEditor(ResourceConstants.reviewLabel)
            ViewIds.action_end_care_plan -> {
                // Publishes first so showEndCarePlanDialog can find the plan in the view model
                // state.
                val carePlanModel = selectedCarePlan?.let { createCarePlanEvent(patientId, it) }
                if (carePlanModel != null) {
                    carePlansViewModel?.publishState(carePlanModel)
                }
                selectedCarePlan?.let {
                    val carePlanMasterGuid = it.carePlanMasterGuid
                    // Looks up a definition only for a non-empty master guid; a null or empty
                    // guid, or a failed lookup, leads to the warning dialog, and confirming it
                    // then shows the end dialog anyway.
                    val endCarePlanDefinition = carePlanMasterGuid?.let { masterGuid ->
                        if (masterGuid.isNotEmpty()) carePlansViewModel?.findResourceDefinition(masterGuid)
                        else null
                    }
                    if (endCarePlanDefinition != null) {
                        showEndCarePlanDialog()
                    } else {
                        val confirmEndCarePlanDialogTitle = careRecordActivity.getString(Strings.care_plan_resource_error_title)
                        val confirmEndCarePlanDialogMsg = getString(Strings.care_plan_resource_warning_msg, resources.getString(Strings.care_plan_lower))
                        val confirmEndCarePlanDialogYesBtn = careRecordActivity.getString(Strings.yes_continue)
                        val confirmEndCarePlanDialogNoBtn = careRecordActivity.getString(Strings.no_cancel)
                        showConfirmDialog(confirmEndCarePlanDialogTitle, confirmEndCarePlanDialogMsg, confirmEndCarePlanDialogYesBtn, confirmEndCarePlanDialogNoBtn, RequestCode.REQ_CODE_END_CARE_PLAN_WARNING_DIALOG.value)
                    }
                }
            }
            ViewIds.action_delete_care_plan -> {
                // Publishes the plan, then shows a non-cancelable delete fragment on the
                // activity's fragment manager with empty arguments.
                selectedCarePlan?.let { postCarePlanEvent(it, patientId) }

                val deleteCarePlanFragment = DeleteCarePlanFragment()
                deleteCarePlanFragment.arguments = Bundle()
                deleteCarePlanFragment.show(careRecordActivity.supportFragmentManager, "Delete_Care_Plan_Popup_Fragment")
                deleteCarePlanFragment.isCancelable = false
            }
        }
        carePlanMenu?.dismiss()
        return true
    }

    private fun showConfirmDialog(title: String, body: String, positiveButtonName: String, negativeButtonName: String, requestCode: Int) {
        // If a dialog with this tag already exists, for example one restored after recreation,
        // only its listener is reattached, and the new title, body and request code are ignored.
        val alertFragment = childFragmentManager.findFragmentByTag("Care_Plan_Fragment")
        if (alertFragment != null) {
            (alertFragment as AlertDialogFragment).listener = this
        } else {
            val newFragment = AlertDialogFragment.newInstance(title, body, positiveButtonName, null, negativeButtonName, requestCode)
            newFragment.show(childFragmentManager, "Care_Plan_Fragment")
            newFragment.isCancelable = false
            newFragment.listener = this
        }
    }

    /**
     * Handles only OK results for the activate and end-warning codes; every call, whatever the
     * code, also hides the keyboard.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == RequestCode.REQ_CODE_ACTIVATE_CARE_PLAN_DIALOG.value && resultCode == Activity.RESULT_OK -> {
               openCarePlanEditor(ResourceConstants.activateLabel)
            }
            requestCode == RequestCode.REQ_CODE_END_CARE_PLAN_WARNING_DIALOG.value && resultCode == Activity.RESULT_OK -> {
                showEndCarePlanDialog()
            }
        }
        val currentFocus = careRecordActivity.currentFocus
        AppUtils.hideKeyboardDelayed(currentFocus)
    }

    /**
     * Publishes the plan with the given patient id to the shared view model state.
     */
    private fun postCarePlanEvent(carePlan: CarePlanBase, patientId: Int) {
        val carePlanState = createCarePlanEvent(patientId, carePlan)
        carePlansViewModel?.publishState(carePlanState)
    }

    private fun openCarePlanEditor(effectiveScreenMode: String) {
        // The first argument is passed as null, so the editor receives only the mode.
        val carePlanFragment = EditCarePlanPagerFragment.newInstance(null, effectiveScreenMode)
        careRecordActivity.showFragment(ViewIds.fragment_container, carePlanFragment, "care_plan_pager_edit", true)
    }

}
