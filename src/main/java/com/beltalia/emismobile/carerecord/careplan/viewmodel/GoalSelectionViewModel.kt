/*
 * Keeps the goal picker's state in a SavedStateHandle: the checked flags, the current goal master
 * definition and the list of chosen definitions, each under its own key. Every getter returns null
 * until its setter has stored a value.
 */
package com.beltalia.emismobile.carerecord.careplan.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.careplan.GoalMasterDefinition

class GoalSelectionViewModel internal constructor(val state: SavedStateHandle) : ViewModel() {

    companion object GoalSelectionViewModelCompanion {
    }

    /**
     * Built through GsonProvider on first access only.
     */
    private val store: CareRecordStore by lazy { GsonProvider.create() }

    fun getGoalItemChecked(): BooleanArray? {
        return state.get("goalItemChecked")
    }

    fun setGoalItemChecked(goalItemChecked: BooleanArray?) {
        state.set("goalItemChecked", goalItemChecked)
    }

    fun getGoalMasterDefinition(): GoalMasterDefinition? {
        return state.get("goalMasterDefinition")
    }

    fun setGoalMasterDefinition(goalMasterDefinition: GoalMasterDefinition?) {
        state.set("goalMasterDefinition", goalMasterDefinition)
    }

    /**
     * Returned as ArrayList, the same type the setter stores.
     */
    fun getSelectedGoalMasterDefinitions(): ArrayList<GoalMasterDefinition>? {
        return state.get("selectedGoalMasterDefinitions")
    }

    fun setSelectedGoalMasterDefinitions(goalMasterDefinitions: ArrayList<GoalMasterDefinition>?) {
        state.set("selectedGoalMasterDefinitions", goalMasterDefinitions)
    }
}
