package com.beltalia.emismobile.entities.templates

import com.beltalia.emismobile.entities.NewConsultationPostBody
import com.google.gson.annotations.SerializedName

/**
 * A coded clinical entry identified by code and term, with an optional numeric value and units.
 */
class CodedEntry {

    @SerializedName("code")
    var code: String? = null

    @SerializedName("term")
    var term: String? = null

    @SerializedName("problem")
    var problem: Boolean = false

    @SerializedName("numericValue")
    var numericValue: NumericValue? = null

    @SerializedName("snomedConceptId")
    var snomedConceptId: String? = null

    @SerializedName("numeric")
    var numeric = false

    @SerializedName("abnormalValue")
    var abnormalValue = false


    /**
     * These fields carry no SerializedName, so Gson maps them by their field names.
     */
    var qualifierIdentifierValues: List<NewConsultationPostBody.Pages.Sections.SectionEvent.QualifierIdentifierValue>? = null


    var problemInfo: NewConsultationPostBody.Pages.Sections.SectionEvent.Problem? = null


    var flag1: Boolean? = null
    var flag2: Boolean? = null


    class NumericValue(
        @SerializedName("value")
        var value: String? = null,
        @SerializedName("units")
        var units: String? = null
    )
}
