package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * A session category from routine sync (SessionCategories), offered when booking.
 */
class SessionCategory {
    @SerializedName("Id")
    var id: String? = null

    @SerializedName("CategoryType")
    var categoryType: String? = null

    @SerializedName("DisplayName")
    var displayName: String? = null
}
