package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * The summary part of a patient download; its statuses are the patient's health statuses.
 */
class Summary {
    @SerializedName("statuses")
    var statuses: List<HealthStatus>? = null
}
