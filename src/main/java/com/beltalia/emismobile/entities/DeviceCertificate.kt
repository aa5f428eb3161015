package com.beltalia.emismobile.entities

/**
 * class to maintain device certificate properties
 */
class DeviceCertificate {
    /**
     * The certificate data as a string, kept with its subject and issuer.
     */
    var certificateData: String? = null
    var subject: String? = null
    var issuer: String? = null

    // From the certificate provider: cert is its Password column, keyFile its Certificate column.
    var cert: String? = null
    var keyFile: String? = null

    // The expiry date text, which the login screen reads as certificateData.
    var fileLocation: String?
        get() = certificateData
        set(value) { certificateData = value }
}
