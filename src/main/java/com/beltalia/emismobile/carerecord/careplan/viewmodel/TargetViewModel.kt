/*
 * Stores what the user picks for a care plan target (dates, organisation, service, team, code and
 * linked documents) in a SavedStateHandle. Its get and set methods each read or overwrite one
 * string key. Dates appear both as display text and as Calendar values under separate keys.
 */
package com.beltalia.emismobile.carerecord.careplan.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.entities.templates.Code
import java.util.Calendar

class TargetViewModel(private val state: SavedStateHandle) : ViewModel() {

    companion object {
    }

    /**
     * Only writes the Calendar form. The text form under selectedTargetDate is set separately by
     * setSelectedTargetDate, and neither method updates the other.
     */
    fun setSelectedTargetDateCalendar(dateValue: Calendar?) {
        state["selectedTargetDateCalendar"] = dateValue
    }

    fun setSelectedTargetDate(dateValue: String?) {
        state["selectedTargetDate"] = dateValue
    }

    fun getSelectedTargetDate(): String? {
        return state["selectedTargetDate"]
    }

    fun setSelectedTargetCreatedDate(dateValue: String?) {
        state["selectedTargetCreatedDate"] = dateValue
    }

    fun getSelectedTargetCreatedDate(): String? {
        return state["selectedTargetCreatedDate"]
    }

    fun getSelectedTargetOrganisation(): Organisations? {
        return state["selectedTargetOrganisation"]
    }

    /**
     * Keys are case-sensitive. This key and the team key begin with a capital S, unlike the
     * others, so a value written under a lower-case key would not be seen here.
     */
    fun getSelectedTargetService(): Service? {
        return state["SelectedTargetService"]
    }

    fun setSelectedTargetService(service: Service?) {
        state["SelectedTargetService"] = service
    }

    fun getSelectedTargetTeam(): Teams? {
        return state["SelectedTargetTeam"]
    }

    fun setSelectedTargetTeam(teams: Teams?) {
        state["SelectedTargetTeam"] = teams
    }

    /**
     * Like the target date, the new date has a text key and a separate Calendar key, which is set
     * by setSelectedNewDateCalendar.
     */
    fun setSelectedNewDate(dateValue: String?) {
        state["selectedNewDate"] = dateValue
    }

    fun getSelectedNewDate(): String? {
        return state["selectedNewDate"]
    }

    fun setSelectedNewDateCalendar(dateValue: Calendar?) {
        state["selectedNewDateCalendar"] = dateValue
    }

    fun setSelectedTargetDateCreatedCalendar(dateValue: Calendar?) {
        state["selectedTargetDateCreatedCalendar"] = dateValue
    }

    fun getSelectedTargetCode(): Code? {
        return state["selectedTargetCode"]
    }

    fun setSelectedTargetCode(code: Code?) {
        state["selectedTargetCode"] = code
    }

    fun setSelectedTargetLinkedDocuments(documentDetails: List<DocumentDetail>) {
        state["selectedTargetLinkedDocuments"] = documentDetails
    }

    fun getSelectedTargetLinkedDocuments(): List<DocumentDetail>? {
        return state["selectedTargetLinkedDocuments"]
    }
}
