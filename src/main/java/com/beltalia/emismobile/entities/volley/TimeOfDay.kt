package com.beltalia.emismobile.entities.volley

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so readers must handle each being absent. The keys stay PascalCase.
 */
data class TimeOfDay(
    @SerializedName("From") val from: String?,
    @SerializedName("Time") val time: Int?,
    @SerializedName("To") val to: String?
)
