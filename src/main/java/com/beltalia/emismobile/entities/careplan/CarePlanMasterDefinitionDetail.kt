/*
 * Holds care plan definition detail as Gson reads it from JSON with capitalised keys such as "Id"
 * and "DependentGoalIdentifiers". Every field is a nullable, mutable public JVM field. equals,
 * hashCode and toString cover the same fifteen fields in the same order, so two instances with
 * matching contents compare equal and hash alike.
 */
package com.beltalia.emismobile.entities.careplan

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor.
 * Gson can use it, which makes any key absent from the JSON leave its field null.
 */
class CarePlanMasterDefinitionDetail(
    @SerializedName("Id")
    @JvmField var id: String? = null,
    @SerializedName("Reason")
    @JvmField var reason: String? = null,
    @SerializedName("Name")
    @JvmField var name: String? = null,
    @SerializedName("Code")
    @JvmField var code: Long? = null,
    @SerializedName("CodeTerm")
    @JvmField var codeTerm: String? = null,
    @SerializedName("ResponsibleService")
    @JvmField var responsibleService: ResponsibleService? = null,
    @SerializedName("IsTeam")
    @JvmField var isTeam: Boolean? = null,
    @SerializedName("ResponsibleTeam")
    @JvmField var responsibleTeam: ResponsibleTeam? = null,
    @SerializedName("NamedClinician")
    @JvmField var namedClinician: NamedClinician? = null,
    @SerializedName("NamedPerson")
    @JvmField var namedPerson: String? = null,
    @SerializedName("ContributingServices")
    @JvmField var contributingServices: List<ContributingService>? = null,
    @SerializedName("ResourceNotes")
    @JvmField var resourceNotes: String? = null,
    @SerializedName("Version")
    @JvmField var version: Int? = null,
    @SerializedName("Status")
    @JvmField var status: String? = null,
    @SerializedName("DependentGoalIdentifiers")
    @JvmField var dependentGoalIdentifiers: List<DependentGoalIdentifier>? = null
) {
    /**
     * Compares field by field with ==, so null matches null. Lists match when they hold equal
     * elements in the same order, and nested objects are compared by their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarePlanMasterDefinitionDetail) return false

        if (id != other.id) return false
        if (reason != other.reason) return false
        if (name != other.name) return false
        if (code != other.code) return false
        if (codeTerm != other.codeTerm) return false
        if (responsibleService != other.responsibleService) return false
        if (isTeam != other.isTeam) return false
        if (responsibleTeam != other.responsibleTeam) return false
        if (namedClinician != other.namedClinician) return false
        if (namedPerson != other.namedPerson) return false
        if (contributingServices != other.contributingServices) return false
        if (resourceNotes != other.resourceNotes) return false
        if (version != other.version) return false
        if (status != other.status) return false
        if (dependentGoalIdentifiers != other.dependentGoalIdentifiers) return false

        return true
    }

    /**
     * Each nullable field hashes through Kotlin's Any?.hashCode, which gives 0 for null, so no
     * field can throw here. For example, with only id = "a" set, the result starts at 97 and each
     * of the fourteen later steps multiplies by 31 and adds 0. That gives 97 × 31^14, wrapped by
     * Int overflow.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + reason.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + code.hashCode()
        result = 31 * result + codeTerm.hashCode()
        result = 31 * result + responsibleService.hashCode()
        result = 31 * result + isTeam.hashCode()
        result = 31 * result + responsibleTeam.hashCode()
        result = 31 * result + namedClinician.hashCode()
        result = 31 * result + namedPerson.hashCode()
        result = 31 * result + contributingServices.hashCode()
        result = 31 * result + resourceNotes.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + dependentGoalIdentifiers.hashCode()
        return result
    }

    override fun toString(): String {
        return "CarePlanMasterDefinitionDetail(id=$id, reason=$reason, name=$name, code=$code, codeTerm=$codeTerm, responsibleService=$responsibleService, isTeam=$isTeam, responsibleTeam=$responsibleTeam, namedClinician=$namedClinician, namedPerson=$namedPerson, contributingServices=$contributingServices, resourceNotes=$resourceNotes, version=$version, status=$status, dependentGoalIdentifiers=$dependentGoalIdentifiers)"
    }
}
