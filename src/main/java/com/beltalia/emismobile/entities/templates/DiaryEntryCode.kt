/*
 * Holds a diary entry's code, term and concept id as Gson reads them; the concept id is private
 * with no accessor here.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName

class DiaryEntryCode {

    @SerializedName("code")
    var code: String? = null

    @SerializedName("term")
    var term: String? = null

    @SerializedName("snomedConceptId")
    private var snomedConceptId: String? = null

}
