package com.beltalia.emismobile.entities

class InactiveConsentPostBody {
    var reason: String? = null
    var accessedDate: String? = null
    var caseloadPatientStatusDate: String? = null
    var isAccessCancelled:Boolean = false

    /**
     * Gson skips transient fields, so these stay out of the serialised body.
     */
    @Transient var patientId:Int = 0
    @Transient var patientName: String? = null
    @Transient var patientConsentId:Int = 0
}
