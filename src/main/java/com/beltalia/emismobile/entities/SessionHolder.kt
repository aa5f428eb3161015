package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * A person or team that holds sessions, from routine sync (SessionHolders).
 */
class SessionHolder {
    @SerializedName("Name")
    var name: String? = null

    @SerializedName("Id")
    var id: String? = null

    @SerializedName("SessionHolderType")
    var sessionHolderType: String? = null
}
