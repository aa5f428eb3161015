package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.Dosage
import com.beltalia.emismobile.entities.Preparation
import com.beltalia.emismobile.entities.PreparationKeywordDataEntity

/**
 * Interface for medication preparations and dosages.
 * Counts and saves medication preparations, keywords and dosages.
 */
interface PreparationStore {
    /**
     * The count is non-null, so zero rather than null means no preparations are stored.
     */
    fun deletePreparations():Int
    fun savePreparationKeywords(keywords: List<PreparationKeywordDataEntity>?)
    fun savePreparations(preparations: List<Preparation>?)
    fun saveDosages(dosages: List<Dosage>?)
}
