package com.beltalia.emismobile.carerecord.consultation.util.listutil

import com.beltalia.emismobile.framework.util.ValueSource

/**
 * A date header row of a care episode list; count 0 is its view type.
 */
class CareEpisodeHeaderEvent : ValueSource() {
    override val count: Int = 0
    var key: String? = null
    var position: Int? = null
}
