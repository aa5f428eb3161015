/*
 * Receiver for a chosen consent reason together with the patient details and a proxy-access flag.
 */
package com.beltalia.emismobile.framework.appinfo

import com.beltalia.emismobile.entities.ConsentReason
import com.beltalia.emismobile.entities.PatientDetails

interface ConsentListener {

    fun onConsentSelected(
        consentReason: ConsentReason, patientDetails: PatientDetails, isProxyAccess: Boolean
    )

}
