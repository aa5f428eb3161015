/*
 * Holds the choices made while building a care plan action (service, template, teams, assignee,
 * patient associate, code, linked documents and organisation) as entries in a SavedStateHandle,
 * each under its own string key. Every getter reads its key and returns null until something has
 * written it, and every setter overwrites the key. Getters without a matching setter here read
 * keys written outside this class, so those writers must use the exact same key strings.
 */
package com.beltalia.emismobile.carerecord.careplan.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.PatientAssociates
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.TemplateHeader
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.entities.templates.Code

class ActionViewModel(val state: SavedStateHandle) : ViewModel() {

    /**
     * Built from GsonProvider on first access and then reused for the life of this view model.
     */
    val initialState by lazy {
        GsonProvider.create()
    }

    companion object {
    }

    /**
     * The handle's typed get casts without checking, so a value of another type stored under this
     * key fails where the result is used, not here.
     */
    fun getSelectedActionService(): Service? {
        return state["selectedActionService"]
    }

    fun getSelectedActionTemplate(): TemplateHeader? {
        return state["selectedActionTemplate"]
    }

    fun getSelectedActionTeam(): Teams? {
        return state["selectedActionTeam"]
    }

    fun getSelectedAssignedToTeam(): Teams? {
        return state["selectedAssignedToTeam"]
    }

    /**
     * SavedStateHandle accepts only values of types it can save, so the entity passed here must be
     * one of them or the write is rejected.
     */
    fun setSelectedAssignedToTeam(teams: Teams) {
        state["selectedAssignedToTeam"] = teams
    }

    fun getSelectedAssignedToService(): Service? {
        return state["selectedAssignedToService"]
    }

    fun setSelectedAssignedToService(service: Service) {
        state["selectedAssignedToService"] = service
    }

    fun getSelectedPatientAssociate(): PatientAssociates? {
        return state["selectedPatientAssociate"]
    }

    fun setSelectedPatientAssociate(patientAssociates: PatientAssociates) {
        state["selectedPatientAssociate"] = patientAssociates
    }

    fun getSelectedActionCode(): Code? {
        return state["selectedActionCode"]
    }

    fun setSelectedActionCode(code: Code) {
        state["selectedActionCode"] = code
    }

    fun getSelectedAssignedToUser(): OrganisationPerson? {
        return state["selectedAssignedToUser"]
    }

    fun setSelectedAssignedToUser(organisationPerson: OrganisationPerson) {
        state["selectedAssignedToUser"] = organisationPerson
    }

    fun setSelectedActionLinkedDocuments(linkedDocument: List<DocumentDetail>) {
        state["selectedActionLinkedDocuments"] = linkedDocument
    }

    fun getSelectedActionLinkedDocuments(): List<DocumentDetail>? {
        return state["selectedActionLinkedDocuments"]
    }

    fun getSelectedOrganisation(): Organisations? {
        return state["selectedOrganisation"]
    }
}
