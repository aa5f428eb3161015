/*
 * Describes a contributing service by display name, guid and organisation id, as Gson reads them
 * from capitalised keys. equals and hashCode both use all three fields.
 */
package com.beltalia.emismobile.entities.careplan

import com.google.gson.annotations.SerializedName

class ContributingService(
    @SerializedName("DisplayName")
    @JvmField var displayName: String? = null,
    @SerializedName("Guid")
    @JvmField var guid: String? = null,
    @SerializedName("OrganisationId")
    @JvmField var organisationId: Int? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContributingService) return false

        if (displayName != other.displayName) return false
        if (guid != other.guid) return false
        if (organisationId != other.organisationId) return false

        return true
    }

    /**
     * Null fields hash to 0 through Kotlin's Any?.hashCode, so an instance with all three fields
     * null hashes to 0.
     */
    override fun hashCode(): Int {
        var result = displayName.hashCode()
        result = 31 * result + guid.hashCode()
        result = 31 * result + organisationId.hashCode()
        return result
    }

    override fun toString(): String {
        return "ContributingService(displayName=$displayName, guid=$guid, organisationId=$organisationId)"
    }
}
