/*
 * Acts as the central factory that gives sync code its storage objects behind their interfaces, so
 * callers depend on the store interface rather than on the concrete class. Every function builds a
 * new instance on each call, and the object keeps no state of its own. Several interfaces map to
 * classes with unrelated names. For example, PreparationStore maps to ReferenceDataWriter and
 * ClinicalRecordStore maps to CarePlanSyncDao.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.syncmanager.annotation.AnnotationResourceRepository
import com.beltalia.emismobile.syncmanager.annotation.AnnotationResourceStore
import com.beltalia.emismobile.syncmanager.careplan.CarePlanConfigRepository
import com.beltalia.emismobile.syncmanager.careplan.CarePlanConfigStore

/**
 *  Provider for data writers
 */
object SyncDataAccessProvider{


    @JvmStatic
    fun createSchedulingDataStore(): SchedulingDataStore {
        return ReferenceDataSyncWriter()
    }

    @JvmStatic
    fun createAppointmentSlotStore(): AppointmentSlotStore {
        return SlotSyncStore()
    }

    @JvmStatic
    fun createClinicalRecordStore(): ClinicalRecordStore {
        return CarePlanSyncDao()
    }

    @JvmStatic
    fun createPatientDataStore(): PatientDataStore {

        return PatientDataPurger()
    }

    @JvmStatic
    fun createPreparationStore(): PreparationStore {
        return ReferenceDataWriter()
    }

    @JvmStatic
    fun createTemplateStore(): TemplateStore {
        return TemplateWriter()
    }

    @JvmStatic
    fun createUserSessionStore(): UserSessionStore {
        return UserSessionWriter()
    }
    @JvmStatic
    fun createOrgConfigStore(): OrgConfigStore {
        return OrgConfigWriter()
    }
    @JvmStatic
    fun createCarePlanStore(): CarePlanStore {
        return CarePlanSyncStore()
    }


    @JvmStatic
    fun createReferralSyncStore(): ReferralSyncStore {
        return ReferralWriter()
    }

    @JvmStatic
    fun createCarePlanConfigRepository(): CarePlanConfigRepository {
        return CarePlanConfigStore()
    }

    @JvmStatic
    fun createAnnotationResourceRepository(): AnnotationResourceRepository {
        return AnnotationResourceStore()
    }




}
