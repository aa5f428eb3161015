/*
 * Finds the stored admin outcome for one patient and document, caching the result for later calls.
 */
package com.beltalia.emismobile.carerecord.consultation.viewmodel

import androidx.lifecycle.ViewModel

import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.PatientAdminOutcomesResponse

class AdminOutcomeViewModel(private val patientId: Int,
                            private val documentId: String?)
                                : ViewModel() {

    private var cachedOutcomes: PatientAdminOutcomesResponse? = null

    fun getOutcomes() : PatientAdminOutcomesResponse? {

        // Only a non-null result is cached, so a lookup with no match reads storage again on every
        // call. Among several matching responses, lastOrNull keeps the final one.
        if(cachedOutcomes == null) {
            cachedOutcomes = GsonProvider.create().getAdminOutcomes(patientId)
                    ?.lastOrNull { response ->
                        response.careEpisodeId == documentId
                    }
        }

        return cachedOutcomes
    }
}
