package com.beltalia.emismobile.templates.customview.drawingView

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.entities.annotation.Shape
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.templates.ResourceIds

// Representation of a standard shape which is able to be drawn on the canvas, with specified paint metadata
class DrawingShape(
             var left: Float,
             var top: Float,
             var right: Float,
             var bottom: Float,
             var filled: Boolean,
             private var color: Int?,
             private var strokeWidth: Float?,
             private var scaleX: Float,
             private var scaleY: Float
): Shape, Parcelable {

    // Distance from the shape's centre within which a drag moves the shape fully onto the drag point
    private var snapThreshold = 70f
    /**
     * When true, draw adds a selection outline 5 pixels outside the shape.
     */
    var selected = false

    // Candidate edges tracking potential movements
    private var tempLeft = 0f
    private var tempRight = 0f
    private var tempTop = 0f
    private var tempBottom = 0f
    /**
     * Normalized edges are the edges divided by the scale, and draw rebuilds the edges from them.
     * For example, left 200 at scaleX 2 stores 100, and after setScale(4) the next draw puts left
     * at 400.
     */
    var normalizedLeft = 0f
    var normalizedRight = 0f
    var normalizedTop = 0f
    var normalizedBottom = 0f

    init {
        // scaleX and scaleY must be nonzero, because a zero scale makes the normalized values
        // infinite or NaN.
        updateNormalized()
    }

    override fun draw(canvas: Canvas) {
        // Restore the edges from the normalized values and the current scale
        left = normalizedLeft * scaleX
        right = normalizedRight * scaleX
        top = normalizedTop * scaleY
        bottom = normalizedBottom * scaleY
        // Each draw resets the candidate edges to the drawn edges, so a later drag or resize
        // starts from what is on screen.
        tempLeft = normalizedLeft * scaleX
        tempRight = normalizedRight * scaleX
        tempTop = normalizedTop * scaleY
        tempBottom = normalizedBottom * scaleY
        // Edges dragged past each other are swapped only for painting, and the stored edges keep
        // their order.
        var paintLeft = left
        var paintRight = right
        var paintTop = top
        var paintBottom = bottom
        if (left >= right) {
            paintLeft = right
            paintRight = left
        }
        if (top >= bottom) {
            paintTop = bottom
            paintBottom = top
        }
        canvas.drawRect(paintLeft, paintTop, paintRight, paintBottom, createPaint())

        // Create a stroke around the selected shape if valid
        if (selected) {
            val outlineLeft = paintLeft - 5
            val outlineTop = paintTop - 5
            val outlineRight = paintRight + 5
            val outlineBottom = paintBottom + 5
            val paint = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 3f
                // Set paint color to custom outline color specified in IDs
                EMISMobileApplication.getInstance()?.applicationContext?.let {
                    // If there is no application instance or context, the outline keeps the Paint
                    // default color.
                    color = ContextCompat.getColor(it, ResourceIds.ColorIds.selectionOutline)
                }
            }
            canvas.drawRect(outlineLeft, outlineTop, outlineRight, outlineBottom, paint)
        }
    }

    /*
    Set selected to false to instruct shape not to be drawn with selected outline
    */
    override fun deselect() {
        selected = false
    } //end deselect

    /*
    Move the shape by the x/y coordinates defined, if the new shape position would be completely
    within the bounds defined by maxX/maxY
    */
    override fun dragTo(
        x: Float,
        y: Float,
        maxX: Float,
        maxY: Float
    ) {
        // Clamping to prevent shape from being dragged off canvas
        val bounds = RectF(0f, 0f, maxX, maxY)
        // For example, left 100 and right 300 give a centre of 200.
        val midPointX = left + ((right - left) / 2)
        val midPointY = top + ((bottom - top) / 2)
        //x and y offsets from the shape's centre to the drag point
        val dragToSnapX = x - midPointX
        val dragToSnapY = y - midPointY

        // Within the snapThreshold radius the shape's centre moves onto the drag point,
        // provided the moved shape stays within the bounds of the canvas
        if (dragToSnapX < snapThreshold && dragToSnapX > -snapThreshold && dragToSnapY < snapThreshold
            && dragToSnapY > -snapThreshold){
            if (moveIfInside(dragToSnapX, dragToSnapY, bounds)){
                // For example, a centre at 200 and a drag to 240 gives an offset of 40, which is
                // inside 70, so the shape moves 40.
                left += dragToSnapX
                right += dragToSnapX
                top += dragToSnapY
                bottom += dragToSnapY
                // Without this, the next draw would restore the edges from stale normalized values
                // and undo the move.
                updateNormalized()
            }
        } else {
            //if the values aren't within the snapThreshold, move the centre of the shape halfway to the drag point
            if (moveIfInside(dragToSnapX/2, dragToSnapY/2, bounds)){
                // For example, an offset of 200 moves the shape 100.
                left += dragToSnapX/2
                right += dragToSnapX/2
                top += dragToSnapY/2
                bottom += dragToSnapY/2
                updateNormalized()
            }
        }
    } //end dragWithin

    /*
    If the shape would still fit when scaled given the args, shrink or stretch the shape on one or
    more sides according to scale and bounds of available canvas space.
     Each selected side is scaled about the centre of the shape, within a canvas of size maxX/maxY
    */
    override fun resize(scale: Double,
                              leftScale: Boolean,
                              rightScale: Boolean,
                              topScale: Boolean,
                              bottomScale: Boolean,
                              maxX: Float,
                              maxY: Float): Boolean {

        // Clamping to prevent shape from being resized off of canvas
        val bounds = RectF(0f, 0f, maxX, maxY)
        val midPointX = left + ((right - left) / 2)
        val midPointY = top + ((bottom - top) / 2)
        // For example, left 100 and right 300 give a delta of 100. Scale 1.5 then gives left 50
        // and right 350.
        val deltaX = midPointX - left
        val deltaY = midPointY - top
        tempLeft = left
        tempRight = right
        tempTop = top
        tempBottom = bottom
        if (leftScale){
            tempLeft = (midPointX - (deltaX * scale)).toFloat()
        }
        if (rightScale){
            tempRight = (midPointX + (deltaX * scale)).toFloat()
        }
        if (topScale){
            tempTop = (midPointY - (deltaY * scale)).toFloat()
        }
        if (bottomScale){
            tempBottom = (midPointY + (deltaY * scale)).toFloat()
        }

        // Does not resize shape if new position does not fall into valid bounds defined by canvas space
        if (bounds.contains(tempLeft, tempTop, tempRight, tempBottom)) {
            // Persist scale changes to this instance
            if (leftScale) {
                left = tempLeft
            }
            if (rightScale) {
                right = tempRight
            }
            if (topScale) {
                top = tempTop
            }
            if (bottomScale) {
                bottom = tempBottom
            }
            updateNormalized()
            return true
        }
        // The edges stay unchanged, but the candidate edges keep the rejected values until the
        // next draw.
        return false
    } //end resizeWithin

    /*
    Returns a paint with either the default color or the custom color of this shape, with a FILL_AND_STROKE style if the shape is
    a filled shape, otherwise a STROKE style.
    */
    fun createPaint(): Paint = Paint().apply {
        // A null color paints black and a null stroke width paints at 3.
        color = this@DrawingShape.color ?: Color.BLACK
        //fill if this is a filled shape, otherwise just stroke the shape
        style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        strokeWidth = this@DrawingShape.strokeWidth ?: 3f
    }

    /*
       Sets the candidate edges to the current edges shifted by x/y and returns whether they lie entirely within parentContainer.
       */
    private fun moveIfInside(x: Float,
                             y: Float,
                             parentContainer: RectF): Boolean {
        val potentialLeft = left + x
        tempLeft = potentialLeft
        val potentialRight = right + x
        tempRight = potentialRight
        val potentialTop = top + y
        tempTop = potentialTop
        val potentialBottom = bottom + y
        tempBottom = potentialBottom

        return parentContainer.contains(potentialLeft, potentialTop, potentialRight, potentialBottom)
    }

    override fun setScale(x: Float, y: Float) {
        // The edges are not recomputed here, and the new scale applies at the next draw.
        scaleX = x
        scaleY = y
    }

    override fun setStrokeColor(updatedColor: Int) {
        color = updatedColor
    }

    override fun setStrokeWidth(updatedPaintWidth: Float) {
        strokeWidth = updatedPaintWidth
    }

    override fun isFilled(): Boolean = filled

    private fun updateNormalized(){
        normalizedLeft = left / scaleX
        normalizedRight = right / scaleX
        normalizedTop = top / scaleY
        normalizedBottom = bottom / scaleY
    }

    //Parcelable
    override fun describeContents() = 0

    /**
     * The write order must match createFromParcel. Each nullable value is written as a 0/1 flag,
     * followed by the value only when the flag is 1.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(left)
        out.writeFloat(top)
        out.writeFloat(right)
        out.writeFloat(bottom)
        out.writeInt(if (filled) 1 else 0)
        if (color == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            color?.let { out.writeInt(it) }
        }

        if (strokeWidth == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            strokeWidth?.let { out.writeFloat(it) }
        }
        // selected and the normalized values are not written, and init recomputes the normalized
        // values from these edges and scales.
        out.writeFloat(scaleX)
        out.writeFloat(scaleY)
    }

    /* Parcelable methods */

    private class ShapeParcelCreator : Parcelable.Creator<DrawingShape> {
        /**
         * Kotlin evaluates named arguments in source order, so each flag is read before its
         * optional value.
         */
        override fun createFromParcel(parcel: Parcel) = DrawingShape(
            left = parcel.readFloat(),
            top = parcel.readFloat(),
            right = parcel.readFloat(),
            bottom = parcel.readFloat(),
            filled = parcel.readInt() != 0,
            color = if (parcel.readInt() == 0) null else parcel.readInt(),
            strokeWidth = if (parcel.readInt() == 0) null else parcel.readFloat(),
            scaleX = parcel.readFloat(),
            scaleY = parcel.readFloat()
        )

        override fun newArray(size: Int): Array<DrawingShape?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<DrawingShape> = ShapeParcelCreator()
    }
}
