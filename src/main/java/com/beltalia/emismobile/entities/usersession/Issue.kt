/*
 * Holds one entry of a user session error, made of a code, details, diagnostics and severity, all
 * nullable. equals, hashCode and toString cover all four fields, giving value semantics.
 */
package com.beltalia.emismobile.entities.usersession

class Issue private constructor(
    private val code: String?,
    val details: Details?,
    private val diagnostics: String?,
    private val severity: String?

) {
    /**
     * The public constructor sets every field to null, and only the private constructor accepts
     * values.
     */
    constructor(): this(null, null, null, null)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Issue) return false

        if (code != other.code) return false
        if (details != other.details) return false
        if (diagnostics != other.diagnostics) return false
        if (severity != other.severity) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields in declaration order with a multiplier of 31, counting null as 0, so
        // Issue objects that are equal also hash equally.
        var result = code?.hashCode() ?: 0
        result = 31 * result + (details?.hashCode() ?: 0)
        result = 31 * result + (diagnostics?.hashCode() ?: 0)
        result = 31 * result + (severity?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Issue(code=$code, details=$details, diagnostics=$diagnostics, severity=$severity)"
    }


}
