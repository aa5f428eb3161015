package com.beltalia.emismobile.carerecord.consultation.util.listutil

import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.framework.util.ValueSource

/**
 * A care episode row of a care episode list; count 1 is its view type.
 */
class CareEpisodeContentEvent : ValueSource() {
    override val count: Int = 1
    var episode: CareEpisodeWrapper? = null
}
