/*
 * Names a dependent goal by identifier and version, read by Gson from capitalised keys, and can
 * also hold a GoalMasterDefinition. equals and hashCode use all three fields, so matching
 * identifier and version still differ if only one instance has a definition set.
 */
package com.beltalia.emismobile.entities.careplan

import com.google.gson.annotations.SerializedName

class DependentGoalIdentifier {
    @SerializedName("Identifier")
    @JvmField var identifier: String? = null

    @SerializedName("Version")
    @JvmField var version: Int? = null

    @JvmField var goalMasterDefinition: GoalMasterDefinition? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DependentGoalIdentifier) return false

        if (identifier != other.identifier) return false
        if (version != other.version) return false
        if (goalMasterDefinition != other.goalMasterDefinition) return false

        return true
    }

    /**
     * Null fields contribute 0 through Kotlin's Any?.hashCode.
     */
    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + goalMasterDefinition.hashCode()
        return result
    }

    override fun toString(): String {
        return "DependentGoalIdentifier(identifier=$identifier, version=$version, goalMasterDefinition=$goalMasterDefinition)"
    }
}
