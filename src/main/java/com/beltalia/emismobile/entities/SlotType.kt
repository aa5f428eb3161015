package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * A slot type from routine sync (SlotTypes).
 */
class SlotType {
    @SerializedName("Id")
    var id: String? = null

    @SerializedName("DisplayName")
    var displayName: String? = null
}
