/*
 * Pairs a keyword with its id. Two instances are equal only when the keyword text, the id and the
 * private version counter all match, and a null keyword matches only another null keyword.
 */
package com.beltalia.emismobile.entities

class PreparationKeywordDataEntity {

    var keyword: String? = null

    var keywordId: Long = 0

    private var version: Int = 0

    override fun equals(obj: Any?): Boolean {
        if (obj == null || obj !is PreparationKeywordDataEntity) {
            return false
        }

        if (keyword != obj.keyword) {
            return false
        }

        if (keywordId != obj.keywordId) {
            return false
        }

        return if (version != obj.version) {
            false
        } else true
    }
}
