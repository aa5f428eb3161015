/*
 * Groups a code's qualifiers into coded and uncoded lists as Gson reads them; Code parcels this
 * object as JSON.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName

class Qualifiers {

    @SerializedName("coded")
    @JvmField var coded: List<Coded>? = null

    @SerializedName("uncoded")
    @JvmField var uncoded: List<Uncoded>? = null

}
