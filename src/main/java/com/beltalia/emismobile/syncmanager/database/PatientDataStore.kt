package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.DocumentDetail

/**
 * Interface for patient data deletion and document listing operations.
 * Deletes rows in record tables for a given patient or user,
 * and retrieves patient document records.
 */
interface PatientDataStore {
    fun deletePatientData(patientId: Int)
    fun deletePatientRttData(patientId: Int)
    fun deleteUserData()
    /**
     * The return type is non-null, so an empty list means no documents.
     */
    fun getPatientDocuments(patientId: Int): ArrayList<DocumentDetail>
}
