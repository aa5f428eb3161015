package com.beltalia.emismobile.entities.annotation

import android.graphics.Canvas

/**
 * A shape drawn over an annotation image (line, sketch, rectangle, ellipse, text). Positions are
 * kept relative to the scale, so a shape follows a zoom.
 */
interface Shape {
    fun draw(canvas: Canvas)

    /** Moves the shape towards x, y, kept inside the bounds. */
    fun dragTo(x: Float, y: Float, boundsWidth: Float, boundsHeight: Float)

    /** Scales the chosen edges by factor, kept inside the bounds; true when the size changed. */
    fun resize(
        factor: Double,
        left: Boolean,
        right: Boolean,
        top: Boolean,
        bottom: Boolean,
        boundsWidth: Float,
        boundsHeight: Float
    ): Boolean

    fun setScale(scaleX: Float, scaleY: Float)
    fun setStrokeColor(strokeColor: Int)
    fun setStrokeWidth(strokeWidth: Float)
    fun isFilled(): Boolean
    fun deselect()
}
