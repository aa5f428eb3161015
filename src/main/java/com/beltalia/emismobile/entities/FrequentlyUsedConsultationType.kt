/*
 * Holds a consultation type with its usage count and sort order. Two instances are equal only when
 * id, name, usageCount and sortOrder all match, with two null names counting as a match.
 */
package com.beltalia.emismobile.entities

class FrequentlyUsedConsultationType {

    var id: Long = 0
    var name: String? = null
    var usageCount: Int = 0
    var sortOrder: Int = 0

    override fun equals(`object`: Any?): Boolean {
        if (`object` == null || `object` !is FrequentlyUsedConsultationType) {
            return false
        } else {

            if (id != `object`.id) {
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
