/*
 * Carries a key and a position as a value source whose count is always zero.
 */
package com.beltalia.emismobile.carerecord.consultation.listitem

import com.beltalia.emismobile.framework.util.ValueSource

class KeyedValueItem : ValueSource() {
    var key: String? = null
    var position: Int = 0
    override val count: Int get() {
        return 0
    }
}
