package com.beltalia.emismobile.templates.customview.drawingView

/**
 * Listener notified of a change, given a key and the [DrawingAnnotation] concerned.
 */
internal interface ShapeListener {
    /**
     * @param key
     * The [String] key of the change
     *
     * @param drawingAnnotation
     * The [DrawingAnnotation] concerned
     */
    fun onChange(key: String, drawingAnnotation: DrawingAnnotation)
}
