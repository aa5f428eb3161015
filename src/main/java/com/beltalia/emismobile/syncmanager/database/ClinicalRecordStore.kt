/*
 * Declares the clinical record storage that sync reads and writes. Incoming records enter through
 * save methods, with lists saved in bulk and no result returned. Pending local changes leave
 * through getters ending in Bodies, which build post bodies for a user id. The result of each
 * upload is written back through sync-status, error and delete methods that take the same local
 * id. Every delete method here returns Int?, so callers must handle null, and several error
 * methods take isSyncFailed as a String rather than a Boolean.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.Alert
import com.beltalia.emismobile.entities.Allergy
import com.beltalia.emismobile.entities.AppointmentInformation
import com.beltalia.emismobile.entities.CancelSchedulePostBody
import com.beltalia.emismobile.entities.CareEpisode
import com.beltalia.emismobile.entities.CareEpisodeRttStatus
import com.beltalia.emismobile.entities.CarePathway
import com.beltalia.emismobile.entities.CarePlanBase
import com.beltalia.emismobile.entities.CarePlanResources
import com.beltalia.emismobile.entities.ChangeServicePostBody
import com.beltalia.emismobile.entities.ConsentPostBody
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.CreateSchedulePostBody
import com.beltalia.emismobile.entities.DiaryEntry
import com.beltalia.emismobile.entities.DischargeOrRejectReferralOutcomePostBody
import com.beltalia.emismobile.entities.DocumentDetail
import com.beltalia.emismobile.entities.HealthStatus
import com.beltalia.emismobile.entities.Immunisation
import com.beltalia.emismobile.entities.InactiveConsentPostBody
import com.beltalia.emismobile.entities.LocalConsultation
import com.beltalia.emismobile.entities.LocalDischargeOrRejectReferralOutcome
import com.beltalia.emismobile.entities.LocalInboundReferral
import com.beltalia.emismobile.entities.LocalMedication
import com.beltalia.emismobile.entities.LocalPatientOutcomeChangeService
import com.beltalia.emismobile.entities.LocalPatientSchedule
import com.beltalia.emismobile.entities.LocalTask
import com.beltalia.emismobile.entities.MedicationEntry
import com.beltalia.emismobile.entities.MedicationPostBody
import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.entities.PatientSchedule
import com.beltalia.emismobile.entities.ProblemsEntry
import com.beltalia.emismobile.entities.ReferralEntry
import com.beltalia.emismobile.entities.SMSDetails
import com.beltalia.emismobile.entities.SharedOrganisation
import com.beltalia.emismobile.entities.TaskPostBody
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.Warning
import com.beltalia.emismobile.entities.careplan.DeleteCarePlanPostBody
import com.beltalia.emismobile.entities.consultation.DeleteConsultationPostBody
import com.beltalia.emismobile.entities.consultation.LocalConsultationPhoto
import com.beltalia.emismobile.entities.consultation.NewEditConsultation
import com.beltalia.emismobile.entities.consultation.post.DocumentPresignedURL
import com.beltalia.emismobile.entities.consultation.post.PreSignedPostBody
import com.beltalia.emismobile.entities.referral.detail.ReferralStatusPostBody
import com.beltalia.emismobile.entities.volley.ReferralPostBody
import com.beltalia.emismobile.entities.volley.SlotStatusPostBody

/**
 * CRUD interface for clinical record types used during sync.
 */
interface ClinicalRecordStore {
    fun deleteConsultationPages(localConsultationId: Int):Int?
    fun saveInboundReferral(referralDetails: LocalInboundReferral):Int
    /**
     * Both arguments are strings and the result is a plain Int, never null.
     */
    fun countRecordsByKey(identifier:String, key:String):Int
    /**
     * Null when no stored patient matches the search.
     */
    fun findPatientByIdentifier(search:String):PatientDetails?
    fun deleteLocalConsultationById(localConsultationId: Int):Int?
    fun markSlotDataUploaded(patientId: Int, slotId:Int):Int?
    fun updateSlotStatusError(slotId: Int, errorCode:Int, errorMessage:String, isSyncFailed:String):Int?
    fun deleteLocalDeleteConsultation(deleteConsultationId:Int, patientId:Long):Int?
    fun saveWarningTrigger(warningId:Int, trigger:String):Int?
    fun updatePatientSyncStatus(patientId:Int, syncStatus:String?, errorMessage:String?):Int?
    fun updateConsentSyncStatus(patientConsentId:Int, syncStatus:String, inactivePatientConsentRequired:Boolean):Int?
    fun saveCareEpisode(episode:CareEpisode):Int?
    fun saveCarePathway(pathway:CarePathway):Int?
    fun saveConsultation(consultation:LocalConsultation):Int?
    fun saveReferralOutcome(consolidated:LocalDischargeOrRejectReferralOutcome):Int?
    fun saveMedication(medication:LocalMedication):Int?
    fun saveOutcomeChange(change:LocalPatientOutcomeChangeService):Int?
    fun saveSchedule(schedule:LocalPatientSchedule):Int?
    fun saveTask(task:LocalTask):Int?
    fun savePatient(patient:PatientDetails):Int?
    fun saveSmsDetails(smsDetails:SMSDetails):Int?
    fun saveSharedOrganisation(sharedOrganisation:SharedOrganisation):Int?
    fun saveWarning(warning:Warning):Int?
    fun deleteUnusedCarePlanResourceDefinitions():Int?
    fun updateTaskSyncStatus(localTaskId: Int, syncStatus:String):Int?
    fun updateScheduleSyncStatus(localPatientScheduleId: Int, syncStatus:String):Int?
    fun updateNewConsultations(id:Int, json:com.google.gson.JsonArray, consultations:List<NewEditConsultation>)
    /**
     * Takes the same id and JsonArray as updateNewConsultations, but with Consultation entities
     * instead of NewEditConsultation, so the raw JSON and its parsed list are passed together.
     */
    fun updateConsultations(id:Int, json:com.google.gson.JsonArray, consultations:List<Consultation>)
    /**
     * Unlike the list savers that follow, this one takes an id alongside the list.
     */
    fun saveProblems(id:Int, problems:List<ProblemsEntry>)
    /**
     * From here to savePatientSchedules each method takes only a list and returns nothing, so no
     * row id or count comes back.
     */
    fun saveAllergies(allergies:List<Allergy>)
    fun saveAlerts(alerts:List<Alert>)
    fun saveDiaryEntries(diaryEntries:List<DiaryEntry>)
    fun saveDocuments(documents:List<DocumentDetail>)
    fun saveImmunisations(immunisations:List<Immunisation>)
    fun saveAppointments(appointments:List<AppointmentInformation>)
    fun saveCareEpisodeRttStatuses(statuses:List<CareEpisodeRttStatus>)
    fun saveHealthStatuses(healthStatuses:List<HealthStatus>)
    /**
     * Takes MedicationEntry records, a different type from the LocalMedication taken by
     * saveMedication.
     */
    fun saveMedicationEntries(medicationEntries:List<MedicationEntry>)
    /**
     * Takes ReferralEntry records, separate from the LocalInboundReferral handled by
     * saveInboundReferral.
     */
    fun saveReferralEntries(referrals:List<ReferralEntry>)
    fun saveValueEntries(values:List<ValueEntry>)
    /**
     * Takes PatientSchedule records, separate from the LocalPatientSchedule that saveSchedule
     * stores.
     */
    fun savePatientSchedules(schedules:List<PatientSchedule>)
    /**
     * Shares the localPatientScheduleId key with updateScheduleSyncStatus,
     * updateCancelledScheduleSyncStatus and deleteCancelledSchedule.
     */
    fun deleteLocalPatientSchedule(localPatientScheduleId: Int):Int?
    fun updateCancelledScheduleSyncStatus(localPatientScheduleId: Int, syncStatus:String):Int?
    fun savePatientAdminOutcomeAction(patientId: Int, patientAdminOutcomesResponse:String):Int?
    fun getCreateSchedulePostBodies(userId: Int):ArrayList<CreateSchedulePostBody>
    /**
     * Related cancellation methods are updateCancelledScheduleSyncStatus,
     * updateCancelledScheduleError and deleteCancelledSchedule; the error method takes only a
     * message, with no isSyncFailed string.
     */
    fun getCancelScheduleBodies(userId: Int):ArrayList<CancelSchedulePostBody>
    /**
     * Returns the same CreateSchedulePostBody type as getCreateSchedulePostBodies.
     */
    fun getPendingSchedules(userId: Int):ArrayList<CreateSchedulePostBody>
    /**
     * Paired with getInactiveConsentBodies; updateConsentSyncStatus and deletePatientConsent each
     * take a Boolean saying whether an inactive consent is required.
     */
    fun getConsentPostBodies(userId: Int):ArrayList<ConsentPostBody>
    fun getInactiveConsentBodies(userId: Int):ArrayList<InactiveConsentPostBody>
    /**
     * Related single-row methods are saveOutcomeChange, updateOutcomeChangeSyncStatus and
     * deleteOutcomeChangeById, the last two taking an Int key.
     */
    fun getChangeServiceBodies(userId: Int):ArrayList<ChangeServicePostBody>
    /**
     * Returns a read-only List, not an ArrayList like its neighbours; related are
     * saveReferralOutcome, updateReferralOutcomeSyncStatus and deleteReferralOutcomeById.
     */
    fun getDischargeOutcomeBodies(userId: Int):List<DischargeOrRejectReferralOutcomePostBody>
    /**
     * The only post-body getter that needs a patient id and a referral type string as well as the
     * user id.
     */
    fun getReferralPostBodies(patientId: Int, userId: Int, referralType:String):ArrayList<ReferralPostBody>
    /**
     * deleteReferralStatus and updateReferralStatusError both take a referral id together with a
     * patient id.
     */
    fun getReferralStatusBodies(userId: Int):ArrayList<ReferralStatusPostBody>
    /**
     * deleteLocalDeleteCarePlan and updateDeleteCarePlanError take a String care plan id and an
     * Int patient id, while the end-care-plan and plain care-plan variants take the patient id as
     * Long.
     */
    fun getDeleteCarePlanBodies(userId: Int):ArrayList<DeleteCarePlanPostBody>
    fun getCarePlans(id:Int):ArrayList<CarePlanBase>
    fun getCarePlanResources():List<CarePlanResources>
    fun getCarePlansForUser(userId: Int):ArrayList<CarePlanBase>
    /**
     * Related are updateTaskSyncStatus and deleteLocalTask, both keyed by localTaskId.
     */
    fun getTaskPostBodies(userId: Int):ArrayList<TaskPostBody>
    /**
     * Besides the user id it takes an includePublished flag, and it returns a List rather than an
     * ArrayList.
     */
    fun getNewConsultationPostBodies(userId: Int, includePublished:Boolean):List<NewConsultationPostBody>
    /**
     * updateDeleteConsultationSyncStatus takes the patient id as Int, while
     * deleteLocalDeleteConsultation takes it as Long.
     */
    fun getDeleteConsultationBodies(userId: Int):ArrayList<DeleteConsultationPostBody>
    /**
     * Related are updateMedicationSyncStatus and deleteLocalMedication, both keyed by
     * localMedicationId.
     */
    fun getMedicationPostBodies(userId: Int):ArrayList<MedicationPostBody>
    /**
     * Related slot methods are markSlotDataUploaded, updateSlotStatusError and deleteSlotStatuses,
     * the last taking a generic Int key.
     */
    fun getSlotStatusBodies(userId: Int):ArrayList<SlotStatusPostBody>
    fun deleteSlotStatuses(key: Int):Int?
    fun deleteInboundReferralById(key: Int):Int?
    fun deleteLocalMedication(localMedicationId: Int):Int?
    fun updateDeleteConsultationSyncStatus(localDeleteConsultationId: Int, patientId:Int, errorMessage:String, isSyncFailed:String):Int?
    fun updateMedicationSyncStatus(localMedicationId:Int, syncStatus:String):Int?
    fun deleteReferralStatus(referralId:Int, patientId:Int):Int?
    fun updateReferralStatusError(referralId:Int, patientId:Int, errorMessage:String, isSyncFailed:String):Int?
    fun deleteConsultationPhotos(consultationGuid:String, userRoleId:Int):Int?
    fun deletePatientConsent(patientConsentId:Int, inactiveRequired:Boolean):Int?
    fun updateConsultationSyncStatus(localConsultationId: Int, syncStatus:String):Int?
    fun deleteLocalTask(localTaskId: Int):Int?
    fun deleteCancelledSchedule(localPatientScheduleId: Int):Int?
    fun replaceReferralDetails(patientId: Int, jsonContent:String)
    /**
     * Both photo methods key on a documentGuid string and return nothing, unlike the Int? results
     * of the id-keyed updates.
     */
    fun markPhotoUploadFailed(documentGuid:String, errorMessage:String)
    fun updatePhotoUploadState(documentGuid:String)
    fun updateReferralOutcomeSyncStatus(key: Int, syncStatus:String):Int?
    fun updateOutcomeChangeSyncStatus(key: Int, syncStatus:String):Int?
    fun getLastInsertedId(table:String):Int
    /**
     * Takes an id and an unnamed Boolean flag; hasConsultationPhotos answers yes or no per patient
     * without building the list.
     */
    fun getConsultationPhotos(id:Int, flag:Boolean):List<LocalConsultationPhoto>
    fun hasConsultationPhotos(patientId: Int):Boolean
    fun deleteOutcomeChangeById(key: Int):Int?
    fun deleteReferralOutcomeById(key: Int):Int?
    fun deleteLocalCarePlan(carePlanId:String, patientId:Long):Int?
    fun updateCarePlanError(carePlanId:String, patientId:Long, errorMessage:String, isSyncFailed:String):Int?
    fun deleteLocalDeleteCarePlan(carePlanId:String, patientId:Int):Int?
    fun updateDeleteCarePlanError(carePlanId:String, patientId:Int, errorMessage:String, isSyncFailed:String):Int?
    fun deleteLocalEndCarePlan(carePlanId:String, patientId:Long):Int?
    fun updateEndCarePlanError(carePlanId:String, patientId:Long, errorMessage:String, isSyncFailed:String):Int?
    fun updateCancelledScheduleError(cancelledPatientScheduleId:Int, errorMessage:String):Int?
    fun getPatients(userId: Int, syncFlag:Boolean):List<PatientDetails>
    fun getPatientsForUser(userId: Int):List<PatientDetails>
    fun getSessionPatientIds():ArrayList<Int>
    /**
     * Takes DocumentPresignedURL entries, whereas markPreSignedPostsSent takes PreSignedPostBody
     * entries plus an S3 path string.
     */
    fun markDocumentsUploaded(documents:ArrayList<DocumentPresignedURL>)
    fun markPreSignedPostsSent(body:ArrayList<PreSignedPostBody>, s3Path:String)


}
