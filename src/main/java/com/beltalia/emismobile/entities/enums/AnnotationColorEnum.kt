/*
 * Enum of five annotation colours held as hex strings, with a lookup that tells whether a string
 * is one of them.
 */
package com.beltalia.emismobile.entities.enums

enum class AnnotationColorEnum(val color: String) {
    ANNOTATION_GREEN_COLOR("#FF00842A"),
    ANNOTATION_RED_COLOR("#FFAD0000"),
    ANNOTATION_BLUE_COLOR("#FF0011A5"),
    ANNOTATION_WHITE_COLOR("#FFFFFFFF"),
    ANNOTATION_BLACK_COLOR("#FF000000");

    companion object {
        /**
         * Both sides are lowercased before comparing, so "#ff00842a" matches
         * ANNOTATION_GREEN_COLOR; null gives false.
         */
        fun containsColor(value: String?): Boolean {
            return value?.let {
                AnnotationColorEnum.values().any { it.color.lowercase() == value.lowercase() }
            } ?: false
        }
    }
}
