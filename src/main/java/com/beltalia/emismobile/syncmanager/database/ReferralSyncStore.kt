package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.ReferralSyncData

/**
 * Interface for storing referral data received by the sync manager.
 */
interface ReferralSyncStore {
    /**
     * Returns no id, so callers cannot tell which rows were written.
     */
    fun saveReferralSyncData(referralData: ReferralSyncData)
}
