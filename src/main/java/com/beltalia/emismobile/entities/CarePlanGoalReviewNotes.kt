/*
 * Models one review note on a care plan goal: its date, its text, the author's role id and display
 * name, and the organisation's id and name, each mapped to a JSON key through Gson annotations.
 * The fields are private and have no accessors, so values arrive by reflection during
 * deserialization. They are compared, hashed and printed through the hand-written equals, hashCode
 * and toString, which all cover the same six fields.
 */
package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

class CarePlanGoalReviewNotes {

    @SerializedName("reviewNoteDate")
    private var reviewNoteDate: String? = null

    @SerializedName("reviewNote")
    private var reviewNote: String? = null

    @SerializedName("reviewNoteAddedByUserInRoleId")
    private var reviewNoteAddedByUserInRoleId: Long = 0

    @SerializedName("reviewNoteAddedByUserDisplayName")
    private var reviewNoteAddedByUserDisplayName: String? = null

    @SerializedName("reviewNoteOrganisationId")
    private var reviewNoteOrganisationId: String? = null

    @SerializedName("reviewNoteOrganisationDisplayName")
    private var reviewNoteOrganisationDisplayName: String? = null


    /**
     * Two notes are equal only when all six fields match. A null string matches only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CarePlanGoalReviewNotes) return false

        if (reviewNoteDate != other.reviewNoteDate) return false
        if (reviewNote != other.reviewNote) return false
        if (reviewNoteAddedByUserInRoleId != other.reviewNoteAddedByUserInRoleId) return false
        if (reviewNoteAddedByUserDisplayName != other.reviewNoteAddedByUserDisplayName) return false
        if (reviewNoteOrganisationId != other.reviewNoteOrganisationId) return false
        if (reviewNoteOrganisationDisplayName != other.reviewNoteOrganisationDisplayName) return false

        return true
    }

    /**
     * Combines the same six fields as equals using the usual multiply-by-31 scheme, with null
     * counting as 0. When every string is null and the role id is 0, the result is 0.
     */
    override fun hashCode(): Int {
        var result = reviewNoteDate?.hashCode() ?: 0
        result = 31 * result + (reviewNote?.hashCode() ?: 0)
        result = 31 * result + reviewNoteAddedByUserInRoleId.hashCode()
        result = 31 * result + (reviewNoteAddedByUserDisplayName?.hashCode() ?: 0)
        result = 31 * result + (reviewNoteOrganisationId?.hashCode() ?: 0)
        result = 31 * result + (reviewNoteOrganisationDisplayName?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CarePlanGoalReviewNotes(reviewNoteDate=$reviewNoteDate, reviewNote=$reviewNote, reviewNoteAddedByUserInRoleId=$reviewNoteAddedByUserInRoleId, reviewNoteAddedByUserDisplayName=$reviewNoteAddedByUserDisplayName, reviewNoteOrganisationId=$reviewNoteOrganisationId, reviewNoteOrganisationDisplayName=$reviewNoteOrganisationDisplayName)"
    }
}
