/*
 * Records a freehand stroke as a list of points in normalized units, each a pixel position divided
 * by scaleX and scaleY. Each setPosition call converts a pixel position and appends it. draw
 * rebuilds the Path from scratch by multiplying every stored point by the current scale, so
 * rescaling needs no change to the points. When selected, draw frames the computed bounds of the
 * path. Parcel carries the current pixel position, the optional stroke values and the scale.
 */
package com.beltalia.emismobile.templates.customview.drawingView

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.entities.annotation.Shape
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.templates.ResourceIds

/**
 * The constructor's pixel position is normalized into the origin but not appended; points stay
 * null until the first setPosition.
 */
class PathShape(pixelX: Float, pixelY: Float, strokeColor: Int?, strokeWidth: Float?, scaleX: Float, scaleY: Float) : Parcelable, Shape{

    /**
     * Normalized points in call order, or null before setPosition first runs.
     */
    var points: ArrayList<PointF>? = null
    internal var selected: Boolean = false

    /**
     * Last position converted by updateOrigin, in normalized units.
     */
    private var originX: Float = 0.toFloat()
    private var originY: Float = 0.toFloat()
    /**
     * Set by setPosition and overwritten by draw with each point's pixel value, so after a draw
     * they hold the last point's pixel position.
     */
    private var pixelX: Float = 0.toFloat()
    private var pixelY: Float = 0.toFloat()
    private var strokeColor: Int? = null
    private var strokeWidth: Float? = null
    private var scaleX: Float = 0.toFloat()
    private var scaleY: Float = 0.toFloat()

    /**
     * Reused across draws; draw resets it before rebuilding.
     */
    internal var path: Path? = null

    init {
        this.pixelX = pixelX
        this.pixelY = pixelY
        this.strokeColor = strokeColor
        this.strokeWidth = strokeWidth
        this.scaleX = scaleX
        this.scaleY = scaleY

        updateOrigin()
        this.path = Path()
    }

    override fun draw(canvas: Canvas) {
        // Resetting first stops points from being appended twice across repeated draws.
        this.path?.reset()

        if (points != null) {
            for ((count, point) in this.points!!.withIndex()){
                this.pixelX = point.x * scaleX
                this.pixelY = point.y * scaleY

                // The first point starts the subpath with moveTo, and each later point connects
                // with lineTo. A null or empty list leaves an empty path.
                if (count == 0)
                    this.path?.moveTo(pixelX, pixelY)
                else
                    this.path?.lineTo(pixelX, pixelY)
            }
        }

        this.path?.let { canvas.drawPath(it, createPaint()) }

        if (selected) {
            val bounds = RectF()
            // Exact bounds of the path, framed without any margin.
            this.path?.computeBounds(bounds, true)

            var paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3F
            val app = EMISMobileApplication.getInstance()
            app?.applicationContext?.let {
                paint.color = ContextCompat.getColor(it, ResourceIds.ColorIds.selection)
            }

            canvas.drawRect(bounds, paint)
        }
    }

    /**
     * Example: setPosition(200, 100) at scale (2, 0.5) stores the point (100, 200), which draws at
     * (100, 200) at scale 1, or at (200, 100) again at the original scale.
     */
    fun setPosition(x: Float, y: Float) {
        this.pixelX = x
        this.pixelY = y

        updateOrigin()

        addPoint()
    }

    private fun addPoint() {
        if(this.points == null) {
            this.points = ArrayList()
        }

        this.points?.add(PointF(this.originX, this.originY))
    }

    override fun dragTo(x: Float, y: Float, boundsWidth: Float, boundsHeight: Float) {
    }

    override fun resize(
        factor: Double,
        left: Boolean,
        right: Boolean,
        top: Boolean,
        bottom: Boolean,
        boundsWidth: Float,
        boundsHeight: Float
    ): Boolean {
        return true
    }

    /**
     * Divides by the current scale, so a zero scale yields Infinity or NaN points.
     */
    private fun updateOrigin() {
        this.originX = this.pixelX / this.scaleX
        this.originY = this.pixelY / this.scaleY
    }

    fun createPaint(): Paint {
        val paint = Paint()
        paint.color = strokeColor ?: Color.BLACK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth ?: 3f
        return paint
    }

    /**
     * Only stores the scale. Existing points are redrawn at the new scale on the next draw, and
     * later setPosition calls normalize with it.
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
        // TODO handle this
        return false
    }

    override fun deselect() {
        this.selected = false
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order, which createFromParcel must match: pixel position, flagged color, flagged
     * width, scaleX, scaleY.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        // NOTE must be read in same order as written
        out.writeFloat(pixelX)
        out.writeFloat(pixelY)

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

        @JvmField val CREATOR: Parcelable.Creator<PathShape> = ParcelCreator()

        private class ParcelCreator : Parcelable.Creator<PathShape> {
            override fun newArray(size: Int): Array<PathShape?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): PathShape {
                // NOTE must be read in same order as written

                val pixelX = parcel.readFloat()
                val pixelY = parcel.readFloat()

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

                return PathShape(pixelX, pixelY, strokeColor, strokeWidth, scaleX, scaleY)
            }
        }
    }

}
