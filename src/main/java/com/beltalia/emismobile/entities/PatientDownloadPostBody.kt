/*
 * Request body holding a nullable list of entries, each pairing patient and organisation keys with
 * a change-log number.
 */
package com.beltalia.emismobile.entities

class PatientDownloadPostBody {

    var clinicalVersionNumbers: ArrayList<ClinicalVersionNumbers>? = null

    class ClinicalVersionNumbers {
        var changeLogId: Long = 0
        var patientGuid: String? = null
        var organisationId: String? = null
    }

}
