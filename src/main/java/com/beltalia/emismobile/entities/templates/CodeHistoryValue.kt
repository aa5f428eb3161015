package com.beltalia.emismobile.entities.templates

/**
 * A past value of a template code, shown above its entry: name is the value, suffix its units,
 * detail the date it was recorded.
 */
class CodeHistoryValue(
    @JvmField val code: String?,
    @JvmField val name: String?,
    @JvmField val suffix: String?,
    @JvmField val detail: String?,
    @JvmField val snomedConceptId: String?
)
