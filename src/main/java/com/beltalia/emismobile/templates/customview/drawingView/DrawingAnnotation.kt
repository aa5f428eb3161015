package com.beltalia.emismobile.templates.customview.drawingView

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.entities.annotation.Shape
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.dialogs.EditImageFragment

/**
 * A bordered rectangle tied to a layout and button by id. It cannot be dragged, resized or
 * recolored.
 */
class DrawingAnnotation(
    var layoutId: Int?,
    var buttonId: Int?,
    var label: String?,
    var order: Int?,
    var scaleX: Float,
    var scaleY: Float,
    var tag: String?,
    var groupId: Int?,
    var editable: Boolean
): Shape, Parcelable {

    /**
     * Null until setBounds is called, and draw paints nothing while it is null.
     */
    var bounds: RectF? = null
    var offsetX = 0f
    var offsetY = 0f
    var normalizedLeft = 0f
    var normalizedRight = 0f
    var normalizedTop = 0f
    var normalizedBottom = 0f
    var anchorX = 0f
    var anchorY = 0f
    /**
     * For example, an anchorY of 60 at scaleY 2 stores 30.
     */
    var scaledSize = 0f
    var highlighted = false

    override fun draw(canvas: Canvas) {
        // Bounds are rebuilt first so that a scale set by setScale is applied.
        applyNormalized()

        bounds?.let {
            // Draw the base rectangle
            val paint = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 3f
                // Set paint color to custom outline color specified in IDs
                EMISMobileApplication.getInstance()?.applicationContext?.let {
                    color = ContextCompat.getColor(it, ResourceIds.ColorIds.annotationBorder)
                }
            }
            canvas.drawRect(it, paint)

            // If editable, draw an outline slightly outside the base rectangle
            if (editable) {
                // The outline sits 5 pixels outside the border, the same as a selected
                // DrawingShape.
                val outlineLeft = it.left - 5
                val outlineTop = it.top - 5
                val outlineRight = it.right + 5
                val outlineBottom = it.bottom + 5

                val paint = Paint().apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 3f
                    // Set paint color to custom outline color specified in IDs
                    EMISMobileApplication.getInstance()?.applicationContext?.let {
                        color = ContextCompat.getColor(it, ResourceIds.ColorIds.selectionOutline)
                    }
                }
                canvas.drawRect(outlineLeft, outlineTop, outlineRight, outlineBottom, paint)
            }
        }
    }

    override fun setScale(x: Float, y: Float) {
        scaleX = x
        scaleY = y
    }

    override fun setStrokeColor(updatedColor: Int) {
        //no op
        return
    }

    override fun setStrokeWidth(updatedPaintWidth: Float) {
        //no op
        return
    }

    override fun isFilled(): Boolean = false

    override fun dragTo(
        x: Float,
        y: Float,
        maxX: Float,
        maxY: Float
    ) {
        //no op
        return
    }

    override fun resize(
        scale: Double,
        leftScale: Boolean,
        rightScale: Boolean,
        topScale: Boolean,
        bottomScale: Boolean,
        maxX: Float,
        maxY: Float
    ): Boolean {
        //no op
        return false
    }

    override fun deselect() {
        // This hides the outline, and the next bindClickListener removes the button listener.
        editable = false
    }

    /**
     * Sets the bounding rectangle of this annotation and saves its normalized values.
     *
     * A non-null anchorY is stored divided by scaleY.
     */
    fun setBounds(left: Float, top: Float, right: Float, bottom: Float, anchorY: Int?) {
        if (anchorY != null) {
            // A null anchorY leaves scaledSize unchanged.
            scaledSize = anchorY / scaleY
        }

        // Bounds are normalized with the current scale, so setScale should come before setBounds.
        setNormalizedBounds(left, top, right, bottom)
        bounds = RectF(left, top, right, bottom)
    }

    /**
     * Stores the given dimensions divided by the current scale, so that the bounds may be recomputed
     * when the scale of the drawing image canvas changes.
     */
    private fun setNormalizedBounds(left: Float, top: Float, right: Float, bottom: Float) {
        normalizedLeft = left / scaleX
        normalizedRight = right / scaleX
        normalizedTop = top / scaleY
        normalizedBottom = bottom / scaleY
    }

    // Recomputes the bounding rectangle from the normalized values and the current scale
    fun applyNormalized() {
        // The existing RectF is changed in place, and nothing happens while bounds is null.
        bounds?.let { rect ->
            rect.left = normalizedLeft * scaleX
            rect.right = normalizedRight * scaleX
            rect.top = normalizedTop * scaleY
            rect.bottom = normalizedBottom * scaleY
        }
    }

    /**
     * Assigns an onClick listener to the specified button and layout of an EditImageFragment if the annotation is editable,
     * otherwise removes it
     */
    fun bindClickListener(editFragment: EditImageFragment?) {
        // The current listener is left as it is when either value is null.
        if (layoutId == null || editFragment == null) return
        // If the fragment has no view yet, btn is null and nothing is bound.
        val layout = layoutId?.let { editFragment.view?.findViewById<RelativeLayout>(ResourceIds.ViewIds.annotationContainer)?.findViewById<ConstraintLayout>(it) }
        val btn = buttonId?.let { layout?.findViewById<Button>(it) }

        if (editable) {
            btn?.setOnClickListener{
                openEditor(editFragment, it)
            }
        } else {
            // This clears any listener set while the annotation was editable.
            btn?.setOnClickListener(null)
        }
    }

    /*
     Parcelable methods
     */

    override fun describeContents() = 0

    /**
     * The order must match createFromParcel. bounds, the normalized values and highlighted are not
     * written, so a restored annotation has null bounds until setBounds.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        if (layoutId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(layoutId!!)
        }

        if (buttonId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(buttonId!!)
        }

        // writeString accepts null, so no flag is written.
        out.writeString(label)

        if (order == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(order!!)
        }
        out.writeFloat(scaleX)
        out.writeFloat(scaleY)
        out.writeString(tag)

        if (groupId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            groupId?.let { out.writeInt(it) }
        }

        out.writeInt(if (editable) 1 else 0)
    }

    private class AnnotationParcelCreator : Parcelable.Creator<DrawingAnnotation> {
        override fun createFromParcel(parcel: Parcel) = DrawingAnnotation(
            layoutId = if (parcel.readInt() == 0) null else parcel.readInt(),
            buttonId = if (parcel.readInt() == 0) null else parcel.readInt(),
            label = parcel.readString(),
            order = if (parcel.readInt() == 0) null else parcel.readInt(),
            scaleX = parcel.readFloat(),
            scaleY = parcel.readFloat(),
            tag = parcel.readString(),
            groupId = if (parcel.readInt() == 0) null else parcel.readInt(),
            editable = parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<DrawingAnnotation?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<DrawingAnnotation> = AnnotationParcelCreator()

        /*
        Returns true if a transformed child view resides within the entirety of the specified bounds
         */
        fun containsTransformed(layout: ConstraintLayout, x: Float, y: Float, bounds: RectF): Boolean {
            val point = FloatArray(2).apply {
                this[0] = x
                this[1] = y
            }

            // The step is in the parent's pixels, as the translation is, so it is added as it is.
            val childLeft = point[0] + layout.translationX
            val childTop = point[1] + layout.translationY
            val childRight = childLeft + layout.right
            val childBottom = childTop + layout.bottom

            // For example, a point mapped to 5, translationX 20, left 10 and right 110 checks a
            // horizontal span from 35 to 135.
            return bounds.contains(childLeft + layout.left, childTop + layout.top, childRight, childBottom)
        }

        /**
         * Opens the text editor of the given fragment
         */
        private fun openEditor(editFragment: EditImageFragment, button: View) {
            editFragment.showTextDialog()
        }
    }
}
