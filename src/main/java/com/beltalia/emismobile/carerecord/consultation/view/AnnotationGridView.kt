/*
 * Shows a stored encrypted image stretched to fill this view and draws a list of annotation
 * records on top of it. The setters store the container, image key, annotation list and `source`
 * flag, and none of them triggers a redraw. `onDraw` reads and decodes the image for the current
 * user, updates `scaleX`/`scaleY`, and then `drawAnnotations` turns each record into a shape whose
 * coordinates are multiplied by those factors. Text annotations are either painted straight onto
 * the canvas or inflated as child layouts in the container. The inflated layouts are later moved
 * by `repositionLayout`, which keeps them inside the view's bounds.
 */
package com.beltalia.emismobile.carerecord.consultation.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.collection.LongSparseArray
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.beltalia.emismobile.carerecord.addfloat.CareRecordPagerFragment
import com.beltalia.emismobile.entities.annotation.Annotation
import com.beltalia.emismobile.entities.annotation.AnnotationTypeEnum
import com.beltalia.emismobile.entities.annotation.Shape
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.carerecord.R
import com.beltalia.emismobile.templates.customview.drawingView.DrawingAnnotation
import com.beltalia.emismobile.templates.customview.drawingView.DrawingShape
import com.beltalia.emismobile.templates.customview.drawingView.LineShape
import com.beltalia.emismobile.templates.customview.drawingView.OvalShape
import com.beltalia.emismobile.templates.customview.drawingView.PathShape
import com.beltalia.emismobile.templates.format.AnnotationShapeFactory

import kotlin.math.abs

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Annotation Grid View. This view contains an image/s which is annotated by the user.
 * It can be source for e.g. consultation activity or can be used to render the annotations as preview.
 */
class AnnotationGridView(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {

    // Reference objects
    private var container: RelativeLayout? = null
    /**
     * Optional label that is shown instead of the container when the stored document is empty.
     */
    private var placeholderText: TextView? = null
    /**
     * Holds the text overlay layouts added during the previous draw, so each draw can remove them
     * before adding new ones; without this, every redraw would stack duplicate overlays in the
     * container.
     */
    private val textLayouts = ArrayList<View>()

    // Class fields
    private var annotations :ArrayList<Annotation>? = null
    /**
     * Key used with the user's `cdb` to read the image document; while it is null no image is read
     * and the container/placeholder visibility is left unchanged.
     */
    private var imageGuid :String? = null
    /**
     * Ratio of view width to source bitmap width, written in `onDraw` and read by every shape
     * factory. For example, a 400x300 bitmap in an 800x600 view gives 2.0 on both axes, so an
     * annotation point (50,40) is drawn at (100,80). It starts at 1 and keeps its last value
     * whenever no bitmap is decoded.
     */
    private var scaleX = 1f
    /**
     * Vertical counterpart of `scaleX`, computed from view height over bitmap height.
     */
    private var scaleY = 1f
    /**
     * When false, text annotations become inflated overlay views in the container; when true, they
     * are painted directly onto the canvas with a `StaticLayout`.
     */
    private var source = false

    /**
     * Measures the width from the padding and minimum width and derives the height from it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Desired width is the suggested minimum width plus horizontal padding, resolved against
        // the parent's width spec.
        val desiredWidth = suggestedMinimumWidth + paddingLeft + paddingRight
        val width = View.resolveSizeAndState(desiredWidth, widthMeasureSpec, 1)
        // Height is derived from the resolved width rather than from content: the width size (with
        // state bits removed by `getSize`) minus `paddingBottom` plus `paddingTop`. For example,
        // width 600, top padding 10 and bottom padding 20 request a height of 590; with equal
        // padding the view requests a square.
        setMeasuredDimension(width, View.resolveSizeAndState(View.MeasureSpec.getSize(width) - paddingBottom + paddingTop, heightMeasureSpec, 0))
    }

    /**
     * drawing the annotations on the canvas through {@link drawAnnotations}
     */
    override fun onDraw(canvas: Canvas) {

        /**
         * Draw the scaled bitmap
         */
        var bitmap: Bitmap? = null
        // Without a session user no image is read, but annotations are still drawn below using the
        // existing scale factors.
        val user = UserSessionCache.getUser()
        if (user != null) {
            val cdb = user.cdb
            imageGuid?.let {
                // The document comes back as an encoded string; a null or empty result switches
                // the view to the placeholder.
                val document = EncryptedDocumentStore.readEncryptedDocument(cdb, it, true)
                if (!document.isNullOrEmpty()) {
                    // A non-empty document shows the container that hosts text overlays and hides
                    // the placeholder.
                    container?.visibility = VISIBLE
                    placeholderText?.visibility = GONE

                    // The decoded bytes go to `BitmapFactory`, which returns null for data it
                    // cannot decode. In that case no image is drawn, the scale factors keep their
                    // previous values, and the container stays visible.
                    val byteArray = StringCodec.decodeToBytes(document)
                    bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)

                    // Bitmap render area
                    val renderArea = Rect(0, 0, width, height)
                    bitmap?.let { sourceBitmap ->
                        // Bitmap render paint
                        val paint: Paint? = null

                        // Stretches the bitmap to exactly the view size without keeping its aspect
                        // ratio, and without filtering; a new scaled bitmap is created on every
                        // draw.
                        val scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, false)
                        // A null source rect draws the whole scaled bitmap, which already matches
                        // `renderArea` pixel for pixel; a null paint uses default drawing.
                        canvas.drawBitmap(scaledBitmap, null, renderArea, paint)

                        // Drawing and annotation scaling
                        scaleX = width.toFloat() / sourceBitmap.width
                        // The factors are taken from the original bitmap's size, so annotation
                        // coordinates are treated as source-image pixels. They are set before
                        // `drawAnnotations` runs, so shapes in this same frame use them.
                        scaleY = height.toFloat() / sourceBitmap.height
                    }
                } else {
                    // An empty document hides the container, and with it any text overlays, and
                    // shows the placeholder text.
                    container?.visibility = GONE
                    placeholderText?.visibility = VISIBLE
                }
            }
        }

        // Runs after the bitmap so annotations appear on top; it also runs when no image was read.
        drawAnnotations(canvas)
    }

    /***
     * Code to draw annotations
     */
    private fun drawAnnotations(canvas: Canvas) {
        // Preview annotation list
        val annotationList: ArrayList<Shape> = ArrayList()
        // Adding annotations to the view
        annotations?.let {_annotations ->
            _annotations.forEach { annotation ->
                when (annotation.annotationType) {
                    // `annotationType` is matched against each enum's `value`; unmatched types
                    // fall through to `else` and are skipped. Both points are scaled, and if
                    // either is missing the line is skipped. `colour1` goes through
                    // `Color.parseColor`, which throws `IllegalArgumentException` for a string it
                    // cannot parse.
                    AnnotationTypeEnum.LINE.value -> {
                        val startX: Float? = annotation.startPoint?.x?.times(scaleX)
                        val startY: Float? = annotation.startPoint?.y?.times(scaleY)
                        val endX :Float? = annotation.endPoint?.x?.times(scaleX)
                        val endY :Float? = annotation.endPoint?.y?.times(scaleY)

                        if (startX != null && endX != null && startY != null && endY != null) {
                            annotationList.add(
                                LineShape(
                                    startX,
                                    startY,
                                    endX,
                                    endY,
                                    annotation.colour1?.let { Color.parseColor(it) },
                                    annotation.penSize?.toFloat(),
                                    scaleX,
                                    scaleY
                                )
                            )
                        }
                    }
                    // Pencil, rectangle and ellipse records are built by helper methods that
                    // return null when a point is missing, and null results are not added.
                    AnnotationTypeEnum.PENCIL.value -> {
                        createPencilShape(annotation)?.let { shape -> annotationList.add(shape) }
                    }
                    // The boolean chooses between the outline and filled variants of the same
                    // shape.
                    AnnotationTypeEnum.RECTANGLE.value -> {
                        createRectangleShape(annotation, false)?.let { shape -> annotationList.add(shape) }
                    }
                    AnnotationTypeEnum.FILLED_RECTANGLE.value -> {
                        createRectangleShape(annotation, true)?.let { shape -> annotationList.add(shape) }
                    }
                    AnnotationTypeEnum.ELLIPSE.value -> {
                        createEllipseShape(annotation, false)?.let { shape -> annotationList.add(shape) }
                    }
                    AnnotationTypeEnum.FILLED_ELLIPSE.value -> {
                        createEllipseShape(annotation, true)?.let { shape -> annotationList.add(shape) }
                    }
                    AnnotationTypeEnum.TEXT.value -> {
                        // Text records need both points, which become the scaled bounds of the
                        // text; only the first entry of `textItems` is used as the label.
                        val startX :Float? = annotation.startPoint?.x?.times(scaleX)
                        val startY :Float? = annotation.startPoint?.y?.times(scaleY)
                        val endX  :Float? = annotation.endPoint?.x?.times(scaleX)
                        val endY  :Float? = annotation.endPoint?.y?.times(scaleY)

                        if (startX != null && endX != null && startY != null && endY != null ) {
                            // Colour, scale factors, font name and font size come from the record;
                            // the font size is truncated to an Int.
                            val textShape = DrawingAnnotation(
                                null, null,
                                annotation.textItems?.get(0), annotation.colour1?.let { Color.parseColor(it) },
                                scaleX, scaleY,
                                annotation.fontName, annotation.fontSize?.toInt(), false
                            )
                            // Sets the text shape's bounds from the scaled start and end points.
                            textShape.setBounds(startX, startY, endX, endY, null)
                            annotationList.add(textShape)
                        }
                    }
                    else -> {}
                }
            }
        }

        // Overlays from the previous draw are removed and forgotten first, so the container ends
        // up holding only the overlays created in this pass.
        val context: Context? = this.context
        textLayouts.forEach { container?.removeView(it) }
        textLayouts.clear()
        // Adding annotations to the view
        for (shape in annotationList) {
            // Every shape receives the current factors and is deselected before it is drawn or
            // placed.
            shape.setScale(scaleX, scaleY)
            shape.deselect()
            if (shape is DrawingAnnotation) {
                // In overlay mode each text shape gets its own inflated layout in the container
                // instead of being drawn on the canvas.
                if (!source) {
                    val shapeLayout: ConstraintLayout?
                    val inflater = LayoutInflater.from(context)
                    val tvShapeValue :TextView?
                    if (source) {
                        shapeLayout = inflater.inflate(R.layout.annotation_text_shape_source, null) as ConstraintLayout?
                        tvShapeValue = shapeLayout?.findViewById(R.id.tv_shape_value)
                    } else {
                        // Inflates the text shape layout with its delete button hidden, sets 12 px
                        // padding on the text, and applies style from the shape's tag and group
                        // id.
                        shapeLayout = inflater.inflate(R.layout.annotation_text_shape, null) as ConstraintLayout?
                        val btnDeleteShape = shapeLayout?.findViewById<Button>(R.id.btn_delete_shape)
                        btnDeleteShape?.visibility = GONE
                        tvShapeValue = shapeLayout?.findViewById(R.id.tv_shape_value)
                        tvShapeValue?.setPadding(12, 12, 12, 12)
                        AnnotationShapeFactory.applyTextStyle(tvShapeValue, shape.tag, shape.groupId, context)
                    }
                    // Sets the shape's label as the overlay text.
                    tvShapeValue?.text = (shape.label)
                    // A generated id gives each inflated layout a unique id within the container.
                    shapeLayout?.id = (View.generateViewId())
                    // `order` is used as a text colour here; null or -1 leaves the layout's
                    // default colour.
                    shape.order?.let {
                        if (it != -1) tvShapeValue?.setTextColor(it)
                    }
                    // set parameters to position the view inside the
                    // container
                    val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // The layout is first added centred in the container; its final place comes
                    // later from translation offsets that `repositionLayout` computes from this
                    // centred position.
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                    container?.addView(shapeLayout, layoutParams)
                    // Records the layout so the next draw removes it.
                    shapeLayout?.let { textLayouts.add(it) }

                    // Overlays are moved only when the view's context is a `BaseDrawerActivity`;
                    // otherwise they stay centred.
                    when (context) {
                        is BaseDrawerActivity -> {
                            val fm = context.supportFragmentManager
                            if (source) {
                                val tag = "care_record_pager"
                                val fragment: Fragment? = fm.findFragmentByTag(tag)

                                fragment?.let {
                                    var targetFragment: ConsultationFragment? = null
                                    val pagerFragment = it as CareRecordPagerFragment
                                    val adapter = pagerFragment.pagerAdapter
                                    if (adapter != null) {
                                        val field = adapter.javaClass.superclass?.getDeclaredField("mFragments")
                                        field?.isAccessible = true
                                        // get the list of fragments of the adapter
                                        val mFragments = field?.get(adapter) as LongSparseArray<Fragment>?
                                        // get the fragment for the required tab
                                        targetFragment = mFragments?.get(1L, null) as? ConsultationFragment
                                    }

                                    targetFragment?.viewLifecycleOwner?.lifecycleScope?.launch {
                                        delay(1000)
                                        repositionLayout(this@AnnotationGridView, shape, shapeLayout)
                                    }
                                }
                            } else {
                                // Looks up the fragment tagged "Annotation_View" and launches in
                                // its view lifecycle scope, so the move is dropped if that view is
                                // destroyed first. The 200 ms delay gives the container time to
                                // lay out the new child, so its left/top are set before the
                                // offsets are computed.
                                val previewFragment = fm.findFragmentByTag("Annotation_View") as AnnotationPreviewFragment
                                previewFragment.let {
                                    it.viewLifecycleOwner.lifecycleScope.launch {
                                        delay(200)
                                        repositionLayout(this@AnnotationGridView, shape, shapeLayout)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // In source mode the label is painted onto the canvas at the top-left corner
                    // of the shape's bounds, and no overlay view is created.
                    val text = shape.label
                    val rect = shape.bounds
                    text?.let { label ->
                        rect?.let { rect ->
                            val x = rect.left
                            val y = rect.top
                            // `order` serves as the text colour; when it is null the colour falls
                            // back to black from resources, and if the application instance is
                            // null the paint keeps its default colour.
                            val colorId = shape.order

                            val textPaint = TextPaint()
                            textPaint.style = Paint.Style.FILL
                            textPaint.strokeWidth = 1f

                            // Fixed 8 px text size, not multiplied by the scale factors.
                            textPaint.textSize = 8f
                            val font: Typeface? = Typeface.create("SF Mono", Typeface.NORMAL)
                            textPaint.typeface = font
                            EMISMobileApplication.getInstance()?.applicationContext?.let { context ->
                                textPaint.color = colorId ?: ContextCompat.getColor(context, R.color.black)
                            }

                            // Lines wrap at half the canvas width; an 800 px canvas gives 400 px
                            // wide text.
                            val textWidth = canvas.width / 2
                            val width = StaticLayout.Builder.obtain(label, 0, label.length, textPaint, textWidth).apply {
                                setAlignment(Layout.Alignment.ALIGN_NORMAL)
                                setTextDirection(TextDirectionHeuristics.LTR)
                                setLineSpacing(0f, 1f)
                                setIncludePad(false)
                                setEllipsizedWidth(textWidth)
                                setEllipsize(TextUtils.TruncateAt.END)
                            }.build()
                            // The translate is undone in `finally`, so later shapes are not offset
                            // even if drawing the layout throws.
                            val checkpoint = canvas.save()
                            canvas.translate(x, y)
                            try {
                                width.draw(canvas)
                            } finally {
                                canvas.restoreToCount(checkpoint)
                            }
                        }
                    }
                }
            } else {
                // Every non-text shape draws itself directly onto the canvas.
                shape.draw(canvas)
            }
        }
    }

    /**
     *  Creating pencil shape
     */
    private fun createPencilShape(annotation: Annotation): Shape? {
        // Start coordinates are scaled, but end coordinates are read unscaled and serve only to
        // require that an end point exists.
        val startX : Float? = annotation.startPoint?.x?.times(scaleX)
        val startY : Float? = annotation.startPoint?.y?.times(scaleY)
        val endX : Float? = annotation.endPoint?.let { it.x.toFloat() }
        val endY : Float? = annotation.endPoint?.let { it.y.toFloat() }

        if (startX != null && endX != null && startY != null && endY != null) {
            // The path begins at the scaled start point and receives the colour, pen size and
            // scale factors.
            val pathShape = PathShape(
                startX, startY,
                annotation.colour1?.let { Color.parseColor(it) }, annotation.penSize?.toFloat(),
                scaleX, scaleY
            )
            // Stroke points are copied as raw record coordinates without multiplying by the
            // factors; a null points list yields an empty list.
            val points = ArrayList<PointF>()
            annotation.points?.forEach { point ->
                points.add(PointF(point.x.toFloat(), point.y.toFloat()))
            }
            pathShape.points = points
            return pathShape
        }
        return null
    }

    /**
     *  Creating rectangle/filled rectangle shape
     */
    private fun createRectangleShape(annotation: Annotation, filled: Boolean): Shape? {
        // Both corners are scaled; a missing start or end point returns null and the caller skips
        // the record.
        val startX : Float? = annotation.startPoint?.x?.times(scaleX)
        val startY : Float? = annotation.startPoint?.y?.times(scaleY)
        val endX : Float? = annotation.endPoint?.x?.times(scaleX)
        val endY : Float? = annotation.endPoint?.y?.times(scaleY)

        if (startX != null && endX != null && endY != null && startY != null) {
            return DrawingShape(
                startX, startY, endX, endY,
                filled, annotation.colour1?.let { color -> Color.parseColor(color) },
                annotation.penSize?.toFloat(), scaleX, scaleY
            )
        }
        return null
    }

    /**
     *  Creating ellipse/filled ellipse shape
     */
    private fun createEllipseShape(annotation: Annotation, filled: Boolean): Shape? {
        // Same rule as the rectangle helper: both corners are scaled and a missing point returns
        // null.
        val startX :Float? = annotation.startPoint?.x?.times(scaleX)
        val startY :Float? = annotation.startPoint?.y?.times(scaleY)
        val endX :Float? = annotation.endPoint?.x?.times(scaleX)
        val endY :Float? = annotation.endPoint?.y?.times(scaleY)

        if (startX != null && endX != null && startY != null && endY != null) {
            return OvalShape(
                startX, startY, endX, endY,
                filled, annotation.colour1?.let { Color.parseColor(it) },
                annotation.penSize?.toFloat(), scaleX, scaleY
            )
        }
        return null
    }

    // Companion object
    companion object {
        /**
         * Moves the text annotation layout to the shape bounds, keeping it inside the AnnotationGridView
         */
        fun repositionLayout(guideView: AnnotationGridView, shape: DrawingAnnotation?, layout: ConstraintLayout?) {
            // Find shape bounds
            val bounds = shape?.bounds

            // Required info
            bounds?.let { _bounds ->
                layout?.let { annotationLayout ->
                    // Calculated bounds
                    val cx = _bounds.left - annotationLayout.left
                    // `cx`/`cy` are the translation that would put the layout's top-left on the
                    // shape's top-left. For example, bounds left 100 with the centred layout at
                    // left 300 gives cx = -200.
                    val cy = _bounds.top - annotationLayout.top

                    // Candidate positions are tested against 0..width by 0..height of the grid
                    // view itself.
                    val frame = RectF(
                        0f, 0f,
                        guideView.width.toFloat(),
                        guideView.height.toFloat()
                    )

                    // `mapVectors` applies the layout's transform matrix to the offset without its
                    // translation part, and adding the current translation gives the predicted
                    // shift used in the fit test.
                    val posValue = floatArrayOf(cx, cy)
                    val matrix = annotationLayout.matrix
                    matrix.mapVectors(posValue)
                    val x = annotationLayout.translationX + posValue[0]
                    val y = annotationLayout.translationY + posValue[1]

                    // If the shifted rectangle fits inside the frame, the layout is moved straight
                    // to the shape corner.
                    if (frame.contains(
                            annotationLayout.left + x, annotationLayout.top + y,
                            annotationLayout.right + x,
                            annotationLayout.bottom + y
                        )
                    ) {
                        annotationLayout.translationX = cx
                        annotationLayout.translationY = cy
                    } else if (shape?.bounds != null) {
                        if (isOutsideRight(guideView, annotationLayout, cx) &&
                            isOutsideBottom(guideView, annotationLayout, cy)
                        ) {
                            // Bottom right
                            annotationLayout.translationX = cx - abs(guideView.width - (annotationLayout.right + cx))
                            annotationLayout.translationY = cy - abs(guideView.height - (annotationLayout.bottom + cy))
                        }
                        else if (isOutsideRight(guideView, annotationLayout, cx) && isOutsideTop(annotationLayout, cy)
                        ) {
                            // Top right
                            annotationLayout.translationX = cx - abs(guideView.width - (annotationLayout.right + cx))
                            // Pushes down by the overflow. Example: layout top 50 and cy -80 give
                            // top -30, so translationY becomes -50 and the top lands at 0.
                            annotationLayout.translationY = cy + abs(annotationLayout.top + cy)
                        }
                        // Top left
                        else if (isOutsideLeft(annotationLayout, cx) && isOutsideTop(annotationLayout, cy)
                        ) {
                            // Both left and top overflow, so the layout is pushed right and down
                            // by their overflow amounts.
                            annotationLayout.translationX = cx + abs(annotationLayout.left + cx)
                            annotationLayout.translationY = cy + abs(annotationLayout.top + cy)
                        }
                        // Left bottom
                        else if (isOutsideLeft(annotationLayout, cx) && isOutsideBottom(guideView, annotationLayout, cy)
                        ) {
                            // Left overflow is pushed right and bottom overflow pulled up, using
                            // the same arithmetic as the single-edge cases.
                            annotationLayout.translationX = cx + abs(annotationLayout.left + cx)
                            annotationLayout.translationY = cy - abs(guideView.height - (annotationLayout.bottom + cy))
                        }
                        // If the right doesn't have enough space
                        else if (isOutsideRight(guideView, annotationLayout, cx)) {
                            // Only the right edge overflows, so only X is pulled back and Y stays
                            // at the shape's top.
                            annotationLayout.translationX = cx - abs(guideView.width - (annotationLayout.right + cx))
                            annotationLayout.translationY = cy
                        }
                        // If the left doesn't have enough space
                        else if (isOutsideLeft(annotationLayout, cx)) {
                            // Only the left edge overflows, so X is pushed right until the
                            // layout's left reaches 0.
                            annotationLayout.translationX = cx + abs(annotationLayout.left + cx)
                            annotationLayout.translationY = cy
                        }
                        // If the bottom doesn't have enough space
                        else if (isOutsideBottom(guideView, annotationLayout, cy)) {
                            // Only the bottom overflows, so Y is pulled up until the layout's
                            // bottom meets the view height.
                            annotationLayout.translationX = cx
                            annotationLayout.translationY = cy - abs(guideView.height - (annotationLayout.bottom + cy))
                        }
                        // If the top doesn't have enough space
                        else if (isOutsideTop(annotationLayout, cy)) {
                            // Only the top overflows, so Y is pushed down until the layout's top
                            // reaches 0.
                            annotationLayout.translationX = cx
                            annotationLayout.translationY = cy + abs(annotationLayout.top + cy)
                        } else {
                            // if the above conditions are passed,
                            // create the layout at the bound's left and top
                            annotationLayout.translationX = cx
                            // Reached when the frame test, which includes the existing
                            // translation, fails while no edge test (which uses `cx`/`cy` alone)
                            // fires.
                            annotationLayout.translationY = cy
                        }
                    }
                }
            }
        }

        /**
         * Checks whether the layout overflows the left edge of the grid
         */
        private fun isOutsideLeft(layout: ConstraintLayout, cx: Float): Boolean {
            // Strict comparison: a layout whose left lands exactly at 0 counts as inside.
            return layout.left + cx < 0
        }

        /**
         * Checks whether the layout overflows the right edge of the grid
         */
        private fun isOutsideRight(annotationGridView: AnnotationGridView, layout: ConstraintLayout, cx: Float): Boolean {
            // Strict comparison: a right edge exactly equal to the view width counts as inside.
            return layout.right + cx > annotationGridView.width
        }

        /**
         * Checks whether the layout overflows the bottom edge of the grid
         */
        private fun isOutsideBottom(annotationGridView: AnnotationGridView, layout: ConstraintLayout, cy: Float): Boolean {
            // Strict comparison: a bottom edge exactly equal to the view height counts as inside.
            return layout.bottom + cy > annotationGridView.height
        }

        /**
         * Checks whether the layout overflows the top edge of the grid
         */
        private fun isOutsideTop(layout: ConstraintLayout, cy: Float): Boolean {
            // Strict comparison: a top edge exactly at 0 counts as inside.
            return layout.top + cy < 0
        }
    }

    /**
     * Stores the list reference and does not invalidate the view; the annotations appear on the
     * next draw.
     */
    fun setAnnotations(annotation: ArrayList<Annotation>) {
        annotations = annotation
    }

    /**
     * Sets the document key read on the next `onDraw`; nothing is loaded here.
     */
    fun setImageGuid(imageGuid: String) {
        this.imageGuid = imageGuid
    }

    /**
     * Should be set before drawing, since it decides how text annotations are rendered.
     */
    fun setSource(source: Boolean) {
        this.source = source
    }

    /**
     * Setting layout views
     */
    fun setLayoutViews(container: RelativeLayout, placeholderText: TextView?) {
        // The container hosts text overlays and has its visibility toggled with the placeholder;
        // both must be set before drawing for overlays to appear.
        this.container = container
        this.placeholderText = placeholderText
    }
}
