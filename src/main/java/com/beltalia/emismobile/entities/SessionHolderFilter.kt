package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * A filter over session holders from routine sync (SessionHolderFilters).
 */
class SessionHolderFilter {
    @SerializedName("Id")
    var id: String? = null

    @SerializedName("Description")
    var description: String? = null

    @SerializedName("SessionHolders")
    var sessionHolders: List<SessionHolder>? = null
}
