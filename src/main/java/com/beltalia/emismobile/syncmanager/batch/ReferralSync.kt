/*
 * Parses a referral sync JSON payload into ReferralSyncData and saves it through a
 * ReferralSyncStore that is created anew on each call. A null payload returns before the store is
 * made. @Synchronized serialises calls on one instance, which share the store field.
 */
package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.entities.ReferralSyncData
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.syncmanager.database.ReferralSyncStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.google.gson.reflect.TypeToken

class ReferralSync {

    private var store: ReferralSyncStore? = null

    @Synchronized
    fun syncReferral(referralData: String?) {
        if (referralData == null) return
        store = SyncDataAccessProvider.createReferralSyncStore()
        val syncData: ReferralSyncData = JsonUtils.fromJson(referralData, ReferralSyncDataType().type)
        store?.saveReferralSyncData(syncData)
    }

    class ReferralSyncDataType : TypeToken<ReferralSyncData?>()
}
