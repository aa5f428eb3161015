package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.syncmanager.annotation.AnnotationResourceRepository
import com.beltalia.emismobile.syncmanager.annotation.AnnotationResourceStore
import com.beltalia.emismobile.syncmanager.careplan.CarePlanConfigRepository
import com.beltalia.emismobile.syncmanager.careplan.CarePlanConfigStore

/**
 *  Provider for data writers
 */
object SyncDataAccessProvider{


    /**
     * Each factory call returns a new writer, so callers share no instance state through this
     * object.
     */
    fun createSchedulingDataStore(): SchedulingDataStore {
        return ReferenceDataSyncWriter()
    }

    fun createAppointmentSlotStore(): AppointmentSlotStore {
        return SlotSyncStore()
    }

    fun createClinicalRecordStore(): ClinicalRecordStore {
        return CarePlanSyncDao()
    }

    /**
     * UserSessionWriter uses this store to delete user data on every session save.
     */
    fun createPatientDataStore(): PatientDataStore {

        return PatientDataPurger()
    }

    /**
     * ReferenceDataWriter backs the preparation, keyword and dosage saves.
     */
    fun createPreparationStore(): PreparationStore {
        return ReferenceDataWriter()
    }

    fun createTemplateStore(): TemplateStore {
        return TemplateWriter()
    }

    fun createUserSessionStore(): UserSessionStore {
        return UserSessionWriter()
    }
    fun createOrgConfigStore(): OrgConfigStore {
        return OrgConfigWriter()
    }
    fun createCarePlanStore(): CarePlanStore {
        return CarePlanSyncStore()
    }


    fun createReferralSyncStore(): ReferralSyncStore {
        return ReferralWriter()
    }

    fun createCarePlanConfigRepository(): CarePlanConfigRepository {
        return CarePlanConfigStore()
    }

    fun createAnnotationResourceRepository(): AnnotationResourceRepository {
        return AnnotationResourceStore()
    }




}
