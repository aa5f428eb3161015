/*
 * Receives one code entry from JSON through Gson's reflective field access. Absent keys keep false
 * or null.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class Codes {
    @SerializedName("numeric")
    private var numeric = false

    @SerializedName("code")
    private var code: String? = null

    @SerializedName("term")
    private var term: String? = null

    @SerializedName("units")
    private var units: String? = null
}
