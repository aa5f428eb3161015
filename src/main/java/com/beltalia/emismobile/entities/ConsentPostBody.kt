/*
 * Shapes a consent request body; patientConsentId and slotId are @Transient, so Gson by default
 * leaves them out when serializing.
 */
package com.beltalia.emismobile.entities

class ConsentPostBody {
    var consentCapture: ConsentDetail = ConsentDetail()
    @Transient
    var patientConsentId = 0

    class ConsentDetail {
        var consentReason: String? = null
        var consentReasonText: String? = null
        var patientId = 0
        var timeCaptured: String? = null
        @Transient
        var slotId = 0
    }
}
