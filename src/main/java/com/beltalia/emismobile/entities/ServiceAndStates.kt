package com.beltalia.emismobile.entities

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * A service the patient's care episode may move to, with its states and its child services
 * (one entry of PatientAdminOutcomesResponse.serviceAndStates).
 */
@Parcelize
data class ServiceAndStates(
    @SerializedName("service")
    val service: PatientAdminOutcomeService?,

    @SerializedName("assignedStates")
    val assignedStates: List<AssignedStates>?,

    @SerializedName("childServices")
    val childServices: List<ChildServices>?
) : Parcelable
