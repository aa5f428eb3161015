/*
 * Holds an oval annotation as four edge values, kept both in pixels for the current scale and
 * normalized by dividing by scaleX or scaleY. draw rebuilds the pixel edges from the normalized
 * ones, sorts them so an inverted box still draws, and adds a selection frame. dragTo and resize
 * change the pixel edges and then renormalize. Drag steps beyond a fixed tolerance of 70 are
 * halved, and both drag and resize apply a change only when the resulting box fits inside the
 * given bounds. The fill flag chooses the paint style, and Parcel round-trips the edges, fill,
 * optional stroke values and scale in a fixed order.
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

class OvalShape(
    left: Float, top: Float, right: Float, bottom: Float,
    filled: Boolean, strokeColor: Int?, strokeWidth: Float?,
    scaleX: Float, scaleY: Float
) : Parcelable,
    Shape {

    /**
     * Edges in scale-independent units. draw multiplies them by the current scale, so they are
     * what carries the position across scale changes.
     */
    var normalizedLeft: Float = 0.toFloat()
    var normalizedRight: Float = 0.toFloat()
    var normalizedTop: Float = 0.toFloat()
    var normalizedBottom: Float = 0.toFloat()
    /**
     * Read by draw to add the selection frame; within this class only deselect writes it. It is
     * not parcelled, so a restored oval starts unselected.
     */
    internal var selected: Boolean = false
    /**
     * Set from the edges on every draw, drag check and resize, and hold the box tested by the
     * bounds checks in dragTo and resize.
     */
    private var pixelLeft: Float = 0.toFloat()
    private var pixelRight: Float = 0.toFloat()
    private var pixelTop: Float = 0.toFloat()
    private var pixelBottom: Float = 0.toFloat()
    internal var left: Float = 0.toFloat()
    internal var top: Float = 0.toFloat()
    internal var right: Float = 0.toFloat()
    internal var bottom: Float = 0.toFloat()
    /**
     * Chooses FILL_AND_STROKE over STROKE in createPaint and is returned by isFilled; it is
     * parcelled as 1 or 0.
     */
    var filled: Boolean = false
    private var strokeColor: Int? = null
    private var strokeWidth: Float? = null
    private var scaleX: Float = 0.toFloat()
    private var scaleY: Float = 0.toFloat()
    /**
     * Fixed at 70 in init. The center offset must be strictly inside it on both axes for dragTo to
     * move the full distance.
     */
    private var touchTolerance: Float = 0.toFloat()

    init {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
        this.filled = filled
        this.strokeColor = strokeColor
        this.strokeWidth = strokeWidth
        this.scaleX = scaleX
        this.scaleY = scaleY
        this.touchTolerance = 70f

        updateNormalized()
    }

    override fun draw(canvas: Canvas) {
        // Example: normalized left 25 at scaleX 4 is drawn at 100.
        left = normalizedLeft * scaleX
        right = normalizedRight * scaleX
        top = normalizedTop * scaleY
        bottom = normalizedBottom * scaleY

        pixelLeft = left
        pixelRight = right
        pixelTop = top
        pixelBottom = bottom

        // swap if left is more than right or top is more than bottom
        var leftDraw = if (left < right) left else right
        var rightDraw = if (left < right) right else left
        var topDraw = if (top < bottom) top else bottom
        var bottomDraw = if (top < bottom) bottom else top

        // drawOval gets the sorted edges, so a box whose left exceeds its right still draws the
        // same oval.
        canvas.drawOval(leftDraw, topDraw, rightDraw, bottomDraw, createPaint())

        if (selected) {
            // The frame sits 5 units outside the oval's box. Without an application context, the
            // paint keeps its default color.
            var outlineMargin = 5F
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
     * Moves the oval's center toward (x, y). A difference of 150 on one axis is outside the
     * tolerance, so the oval moves 75 there. The bounds check uses the distance actually moved.
     */
    override fun dragTo(x: Float, y: Float, boundsWidth: Float, boundsHeight: Float) {
        val boundsRect = RectF(0F, 0F, boundsWidth, boundsHeight)

        // Midpoint of the current pixel edges, correct whichever edge is larger.
        val currentX = this.left + (this.right - this.left) / 2
        val currentY = this.top + (this.bottom - this.top) / 2

        val diffX = x - currentX
        val diffY = y - currentY

        // Both differences must lie strictly between -70 and 70. A difference of exactly 70 counts
        // as outside and is halved.
        if (diffX < touchTolerance && diffX > -touchTolerance
            && diffY < touchTolerance && diffY > -touchTolerance
        ) {
            if (shiftWithin(diffX, diffY, boundsRect)) {
                this.left += diffX
                this.right += diffX
                this.top += diffY
                this.bottom += diffY
                // Renormalizing keeps the move, since the next draw rebuilds the edges from the
                // normalized values.
                updateNormalized()
            }
        } else {
            // Both axes are halved together even if only one exceeds the tolerance, so a far touch
            // closes half the gap on each call.
            if (shiftWithin(diffX / 2, diffY / 2, boundsRect)) {
                this.left += (diffX / 2)
                this.right += (diffX / 2)
                this.top += (diffY / 2)
                this.bottom += (diffY / 2)
                updateNormalized()
            }
        }
    }

    /**
     * Sets the pixel edges to the edges shifted by the difference and reports whether the shifted
     * box lies in bounds.
     * The pixel edges keep the shift even when false is returned, until the next draw resets them.
     * Edges on the border count as inside, and zero-width or zero-height bounds reject every move.
     */
    private fun shiftWithin(diffX: Float, diffY: Float, boundsRect: RectF): Boolean {
        val shiftedLeft = left + diffX
        val shiftedRight = right + diffX
        val shiftedTop = top + diffY
        val shiftedBottom = bottom + diffY

        pixelLeft = shiftedLeft
        pixelRight = shiftedRight
        pixelTop = shiftedTop
        pixelBottom = shiftedBottom

        return boundsRect.contains(shiftedLeft, shiftedTop, shiftedRight, shiftedBottom)
    }

    /**
     * Moves each flagged edge to factor times its half extent from the center; right and bottom
     * reuse the half extents measured from left and top. Example: left 100 and right 300 with
     * factor 1.5 give center 200 and half 100, so a flagged left becomes 50 and a flagged right
     * 350. With only right flagged, the box becomes 100 to 350. Returns false and leaves the edges
     * unchanged when the candidate box leaves the bounds.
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
        val boundsRect = RectF(0F, 0F, boundsWidth, boundsHeight)

        val centerX = ((this.right - this.left) / 2) + this.left
        val centerY = ((this.bottom - this.top) / 2) + this.top

        val centerLeft = centerX - this.left
        val centerTop = centerY - this.top

        // Seeding the pixel edges with the current edges lets unflagged sides keep their values in
        // the candidate box.
        pixelLeft = this.left
        pixelRight = this.right
        pixelTop = this.top
        pixelBottom = this.bottom

        if (left) {
            pixelLeft = (centerX - (factor * centerLeft)).toFloat()
        }
        if (right) {
            pixelRight = (centerX + (factor * centerLeft)).toFloat()
        }
        if (top) {
            pixelTop = (centerY - (factor * centerTop)).toFloat()
        }
        if (bottom) {
            pixelBottom = (centerY + (factor * centerTop)).toFloat()
        }

        // Unflagged edges are checked at their current values.
        if (boundsRect.contains(pixelLeft, pixelTop, pixelRight, pixelBottom)) {
            if (left) {
                this.left = pixelLeft
            }
            if (right) {
                this.right = pixelRight
            }
            if (top) {
                this.top = pixelTop
            }
            if (bottom) {
                this.bottom = pixelBottom
            }
            updateNormalized()

            return true
        }

        return false
    }

    /**
     * Defaults to black and width 3 when the stored values are null.
     */
    fun createPaint(): Paint {
        val paint = Paint()
        paint.color = strokeColor ?: Color.BLACK
        paint.style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        paint.strokeWidth = strokeWidth ?: 3f
        return paint
    }

    /**
     * Only stores the scale; the next draw rescales the pixel edges from the normalized ones.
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
        return filled
    }

    override fun deselect() {
        this.selected = false
    }

    /**
     * Must follow any change to the pixel edges, or the next draw undoes it; a zero scale gives
     * Infinity or NaN.
     */
    private fun updateNormalized() {
        this.normalizedLeft = this.left / this.scaleX
        this.normalizedRight = this.right / this.scaleX
        this.normalizedTop = this.top / this.scaleY
        this.normalizedBottom = this.bottom / this.scaleY

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Order: the four pixel edges, fill as 1 or 0, flagged color, flagged width, scaleX, scaleY.
     * createFromParcel reads them in the same order, and the constructor renormalizes.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {

        out.writeFloat(left)
        out.writeFloat(top)
        out.writeFloat(right)
        out.writeFloat(bottom)

        out.writeInt(if (filled) 1 else 0)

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

        @JvmField val CREATOR: Parcelable.Creator<OvalShape> = ParcelCreator()

        private class ParcelCreator : Parcelable.Creator<OvalShape> {
            override fun newArray(size: Int): Array<OvalShape?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): OvalShape {

                val left = parcel.readFloat()
                val top = parcel.readFloat()
                val right = parcel.readFloat()
                val bottom = parcel.readFloat()

                // Any nonzero value counts as filled.
                val isFilled = parcel.readInt() != 0

                var strokeColor: Int? = null

                if (parcel.readInt() != 0) {
                    strokeColor = parcel.readInt()
                }

                var strokeWidth: Float? = null

                if (parcel.readInt() != 0) {
                    strokeWidth = parcel.readFloat()
                }

                val scaleX = parcel.readFloat()
                val scaleY = parcel.readFloat()

                return OvalShape(left, top, right, bottom, isFilled, strokeColor, strokeWidth, scaleX, scaleY)
            }
        }
    }

}
