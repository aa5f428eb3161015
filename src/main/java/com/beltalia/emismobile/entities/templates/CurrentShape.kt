/*
 * Lists the shapes an annotation can draw: rectangle, line, ellipse, free sketch or text.
 */
package com.beltalia.emismobile.entities.templates

enum class CurrentShape {
    Rectangle,
    Line,
    Ellipse,
    FreeSketch,
    Text
}
