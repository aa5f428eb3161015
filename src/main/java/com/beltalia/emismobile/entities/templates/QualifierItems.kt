package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName

class QualifierItems {

    /**
     * No SerializedName here; Gson reads a "displayText" key by the field name.
     */
    var displayText: String? = null

    @SerializedName("code")
    var code: String? = null

    @SerializedName("term")
    var term: String? = null

}
