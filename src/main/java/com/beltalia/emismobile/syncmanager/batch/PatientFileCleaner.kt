/*
 * Removes local data for each given patient: RTT data, encrypted documents, database rows and the
 * patient's folder under the app files directory.
 */
package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.util.AppUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.syncmanager.database.PatientDataStore
import com.beltalia.emismobile.syncmanager.database.SyncDataAccessProvider
import java.io.File

object PatientFileCleaner {
    @JvmStatic
    fun deletePatientFiles(patientIds: List<Int>): Boolean {
        val dbHandler: PatientDataStore = SyncDataAccessProvider.createPatientDataStore()

        for (patientid in patientIds) {
            dbHandler.deletePatientRttData(patientid)

            // Documents are read before deletePatientData, so their ids are still available for
            // deleting the encrypted files; a document without an id is skipped.
            val patientDocuments = dbHandler.getPatientDocuments(patientid)

            for (patientDocument in patientDocuments) {
                patientDocument.id?.let { EncryptedDocumentStore.deleteDocument(patientid, it) }
            }

            dbHandler.deletePatientData(patientid)
            // The folder path joins the app files directory, the session user's id and the patient
            // id.
            val root: File = File(
                StringBuilder()
                    .append(EMISMobileApplication.getInstance()?.appContext?.filesDir?.absolutePath)
                    .append(File.separator)
                    .append(UserSessionCache.getUser()?.userId)
                    .append(File.separator)
                    .append(patientid).toString()
            )
            AppUtils.deleteRecursively(root)
        }

        // Always returns true, and an empty list does nothing.
        return true
    }
}
