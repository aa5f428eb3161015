/*
 * Carries three raw Gson JSON arrays, serviceType, clinicalTerm and referralReasons, kept as
 * untyped JsonArray trees, not mapped to entity classes.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

data class ReferralSyncData(
        @SerializedName("serviceType")
        val serviceType: com.google.gson.JsonArray,
        @SerializedName("clinicalTerm")
        val clinicalTerm: com.google.gson.JsonArray,
        @SerializedName("referralReasons")
        val referralReasons: com.google.gson.JsonArray
)
