/*
 * Holds an uncoded qualifier's term and data type as Gson reads them.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Uncoded : Serializable {

    @SerializedName("term")
    @JvmField var term: String? = null

    @SerializedName("dataType")
    @JvmField var dataType: String? = null

}
