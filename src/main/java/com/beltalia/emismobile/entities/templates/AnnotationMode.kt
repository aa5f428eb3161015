/*
 * Lists the three modes an annotation can be in: draw, move or scale.
 */
package com.beltalia.emismobile.entities.templates

enum class AnnotationMode {
    Draw,
    Move,
    Scale
}
