package com.beltalia.emismobile.templates.customview.drawingView

/**
 * Listener notified of text entered for a text shape.
 */
interface ShapeListener {
    /**
     * @param text
     * The text entered
     *
     * @param textShape
     * The [DrawingAnnotation] being edited, or null for new text
     */
    fun onTextEntered(text: String?, textShape: DrawingAnnotation?)
}
