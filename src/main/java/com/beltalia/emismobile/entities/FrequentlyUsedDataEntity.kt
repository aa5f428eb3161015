/*
 * Holds a frequently used item with id, name, code, usage count and sort order. Equality requires
 * all five to match.
 */
package com.beltalia.emismobile.entities

class FrequentlyUsedDataEntity {

    var id: Int = 0
    var name: String? = null
    var usageCount: Int = 0
    var sortOrder: Int = 0
    var code: String? = null

    override fun equals(`object`: Any?): Boolean {
        if (`object` == null || `object` !is FrequentlyUsedDataEntity) {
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


            if (name != `object`.name) {
                return false
            }

            // Name and code are nullable: two nulls match, and a null never matches a non-null
            // value.
            return if (code != `object`.code) {
                false
            } else true


        }
    }
}
