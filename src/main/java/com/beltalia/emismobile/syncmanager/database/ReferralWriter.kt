/*
 * Keeps one ReferralReference row for each Cdb of the cached user, holding the referral sync data
 * as text. It looks up an existing ReferralId for that Cdb. It then updates that row when one is
 * found and inserts a new one otherwise. Without a cached user it does nothing, and the results of
 * the writes are not returned.
 */
package com.beltalia.emismobile.syncmanager.database

import android.content.ContentValues
import com.beltalia.emismobile.entities.ReferralSyncData
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.UserSessionCache

class ReferralWriter : DatabaseAccessor(), ReferralSyncStore {

    /**
     * Save referral sync data
     *
     * @param referralSyncData The referral sync data to save
     */
    override fun saveReferralSyncData(referralSyncData: ReferralSyncData) {
        val user = UserSessionCache.getUser()

        if (user != null) {
            val id = findIdByColumns(
                    "ReferralReference", "ReferralId",
                    arrayOf("Cdb"), arrayOf(user.cdb.toString())
            )

            val cdb = user.cdb
            val referralSyncValues = ContentValues()

            // Each field is stored through toString, so whatever object it holds is saved as its
            // string form.
            referralSyncValues.put("ServiceType", referralSyncData.serviceType.toString())
            referralSyncValues.put("ClinicalTerm", referralSyncData.clinicalTerm.toString())
            referralSyncValues.put("ReferralReasons", referralSyncData.referralReasons.toString())
            referralSyncValues.put("Cdb", cdb)

            if (id > 0) {
                updateRows("ReferralReference", referralSyncValues, "Cdb = " + user.cdb, null)
            } else {
                insertRow("ReferralReference", null, referralSyncValues)
            }
        }
    }
}
