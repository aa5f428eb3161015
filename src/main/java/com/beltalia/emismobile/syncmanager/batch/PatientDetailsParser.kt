package com.beltalia.emismobile.syncmanager.batch

import com.beltalia.emismobile.entities.PatientDetails
import com.beltalia.emismobile.framework.util.JsonUtils
import com.google.gson.reflect.TypeToken

/**
 * Reads a downloaded patient record (the server's PatientDetails JSON).
 */
object PatientDetailsParser {
    fun loadPatientDetails(json: String): PatientDetails? =
        JsonUtils.fromJson(json, object : TypeToken<PatientDetails?>() {}.type)
}
