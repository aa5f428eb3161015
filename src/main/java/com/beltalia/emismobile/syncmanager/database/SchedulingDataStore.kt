/*
 * Declares the storage sync uses for scheduling reference data. Every save method takes a nullable
 * argument and returns nothing. Templates, sessions, services, people and places arrive as typed
 * entity lists, while care plan and organisation options arrive as raw JSON arrays. The delete
 * methods clear scheduling rows or stale frequent-use entries, and getTemplateIdsToSync supplies
 * the template ids that sync works on.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.AppointmentBookingReason
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.ScheduleTemplate
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.SessionCategory
import com.beltalia.emismobile.entities.SessionHolder
import com.beltalia.emismobile.entities.SessionHolderFilter
import com.beltalia.emismobile.entities.SessionType
import com.beltalia.emismobile.entities.SlotType
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.TaskType
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.TemplateHeader
import com.beltalia.emismobile.entities.careplan.Organisations

/**
 * Interface for scheduling-related apply and save methods.
 *
 * Covers templates, session holders, booking reasons, slot types, services,
 * RTT statuses, locations, teams, organisation people and organisations.
 */
interface SchedulingDataStore {
    /**
     * Ids come back as strings, the same type TemplateStore.deleteTemplate accepts.
     */
    fun getTemplateIdsToSync():List<String>
    /**
     * Options arrive as a com.google.gson.JsonArray value, while the matching save methods take typed
     * entity lists.
     */
    fun saveWarningCategoryIds(warningCategoryIds:com.google.gson.JsonArray?)
    fun saveConsultationTypes(typeList: List<ConsultationType>?)
    /**
     * Returns a plain Int, while the deleteStaleFrequent methods return Int?.
     */
    fun deleteSchedulingRows():Int
    fun saveCarePlanOutcomes(carePlanOutcomes:com.google.gson.JsonArray?)
    fun saveServices(serviceList:List<Service>?)
    /**
     * deleteStaleFrequentTemplates, deleteStaleFrequentConsultationTypes, deleteStaleFrequentTaskTypes and deleteStaleFrequentOrganisationPeople all return Int?, so
     * callers must handle null.
     */
    fun deleteStaleFrequentTemplates():Int?
    fun saveCarePlanReasons(carePlanReasons:com.google.gson.JsonArray?)
    /**
     * Stores full schedule templates; saveTemplateHeaders takes the TemplateHeader list
     * separately.
     */
    fun saveScheduleTemplates(scheduleList: List<ScheduleTemplate>?)
    fun deleteStaleFrequentConsultationTypes():Int?
    fun saveCarePlanResources(carePlanResources:com.google.gson.JsonArray?)
    fun saveSessionCategories(categoryList: List<SessionCategory>?)
    fun deleteStaleFrequentTaskTypes():Int?
    fun saveOrganisationCarePathways(organisationCarePathways:com.google.gson.JsonArray?)
    fun saveRttStatuses(rttStatuses: List<SystemRttStatus>?)
    fun deleteStaleFrequentOrganisationPeople():Int?
    fun saveOrganisationServiceTypes(organisationServiceTypes:com.google.gson.JsonArray?)
    /**
     * Filters and holders are saved through separate methods; saveSessionHolders names its
     * SessionHolder list userList.
     */
    fun saveSessionHolderFilters(filterList: List<SessionHolderFilter>?)
    fun saveAnnotationResources(annotationResources:com.google.gson.JsonArray?)
    fun saveSessionHolders(userList: List<SessionHolder>?)
    fun saveTemplateHeaders(headerList: List<TemplateHeader>?)
    fun saveSessionTypes(typeList: List<SessionType>?)
    /**
     * Stale frequent task types are removed separately by deleteStaleFrequentTaskTypes.
     */
    fun saveTaskTypes(taskList: List<TaskType>?)
    /**
     * Stale frequent organisation people are removed separately by
     * deleteStaleFrequentOrganisationPeople.
     */
    fun saveOrganisationPeople(personList: List<OrganisationPerson>?)
    fun saveBookingReasons(reasonList: List<AppointmentBookingReason>?)
    fun saveLocations(locationList: List<Location>?)
    fun saveSlotTypes(typeList: List<SlotType>?)
    fun saveTeams(teamList: List<Teams>?)
    /**
     * Takes Organisations from the careplan entity package, unlike the other scheduling types
     * here.
     */
    fun saveOrganisations(organisationList: List<Organisations>?)
}
