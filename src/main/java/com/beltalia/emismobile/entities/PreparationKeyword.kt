package com.beltalia.emismobile.entities

import com.google.gson.annotations.SerializedName

/**
 * Class representing a keyword for a preparation; keywords can be associated with
 * multiple preparations.
 */
class PreparationKeyword {

    /**
     * The keyword being stored.
     */
    @SerializedName("keyword")
    var keyword: String? = null

    /**
     * The list of preparation ids that are associated with the keyword.
     */
    @SerializedName("ids")
    var ids: List<Long>? = null

    private var version: Int = 0

    /**
     * Keyword text, version and the ids list contents must all match. Two separately built
     * keywords with identical ids are equal.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is PreparationKeyword) {
            return false
        }

        if (keyword != obj.keyword) {
            return false
        }

        // The id lists are compared by contents
        if (ids != obj.ids) {
            return false
        }

        return if (version != obj.version) {
            false
        } else true
    }
}
