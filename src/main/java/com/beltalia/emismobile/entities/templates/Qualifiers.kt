package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName

/**
 * A code's qualifiers, split into coded and uncoded lists; either may be null.
 */
class Qualifiers {

    @SerializedName("coded")
    var coded: List<Coded>? = null

    @SerializedName("uncoded")
    var uncoded: List<Uncoded>? = null

}
