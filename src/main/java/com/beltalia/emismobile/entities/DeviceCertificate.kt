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
}
