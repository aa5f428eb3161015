/*
 * Holds five identifier strings bound to their JSON keys, each starting empty. Two of them are
 * private, so no other class can read or set them in code, but Gson still reaches them by
 * reflection.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class PatientIdentifier {

    @SerializedName(value = "chiNumber")
    var chiNumber: String = ""

    @SerializedName(value = "hospitalNumber")
    private var hospitalNumber: String = ""

    @SerializedName(value = "nhsNumber")
    var nhsNumber: String = ""

    @SerializedName(value = "oldNhsNumber")
    private var oldNhsNumber: String = ""

    @SerializedName(value = "ssdNumber")
    var ssdNumber: String = ""

    /**
     * Compares all five strings exactly, case included, so identifiers match only when every one
     * is identical, the two private ones too.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is PatientIdentifier) {
            if (this.chiNumber != other.chiNumber) return false
            if (this.hospitalNumber != other.hospitalNumber) return false
            if (this.nhsNumber != other.nhsNumber) return false
            if (this.oldNhsNumber != other.oldNhsNumber) return false
            if (this.ssdNumber != other.ssdNumber) return false
            return true
        } else {
            return false
        }
    }

    /**
     * Combines the same five strings as equals, in the same order with the 31 multiplier, so equal
     * identifiers always hash alike.
     */
    override fun hashCode(): Int {
        var result = chiNumber.hashCode()
        result = 31 * result + hospitalNumber.hashCode()
        result = 31 * result + nhsNumber.hashCode()
        result = 31 * result + oldNhsNumber.hashCode()
        result = 31 * result + ssdNumber.hashCode()
        return result
    }
}
