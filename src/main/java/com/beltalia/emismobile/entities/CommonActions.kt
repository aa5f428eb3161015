/*
 * Holds one action record read from JSON by Gson, each field bound to the key named in its
 * @SerializedName. equals, hashCode and toString all cover the same seven fields, so instances
 * parsed from identical JSON compare equal and hash alike.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class CommonActions {

    /**
     * Returns true at once for the same instance, then compares the fields one by one and stops at
     * the first mismatch; String fields use Kotlin's null-aware ==, so two nulls match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is CommonActions) return false

        if (id != other.id) return false
        if (displayText != other.displayText) return false
        if (helpText != other.helpText) return false
        if (originStateId != other.originStateId) return false
        if (targetStateId != other.targetStateId) return false
        if (isStateActionDefined != other.isStateActionDefined) return false
        if (isStateActionIdDefined != other.isStateActionIdDefined) return false

        return true
    }

    override fun hashCode(): Int {
        // A null String field adds 0, so two nulls in the same field hash alike, as equals expects.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (displayText?.hashCode() ?: 0)
        result = 31 * result + (helpText?.hashCode() ?: 0)
        result = 31 * result + (originStateId?.hashCode() ?: 0)
        result = 31 * result + (targetStateId?.hashCode() ?: 0)
        result = 31 * result + (if (isStateActionDefined) 1 else 0)
        result = 31 * result + (if (isStateActionIdDefined) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "CommonActions(id=$id, " +
                "displayText=$displayText, " +
                "helpText=$helpText, " +
                "originStateId=$originStateId, " +
                "targetStateId=$targetStateId, " +
                "isStateActionDefined=$isStateActionDefined, " +
                "isStateActionIdDefined=$isStateActionIdDefined)"
    }

    @SerializedName("id")
    var id: String? = null

    @SerializedName("displayText")
    var displayText: String? = null

    /**
     * This and the four fields below are private with no accessors, so outside this class only
     * reflection, as Gson uses, can set them; here they are read only by equals, hashCode and
     * toString.
     */
    @SerializedName("helpText")
    private var helpText: String? = null

    @SerializedName("originStateId")
    private var originStateId: String? = null

    @SerializedName("targetStateId")
    private var targetStateId: String? = null

    @SerializedName("isStateActionDefined")
    private var isStateActionDefined: Boolean = false

    @SerializedName("isStateActionIdDefined")
    private var isStateActionIdDefined: Boolean = false

}
