/*
 * Holds a blood pressure reading's two values and their codes, mapped from JSON by Gson, plus
 * texts and a source reference that have no serialized names.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName

class BloodPressure {

    @SerializedName("systolicValue")
    var systolicValue: String? = null
    @SerializedName("diastolicValue")
    var diastolicValue: String? = null

    @SerializedName("systolicCode")
    var systolicCode: Long? = null
    @SerializedName("diastolicCode")
    var diastolicCode: Long? = null

    var secondaryText: String? = null
    var tertiaryText: String? = null
    // The component event the reading came from.
    var sourceId: String? = null
    var sourceRef: String? = null

    /**
     * Two readings are equal when both value strings match, with null matching null; codes, texts
     * and source ids are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is BloodPressure) {
            return false
        }

        if (this.systolicValue != other.systolicValue) {
            return false
        }

        if (this.diastolicValue != other.diastolicValue) {
            return false
        }

        return true
    }
}
