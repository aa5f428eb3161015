package com.beltalia.emismobile.carerecord.consultation.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class ConsultationPhotoViewModel(var state: SavedStateHandle) : ViewModel() {

    fun getCurrentPhotoFilePath() : String? {
        return state.get<String>("currentPhotoFilePath")
    }

    fun getDocumentId() : String? {
        return state.get<String>("documentID")
    }

    /**
     * A missing id reads as 0, so 0 cannot be told apart from an absent id.
     */
    fun getPatientId() : Int {
        return (state.get<Int>("patientID")) ?: 0
    }

    /**
     * A missing id reads as 0, as for patientID.
     */
    fun getEpcPatientId() : Int {
        return (state.get<Int>("epcPatientID")) ?: 0
    }

    fun getConsultationGuid() : String? {
        return state.get<String>("consultationGuid")
    }

    /**
     * Unlike the ids, the size and edit flag return null when absent.
     */
    fun getPhotoSize() : Int? {
        return state.get<Int>("photo_size")
    }

    fun isEditConsultationPhoto() : Boolean? {
        return state.get<Boolean>("isEditConsultationPhoto")
    }

    companion object {
    }
}
