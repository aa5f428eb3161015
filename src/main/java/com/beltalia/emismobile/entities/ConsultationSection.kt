/*
 * Holds a section's code and term bound from JSON by Gson; two sections are equal when both code
 * and term match, null matching null.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class ConsultationSection {

    override fun equals(other: Any?): Boolean {
        if (other != null && other is ConsultationSection) {
            val conSection = other
            if (code != conSection.code) return false

            return term == conSection.term
        }
        return false
    }

    @SerializedName("term")
    private var term: String? = null

    @SerializedName("code")
    private var code: String? = null
}
