package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * A session type from routine sync (SessionTypes).
 */
class SessionType {
    @SerializedName("Id")
    var sessionTypeId: String? = null

    @SerializedName("DisplayName")
    var displayName: String? = null
}
