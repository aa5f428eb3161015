/*
 * Replaces the locally stored medical reference data with a parsed MedicalReference. Preparations
 * are deleted first, then keywords, preparations and dosages are saved, and the sync time is
 * written to preferences. One PreparationStore is created per instance and reused across calls.
 */
package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.entities.Dosage
import com.beltalia.emismobile.entities.MedicalReference
import com.beltalia.emismobile.entities.PreparationKeyword
import com.beltalia.emismobile.entities.PreparationKeywordDataEntity
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.DateTimeUtils
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.syncmanager.SyncResources
import com.beltalia.emismobile.syncmanager.database.PreparationStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import com.google.gson.reflect.TypeToken

internal class MedicalReferenceSync {
    private val dataStore: PreparationStore

    init {
        this.dataStore = SyncDataAccessProvider.createPreparationStore()
    }

    private class MedicalReferenceTypeToken : TypeToken<MedicalReference?>()

    @Synchronized
    fun saveMedicalReference(json: String?) {
        if (json != null) {
            val reference = JsonUtils.fromJson<MedicalReference?>(json, MedicalReferenceTypeToken().type)
            // Existing preparations are deleted before any of the new data is examined.
            dataStore.deletePreparations()
            val keywords: List<PreparationKeyword>? = reference!!.preparationKeywordsAndIds
            if (keywords != null) {
                val keywordsList = ArrayList<PreparationKeywordDataEntity>()

                // Each keyword is flattened into one entity per id; for example, a keyword with
                // ids [4, 9] yields two entities, with keywordId 4 and 9, that share the keyword
                // text. A keyword with null ids adds nothing.
                for (preparationKeywordModel in keywords) {
                    val ids = preparationKeywordModel.ids
                    if (ids != null) {
                        for (id in ids) {
                            val keyword =
                                PreparationKeywordDataEntity()
                            keyword.keywordId = id
                            keyword.keyword = preparationKeywordModel.keyword
                            keywordsList.add(keyword)
                        }
                    }
                }

                // Empty collections are skipped, so no save call runs for them.
                if (keywordsList.size > 0) {
                    dataStore.savePreparationKeywords(keywordsList)
                }
            }

            val preparations = reference.preparations
            if (preparations != null && !preparations.isEmpty()) {
                dataStore.savePreparations(preparations)
            }

            val dosages: List<Dosage>? = reference.dosages
            if (dosages != null && dosages.size > 0) {
                dataStore.saveDosages(dosages)
            }

            val key = AppUtils.getStringResource(SyncResources.SyncMessages.syncPreferenceName)
            val value = AppUtils.getStringResource(SyncResources.SyncMessages.medicalReferenceSyncTimeKey)

            // The two string resources name where the timestamp is stored. It is written for every
            // non-null json, even when all the lists were empty.
            UserSessionCache.setPreferenceString(key, value, DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss"))
        }
    }
}
