/*
 * Gathers the reference data returned by a routine sync into one Gson-mapped object. Each property
 * binds a JSON key through @SerializedName. Most collections are typed entity lists, while several
 * stay as raw Gson JsonArray values that callers must parse themselves. Every property is nullable
 * and starts null, so a key missing from the payload leaves its property null rather than empty.
 * equals compares the typed lists, retrievalTime, appointmentDnaReasons and organisationsList.
 */
package com.beltalia.emismobile.entities

import com.beltalia.emismobile.entities.careplan.Organisations
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

class RoutineSyncData {
    @SerializedName("ConsulationTypes")
    var consultationTypes: List<ConsultationType>? = null
    @SerializedName("Services")
    var services: List<Service>? = null
    @SerializedName("ScheduleTemplates")
    var scheduleTemplates: List<ScheduleTemplate>? = null
    @SerializedName("SessionCategories")
    var sessionCategories: List<SessionCategory>? = null
    @SerializedName("RttStatuses")
    var rttStatuses: List<SystemRttStatus>? = null
    @SerializedName("SessionHolderFilters")
    var sessionHolderFilters: List<SessionHolderFilter>? = null
    @SerializedName("SessionHolders")
    var sessionHolders: List<SessionHolder>? = null
    @SerializedName("TemplateHeaders")
    var templateHeaders: List<TemplateHeader>? = null
    @SerializedName("SessionTypes")
    var sessionTypes: List<SessionType>? = null
    @SerializedName("TaskTypes")
    var taskTypes: List<TaskType>? = null
    @SerializedName("OrganisationPeople")
    var organisationPeople: List<OrganisationPerson>? = null
    @SerializedName("AppointmentBookingReasons")
    var appointmentBookingReasons: List<AppointmentBookingReason>? = null
    @SerializedName("Locations")
    var locations: List<Location>? = null
    @SerializedName("SlotTypes")
    var slotTypes: List<SlotType>? = null
    @SerializedName("Teams")
    var teams: List<Teams>? = null
    /**
     * No element type is bound here, so Gson copies the JSON tree unchanged and any parsing is
     * left to the reader.
     */
    @SerializedName("AnnotationImages")
    var annotationImages: JsonArray? = null
    @SerializedName("AppointmentDnaReasons")
    var appointmentDnaReasons: JsonArray? = null
    /**
     * Stored as raw text; no date parsing takes place in this class.
     */
    @SerializedName("RetrievalTime")
    var retrievalTime: String? = null
    @SerializedName("WarningCategoryIds")
    var warningCategoryIds: JsonArray? = null
    @SerializedName("CarePlanOutcomes")
    var carePlanOutcomes: JsonArray? = null
    @SerializedName("CarePlanReasons")
    var carePlanReasons: JsonArray? = null
    @SerializedName("CarePlanResources")
    var carePlanResources: JsonArray? = null
    @SerializedName("OrganisationCarePathways")
    var organisationCarePathways: JsonArray? = null
    @SerializedName("OrganisationServiceTypes")
    var organisationServiceTypes: JsonArray? = null
    @SerializedName("OrganisationsList")
    var organisationsList: List<Organisations>? = null

    /**
     * Returns false for null or another type, then compares the lists with List.equals, which
     * checks size and element-wise equality in order; annotationImages, warningCategoryIds, the
     * care-plan arrays, organisationCarePathways and organisationServiceTypes take no part.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is RoutineSyncData) return false
        if (consultationTypes != other.consultationTypes) return false
        if (services != other.services) return false
        if (scheduleTemplates != other.scheduleTemplates) return false
        if (sessionCategories != other.sessionCategories) return false
        if (rttStatuses != other.rttStatuses) return false
        if (sessionHolderFilters != other.sessionHolderFilters) return false
        if (sessionHolders != other.sessionHolders) return false
        if (templateHeaders != other.templateHeaders) return false
        if (sessionTypes != other.sessionTypes) return false
        if (taskTypes != other.taskTypes) return false
        if (organisationPeople != other.organisationPeople) return false
        if (appointmentBookingReasons != other.appointmentBookingReasons) return false
        if (locations != other.locations) return false
        if (slotTypes != other.slotTypes) return false
        if (retrievalTime != other.retrievalTime) return false
        if (appointmentDnaReasons != other.appointmentDnaReasons) return false
        return if (organisationsList != other.organisationsList) false else true
    }
}
