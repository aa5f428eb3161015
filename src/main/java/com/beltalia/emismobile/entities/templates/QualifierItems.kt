/*
 * Holds one qualifier item's code and term from JSON, plus a display text with no serialized name,
 * which Gson maps under its field name.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class QualifierItems : Serializable {

    @JvmField var displayText: String? = null

    @SerializedName("code")
    @JvmField var code: String? = null

    @SerializedName("term")
    @JvmField var term: String? = null

}
