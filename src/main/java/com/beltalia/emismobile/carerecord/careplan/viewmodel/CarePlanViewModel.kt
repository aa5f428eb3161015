/*
 * Holds the care plan currently on screen and turns care plan data into goals and screen content.
 * The current CarePlanModel lives in carePlanState, and the three goal getters filter its goals by
 * status on every read. createGoalFromDefinition copies a master goal definition into a new
 * CarePlanGoals. It resolves organisation, service and team ids through repository lookups, then
 * fills the goal's actions and targets in the same way. loadCarePlans reads a patient's plans from
 * the cache on the IO dispatcher, fills list fields on the fragment, then switches to the main
 * thread to bind adapters, toggle visibility, set counted titles and size the grid.
 */
package com.beltalia.emismobile.carerecord.careplan.viewmodel

import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.carerecord.careplan.adapter.ActiveCarePlansAdapter
import com.beltalia.emismobile.carerecord.careplan.adapter.CarePlanListAdapter
import com.beltalia.emismobile.carerecord.careplan.detail.CarePlansFragment
import com.beltalia.emismobile.carerecord.careplan.model.CarePlanModel
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.carerecord.common.util.HistoryDateComparator
import com.beltalia.emismobile.carerecord.controlleractivity.CareRecordActivity
import com.beltalia.emismobile.entities.CarePlanActions
import com.beltalia.emismobile.entities.CarePlanGoals
import com.beltalia.emismobile.entities.CarePlanResourceDefinition
import com.beltalia.emismobile.entities.CarePlanTargets
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.careplan.GoalMasterDefinition
import com.beltalia.emismobile.entities.careplan.LocalEndCarePlan
import com.beltalia.emismobile.entities.careplan.MasterAction
import com.beltalia.emismobile.entities.careplan.MasterTarget
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.resources.ResourceConstants
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lookups go through a single lazily built repository, and goal lists derive from whatever model
 * was last published.
 */
class CarePlanViewModel : ViewModel() {
    var localEndCarePlan: LocalEndCarePlan? = null
    /**
     * The status getters read this value, so they return null until publishState has stored a
     * model. LiveData's value setter must be called on the main thread.
     */
    val carePlanState = MutableLiveData<CarePlanModel>()
    /**
     * The repository is built on the first lookup and then reused for the life of this view model.
     */
    private val repository by lazy { GsonProvider.create() }

    fun publishState(item: CarePlanModel) {
        carePlanState.value = item
    }

    /**
     * Returns null when no model is published or its goals are null. Returns an empty list when
     * goals exist but none has the active status.
     */
    val activeGoals: List<CarePlanGoals>?
        get() {
            val carePlanBase = carePlanState.value?.carePlanBase ?: return null
            if (carePlanBase.goals == null) return null
            return carePlanBase.goals!!.filter { it.status == ResourceConstants.activeStatus }
        }

    /**
     * Same rules as activeGoals, matching the draft status instead.
     */
    val draftGoals: List<CarePlanGoals>?
        get() {
            val carePlanBase = carePlanState.value?.carePlanBase ?: return null
            if (carePlanBase.goals == null) return null
            return carePlanBase.goals!!.filter { it.status == ResourceConstants.draftStatus }
        }

    /**
     * Same rules as activeGoals, matching the ended status instead.
     */
    val endedGoals: List<CarePlanGoals>?
        get() {
            val carePlanBase = carePlanState.value?.carePlanBase ?: return null
            if (carePlanBase.goals == null) return null
            return carePlanBase.goals!!.filter { it.status == ResourceConstants.endedStatus }
        }

    /**
     * Passes the guid straight to the repository, and the result may be null.
     */
    fun findResourceDefinition(masterGuid: String): CarePlanResourceDefinition? {
        return repository.getCarePlanResourceDefinition(masterGuid)
    }

    /**
     * Scans the whole organisation list on each call. Returns null when the list is null or no
     * entry has that id.
     */
    private fun findOrganisation(organisationId: Long): Organisations? =
        repository.getOrganisations()?.firstOrNull { it.organisationId == organisationId }

    /**
     * The team list may hold null entries, and the safe call skips them rather than throwing.
     */
    private fun findTeam(teamId: Int): Teams? =
        repository.getTeams()?.firstOrNull { it?.teamId == teamId }

    // The service id is stored as a string and compared numerically
    private fun findService(serviceId: Long): Service? =
        repository.getActiveServices()?.firstOrNull { it?.organisationId?.toLong() == serviceId }

    /**
     * A null definition yields a bare CarePlanGoals with no new label, id, actions or targets.
     * Otherwise the goal is marked new, given a random local id, stamped with the session user and
     * today's date, and linked to resolved organisation, service and team records.
     */
    fun createGoalFromDefinition(goalDef: GoalMasterDefinition?): CarePlanGoals {
        val goal = CarePlanGoals()
        if (goalDef == null) return goal
        goal.action = ResourceConstants.newLabel
        // The random UUID gives the goal an identity of its own before it has any other id.
        goal.blankGoalId = UUID.randomUUID().toString()
        goal.title = goalDef.title
        goal.code = goalDef.code
        goal.term = goalDef.codeTerm
        goal.reason = goalDef.reason
        // If there is no session user, addedByUserInRoleId stays null.
        goal.addedByUserInRoleId = UserSessionCache.getUser()?.userInRoleId?.toLong()
        // The pattern has a literal midnight time, so only the day changes between calls.
        goal.dateCreated = DateTimeUtils.formatCurrentDate("yyyy-MM-dd'T'00:00:00")

        // The goal takes its ids from the record that was found, not from the definition. If the
        // definition names an id that isn't in the repository, all three organisation fields end
        // up null.
        val organisation = goalDef.organisationId?.let { findOrganisation(it.toLong()) }
        goal.organisationId = organisation?.organisationId
        goal.organisationName = organisation?.displayName
        goal.organisationGuid = organisation?.guid

        // The service is matched on its organisationId, and that value is then stored as the
        // goal's serviceId.
        val service = goalDef.serviceId?.let { findService(it.toLong()) }
        goal.serviceId = service?.organisationId?.toLong()
        goal.serviceName = service?.displayName

        val team = goalDef.teamId?.let { findTeam(it) }
        goal.teamId = team?.teamId?.toLong()
        goal.teamName = team?.teamName

        goal.status = goalDef.status

        // Actions are added before targets. Both helpers always assign a list, which is empty when
        // the definition supplies none.
        addActionsToGoal(goal, goalDef.actions)

        addTargetsToGoal(goal, goalDef.targets)

        return goal
    }

    /**
     * Builds one CarePlanActions per entry, null entries included. A null entry still yields an
     * action carrying the new label, user, date and a fresh local id, with every copied field null
     * and numeric false.
     */
    private fun addActionsToGoal(goal: CarePlanGoals, actions: List<MasterAction?>?) {
        val goalActions = ArrayList<CarePlanActions>()
        actions?.forEach { action ->
            val carePlanAction = CarePlanActions()
            carePlanAction.action = ResourceConstants.newLabel
            carePlanAction.title = action?.title
            carePlanAction.code = action?.code
            carePlanAction.term = action?.codeTerm
            carePlanAction.reason = action?.reason
            carePlanAction.actionTemplateGuid = action?.actionTemplateGuid
            // A missing isNumeric counts as false.
            carePlanAction.numeric = (action?.isNumeric ?: false)
            carePlanAction.addedByUserInRoleId = UserSessionCache.getUser()?.userInRoleId?.toLong()
            carePlanAction.dateCreated = DateTimeUtils.formatCurrentDate("yyyy-MM-dd'T'00:00:00")
            // Each action gets its own UUID, so two actions built from the same master entry
            // remain distinct.
            carePlanAction.localCarePlanActionId = UUID.randomUUID().toString()

            // Uses the same resolve-or-null rule as the goal: an unmatched id leaves the
            // organisation fields null.
            val organisation = action?.organisationId?.let { findOrganisation(it.toLong()) }
            carePlanAction.organisationId = organisation?.organisationId
            carePlanAction.organisationName = organisation?.displayName
            carePlanAction.organisationGuid = organisation?.guid

            val service = action?.serviceId?.let { findService(it.toLong()) }
            carePlanAction.serviceId = service?.organisationId?.toLong()
            carePlanAction.serviceName = service?.displayName

            val team = action?.teamId?.let { findTeam(it) }
            carePlanAction.teamId = team?.teamId?.toLong()
            carePlanAction.teamName = team?.teamName
            goalActions.add(carePlanAction)
        }
        goal.actions = goalActions
    }

    /**
     * Mirrors addActionsToGoal for targets, with one object per entry, null entries included.
     */
    private fun addTargetsToGoal(goal: CarePlanGoals, targets: List<MasterTarget?>?) {
        val goalTargets = ArrayList<CarePlanTargets>()
        targets?.forEach { target ->
            val carePlanTarget = CarePlanTargets()
            carePlanTarget.action = ResourceConstants.newLabel
            carePlanTarget.localTargetId = UUID.randomUUID().toString()
            carePlanTarget.title = target?.title
            carePlanTarget.code = target?.code
            carePlanTarget.term = target?.codeTerm
            carePlanTarget.reason = target?.reason
            // These raw ids are overwritten by the lookup results below. A target whose ids do not
            // resolve therefore ends with null organisation, service and team ids.
            carePlanTarget.organisationId = target?.organisationId?.toLong()
            carePlanTarget.serviceId = target?.serviceId?.toLong()
            carePlanTarget.teamId = target?.teamId?.toLong()
            carePlanTarget.numeric = (target?.isNumeric ?: false)
            carePlanTarget.addedByUserInRoleId = UserSessionCache.getUser()?.userInRoleId?.toLong()
            carePlanTarget.dateCreated = DateTimeUtils.formatCurrentDate("yyyy-MM-dd'T'00:00:00")

            // An id missing from the repository leaves the organisation fields null.
            val organisation = target?.organisationId?.let { findOrganisation(it.toLong()) }
            carePlanTarget.organisationId = organisation?.organisationId
            carePlanTarget.organisationName = organisation?.displayName
            carePlanTarget.organisationGuid = organisation?.guid

            // The service is matched on its organisationId, just as in findService.
            val service = target?.serviceId?.let { findService(it.toLong()) }
            carePlanTarget.serviceId = service?.organisationId?.toLong()
            carePlanTarget.serviceName = service?.displayName

            val team = target?.teamId?.let { findTeam(it) }
            carePlanTarget.teamId = team?.teamId?.toLong()
            carePlanTarget.teamName = team?.teamName

            goalTargets.add(carePlanTarget)
        }
        goal.targets = goalTargets
    }

    /**
     * Runs on the IO dispatcher and writes straight into the fragment's list fields. If the cache
     * returns null, those lists are not reset, so whatever they held before is rendered again in
     * the main-thread block.
     */
    fun loadCarePlans(careRecordActivity: CareRecordActivity, patientId: Int, carePlansFragment: CarePlansFragment) {
        viewModelScope.launch(Dispatchers.IO) {
            // Shared data is excluded from the cache read whenever the activity is not showing it.
            val ignoreSDM = !careRecordActivity.showSharedData
            val carePlanBase = CareRecordCache.getCarePlans(patientId, ignoreSDM)
            if (carePlanBase != null) {
                // Fresh lists replace any from an earlier load, so calling this again does not
                // append duplicates.
                carePlansFragment.activeAndDraftCarePlans = ArrayList()
                carePlansFragment.draftCarePlans = ArrayList()
                carePlansFragment.endedCarePlans = ArrayList()
                carePlansFragment.activeCarePlans = ArrayList()
                // Entries that are null or have an empty status are skipped, as are entries with a
                // status outside the three constants.
                carePlanBase.forEach {
                    if (it?.status != null && it.status!!.isNotEmpty()) {
                        if (it.status.equals(ResourceConstants.activeStatus))
                            carePlansFragment.endedCarePlans?.add(it)
                        else if (it.status.equals(ResourceConstants.draftStatus))
                            carePlansFragment.activeCarePlans?.add(it)
                        else if (it.status.equals(ResourceConstants.endedStatus))
                            carePlansFragment.draftCarePlans?.add(it)
                    }
                }
                // Both lists are sorted before being concatenated, so the combined list holds one
                // sorted run followed by the other rather than one overall order.
                Collections.sort(carePlansFragment.activeCarePlans, HistoryDateComparator(false))
                Collections.sort(carePlansFragment.endedCarePlans, HistoryDateComparator(false))
                carePlansFragment.activeCarePlans?.let { carePlansFragment.activeAndDraftCarePlans?.addAll(it) }
                carePlansFragment.endedCarePlans?.let { carePlansFragment.activeAndDraftCarePlans?.addAll(it) }
            }
            // All view changes happen here, because views may only be touched on the main thread.
            withContext(Dispatchers.Main) {
                // The no-care-plans layout is hidden on every load, even when every list is empty.
                carePlansFragment.carePlansBinding.noCarePlansLayout.visibility = View.GONE
                carePlansFragment.carePlansBinding.carePlansLayout.visibility = View.VISIBLE

                // When an adapter already exists it is reattached, given the new list and
                // notified. Otherwise a new one is created over the same list object.
                if (carePlansFragment.activeAndDraftCarePlans?.isNotEmpty() == true) {
                    val carePlanGridAdapter = carePlansFragment.carePlanGridAdapter
                    if (carePlanGridAdapter != null) {
                        carePlansFragment.activeAndDraftCarePlansGridView.adapter = carePlanGridAdapter
                        carePlanGridAdapter.carePlans = carePlansFragment.activeAndDraftCarePlans!!
                        carePlanGridAdapter.notifyDataSetChanged()
                    } else {
                        carePlansFragment.carePlanGridAdapter = ActiveCarePlansAdapter(
                            carePlansFragment.careRecordActivity,
                            carePlansFragment.activeAndDraftCarePlans!!
                        )
                        carePlansFragment.activeAndDraftCarePlansGridView.adapter =
                            carePlansFragment.carePlanGridAdapter
                    }
                    carePlansFragment.noActiveOrDraftCarePlansTitle.visibility = View.GONE
                } else {
                    carePlansFragment.noActiveOrDraftCarePlansTitle.visibility = View.VISIBLE
                    carePlansFragment.activeAndDraftCarePlansGridView.adapter = null
                }

                // This list is sorted here, on the main thread, just before it is handed to the
                // list adapter.
                if (carePlansFragment.draftCarePlans?.isNotEmpty() == true) {
                    Collections.sort(
                        carePlansFragment.draftCarePlans,
                        HistoryDateComparator(
                            false
                        )
                    )
                    // The view-all header is shown only on tablets.
                    carePlansFragment.viewAllEndedCarePlansHeader.visibility =
                        if (AppUtils.isTablet()) View.VISIBLE else View.GONE
                    // Uses the same reuse-or-create pattern as the grid adapter, here with the
                    // recycler view.
                    val carePlanListAdapter = carePlansFragment.carePlanListAdapter
                    if (carePlanListAdapter != null) {
                        carePlansFragment.carePlansRecyclerView.adapter = carePlanListAdapter
                        carePlanListAdapter.carePlansList = carePlansFragment.draftCarePlans!!
                        carePlanListAdapter.notifyDataSetChanged()
                    } else {
                        carePlansFragment.carePlanListAdapter = CarePlanListAdapter(
                            carePlansFragment.draftCarePlans!!,
                            carePlansFragment.careRecordActivity, carePlansFragment
                        )
                        carePlansFragment.carePlansRecyclerView.adapter =
                            carePlansFragment.carePlanListAdapter
                    }
                    carePlansFragment.noEndedCarePlansTitle.visibility = View.GONE
                    carePlansFragment.carePlansRecyclerView.visibility = View.VISIBLE
                } else {
                    carePlansFragment.noEndedCarePlansTitle.visibility = View.VISIBLE
                    carePlansFragment.carePlansRecyclerView.visibility = View.GONE
                    carePlansFragment.viewAllEndedCarePlansHeader.visibility = View.GONE
                }

                // A title is set only when its list is non-null. With 3 entries the text becomes
                // the string resource followed by " (3) ".
                carePlansFragment.activeAndDraftCarePlans?.let {
                    carePlansFragment.activeAndDraftCarePlansTitle.text =
                        AppUtils.getStringResource(
                            CareRecordResources.Strings.activeAndDraftTitle
                        ) + " (" + it.size + ") "
                }
                carePlansFragment.draftCarePlans?.let {
                    carePlansFragment.endedCarePlansTitle.text =
                        AppUtils.getStringResource(CareRecordResources.Strings.endedTitle) + " (" + it.size + ") "
                }

                // The grid's height is set to the full display height in pixels, not measured from
                // its content. The column count comes from AppUtils, and the grid is re-laid out
                // afterwards.
                val params = carePlansFragment.activeAndDraftCarePlansGridView
                    .layoutParams
                params.height = carePlansFragment.careRecordActivity.resources.displayMetrics.heightPixels
                carePlansFragment.activeAndDraftCarePlansGridView.layoutParams = params
                carePlansFragment.activeAndDraftCarePlansGridView.setNumColumns(AppUtils.getLayoutResIdForDevice())
                ViewCompat.setNestedScrollingEnabled(carePlansFragment.activeAndDraftCarePlansGridView, true)
                carePlansFragment.activeAndDraftCarePlansGridView.requestLayout()
            }
        }
    }

    companion object {
        /**
         * JvmStatic lets Java callers call this on CarePlanViewModel directly, without going
         * through Companion.
         */
        @JvmStatic
        fun countOpenGoals(goals: List<CarePlanGoals>?): Int =
            goals?.count {
                // A goal counts once even if it meets both conditions. For example, [active, draft
                // marked new, ended] gives 2. A null list gives 0.
                it.status == ResourceConstants.activeStatus ||
                        it.action == ResourceConstants.newLabel
            } ?: 0

        @JvmStatic
        fun countPendingGoals(goals: List<CarePlanGoals>?): Int =
            goals?.count {
                // Counts goals that are draft or marked new. For example, [active, draft, ended
                // marked new] gives 2, and a null list gives 0.
                it.status == ResourceConstants.draftStatus ||
                        it.action == ResourceConstants.newLabel
            } ?: 0
    }

}
