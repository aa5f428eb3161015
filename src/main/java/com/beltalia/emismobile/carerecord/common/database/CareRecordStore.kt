/*
 * Declares the data-access contract for a mobile care-record store. It covers reads, counts,
 * saves, updates and deletes for patients, care plans, consultations, referrals, schedules, slots,
 * tasks and shared reference lists. Records are looked up by an Int patient, user or reference id,
 * or by a nullable String guid, code or name. Nearly every result type is nullable, and most list
 * getters also allow null elements, so callers must handle null at both levels. Writes take an
 * entity and give back an Int? row count or id; the one exception returns Long?.
 */
package com.beltalia.emismobile.carerecord.common.database

import com.beltalia.emismobile.carerecord.model.TextItem
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.AppointmentBookingReason
import com.beltalia.emismobile.entities.AppointmentCategory
import com.beltalia.emismobile.entities.AppointmentInformation
import com.beltalia.emismobile.entities.CancelledPatientSchedule
import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanOutcome
import com.beltalia.emismobile.entities.CarePlanReason
import com.beltalia.emismobile.entities.CarePlanResourceDefinition
import com.beltalia.emismobile.entities.CarePlanResources
import com.beltalia.emismobile.entities.ClinicalTerm
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.ConsultationType
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.Dosage
import com.beltalia.emismobile.entities.FilledTemplate
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.LocalCarePlan
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.LocalSlotStatus
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.Location
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.OrganisationCarePathway
import com.beltalia.emismobile.entities.OrganisationPerson
import com.beltalia.emismobile.entities.PatientAdminOutcomesResponse
import com.beltalia.emismobile.entities.PatientConsent
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.Preparation
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.ReferralReason
import com.beltalia.emismobile.entities.ResponsiblePersonTeam
import com.beltalia.emismobile.entities.Service
import com.beltalia.emismobile.entities.ServiceType
import com.beltalia.emismobile.entities.SessionCategory
import com.beltalia.emismobile.entities.SessionHolderUIView
import com.beltalia.emismobile.entities.SharedOrganisation
import com.beltalia.emismobile.entities.Slot
import com.beltalia.emismobile.entities.SlotStatusRetryWrapper
import com.beltalia.emismobile.entities.SlotType
import com.beltalia.emismobile.entities.SystemRttStatus
import com.beltalia.emismobile.entities.TaskType
import com.beltalia.emismobile.entities.Teams
import com.beltalia.emismobile.entities.TemplateHeader
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.entities.UserServices
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.WarningInputParam
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.careplan.GoalMasterDefinition
import com.beltalia.emismobile.entities.careplan.LocalDeleteCarePlan
import com.beltalia.emismobile.entities.careplan.LocalEndCarePlan
import com.beltalia.emismobile.entities.careplan.Organisations
import com.beltalia.emismobile.entities.config.CarePlanGoalResource
import com.beltalia.emismobile.entities.consultation.ConsultationPages
import com.beltalia.emismobile.entities.consultation.ConsultationPagesDBEntity
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.consultation.LocalDeleteConsultation
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.referral.detail.LocalReferralStatus
import com.beltalia.emismobile.entities.referral.ui.InboundReferralAssignedToServiceUIModel
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.TemplateDetail

import java.util.ArrayList

/**
 * Defines signatures only. Each implementation decides what null, zero or an empty list means.
 * Code that depends on one implementation's meaning of null may behave differently under another
 * implementation.
 */
interface CareRecordStore {
    /**
     * The count is Int?, so null stays distinct from 0. Callers that add or compare counts must
     * convert it first, for example getAllergyCount(id) ?: 0. A plain getAllergyCount(id)!! > 0
     * throws whenever the store returns null.
     */
    fun getAllergyCount(patientId: Int): Int?
    fun getSystemRttStatuses() : List<SystemRttStatus>
    /**
     * The count is scoped to one patient. The list getter on the next line takes no argument, so
     * the list it returns is not narrowed by patient through this contract.
     */
    fun getBookingReasonCount(patientId: Int): Int?
    fun getAppointmentBookingReasons(): List<AppointmentBookingReason>
    /**
     * This is a separate method from countActiveCarePlans, which also takes only a patient id.
     * Nothing in the signatures makes the two interchangeable, so switching a caller from one to
     * the other can change its results.
     */
    fun getCarePlanCount(patientId: Int): Int?
    fun isSyncRequired() : Boolean
    /**
     * Unlike most list getters here, the element type UserServices is non-null. Callers only need
     * to check the outer list for null before iterating, not each element.
     */
    fun getUserServices(): ArrayList<UserServices>?
    fun getFilledTemplates(templateId: Int): ArrayList<FilledTemplate?>?
    fun getTeamCount(userId: Int): Int?
    fun getTeams(): ArrayList<Teams?>?
    fun getPatientConsent(userId: Int): PatientConsent?
    fun getResponsiblePersonTeams(): ArrayList<ResponsiblePersonTeam>?
    fun getLatestPatientConsent(userId: Int): PatientConsent?
    fun getCodes(): ArrayList<Code>?
    fun getPatientConsents(status: Int) : ArrayList<PatientConsent?>?
    fun getOrganisations(): List<Organisations>?
    fun getCarePlanResources(): ArrayList<CarePlanResources?>?
    fun getCareEpisodes(status: Int) : ArrayList<CareEpisodeWrapper?>?
    fun getCarePlanGoalResources(): ArrayList<CarePlanGoalResource?>?
    fun getOpenCareEpisodes(patientId: Int): ArrayList<CareEpisodeWrapper?>?
    fun getGoalResources(): ArrayList<CarePlanGoalResource?>?
    fun getClosedCareEpisodes(patientId: Int): ArrayList<CareEpisodeWrapper?>?
    fun getArchivedCareEpisodes(patientId: Int): ArrayList<CareEpisodeWrapper?>?
    fun countUnsynced(patientId: Int): Int
    /**
     * countDeleted and countUnsynced return plain Int rather than Int?. Every implementation must
     * produce a number, and callers can compare directly, as in countDeleted(id) > 0, with no null
     * handling.
     */
    fun countDeleted(patientId: Int): Int
    /**
     * Returns a read-only Kotlin List rather than an ArrayList. Callers cannot add or remove
     * outcomes through this reference; they must copy it first, for example with toMutableList().
     */
    fun getAdminOutcomes(patientId: Int): List<PatientAdminOutcomesResponse>?
    fun getLocalOutcomeChanges(type: Int): ArrayList<LocalPatientOutcomeChangeService>?
    fun getSlotStatus(patientId: Int): LocalSlotStatus?
    fun countSlotStatus(status: Int): Int?
    fun getSlotStatusRetries(type: Int): List<SlotStatusRetryWrapper>?
    fun countTasks(state: Int): Int?
    fun countConsultations(patientId: Int): Int?
    fun countReferrals(patientId: Int): Int?
    fun countMedications(patientId: Int): Int
    /**
     * Statuses are looked up by referral id. They are written through saveReferralStatus, the only
     * save here that returns Long? instead of Int?. An id from that save can exceed Int.MAX_VALUE
     * (2147483647), so converting it to Int without a range check can silently wrap.
     */
    fun getReferralStatuses(referralId: Int): ArrayList<LocalReferralStatus?>?
    fun countAppointments(patientId: Int): Int?
    fun countSessions(patientId: Int): Int?
    fun insertEntry(patientId: Int, title: String?, refId: Int): Int
    /**
     * episodeGuid is nullable, so an implementation must accept a null guid as well as a real one.
     * The single CarePlanBase? result means that at most one plan comes back for any patient and
     * guid pair.
     */
    fun getCarePlan(patientId: Int, episodeGuid: String?): CarePlanBase?
    fun getConsultationType(consultationId: Long): ConsultationType?
    fun getPatientDetails(id: Int): PatientDetails?
    fun getSharedOrganisation(id: String?, patientId: Int): SharedOrganisation?
    fun countMatching(id: Int, active: Int): Int?
    fun countByPatientAndTime(patientId: Int, value: Long): Int?
    fun countByPatientAndCode(patientId: Int, code: String?, title: String?): Int?
    fun saveCancelledSchedule(details: CancelledPatientSchedule): Int?
    fun saveCarePlanResource(sysObj: CarePlanResources): Int?
    fun saveConsultationType(consultationType: ConsultationType): Int?
    fun saveFilledTemplate(filledTemplate: FilledTemplate): Int?
    fun saveLocalCarePlan(details: LocalCarePlan): Int?
    fun saveLocalConsultation(form: LocalConsultation): Int?
    fun saveReferralOutcome(form: LocalDischargeOrRejectReferralOutcome): Int?
    fun saveInboundReferral(details: LocalInboundReferral): Int?
    fun saveMedication(details: LocalMedication): Int?
    fun saveOutcomeChange(details: LocalPatientOutcomeChangeService): Int?
    fun saveLocalSchedule(details: LocalPatientSchedule): Int?

    /** Replaces the stored schedule that has the same local id; gives the row id. */
    fun updateLocalSchedule(details: LocalPatientSchedule): Int?

    /** The organisation's schedule templates as picker items (key = name, label = recurrence JSON). */
    fun getScheduleTemplates(): ArrayList<TextItem>?

    /** Marks the patient's slot as having data to upload. */
    fun updateSlotStatus(patientId: Int, slotId: Int): Int?

    /** Drops the action-list outcomes recorded for a local schedule. */
    fun resetOutcomes(status: Int, outcomeId: String, localScheduleId: String): Int?

    /** Drops the admin (change of service) outcomes recorded for a local schedule. */
    fun resetAdminOutcomes(status: Int, outcomeId: String, localScheduleId: String): Int?

    /** Marks the document as downloaded. */
    fun updateDocumentStatus(documentKey: Int): Int?
    fun saveTask(details: LocalTask): Int?
    fun savePerson(entity: OrganisationPerson): Int?
    fun savePatientConsent(userConsent: PatientConsent): Int?
    fun saveSlot(slot: Slot): Int?
    fun saveTaskType(taskType: TaskType): Int?
    fun saveUser(user: User): Int?
    fun saveUserService(userService: UserServices): Int?
    fun markCarePlanDeleted(deletePlan: LocalDeleteCarePlan): Int?
    fun endCarePlan(endPlan: LocalEndCarePlan): Int?
    fun saveGoalResource(sysObj: CarePlanGoalResource): Int?
    fun markConsultationDeleted(form: LocalDeleteConsultation): Int?
    fun countByCodeAndTime(code: String?, value: Long): Int?
    fun savePages(pages: ArrayList<ConsultationPages?>, userId: Int): Int?
    fun setSyncFlag(status: Boolean, value: Int): Int?
    fun saveReferralStatus(referralStatus: LocalReferralStatus): Long?
    fun getDosages(): ArrayList<Dosage?>?
    fun getAppointments(category: Int, status: AppointmentCategory?): ArrayList<AppointmentInformation?>?
    fun getWarnings(input: WarningInputParam?): ArrayList<Warning?>?
    fun getPreparations(search: String?): ArrayList<Preparation?>?
    fun savePhotos(newPhotos: ArrayList<LocalConsultationPhoto>, employeeGuid: String?, patientId: Int)
    /**
     * Returns Unit, unlike the save and update methods. No row count or id comes back, so the
     * caller cannot confirm through this call that the mode was stored.
     */
    fun setOnlineMode(mode: Boolean)
    /**
     * Returns plain Boolean even though code and category may be null. The implementation must
     * settle on true or false for null arguments instead of returning null.
     */
    fun hasMatchingEntry(refId: Int, code: String?, category: String?, value: Int): Boolean
    /**
     * isPatientFlagged returns non-null Boolean. It differs from getFlag and getBooleanFlag, which
     * take a key and can return null.
     */
    fun isPatientFlagged(patientId: Int): Boolean
    /**
     * Like isPatientFlagged, this returns a definite Boolean for any patient id, including one the
     * store does not hold.
     */
    fun isRecordLocked(patientId: Int): Boolean
    /**
     * The count is nullable like most counts here. Compare with ?: 0 before deciding whether
     * consent records exist.
     */
    fun countConsentRecords(patientId: Int): Int?
    fun getDeletedCarePlans(patientId: Int): ArrayList<LocalDeleteCarePlan?>?
    fun getEndedCarePlans(patientId: Int): ArrayList<LocalEndCarePlan?>?
    fun countActiveCarePlans(patientId: Int): Int?
    fun getLocalCarePlans(patientId: Int): ArrayList<LocalCarePlan?>?
    fun hasPendingDeletes(patientId: Int): Boolean
    /**
     * The element type LocalDeleteConsultation is the same type that markConsultationDeleted
     * takes. Rows written by that method are therefore of the same type as the entries this method
     * returns for the patient.
     */
    fun getDeletedConsultations(patientId: Int): ArrayList<LocalDeleteConsultation?>?
    fun getConsultationPages(patientId: Int): ConsultationPagesDBEntity?
    fun countPendingPages(patientId: Int): Int?
    fun getRecordCount(patientId: Int): Int
    /**
     * The name may be null and the result is a single Service?. When more than one service matches
     * a name, this signature can still return only one of them.
     */
    fun getServiceByName(name: String?): Service?
    fun countByTwoIds(patientId: Int, refId: Int): Int?
    fun countByPatientAndText(patientId: Int, text: String?, state: String?): Int?
    fun deleteLocalCarePlan(details: LocalCarePlan): Int?
    fun deleteLocalConsultation(form: LocalConsultation): Int?
    fun deleteReferralOutcome(form: LocalDischargeOrRejectReferralOutcome): Int?
    fun deleteInboundReferral(details: LocalInboundReferral): Int?
    fun deleteMedication(details: LocalMedication): Int?
    fun deleteOutcomeChange(details: LocalPatientOutcomeChangeService): Int?
    fun deleteLocalSchedule(details: LocalPatientSchedule): Int?
    fun deleteTask(details: LocalTask): Int?
    fun countByNameAndPatient(name: String?, refId: Int): Int?
    fun countByNameAndTime(keyType: String?, value: Long): Int?
    fun getServices(): ArrayList<Service?>?
    fun getReferralOutcomes(refId: Int, id: String?): ArrayList<LocalDischargeOrRejectReferralOutcome>?
    fun countByName(key: String?): Int
    /**
     * getServices, getAllServices and getActiveServices all take no parameters and return the same
     * type. The compiler will not flag a call site that uses one in place of another.
     */
    fun getAllServices(): ArrayList<Service?>?
    fun getProblems(patientId: Int): ArrayList<ProblemsEntry?>?
    fun getStringValues(patientId: Int, category: Int): ArrayList<String?>?
    fun hasEntry(patientId: Int, code: String?): Boolean
    /**
     * Returns a single referral for a reference id and a nullable String id. getInboundReferrals,
     * further down, returns a list keyed by user id, so the two cannot stand in for each other.
     */
    fun getInboundReferral(refId: Int, id: String?): LocalInboundReferral?
    fun getReferralStatus(patientId: Int, statusId: Int): LocalReferralStatus?
    fun countByKey(value: String?): Int?
    fun getAssignedReferrals(): ArrayList<InboundReferralAssignedToServiceUIModel>?
    fun getMedications(start: Int): ArrayList<MedicationEntry?>?
    fun getActiveServices(): ArrayList<Service?>?
    fun getAllergies(refId: Int): ArrayList<Allergy?>?
    fun getPreparationsByName(name: String?): ArrayList<Preparation?>?
    fun hasRecord(start: Int, patientId: String?): Boolean
    /**
     * Elements here are TextItem?, while getScheduleTemplates returns ArrayList<TextItem>? with
     * non-null elements. Code shared between the two lists must allow for null entries.
     */
    fun getItems(): ArrayList<TextItem?>?
    fun getDiaryEntries(id: Int): ArrayList<DiaryEntry?>?
    fun getConsultationPhotos(patientId: Int, id: String?): ArrayList<LocalConsultationPhoto?>?
    fun getPreparationsByType(type: String?): ArrayList<Preparation?>?
    fun getVersion(): Int
    /**
     * The result has three states: true, false and null. Test it with getFlag(id, key) == true so
     * that null counts as false. A bare if (getFlag(id, key)!!) throws on null. getBooleanFlag has
     * the same parameter and return types.
     */
    fun getFlag(patientId: Int, key: String?): Boolean?
    fun countByValue(value: String?): Int?
    fun getConsultations(patientId: Int): ArrayList<Consultation?>?
    fun getPersonByName(name: String?): OrganisationPerson?
    fun getBooleanFlag(patientId: Int, key: String?): Boolean?
    fun getTaskTypes(): ArrayList<TaskType?>?
    fun getEditedConsultations(userId: Int): ArrayList<NewEditConsultation?>?
    fun getLocalConsultation(refId: Int, id: String?): LocalConsultation?
    fun getPersonByCode(code: String?): OrganisationPerson?
    fun getPersons(): ArrayList<OrganisationPerson?>?
    fun getCarePlans(patientId: Int): ArrayList<CarePlanBase?>?
    fun getTemplateDetail(templateId: String?): TemplateDetail?
    fun getAllPersons(): ArrayList<OrganisationPerson?>?
    fun getHealthStatuses(id: Int): ArrayList<HealthStatus?>?
    fun lookupValue(key: String?): String?
    fun getConsultationTypes(): ArrayList<ConsultationType?>?
    fun getImmunisations(id: Int): ArrayList<Immunisation?>?
    fun getSlotType(code: String?): SlotType?
    fun getAllConsultationTypes(): ArrayList<ConsultationType?>?
    fun getDocuments(id: Int): ArrayList<DocumentDetail?>?
    fun getCarePlanResourceDefinition(resourceGuid: String?): CarePlanResourceDefinition?
    fun getTemplateHeaders(): ArrayList<TemplateHeader?>?
    fun getPatientDocuments(id: Int): ArrayList<DocumentDetail?>?
    fun getLocation(locationGuid: String?): Location?
    fun getAllTemplateHeaders(): ArrayList<TemplateHeader?>?
    fun getReferrals(patientId: Int): ArrayList<ReferralEntry?>?
    fun countByLabel(categoryLabel: String?): Int?
    fun getAllTaskTypes(): ArrayList<TaskType?>?
    fun getValueEntries(id: Int): ArrayList<ValueEntry?>?
    fun getTeam(teamGuid: String?): Teams?
    fun getAllPeople(): ArrayList<OrganisationPerson?>?
    fun getLocalConsultations(refId: Int): ArrayList<LocalConsultation?>?
    fun getGoalDefinition(assigneeGuid: String?): GoalMasterDefinition?
    fun getSlotTypes(): ArrayList<SlotType?>?
    fun getLocalTasks(patientId: Int): ArrayList<LocalTask?>?
    fun getAnnotation(annotationGuid: String?): AnnotationResourceDetail?
    fun getSessionHolders(): ArrayList<SessionHolderUIView?>?
    fun getInboundReferrals(userId: Int): ArrayList<LocalInboundReferral?>?
    fun countPatientSessions(userId: Int): Int?
    fun getSessionCategories(): ArrayList<SessionCategory?>?
    fun getServiceTypes(serviceId: String?): List<ServiceType?>?
    fun getLocations(): ArrayList<Location?>?
    fun getLocalMedications(status: Int): ArrayList<LocalMedication?>?
    fun countOutcomes(statusId: Int): Int?
    fun getClinicalTerms() : List<ClinicalTerm?>?
    fun getLocalSchedules(patientId: Int): ArrayList<LocalPatientSchedule?>?
    fun getReferralReasons() : List<ReferralReason>
    /**
     * Returns PatientSchedule items, the same element type as getScheduleHistory. Schedules made
     * on the device use LocalPatientSchedule instead, through getLocalSchedules,
     * saveLocalSchedule, updateLocalSchedule and deleteLocalSchedule. Converting between the two
     * types is left to the caller.
     */
    fun getPatientSchedules(id: Int): ArrayList<PatientSchedule?>?
    fun getCarePathways() : List<OrganisationCarePathway?>?
    fun getScheduleHistory(patientId: Int): ArrayList<PatientSchedule?>?
    fun getCarePlanReasons() : List<CarePlanReason?>?
    fun getTaskType(id: Int): TaskType?
    fun getAllCarePlanResources(): ArrayList<CarePlanResources?>?
    fun countEntries(patientId: Int): Int?
    fun getCarePlanOutcomes() : List<CarePlanOutcome?>?
    fun clearSlotStatus(slotId: Int): Int?
    fun onDeleteDraft(consultationGuid: String?, userId: Int): Int?
}
