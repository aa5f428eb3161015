/*
 * Holds a linked problem's name, observation id, GUID, status and onset date as Gson fields. The
 * date stays a plain string.
 */
package com.beltalia.emismobile.entities.referral.detail

import com.google.gson.annotations.SerializedName

data class LinkedProblem(
    @SerializedName("displayName")
    var displayName: String,
    @SerializedName("observationId")
    var observationId: Int,
    @SerializedName("onSetDate")
    var onSetDate: String,
    @SerializedName("problemGuid")
    var problemGuid: String,
    @SerializedName("status")
    var status: String
)
