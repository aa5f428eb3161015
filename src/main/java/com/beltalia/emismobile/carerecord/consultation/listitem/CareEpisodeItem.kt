/*
 * Wraps one care episode as a value source whose count is always one.
 */
package com.beltalia.emismobile.carerecord.consultation.listitem

import com.beltalia.emismobile.entities.CareEpisodeWrapper
import com.beltalia.emismobile.framework.util.ValueSource

class CareEpisodeItem : ValueSource() {
    var episode: CareEpisodeWrapper? = null
    override val count: Int get() {
        return 1
    }
}
