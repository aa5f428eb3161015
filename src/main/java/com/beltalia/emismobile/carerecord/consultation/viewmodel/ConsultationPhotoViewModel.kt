/*
 * Exposes photo-capture values saved in a SavedStateHandle as read-only properties. Each getter
 * reads the handle on every access, so values written under the same keys elsewhere are seen at
 * once.
 */
package com.beltalia.emismobile.carerecord.consultation.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class ConsultationPhotoViewModel(var state: SavedStateHandle) : ViewModel() {

    val currentPhotoFilePath: String?
        get() = state.get<String>("currentPhotoFilePath")

    val documentId: String?
        get() = state.get<String>("documentID")

    /**
     * A missing id reads as 0 rather than null, and epcPatientId does the same.
     */
    val patientId: Int
        get() = (state.get<Int>("patientID")) ?: 0

    val epcPatientId: Int
        get() = (state.get<Int>("epcPatientID")) ?: 0

    val consultationGuid: String?
        get() = state.get<String>("consultationGuid")

    /**
     * This value and the edit flag stay null when their keys are absent.
     */
    val photoSize: Int?
        get() = state.get<Int>("photo_size")

    val isEditConsultationPhoto: Boolean?
        get() = state.get<Boolean>("isEditConsultationPhoto")

    companion object {
    }
}
