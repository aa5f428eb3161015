/*
 * Holds a template header keyed by a string templateId, with name, usage count and sort order.
 * Equality checks templateId first, then the counts, then name, and requires all four to match,
 * with two nulls counting as equal.
 */
package com.beltalia.emismobile.entities

class FrequentlyUsedTemplateHeader {

    var templateId: String? = null
    var name: String? = null
    var usageCount: Int = 0
    var sortOrder: Int = 0

    override fun equals(`object`: Any?): Boolean {
        if (`object` == null || `object` !is FrequentlyUsedTemplateHeader) {
            return false
        } else {

            if (templateId != `object`.templateId) {
                return false
            }

            if (usageCount != `object`.usageCount) {
                return false
            }

            if (sortOrder != `object`.sortOrder) {
                return false
            }

            return if (name != `object`.name) {
                false
            } else true


        }
    }
}
