/*
 * Holds a code and its term, filled from JSON by Gson and Java-Serializable; equals, hashCode and
 * toString all work from these two fields.
 */
package com.beltalia.emismobile.entities.templates

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CodeDefinition : Serializable {

    @SerializedName("code")
    @JvmField var code: String? = null

    @SerializedName("term")
    @JvmField var term: String? = null

    constructor() {}

    private constructor(code:String?, term:String?) {
        this.code = code
        this.term = term
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CodeDefinition) return false

        if (code != other.code) return false
        if (term != other.term) return false

        return true
    }

    /**
     * Computes 31 times the code's hash plus the term's hash, using 0 for null, so definitions
     * that are equal get the same hash.
     */
    override fun hashCode(): Int {
        var result = code?.hashCode() ?: 0
        result = 31 * result + (term?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CodeDefinition(code=$code, term=$term)"
    }


}
