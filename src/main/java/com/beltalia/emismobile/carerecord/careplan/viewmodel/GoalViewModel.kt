/*
 * Keeps the state of a care plan goal being edited (service, team, organisation, linked problems,
 * dates, code, linked documents and title) in a SavedStateHandle, with one string key per field.
 * Most fields are read-only here and come from keys written elsewhere. Only the created date and
 * the two Calendar dates can be set through this class.
 */
package com.beltalia.emismobile.carerecord.careplan.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.entities.templates.Code
import java.util.Calendar

class GoalViewModel(private val state: SavedStateHandle) : ViewModel() {

    companion object {
    }

    fun getSelectedGoalService(): Service? {
        return state["selectedGoalService"]
    }


    fun getSelectedGoalTeam(): Teams? {
        return state["selectedGoalTeam"]
    }

    fun getSelectedGoalOrganisation(): Organisations? {
        return state["selectedGoalOrganisation"]
    }

    fun getSelectedGoalLinkedProblems(): List<ProblemsEntry>? {
        return state["selectedGoalLinkedProblems"]
    }

    /**
     * The created date is kept twice, as text and as a Calendar, under separate keys. Setting one
     * leaves the other unchanged, so both need writing to stay in step.
     */
    fun getSelectedGoalDateCreated(): String? {
        return state["selectedGoalDateCreated"]
    }

    /**
     * Passing null stores null, which the getter returns just as it would for a key that was never
     * set.
     */
    fun setSelectedGoalDateCreated(dateValue: String?) {
        state["selectedGoalDateCreated"] = dateValue
    }

    fun setSelectedGoalDateCreatedCalendar(dateValue: Calendar?) {
        state["selectedGoalDateCreatedCalendar"] = dateValue
    }

    fun getSelectedGoalDateCreatedCalendar(): Calendar? {
        return state["selectedGoalDateCreatedCalendar"]
    }

    fun getSelectedGoalReviewDate(): String? {
        return state["selectedGoalReviewDate"]
    }


    fun setSelectedGoalReviewDateCalendar(dateValue: Calendar?) {
        state["selectedGoalReviewDateCalendar"] = dateValue
    }

    fun getSelectedGoalReviewDateCalendar(): Calendar? {
        return state["selectedGoalReviewDateCalendar"]
    }


    fun getSelectedGoalCode(): Code? {
        return state["selectedGoalCode"]
    }

    fun getSelectedGoalLinkedDocuments(): List<DocumentDetail>? {
        return state["selectedGoalLinkedDocuments"]
    }

    fun getSelectedGoalTitle(): String? {
        return state["selectedGoalTitle"]
    }
}
