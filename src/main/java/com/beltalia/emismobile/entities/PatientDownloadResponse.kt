/*
 * Three-field reply; a fresh instance reports valid input data, clientHasLatestPatientData false
 * and no message.
 */
package com.beltalia.emismobile.entities

class PatientDownloadResponse {

    var clientHasLatestPatientData: Boolean = false

    var inputPatientDataValid: Boolean = true

    var message: String? = null

}
