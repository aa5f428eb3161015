/*
 * Holds the coded part of an encounter event: code, term, concept id, a problem flag and an
 * optional numeric value with units, all named for Gson. The qualifier values, problem details and
 * two flags have no serialized name, so Gson maps them under their field names.
 */
package com.beltalia.emismobile.entities.templates

import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.google.gson.annotations.SerializedName

class CodedEntry {

    @SerializedName("code")
    @JvmField var code: String? = null

    @SerializedName("term")
    @JvmField var term: String? = null

    @SerializedName("problem")
    @JvmField var problem: Boolean = false

    @SerializedName("numericValue")
    @JvmField var numericValue: NumericValue? = null

    @SerializedName("snomedConceptId")
    @JvmField var snomedConceptId: String? = null

    @SerializedName("numeric")
    @JvmField var numeric = false

    @SerializedName("abnormalValue")
    var abnormalValue = false


    @JvmField var qualifierIdentifierValues: List<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>? = null


    @JvmField var problemInfo: NewConsultationPostBody.Pages.Sections.SectionEvent.Problem? = null


    @JvmField var flag1: Boolean? = null
    @JvmField var flag2: Boolean? = null


    /**
     * A numeric reading as a string value with optional units; both default to null.
     */
    class NumericValue(
        @SerializedName("value")
        @JvmField var value: String? = null,
        @SerializedName("units")
        var units: String? = null
    )
}
