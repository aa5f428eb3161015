/*
 * Gson-mapped reply that holds a care episode id and three optional lists of actions and service
 * states. Two replies are compared and hashed by the content of all four fields.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class PatientAdminOutcomesResponse {

    @SerializedName("careEpisodeId")
    var careEpisodeId: String? = null

    @SerializedName("listActions")
    var listActions: List<ListActions>? = null

    @SerializedName("commonActions")
    var commonActions: List<CommonActions>? = null

    @SerializedName("serviceAndStates")
    var serviceAndStates: List<ServiceAndStates>? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PatientAdminOutcomesResponse) return false
        if (careEpisodeId != other.careEpisodeId) return false
        // The list fields compare with List.equals, so element order and each element's own equals
        // decide the result, and a null list equals only another null list.
        if (listActions != other.listActions) return false
        if (commonActions != other.commonActions) return false
        return serviceAndStates == other.serviceAndStates

    }

    override fun hashCode(): Int {
        // Kotlin's nullable hashCode gives 0 for null, so a response with all four fields null
        // hashes to 0 (31*0+0 at every step).
        var result = careEpisodeId.hashCode()
        result = 31 * result + listActions.hashCode()
        result = 31 * result + commonActions.hashCode()
        result = 31 * result + serviceAndStates.hashCode()
        return result
    }

    override fun toString(): String {
        return "PatientAdminOutcomesResponse(careEpisodeGuid=$careEpisodeId, listActions=$listActions, commonActions=$commonActions, serviceAndStates=$serviceAndStates)"
    }


}
