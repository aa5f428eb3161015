/*
 * Represents one row of patient search results parsed by Gson, with a DiffUtil callback so a
 * RecyclerView list can update in place. Two rows count as the same item when their patientGuid
 * matches. They count as unchanged when equals holds, which compares every serialized field except
 * noResults. No accessors are generated for the private fields, so only equals and Gson use them
 * here.
 */
package com.beltalia.emismobile.entities

import androidx.recyclerview.widget.DiffUtil
import com.google.gson.annotations.SerializedName

class PatientSearchAddedDetails {

    @SerializedName("isConfidential")
    var isConfidential: Boolean = false

    @SerializedName("patientIdentifier")
    var patientIdentifier: PatientIdentifier? = null

    @SerializedName("address")
    var address: PatientAddress? = null

    @SerializedName("legacyPatientNumber")
    private var legacyPatientNumber = 0

    @SerializedName("displayName")
    var displayName = ""

    @SerializedName("forenames")
    private var forenames = ""

    @SerializedName("birthSurname")
    private var birthSurname = ""

    @SerializedName("status")
    var status = ""

    @SerializedName("patientGuid")
    var patientGuid = ""

    @SerializedName("sex")
    private var sex = ""

    @SerializedName("dateOfBirth")
    var dateOfBirth = ""

    @SerializedName("patientContactDetailsHomePhone")
    var patientContactDetailsHomePhone = ""

    @SerializedName("usualGpName")
    private var usualGpName = ""

    @SerializedName("gpOrganisationName")
    private var gpOrganisationName = ""

    /** Set on the single row a search answers with when nothing matched. */
    @SerializedName("noResults")
    var noResults = false

    /**
     * Compares the fourteen fields in a fixed order and returns at the first mismatch; a null or
     * any other type gives false. For example, two rows with the same patientGuid but different
     * status are unequal.
     */
    override fun equals(other: Any?): Boolean {
        other ?: return false

        if (other is PatientSearchAddedDetails) {
            if (birthSurname != other.birthSurname) return false
            if (isConfidential != other.isConfidential) return false
            if (dateOfBirth != other.dateOfBirth) return false
            if (displayName != other.displayName) return false
            if (forenames != other.forenames) return false
            if (gpOrganisationName != other.gpOrganisationName) return false
            if (address != other.address) return false
            if (patientContactDetailsHomePhone != other.patientContactDetailsHomePhone) return false
            if (patientGuid != other.patientGuid) return false
            if (patientIdentifier != other.patientIdentifier) return false
            if (sex != other.sex) return false
            if (status != other.status) return false
            if (usualGpName != other.usualGpName) return false
            return legacyPatientNumber == other.legacyPatientNumber
        }

        return false
    }

    companion object {
        /**
         * With this callback, DiffUtil treats a row that keeps its patientGuid but changes its
         * status as the same item with new contents. It is then rebound in place instead of being
         * removed and inserted.
         */
        val diffCallback = object : DiffUtil.ItemCallback<PatientSearchAddedDetails>() {
            override fun areItemsTheSame(
                oldItem: PatientSearchAddedDetails,
                newItem: PatientSearchAddedDetails
            ): Boolean =
                oldItem.patientGuid == newItem.patientGuid

            override fun areContentsTheSame(
                oldItem: PatientSearchAddedDetails,
                newItem: PatientSearchAddedDetails
            ): Boolean = oldItem == newItem
        }
    }


}
