/*
 * Turns stored annotation records into drawable shape objects for the drawing view, and styles
 * text views for annotation text. Each create method scales the start and end coordinates by the
 * given x and y ratios, treating a null ratio as 1. It returns null when any coordinate is
 * missing, and otherwise passes the parsed colour, the pen size and the ratios themselves into the
 * new shape. applyTextStyle maps a stored font size and font name onto an on-screen text size and
 * a bundled font.
 */
package com.beltalia.emismobile.templates.format

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.beltalia.emismobile.entities.annotation.Annotation
import com.beltalia.emismobile.entities.annotation.Shape
import com.beltalia.emismobile.entities.enums.FontEnum
import com.beltalia.emismobile.entities.enums.FontSizeEnum
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.customview.drawingView.DrawingAnnotation
import com.beltalia.emismobile.templates.customview.drawingView.DrawingShape
import com.beltalia.emismobile.templates.customview.drawingView.LineShape
import com.beltalia.emismobile.templates.customview.drawingView.OvalShape
import com.beltalia.emismobile.templates.customview.drawingView.PathShape

object AnnotationShapeFactory {

    fun applyTextStyle(textView: TextView?, fontName: String?, fontSize: Int?, context: Context?) {
        textView?.let {
            // The text size comes from the stored font-size value: 12 gives 16, 14 gives 22 and 16
            // gives 24. Anything else, including null, falls back to 16, and TextView.textSize
            // takes the value in scaled pixels.
            val textSize = when (fontSize) {
                FontSizeEnum.SIZE_12.value -> 16f
                FontSizeEnum.SIZE_14.value -> 22f
                FontSizeEnum.SIZE_16.value -> 24f
                else -> 16f
            }

            textView.textSize = textSize
        }

        // The typeface is null when the context is null or the font name matches neither known
        // font. It is still assigned below, so a typeface set earlier on the view is replaced by
        // the default.
        val typeFace: Typeface? = context?.let {
            when (fontName) {
                FontEnum.ARIAL.value -> ResourcesCompat.getFont(context, ResourceIds.FontFamily.arial)
                FontEnum.ARIAL_BLACK.value -> ResourcesCompat.getFont(context, ResourceIds.FontFamily.arialBlack)
                else -> null
            }
        }

        textView?.typeface = typeFace

    }

    fun createPolylineShape(annotation: Annotation, xRatio: Float?, yRatio: Float?): Shape? {

        // A null ratio scales by 1, so a start x of 100 becomes 150 with a ratio of 1.5 and stays
        // 100 with null.
        val startX = annotation.startPoint?.x?.times(xRatio ?: 1f)
        val startY = annotation.startPoint?.y?.times(yRatio ?: 1f)

        // The end point is only checked for presence, so it is not scaled
        val endX = annotation.endPoint?.x?.toFloat()
        val endY = annotation.endPoint?.y?.toFloat()

        if (startX == null || endX == null || startY == null || endY == null) {
            return null
        }

        // Color.parseColor throws IllegalArgumentException for a colour string it does not
        // recognise. A null colour or pen size is passed through as null.
        val pathShape = PathShape(startX, startY, annotation.colour1?.let { Color.parseColor(it) }, annotation.penSize?.toFloat(), xRatio ?: 1f, yRatio ?: 1f)

        val points = ArrayList<PointF>()

        // Intermediate points are copied as whole-number coordinates converted to float, without
        // applying the ratios here.
        annotation.points?.forEach {
            points.add(PointF(it.x.toFloat(), it.y.toFloat()))
        }

        pathShape.points = points

        return pathShape
    }

    fun createRectangleShape(annotation: Annotation, filled: Boolean, xRatio: Float?, yRatio: Float?): Shape? {

        val startX = annotation.startPoint?.x?.times(xRatio ?: 1f)
        val startY = annotation.startPoint?.y?.times(yRatio ?: 1f)

        // Unlike the polyline, both corners are scaled here.
        val endX = annotation.endPoint?.x?.times(xRatio ?: 1f)
        val endY = annotation.endPoint?.y?.times(yRatio ?: 1f)

        if (startX == null || endX == null || startY == null || endY == null) {
            return null
        }

        return DrawingShape(startX, startY, endX, endY, filled, annotation.colour1?.let { Color.parseColor(it) }, annotation.penSize?.toFloat(), xRatio ?: 1f, yRatio ?: 1f)

    }

    fun createEllipseShape(annotation: Annotation, fill: Boolean, xRatio: Float?, yRatio: Float?): Shape? {

        val startX = annotation.startPoint?.x?.times(xRatio ?: 1f)
        val startY = annotation.startPoint?.y?.times(yRatio ?: 1f)

        val endX = annotation.endPoint?.x?.times(xRatio ?: 1f)
        val endY = annotation.endPoint?.y?.times(yRatio ?: 1f)

        if (startX == null || endX == null || startY == null || endY == null) {
            return null
        }

        return OvalShape(startX, startY, endX, endY, fill, annotation.colour1?.let { Color.parseColor(it) }, annotation.penSize?.toFloat(), xRatio ?: 1f, yRatio ?: 1f)

    }

    fun createTextShape(annotation: Annotation, xRatio: Float?, yRatio: Float?): Shape? {

        val startX = annotation.startPoint?.x?.times(xRatio ?: 1f)
        val startY = annotation.startPoint?.y?.times(yRatio ?: 1f)

        val endX = annotation.endPoint?.x?.times(xRatio ?: 1f)
        val endY = annotation.endPoint?.y?.times(yRatio ?: 1f)

        if (startX == null || endX == null || startY == null || endY == null) {
            return null
        }

        // Only the first text item is used, and a null list gives null text.
        val text = annotation.textItems?.get(0)

        val drawingAnnotation = DrawingAnnotation(null, null, text, annotation.colour1?.let { Color.parseColor(it) }, xRatio ?: 1f, yRatio ?: 1f, annotation.fontName, annotation.fontSize?.toInt(), false)

        // The text box bounds use the scaled corners, while the font name and size are passed to
        // the constructor as stored.
        drawingAnnotation.setBounds(startX, startY, endX, endY, null)

        return drawingAnnotation

    }

    fun createLineShape(annotation: Annotation, xRatio: Float?, yRatio: Float?): Shape? {

        val startX = annotation.startPoint?.x?.times(xRatio ?: 1f)
        val startY = annotation.startPoint?.y?.times(yRatio ?: 1f)

        val endX = annotation.endPoint?.x?.times(xRatio ?: 1f)
        val endY = annotation.endPoint?.y?.times(yRatio ?: 1f)

        if (startX == null || endX == null || startY == null || endY == null) {
            return null
        }

        return LineShape(startX, startY, endX, endY, annotation.colour1?.let { Color.parseColor(it) }, annotation.penSize?.toFloat(), xRatio ?: 1f, yRatio ?: 1f)

    }
}
