/*
 * Holds a component's id, label and code pick list bound from JSON by Gson, all private with no
 * accessors.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class Components {

    @SerializedName("id")
    private var id: String? = null

    @SerializedName("codePickList")
    private var codePickList: CodePickList? = null

    @SerializedName("label")
    private var label: String? = null
}
