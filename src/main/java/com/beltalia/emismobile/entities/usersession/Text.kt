/*
 * Holds nullable div and status strings, with equality, hashing and printing over both fields.
 */
package com.beltalia.emismobile.entities.usersession

class Text private constructor(
    private val div: String?,
    private val status: String?
) {
    /**
     * Outside callers can only build an instance with both fields null.
     */
    constructor(): this(null, null)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Text) return false

        if (div != other.div) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field counts as 0, so an instance with both fields null hashes to 0.
        var result = div?.hashCode() ?: 0
        result = 31 * result + (status?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Text(div=$div, status=$status)"
    }


}
