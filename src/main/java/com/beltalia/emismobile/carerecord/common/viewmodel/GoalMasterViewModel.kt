/*
 * Exposes the goal master definition stored under the "goalMasterDefinition" saved-state key. It
 * is read again on each access and is null when absent.
 */
package com.beltalia.emismobile.carerecord.common.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.entities.careplan.GoalMasterDefinition

class GoalMasterViewModel(val state: SavedStateHandle) : ViewModel() {

    val goalMasterDefinition: GoalMasterDefinition?
        get() = state.get<GoalMasterDefinition>("goalMasterDefinition")

    companion object
}
