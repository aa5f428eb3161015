/*
 * Keeps the selected consultation in saved state so that it survives process recreation. Three
 * separate keys hold the older model, the new or edit model, and the current consultation, and
 * each setter pairs with the getter that uses the same key. The filter flag is only read here, and
 * an absent value counts as false. The companion functions bypass saved state and query stored
 * data by patient id.
 */
package com.beltalia.emismobile.carerecord.consultation.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.entities.Consultation
import com.beltalia.emismobile.entities.consultation.NewEditConsultation

class SelectedConsultationViewModel(var state: SavedStateHandle) : ViewModel() {

    /**
     * Passing null stores null under the key rather than removing it.
     */
    fun setConsultation(consultation: Consultation?) {
        state.set("ConsultationUIModel", consultation)
    }

    fun getConsultation() : Consultation? {
        return state.get<Consultation>("ConsultationUIModel")
    }

    fun setNewEditConsultation(consultation: NewEditConsultation?) {
        state.set("ConsultationUIModelV2", consultation)
    }

    fun getNewEditConsultation() : NewEditConsultation? {
        return state.get<NewEditConsultation>("ConsultationUIModelV2")
    }

    /**
     * The key is not written in this class, so the result is false unless some other code stores a
     * value.
     */
    fun isFilterApplied() : Boolean {
        state.get<Boolean>("filterApplied")?.let {
            return it
        }
        return false
    }

    fun setCurrentConsultation(consultation: NewEditConsultation) {
        state.set("ConsultationCurrent", consultation)
    }

    fun getCurrentConsultation() : NewEditConsultation? {
        return state.get<NewEditConsultation>("ConsultationCurrent")
    }

    companion object {
        /**
         * The !! throws if no list is stored, and [0] throws when no id matches. When ids repeat,
         * the first match wins.
         */
        fun findConsultation(patientId: Int, guid: String): NewEditConsultation? {
            val consultations = GsonProvider.create().getEditedConsultations(patientId)

            return consultations!!.filter {
                it?.id == guid
            }[0]
        }

        /**
         * Returns the store's nullable result unchanged, so null means there is no stored answer
         * rather than false.
         */
        fun hasUnsavedDraft(patientId: Int, id: String): Boolean? {
            return GsonProvider.create().getBooleanFlag(patientId, id)
        }

        /**
         * Uses a different store reader from hasUnsavedDraft for the same patient and id pair.
         */
        fun hasPendingUpload(patientId: Int, id: String): Boolean? {
            return GsonProvider.create().getFlag(patientId, id)
        }
    }

}
