/*
 * Gson fills one organisation from the JSON keys id, displayName and clinicalVersionNumber, and
 * equality and hashing use all three fields.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class LocalOrganisation
{
    @SerializedName("id")
    var organisationId: String? = null
    @SerializedName("displayName")
    var displayName: String? = null
    @SerializedName("clinicalVersionNumber")
    var clinicalVersionNumber: Long = 0


    override fun equals(o: Any?): Boolean {
        if (o == null || o !is LocalOrganisation)
            return false
        return if (this.displayName != o.displayName) false else if (this.organisationId != o.organisationId) false else this.clinicalVersionNumber == o.clinicalVersionNumber
    }

    override fun hashCode(): Int {
        var result = organisationId?.hashCode() ?: 0
        result = 31 * result + (displayName?.hashCode() ?: 0)
        // Long.hashCode XORs the high and low 32 bits, so both halves of a large version number
        // affect the hash.
        result = 31 * result + clinicalVersionNumber.hashCode()
        return result
    }
}
