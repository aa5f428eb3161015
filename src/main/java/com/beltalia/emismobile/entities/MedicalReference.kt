/*
 * Groups three reference lists that Gson fills from preparations, preparationKeywordsAndIds and
 * dosages. equals needs all three to be equal lists, which compares their elements in order using
 * their own equals. Two null lists match, and a null list never matches a non-null one.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class MedicalReference {
    @SerializedName("preparations")
    var preparations: List<Preparation>? = null

    @SerializedName("preparationKeywordsAndIds")
    var preparationKeywordsAndIds: List<PreparationKeyword>? = null

    @SerializedName("dosages")
    var dosages: List<Dosage>? = null

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is MedicalReference) {
            return false
        }
        val otherVal = other as MedicalReference

        if (dosages != otherVal.dosages) {
            return false
        }

        if (preparationKeywordsAndIds != otherVal.preparationKeywordsAndIds) {
            return false
        }

        if (preparations != otherVal.preparations) {
            return false
        }

        return true
    }
}
