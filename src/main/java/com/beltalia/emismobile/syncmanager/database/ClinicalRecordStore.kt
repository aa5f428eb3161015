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
    /**
     * Most lookups and counts in this interface return Int?, so callers must treat null as a
     * possible result rather than as zero.
     */
    fun countRecordsForPatient(userId: Int):Int?
    fun saveInboundReferral(referralDetails: LocalInboundReferral):Int
    /**
     * Returns a non-null Int, unlike most counts in this interface.
     */
    fun countRecordsByKey(identifier:String, key:String):Int
    /**
     * Null when no stored patient matches the search.
     */
    fun findPatientByIdentifier(search:String):PatientDetails?
    fun insertPatientRecord(userId: Int):Int?
    fun findRecordId(userId: Int, id:Int):Int?
    fun findRecordIdByFilter(userId: Int, id:Int, filterKey:String, filterValue:String):Int?
    fun findRecordIdByTimestamp(id:Int, timestamp:Long):Int?
    fun findRecordIdByName(id:Int, identifier:String):Int?
    fun findRecordIdByNameAndType(id:Int, identifier:String?, referralType:String?):Int?
    fun findRecordIdByNameFlag(id:Int, identifier:String, isFiltered:Boolean):Int?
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
    fun getMaxId():Int?
    fun getIdForPatientName(userId: Int, patient:String):Int?
    fun getIdForPatientKey(userId: Int, patient:String):Int?
    fun updateNewConsultations(id:Int, json:com.google.gson.JsonArray, consultations:List<NewEditConsultation>)
    fun updateConsultations(id:Int, json:com.google.gson.JsonArray, consultations:List<Consultation>)
    fun saveProblems(id:Int, problems:List<ProblemsEntry>)
    fun saveAllergies(allergies:List<Allergy>)
    fun saveAlerts(alerts:List<Alert>)
    fun saveDiaryEntries(diaryEntries:List<DiaryEntry>)
    fun saveDocuments(documents:List<DocumentDetail>)
    fun saveImmunisations(immunisations:List<Immunisation>)
    fun saveAppointments(appointments:List<AppointmentInformation>)
    fun saveCareEpisodeRttStatuses(statuses:List<CareEpisodeRttStatus>)
    fun saveHealthStatuses(healthStatuses:List<HealthStatus>)
    fun saveMedicationEntries(medicationEntries:List<MedicationEntry>)
    fun saveReferralEntries(referrals:List<ReferralEntry>)
    fun saveValueEntries(values:List<ValueEntry>)
    fun savePatientSchedules(schedules:List<PatientSchedule>)
    fun getStatusForPatient(userId: Int):Int?
    fun getStatusForPatientName(userId: Int, patient:String):Int?
    fun getCodeForPatientName(userId: Int, patient:String):Int?
    fun getCreateSchedulePostBodies(userId: Int):ArrayList<CreateSchedulePostBody>
    fun getCancelScheduleBodies(userId: Int):ArrayList<CancelSchedulePostBody>
    fun getPendingSchedules(userId: Int):ArrayList<CreateSchedulePostBody>
    fun getConsentPostBodies(userId: Int):ArrayList<ConsentPostBody>
    fun getInactiveConsentBodies(userId: Int):ArrayList<InactiveConsentPostBody>
    fun getChangeServiceBodies(userId: Int):ArrayList<ChangeServicePostBody>
    /**
     * Returns List rather than ArrayList, so callers cannot assume the result is mutable.
     */
    fun getDischargeOutcomeBodies(userId: Int):List<DischargeOrRejectReferralOutcomePostBody>
    /**
     * This is the only post-body query scoped to a patient as well as a user, and it is further
     * narrowed by referralType.
     */
    fun getReferralPostBodies(patientId: Int, userId: Int, referralType:String):ArrayList<ReferralPostBody>
    fun getReferralStatusBodies(userId: Int):ArrayList<ReferralStatusPostBody>
    fun getDeleteCarePlanBodies(userId: Int):ArrayList<DeleteCarePlanPostBody>
    fun getCarePlans(id:Int):ArrayList<CarePlanBase>
    fun getCarePlanResources():List<CarePlanResources>
    fun getCarePlansForUser(userId: Int):ArrayList<CarePlanBase>
    fun getTaskPostBodies(userId: Int):ArrayList<TaskPostBody>
    fun getNewConsultationPostBodies(userId: Int, includePublished:Boolean):List<NewConsultationPostBody>
    fun getDeleteConsultationBodies(userId: Int):ArrayList<DeleteConsultationPostBody>
    fun getMedicationPostBodies(userId: Int):ArrayList<MedicationPostBody>
    fun getSlotStatusBodies(userId: Int):ArrayList<SlotStatusPostBody>
    fun getSlotCount(userId: Int):Int?
    fun getTaskCount(userId: Int):Int?
    fun getCountForPatient(userId: Int):Int?
    fun getCountForPatientFilter(userId: Int, patient:Int, filterKey:String, filterValue:String):Int?
    fun countByNameForPatient(id:Int, identifier:String):Int?
    fun countByPatientAndUser(id:Int, patientId:Int):Int?
    fun countByPatientFilter(id:Int, patientId:Int, filterKey:String, filterValue:String):Int?
    fun countByNameAndPatient(identifier:String, id:Int):Int?
    fun countByPatientFlag(id:Int, isFiltered:Boolean):Int?
    fun getIdByName(userId: Int, name:String):Int?
    fun getLastIdForPatient(userId: Int):Int?
    fun getLastSyncIdForPatient(userId: Int):Int?
    fun deleteForPatientName(userId: Int, name:String)
    fun deleteByNameAndKey(name:String, key:String)
    fun deleteByName(name:String)
    fun getTermForPatient(userId: Int, name:String):Int?
    fun getCountForPatientAndTerm(userId: Int, term:String):Int?
    fun getLastInsertedId(table:String):Int
    fun getConsultationPhotos(id:Int, flag:Boolean):List<LocalConsultationPhoto>
    fun hasPendingRecords(userId: Int):Boolean
    fun countPendingForPatient(userId: Int):Int?
    fun countUnsyncedForPatient(userId: Int):Int?
    fun countByNameAndTime(name:String, timestamp:Long):Int?
    fun countByNameTimeFilter(name:String, timestamp:Long, filterKey:String, filterValue:String):Int?
    fun findIdByNameAndPatient(identifier:String, id:Int):Int?
    fun findIdByNameAndPatientFilter(name:String, patientId:Int, filterKey:String, filterValue:String):Int?
    fun findIdByNameAndTime(identifier:String, timestamp:Long):Int?
    fun findIdByNameTimeFilter(identifier:String, timestamp:Long, filterKey:String, filterValue:String):Int?
    fun getLastIdForPatientName(id:Int, errorMessage:String):Int?
    fun getPatients(userId: Int, syncFlag:Boolean):List<PatientDetails>
    fun getPatientsForUser(userId: Int):List<PatientDetails>
    fun getAllIds():ArrayList<Int>
    fun markDocumentsUploaded(documents:ArrayList<DocumentPresignedURL>)
    /**
     * The single s3Path applies to every body in the list.
     */
    fun markPreSignedPostsSent(body:ArrayList<PreSignedPostBody>, s3Path:String)


}
