/*
 * Carries a patient id together with outcome responses kept as a raw Gson JsonArray.
 */
package com.beltalia.emismobile.entities.volley

import com.google.gson.annotations.SerializedName
import com.google.gson.JsonArray

/**
 * SerializedName maps the plural JSON key onto the singular property, leaving array elements
 * unparsed.
 */
data class PatientAdminOutcomesBase(
    @SerializedName("patientId") val patientId: Int,
    @SerializedName("patientAdminOutcomesResponses")
    val patientAdminOutcomesResponse: JsonArray
)
