package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * A service the patient's care episode may move to, with its states and its child services
 * (one entry of PatientAdminOutcomesResponse.serviceAndStates).
 */
data class ServiceAndStates(
    @SerializedName("service")
    val service: Service?,

    @SerializedName("assignedStates")
    val assignedStates: List<AssignedStates>?,

    @SerializedName("childServices")
    val childServices: List<ChildServices>?
)
