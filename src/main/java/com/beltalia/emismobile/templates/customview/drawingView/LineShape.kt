/*
 * Holds one straight line annotation in two coordinate sets: pixel ends for the current scale, and
 * normalized ends equal to the pixel ends divided by scaleX or scaleY. Every change made by dragTo
 * or resize ends with updateNormalized. draw rebuilds the pixel ends from the normalized ones
 * times the current scale, so a setScale call takes effect at the next draw. When selected, draw
 * also frames the line's bounding box. Instances travel through Parcel with nullable stroke color
 * and width, and the CREATOR reads the fields back in the order writeToParcel wrote them.
 */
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

/**
 * init copies the constructor values into the fields before updateNormalized runs, so the scale is
 * in place when the normalized ends are derived.
 */
class LineShape(
    startX: Float, startY: Float, endX: Float, endY: Float,
    strokeColor: Int?, strokeWidth: Float?,
    scaleX: Float, scaleY: Float
) : Parcelable,
    Shape {

    /**
     * Ends in scale-independent units. draw multiplies them by scaleX and scaleY, so they persist
     * across scale changes while startX to endY are recomputed.
     */
    var normalizedStartX: Float = 0.toFloat()
    var normalizedEndX: Float = 0.toFloat()
    var normalizedStartY: Float = 0.toFloat()
    var normalizedEndY: Float = 0.toFloat()
    /**
     * Read by draw to add the selection frame; within this class only deselect writes it. It is
     * not parcelled, so a restored line starts unselected.
     */
    internal var selected: Boolean = false

    /**
     * Copies of the ends last drawn or last tried by dragTo, including a shift that was then
     * rejected; they keep that value until the next draw overwrites them.
     */
    private var pixelStartX: Float = 0.toFloat()
    private var pixelEndX: Float = 0.toFloat()
    private var pixelStartY: Float = 0.toFloat()
    private var pixelEndY: Float = 0.toFloat()

    internal var startX: Float = 0.toFloat()
    internal var startY: Float = 0.toFloat()
    internal var endX: Float = 0.toFloat()
    internal var endY: Float = 0.toFloat()
    /**
     * Null means createPaint falls back to its defaults: black and width 3.
     */
    private var strokeColor: Int? = null
    private var strokeWidth: Float? = null
    private var scaleX: Float = 0.toFloat()
    private var scaleY: Float = 0.toFloat()

    init {
        this.startX = startX
        this.startY = startY
        this.endX = endX
        this.endY = endY
        this.strokeColor = strokeColor
        this.strokeWidth = strokeWidth
        this.scaleX = scaleX
        this.scaleY = scaleY

        updateNormalized()
    }

    override fun draw(canvas: Canvas) {
        // Example: normalized start (50, 20) at scale (2, 3) is drawn at (100, 60).
        var scaledStartX = this.normalizedStartX * scaleX
        var scaledEndX = this.normalizedEndX * scaleX
        var scaledStartY = this.normalizedStartY * scaleY
        var scaledEndY = this.normalizedEndY * scaleY

        this.startX = scaledStartX
        this.endX = scaledEndX
        this.startY = scaledStartY
        this.endY = scaledEndY

        this.pixelStartX = scaledStartX
        this.pixelEndX = scaledEndX
        this.pixelStartY = scaledStartY
        this.pixelEndY = scaledEndY

        // swap if left is more than right or top is more than bottom
        var leftDraw = if (scaledStartX < scaledEndX) scaledStartX else scaledEndX
        var rightDraw = if (scaledStartX < scaledEndX) scaledEndX else scaledStartX
        var topDraw = if (scaledStartY < scaledEndY) scaledStartY else scaledEndY
        var bottomDraw = if (scaledStartY < scaledEndY) scaledEndY else scaledStartY

        canvas.drawLine(scaledStartX, scaledStartY, scaledEndX, scaledEndY, createPaint())

        // The sorted edges serve only this frame; the line itself is drawn between the unsorted
        // ends, so its direction is kept.
        if (selected) {
            // The frame sits 10 units outside the line's bounding box on every side. If the
            // application instance or its context is null, the paint keeps its default color.
            var outlineMargin = 10F
            var outlineLeft = leftDraw - outlineMargin
            var outlineTop = topDraw - outlineMargin
            var outlineRight = rightDraw + outlineMargin
            var outlineBottom = bottomDraw + outlineMargin
            var paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3F
            val app = EMISMobileApplication.getInstance()
            app?.applicationContext?.let {
                paint.color = ContextCompat.getColor(it, ResourceIds.ColorIds.selection)
            }
            canvas.drawRect(outlineLeft, outlineTop, outlineRight, outlineBottom, paint)
        }
    }

    /**
     * Moves the whole line so its midpoint lands on (x, y), with no tolerance or halving. The ends
     * change only when the line shifted from its current ends fits in bounds.
     */
    override fun dragTo(x: Float, y: Float, boundsWidth: Float, boundsHeight: Float) {
        val boundsRect = RectF(0F, 0F, boundsWidth, boundsHeight)

        // Example: ends (0, 0) and (100, 40) have center (50, 20). dragTo(80, 20, 120, 100) gives
        // a diff of (30, 0), and the shifted x range 30 to 130 exceeds width 120, so nothing
        // moves.
        val currentX = getCenterX()
        val currentY = getCenterY()

        val diffX = x - currentX
        val diffY = y - currentY

        val shiftedStartX = startX + diffX
        val shiftedEndX = endX + diffX
        val shiftedStartY = startY + diffY
        val shiftedEndY = endY + diffY

        pixelStartX = shiftedStartX
        pixelEndX = shiftedEndX
        pixelStartY = shiftedStartY
        pixelEndY = shiftedEndY

        val left = if (pixelStartX < pixelEndX) pixelStartX else pixelEndX
        val top = if (pixelStartY < pixelEndY) pixelStartY else pixelEndY
        val right = if (pixelEndX > pixelStartX) pixelEndX else pixelStartX
        val bottom = if (pixelEndY > pixelStartY) pixelEndY else pixelStartY

        // RectF.contains counts edges on the border as inside and rejects everything when the
        // bounds are empty. A horizontal or vertical line can still pass, because only the bounds
        // must be non-empty.
        if (boundsRect.contains(left, top, right, bottom)) {
            this.startX += diffX
            this.endX += diffX
            this.startY += diffY
            this.endY += diffY

            // Renormalizing keeps the move, since the next draw rebuilds the ends from the
            // normalized values.
            updateNormalized()
        }
    }

    /**
     * Scales both ends about the midpoint on both axes; the edge flags and bounds are not read,
     * and true is returned. Example: x ends 100 and 200 with factor 2 give center 150 and half
     * span 50, so the new ends are 50 and 250. The signed half span from startX is reused for
     * endX, so a line drawn right to left keeps its direction.
     */
    override fun resize(
        factor: Double,
        left: Boolean,
        right: Boolean,
        top: Boolean,
        bottom: Boolean,
        boundsWidth: Float,
        boundsHeight: Float
    ): Boolean {
        val centerX = getCenterX()
        val centerY = getCenterY()

        val centerCompareX = centerX - this.startX
        val centerCompareY = centerY - this.startY

        this.startX = (centerX - (factor * centerCompareX)).toFloat()
        this.endX = (centerX + (factor * centerCompareX)).toFloat()

        this.startY = (centerY - (factor * centerCompareY)).toFloat()
        this.endY = (centerY + (factor * centerCompareY)).toFloat()

        updateNormalized()

        return true
    }

    /**
     * Midpoint of the ends, correct whichever end is larger.
     */
    private fun getCenterX(): Float {
        return this.startX + ((this.endX - this.startX) / 2)
    }

    private fun getCenterY(): Float {
        return this.startY + ((this.endY - this.startY) / 2)
    }

    /**
     * Built anew on each call from the current color and width.
     */
    fun createPaint(): Paint {
        val paint = Paint()
        paint.color = strokeColor ?: Color.BLACK
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = strokeWidth ?: 3f
        return paint
    }

    /**
     * Only stores the scale. The pixel ends follow at the next draw, which recomputes them from
     * the normalized ends.
     */
    override fun setScale(scaleX: Float, scaleY: Float) {
        this.scaleX = scaleX
        this.scaleY = scaleY
    }

    override fun setStrokeColor(strokeColor: Int) {
        this.strokeColor = strokeColor
    }

    override fun setStrokeWidth(strokeWidth: Float) {
        this.strokeWidth = strokeWidth
    }

    override fun isFilled(): Boolean {
        return false
    }

    override fun deselect() {
        selected = false
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Inverse of draw's scaling. It must run after any change to the pixel ends, or the next draw
     * restores the old position; a zero scale gives Infinity or NaN.
     */
    internal fun updateNormalized() {
        this.normalizedStartX = this.startX / this.scaleX
        this.normalizedEndX = this.endX / this.scaleX
        this.normalizedStartY = this.startY / this.scaleY
        this.normalizedEndY = this.endY / this.scaleY
    }

    /**
     * Writes the pixel ends, not the normalized ones; the CREATOR passes them to the constructor,
     * which renormalizes them with the parcelled scale. Each nullable value is preceded by a 0 or
     * 1 flag.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {

        // NOTE must be read in same order as written

        out.writeFloat(startX)
        out.writeFloat(startY)
        out.writeFloat(endX)
        out.writeFloat(endY)

        // NOTE cant write these vals much simpler bcs null would be read as 0 later on
        if (this.strokeColor == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(this.strokeColor!!)
        }

        if (this.strokeWidth == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeFloat((this.strokeWidth!!))
        }

        out.writeFloat(scaleX)
        out.writeFloat(scaleY)

    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<LineShape> = ParcelCreator()

        private class ParcelCreator : Parcelable.Creator<LineShape> {
            override fun newArray(size: Int): Array<LineShape?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): LineShape {

                // NOTE must be read in same order as written
                val startX = parcel.readFloat()
                val startY = parcel.readFloat()
                val endX = parcel.readFloat()
                val endY = parcel.readFloat()


                var strokeColor: Int? = null

                // The flag is read first, and a zero flag means no value follows, which keeps the
                // later reads aligned.
                if (parcel.readInt() != 0) {
                    strokeColor = parcel.readInt()
                }

                var strokeWidth: Float? = null

                if (parcel.readInt() != 0) {
                    strokeWidth = parcel.readFloat()
                }

                val scaleX = parcel.readFloat()
                val scaleY = parcel.readFloat()


                return LineShape(startX, startY, endX, endY, strokeColor, strokeWidth, scaleX, scaleY)
            }
        }
    }

}
