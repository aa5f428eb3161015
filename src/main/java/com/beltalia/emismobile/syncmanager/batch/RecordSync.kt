/*
 * Replaces a patient's stored referral details with the string passed as recordType, using a store
 * created on each call. A null string returns before any store is made.
 */
package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.syncmanager.database.ClinicalRecordStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider

class RecordSync {

    private var store: ClinicalRecordStore? = null

    @Synchronized
    fun syncRecord(patientId: Int, recordType: String?) {
        if (recordType == null) return
        store = SyncDataAccessProvider.createClinicalRecordStore()
        store?.replaceReferralDetails(patientId, recordType)
    }
}
