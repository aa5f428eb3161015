/*
 * Lets the user add, select, drag, pinch-resize and recolor annotation shapes over a stored image,
 * keeping all drawing state in a DrawingStateViewModel taken from the fragment tagged
 * "EditImageFragment". onDraw reads and decodes the selected image, stretches it to the view,
 * records the resulting zoom factors and then paints each non-null shape in the view model's list
 * plus the current annotation. onTouchEvent first hit-tests the shapes from top to bottom to pick
 * a current annotation. It then scales that annotation with a two-finger pinch, starts a new line
 * or sketch in Draw mode, or drags it in Move mode. beginShape, applyColor, applyStrokeWidth and
 * removeSelectedShape are called from outside to change the same shared state.
 */
package com.beltalia.emismobile.templates.customview.drawingView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import com.beltalia.emismobile.entities.templates.AnnotationMode
import com.beltalia.emismobile.entities.templates.CurrentShape
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.templates.ResourceIds
import com.beltalia.emismobile.templates.R
import com.beltalia.emismobile.templates.dialogs.EditImageFragment
import com.beltalia.emismobile.templates.drawingstate.DrawingStateViewModel
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Annotation canvas drawn over an image. The hosting context must be an BaseDrawerActivity;
 * construction throws unless a fragment tagged "EditImageFragment" is attached and provides the
 * shared view model.
 */
open class AnnotationView @Throws(Exception::class) constructor(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Shape that is being resized by the current pinch gesture.
     */
    private var scaleShape: com.beltalia.emismobile.entities.annotation.Shape? = null

    /**
     * Indicates whether or not a shape is currently selected by touch.
     */
    private var isShapeSelected = false

    /**
     * Distance between the two fingers at the last pinch event.
     */
    private var distance: Double = 0.0

    /**
     * Rebuilt on every touch event as the rectangle from the origin to the current width and
     * height, and used to decide whether the event is handled at all.
     */
    private var viewBounds: RectF? = null

    /**
     * Shared drawing state of the hosting edit image fragment.
     */
    private var viewModel: DrawingStateViewModel? = null

    /**
     * Number of move events since the current gesture started.
     */
    private var moveCount = 0

    /**
     * X-coordinate of the previous move event.
     */
    private var lastTouchX = 0f

    /**
     * Y-coordinate of the previous move event.
     */
    private var lastTouchY = 0f

    /**
     * Minimum distance movement in pixels before an object moves.
     */
    private var touchSlop = 3.0f

    /**
     * Runs before any other member can be used. The view model is looked up through the hosting
     * activity's fragment manager, so the cast throws a ClassCastException when the context is not
     * a BaseDrawerActivity. The lookup also fails when the fragment has not been added yet.
     */
    init {
        // With the fragment as owner, ViewModelProvider returns the instance stored for that
        // fragment. The factory supplies the application and the fragment as saved-state owner.
        val fragment = (context as BaseDrawerActivity).supportFragmentManager.findFragmentByTag("EditImageFragment")
        if (fragment != null)
            viewModel = ViewModelProvider(fragment,
                SavedStateViewModelFactory((fragment.context as BaseDrawerActivity).application, fragment))
                .get(DrawingStateViewModel::class.java)

        // Later methods all use viewModel?. calls, but construction stops here with the localized
        // error text when no fragment was found, so a built view has a view model.
        if (viewModel == null)
            throw Exception((context as BaseDrawerActivity).getString(R.string.error_droiddrawing))
    }

    /**
     * Deselects all shapes, then adds a rectangle or ellipse or switches to draw mode for lines and free sketches.
     *
     * @param shape       Shape to construct.
     * @param filled        Whether a newly created rectangle or ellipse is filled.
     */
    fun beginShape(shape: CurrentShape, filled: Boolean) {
        // When the view model has no list, a new empty list is used and written back at the end,
        // so the new shape is kept either way.
        var shapes = viewModel?.shapes ?: ArrayList()
        // Existing shapes lose their selection first, so only a newly added rectangle or ellipse
        // is shown as selected.
        shapes.forEach { it?.deselect() }
        // Lines and free sketches are not created here. Their cases only switch to Draw mode, and
        // the shape is built on the next ACTION_DOWN in onTouchEvent. Rectangles and ellipses
        // appear at once at a fixed place and start in Move mode. Any other shape value does
        // nothing.
        when(shape) {
            CurrentShape.Line -> {
                viewModel?.currentShape = CurrentShape.Line
                viewModel?.currentMode = AnnotationMode.Draw
            }
            CurrentShape.Rectangle ->  {
                // Integer math places the box 19% of the width on each side of center, from 13% of
                // the height above center to 11% below it. For a 1000 x 800 view: left
                // 500-190=310, right 690, top 400-104=296, bottom 400+88=488. Color and stroke
                // come from the view model, and a missing zoom factor falls back to 1.
                val rectangle = DrawingShape((width/2 - (width * 19/100)).toFloat(), (height/2 - (height * 13/100)).toFloat(),
                    (width/2 + (width * 19/100)).toFloat(), (height/2 + (height * 11/100)).toFloat(),
                    filled, viewModel?.paintColor, viewModel?.paintStrokeWidth,
                    viewModel?.xAxisZoomFactor ?: 1.0f, viewModel?.yAxisZoomFactor ?: 1.0f)
                // Marking it selected and making it current makes it the target of applyColor,
                // applyStrokeWidth and removeSelectedShape.
                rectangle.selected = true
                shapes.add(rectangle)
                viewModel?.currentAnnotation = rectangle
                viewModel?.currentMode = AnnotationMode.Move
                invalidate()
            }
            CurrentShape.Ellipse -> {
                // Same starting box as the rectangle case, built as an OvalShape.
                val oval = OvalShape((width/2 - (width * 19/100)).toFloat(), (height/2 - (height * 13/100)).toFloat(),
                    (width/2 + (width * 19/100)).toFloat(), (height/2 + (height * 11/100)).toFloat(),
                    filled, viewModel?.paintColor, viewModel?.paintStrokeWidth,
                    viewModel?.xAxisZoomFactor ?: 1.0f, viewModel?.yAxisZoomFactor ?: 1.0f)
                oval.selected = true
                shapes.add(oval)
                viewModel?.currentAnnotation = oval
                viewModel?.currentMode = AnnotationMode.Move
                invalidate()
            }
            CurrentShape.FreeSketch -> {
                viewModel?.currentShape = CurrentShape.FreeSketch
                viewModel?.currentMode = AnnotationMode.Draw
            }
            else -> {}
        }
        // Writes the list back so that a newly created list, if one was needed, is stored in the
        // view model.
        viewModel?.shapes = shapes
    }

    /**
     * Draws on canvas.
     *
     * @param canvas Canvas that lets annotations draw on top of an image.
     */
    @Override
    override fun onDraw(canvas: Canvas) {

        // The image step is skipped, and only the shapes are drawn, in any of these cases: no user
        // is cached, no image handle is saved, the read returns null or nothing, or the bytes do
        // not decode to a bitmap.
        var encryptedImageString: String?
        encryptedImageString = ""
        val user = UserSessionCache.getUser()
        if (user != null) {
            val encryptionKey = user.cdb
            // The image to show is identified by the handle saved under "selectedImageGuid" in the
            // view model's saved state. The cached user's cdb value is passed as the key to the
            // store read.
            val handle = viewModel?.savedState?.get<String>("selectedImageGuid")
            var imageBytes: ByteArray

            if (handle != null) {
                // The document is read on every draw, so each invalidate repeats the read, the
                // decode and the scaling below.
                encryptedImageString = EncryptedDocumentStore.readEncryptedDocument(encryptionKey, handle, true)

                if (encryptedImageString != null) {
                    if (encryptedImageString.length > 0) {
                        imageBytes = StringCodec.decodeToBytes(encryptedImageString)
                        // BitmapFactory.decodeByteArray returns null for bytes that are not a
                        // supported image, and that case skips both the drawing and the zoom
                        // update.
                        var bitmap: Bitmap? = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.count())
                        val dstRect = Rect(0, 0, width, height)

                        if (bitmap != null) {
                            // The bitmap is stretched to exactly the view size, ignoring its
                            // aspect ratio, with filtering off. The destination rect has the same
                            // size, so drawBitmap adds no further scaling.
                            canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, width, height, false), null, dstRect, null)
                            // The zoom factors map image pixels to view pixels on each axis. A 500
                            // x 400 image in a 1000 x 800 view gives 2.0 and 2.0. A 1000 x 400
                            // image in the same view gives 1.0 and 2.0.
                            val xAxisZoom = width.toFloat() / bitmap.width.toFloat()
                            val yAxisZoom = height.toFloat() / bitmap.height.toFloat()
                            // The factors are stored in the saved state under fixed keys, and only
                            // the current annotation gets them directly here. drawShape later
                            // applies the view model's xAxisZoomFactor and yAxisZoomFactor to
                            // every drawn shape.
                            viewModel?.savedState?.set("xAxisZoomFactor", xAxisZoom)
                            viewModel?.savedState?.set("yAxisZoomFactor", yAxisZoom)
                            viewModel?.currentAnnotation?.setScale(xAxisZoom, yAxisZoom)
                        }
                    }
                }
            }
        }
        // Shapes are painted after the image so they lie on top of it. This step runs even when no
        // image was drawn.
        drawShapes(canvas)
    }

    /**
     * Always returns true, so the view keeps receiving the whole gesture, including events whose
     * point lies outside it.
     */
    @Override
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // These are the coordinates of the pointer that caused the event. That is the new finger
        // on ACTION_POINTER_DOWN, the lifted finger on ACTION_POINTER_UP, and pointer 0 for
        // ACTION_DOWN and ACTION_MOVE.
        var x = event.getX(event.actionIndex)
        var y = event.getY(event.actionIndex)
        val action = event.actionMasked

        if (y < 0 || y > height || x < 0 || x > width) {

            // Ends scaling when the touch leaves the view area.
            if (viewModel?.currentMode == AnnotationMode.Scale)
                endScale()

            // Leaving the view also ends Draw mode, so a line or sketch stops following the
            // finger. It resets the move counter too, so the slop rules start over on the next
            // drag.
            viewModel?.currentMode = AnnotationMode.Move
            this.moveCount = 0
        }

        // Hit-testing runs only while no shape is held by the gesture. Once a shape is picked,
        // later events skip this block until an up, a cancel or endScale clears isShapeSelected.
        if (this.isShapeSelected == false) {
            viewModel?.shapes?.forEach {
                // Every shape is deselected on each unheld event, even in Draw mode, so the
                // highlight below is set only on the shape that is hit.
                it?.deselect()

                if (it is DrawingAnnotation)
                    // Each text annotation gets the fragment rebound as its click listener. The
                    // cast gives null when no fragment has the tag.
                    it.bindClickListener((context as BaseDrawerActivity).supportFragmentManager.findFragmentByTag("EditImageFragment") as EditImageFragment?)

            }
            // In Draw mode a touch starts a new shape instead of picking an existing one.
            if (viewModel?.currentMode != AnnotationMode.Draw) {
                val shapes = viewModel?.shapes
                if (shapes != null) {
                    // Shapes drawn last lie on top, so they are hit-tested first.
                    for (shape in shapes.asReversed()) {
                        if (shape is DrawingShape) {
                            // A rectangle or ellipse is hit when the touch lies in the box spanned
                            // by its two corners, given in either order.
                            if (isPointInRect(shape.left, shape.right, shape.top, shape.bottom, x, y, false)) {

                                viewModel?.currentAnnotation = shape
                                viewModel?.currentShape = CurrentShape.Rectangle
                                isShapeSelected = true
                                shape.selected = true
                                break
                            } else {
                                // A miss clears the selection, so a full pass with no hit leaves
                                // the current annotation null. A later hit in the loop overwrites
                                // this and stops the loop.
                                viewModel?.currentAnnotation = null
                                isShapeSelected = false
                            }
                        } else if (shape is OvalShape) {
                            if (isPointInRect(shape.left, shape.right, shape.top, shape.bottom, x, y, false)) {

                                viewModel?.currentAnnotation = shape
                                viewModel?.currentShape = CurrentShape.Ellipse
                                isShapeSelected = true
                                shape.selected = true
                                break
                            } else {
                                viewModel?.currentAnnotation = null
                                isShapeSelected = false
                            }
                        } else if (shape is LineShape) {
                            // A line is hit anywhere inside its bounding box widened by 10 pixels
                            // on each side, not only near the line itself. Example: a line from
                            // (50, 80) to (100, 200) accepts points from (40, 70) up to but not
                            // including (110, 210).
                            if (isPointInRect(shape.startX, shape.endX, shape.startY, shape.endY, x, y, true)) {

                                viewModel?.currentAnnotation = shape
                                viewModel?.currentShape = CurrentShape.Line
                                isShapeSelected = true
                                shape.selected = true
                                break
                            } else {
                                viewModel?.currentAnnotation = null
                                isShapeSelected = false
                            }
                        } else if (shape is PathShape) {
                            // A free sketch is hit-tested against the exact bounds of its path. A
                            // null path leaves the bounds empty, and an empty RectF contains no
                            // point.
                            var bounds = RectF()
                            shape.path?.computeBounds(bounds, true)
                            if (bounds.contains(x, y)) {

                                viewModel?.currentAnnotation = shape
                                viewModel?.currentShape = CurrentShape.FreeSketch
                                isShapeSelected = true
                                shape.selected = true
                                break
                            } else {
                                viewModel?.currentAnnotation = null
                                isShapeSelected = false
                            }
                        } else if (shape is DrawingAnnotation) {
                            // A text annotation without bounds is skipped and leaves the earlier
                            // selection state as it was. A hit text annotation is stored as
                            // currentText too and flagged editable rather than selected.
                            if (shape.bounds != null) {
                                if (shape.bounds!!.contains(x, y)) {

                                    viewModel?.currentAnnotation = shape
                                    viewModel?.currentText = shape
                                    viewModel?.currentShape = CurrentShape.Text
                                    isShapeSelected = true
                                    shape.editable = true
                                    shape.bindClickListener((context as BaseDrawerActivity).supportFragmentManager.findFragmentByTag("EditImageFragment") as EditImageFragment?)
                                    break
                                } else {
                                    viewModel?.currentText = null
                                    viewModel?.currentAnnotation = null
                                    isShapeSelected = false
                                }
                            }
                        }

                    }
                }
            }
        }
        // Publishes the hit-test result to observers of shapeSelected, including the case where
        // nothing was hit.
        viewModel?.shapeSelected?.value = isShapeSelected
        this.viewBounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // Events outside the view skip all handling but are still consumed. viewBounds is always
        // assigned just above, so the non-null assertion holds.
        if (viewBounds?.contains(x, y)!!) {
            // A two-finger gesture scales only when the current shape type is a rectangle or an
            // ellipse. Any other case, including a second finger on a line, sketch or text, falls
            // to the single-touch handling below.
            when {
                event.pointerCount == 2 && (viewModel?.currentShape == CurrentShape.Ellipse || viewModel?.currentShape == CurrentShape.Rectangle) -> {

                    /** width of pinch motion */
                    var pinchWidth = abs(event.getX(0) - event.getX(1))

                    /** height of pinch motion*/
                    var pinchHeight = abs(event.getY(0) - event.getY(1))

                    // Scale is set before the action switch, so each action below runs its scaling
                    // step. The pinch spans are measured between pointers 0 and 1.
                    viewModel?.currentMode = AnnotationMode.Scale

                    when (action) {
                        // When the second finger lands, the shape is held in scaleShape and taken
                        // out of the list. The finger distance is saved as the reference for the
                        // first move. removeSelectedShape also clears currentAnnotation, and the
                        // first ACTION_MOVE sets it back from scaleShape.
                        MotionEvent.ACTION_POINTER_DOWN -> {
                            if (viewModel?.currentMode == AnnotationMode.Scale) {
                                scaleShape = viewModel?.currentAnnotation
                                this.distance = distance(pinchWidth, pinchHeight)
                                removeSelectedShape()
                            }
                        }
                        // Lifting either finger, or a cancel, ends scaling at once, and endScale
                        // puts the shape back into the list.
                        MotionEvent.ACTION_POINTER_UP,
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_UP -> {
                            if (viewModel?.currentMode == AnnotationMode.Scale)
                                endScale()

                        }
                        MotionEvent.ACTION_MOVE -> {
                            if (viewModel?.currentMode == AnnotationMode.Scale) {

                                var currentDistance = distance(pinchWidth, pinchHeight)
                                // The scale is the ratio of the new finger distance to the
                                // distance at the previous event, so each move applies only its
                                // own step. Example: 200 px then 300 px gives 1.5, and a following
                                // 240 px gives 0.8.
                                var scale = (currentDistance / this.distance)

                                /** shape whose size is altered by this pinch */
                                var annotation = scaleShape

                                // The first two flags are true when the fingers are farther apart
                                // across than down, and the last two when the reverse holds. Equal
                                // spans set all four to false. The view size is passed along with
                                // the scale.
                                var successfulScale =
                                    annotation?.resize(scale, pinchWidth > pinchHeight, pinchWidth > pinchHeight,
                                        pinchHeight > pinchWidth, pinchHeight > pinchWidth, width.toFloat(), height.toFloat())

                                // When resize returns false, an existing current annotation takes
                                // the place of scaleShape. A null result, when no shape is held,
                                // is not equal to false and changes nothing here.
                                if (successfulScale == false)
                                    viewModel?.currentAnnotation?.let { annotation = it }

                                // Setting currentAnnotation from the held shape is what lets
                                // drawShapes paint it while it is out of the list.
                                viewModel?.currentAnnotation = annotation

                                if (viewModel?.currentAnnotation != null)
                                    scaleShape = viewModel?.currentAnnotation

                                // The reference moves to this event's distance, which keeps the
                                // next ratio incremental.
                                this.distance = currentDistance
                            }
                        }
                    }
                }
                else -> {
                    // Read once per event. ACTION_DOWN may replace this local with a newly created
                    // shape, and the other cases use the value as read.
                    var currentAnnotation = viewModel?.currentAnnotation
                    when (action) {
                        MotionEvent.ACTION_DOWN -> {
                            // New shapes start only in Draw mode, which beginShape sets for lines
                            // and free sketches.
                            if (viewModel?.currentMode == AnnotationMode.Draw) {

                                var shapes = viewModel?.shapes ?: ArrayList()

                                when (viewModel?.currentShape) {
                                    CurrentShape.Line -> {

                                        // A line starts with both ends at the touch point and
                                        // grows as ACTION_MOVE moves its end.
                                        currentAnnotation = LineShape(x, y, x, y, viewModel?.paintColor,
                                            viewModel?.paintStrokeWidth, viewModel?.xAxisZoomFactor  ?: 1.0f,
                                            viewModel?.yAxisZoomFactor ?: 1.0f)
                                        shapes.add(currentAnnotation)
                                        viewModel?.currentAnnotation = currentAnnotation
                                        viewModel?.shapes = shapes
                                        viewModel?.lineSelected?.value = false

                                    }
                                    CurrentShape.FreeSketch -> {
                                        // A sketch starts its path at the touch point, and each
                                        // ACTION_MOVE passes the next point to setPosition.
                                        currentAnnotation = PathShape(x, y, viewModel?.paintColor,
                                            viewModel?.paintStrokeWidth, viewModel?.xAxisZoomFactor ?: 1.0f, viewModel?.yAxisZoomFactor ?: 1.0f)
                                        currentAnnotation.setPosition(x, y)
                                        shapes.add(currentAnnotation)
                                        viewModel?.currentAnnotation = currentAnnotation
                                        viewModel?.shapes = shapes
                                        viewModel?.freeSketchSelected?.value = false
                                    }
                                    else -> {}
                                }
                            }
                        }
                        // Lifting any finger ends the gesture. The next event hit-tests again, the
                        // line or sketch that is current is marked selected, and the view returns
                        // to Move mode. Drawing another line or sketch therefore needs beginShape
                        // again.
                        MotionEvent.ACTION_POINTER_UP,
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_UP -> {

                            this.isShapeSelected = false

                            when(viewModel?.currentShape) {
                                CurrentShape.Line -> (viewModel?.currentAnnotation as LineShape?)?.selected = true
                                CurrentShape.FreeSketch -> (viewModel?.currentAnnotation as PathShape?)?.selected = true
                                else -> {}
                            }

                            viewModel?.currentMode = AnnotationMode.Move
                            this.moveCount = 0
                        }
                        MotionEvent.ACTION_MOVE -> {
                            // In Draw mode the current shape follows the finger. A line moves its
                            // end and calls updateNormalized, a rectangle or ellipse moves its
                            // right and bottom edges, and a sketch gets the next point.
                            if (viewModel?.currentMode == AnnotationMode.Draw) {
                                when (viewModel?.currentShape) {
                                    CurrentShape.Line -> {
                                        var shape = currentAnnotation as LineShape?
                                        shape?.endX = x
                                        shape?.endY = y
                                        shape?.updateNormalized()
                                    }
                                    CurrentShape.Rectangle -> {
                                        var shape = currentAnnotation as DrawingShape?
                                        shape?.right = x
                                        shape?.bottom = y
                                    }
                                    CurrentShape.Ellipse -> {
                                        var shape = currentAnnotation as OvalShape?
                                        shape?.right = x
                                        shape?.bottom = y
                                    }
                                    CurrentShape.FreeSketch -> {
                                        var shape = currentAnnotation as PathShape?
                                        shape?.setPosition(x, y)
                                    }
                                    else -> {}
                                }
                            }
                            // Dragging compares each move with the previous one, not with the
                            // start of the gesture, so dx and dy are per-event steps.
                            if (viewModel?.currentMode == AnnotationMode.Move) {
                                var dx = x - this.lastTouchX
                                var dy = y - this.lastTouchY

                                // The first four moves of a drag (moveCount 0 to 3) only record
                                // their position. This also keeps the step from the previous
                                // gesture's last point, still held in lastTouchX and lastTouchY,
                                // from being applied.
                                if (this.moveCount > 3) {

                                    // During the first moves, jitter within the touch slop is ignored.
                                    val isBeyondSlop = this.moveCount >= 20 ||
                                        !(dx < this.touchSlop && dx > -this.touchSlop && dy < this.touchSlop && dy > -this.touchSlop)

                                    // Example: at moveCount 10, a step of dx = 2, dy = -1 lies
                                    // inside the 3 px slop and is ignored. lastTouchX and
                                    // lastTouchY still advance, so that movement is not added
                                    // later. A step of dx = 4 would move the shape. From the 20th
                                    // move on, every step counts.
                                    if (isBeyondSlop) {
                                        if (viewModel?.currentAnnotation is DrawingAnnotation) {
                                            val fragment =
                                                (context as BaseDrawerActivity).supportFragmentManager.findFragmentByTag("EditImageFragment") as EditImageFragment?
                                            if (fragment != null) {

                                                // The local copy read at the start of the event is
                                                // the same object as the view model's current
                                                // annotation checked above.
                                                val textbox = currentAnnotation as DrawingAnnotation
                                                val textboxId = textbox.layoutId

                                                if (textboxId != null) {
                                                    val viewBounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
                                                    // A text annotation is a view inside the fragment's
                                                    // annotation container, found by the layout id
                                                    // stored on the annotation. When that id or view is
                                                    // missing, nothing moves.
                                                    val textboxView: ConstraintLayout? = fragment.view?.findViewById<RelativeLayout>(ResourceIds.ViewIds.annotationContainer)
                                                        ?.findViewById(textboxId)

                                                    // The step is applied only when containsTransformed,
                                                    // given the step and the view bounds, returns true.
                                                    if (textboxView != null && DrawingAnnotation.containsTransformed(textboxView, dx, dy, viewBounds)) {

                                                        val inCanvasPoint = FloatArray(2)
                                                        inCanvasPoint[0] = dx
                                                        inCanvasPoint[1] = dy

                                                        // The step is in the container's pixels, as the
                                                        // translation is, so it is added unchanged even
                                                        // when the box is rotated or scaled.
                                                        textbox.offsetX =
                                                            textboxView.translationX + inCanvasPoint[0]
                                                        textbox.offsetY =
                                                            textboxView.translationY + inCanvasPoint[1]
                                                        // The new offset becomes the view's translation, so
                                                        // the box moves on screen without a layout pass.
                                                        textboxView.translationX = textbox.offsetX
                                                        textboxView.translationY = textbox.offsetY
                                                        // setBounds also keeps the bounds relative to
                                                        // the current scale.
                                                        textbox.setBounds(
                                                            textboxView.left + textbox.offsetX,
                                                            textboxView.top + textbox.offsetY,
                                                            textboxView.right + textbox.offsetX,
                                                            textboxView.bottom + textbox.offsetY,
                                                            null
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            // Other shapes are moved to the touch point itself
                                            // through dragTo, which also gets the view size. The
                                            // step size only decides whether the move happens.
                                            viewModel?.currentAnnotation?.dragTo(x, y, width.toFloat(), height.toFloat())
                                        }
                                    }
                                }
                                // The counter and the last position advance on every Move-mode
                                // move, including ignored ones.
                                ++this.moveCount
                                this.lastTouchX = x
                                this.lastTouchY = y
                            }
                        }
                    }
                }
            }
            // Repaints only for events inside the view. Events outside still return true, but
            // without a redraw.
            invalidate()
        }
        return true
    }

    /**
     * Draws multiple shapes.
     *
     * @param canvas Canvas that shapes draw on.
     */
    private fun drawShapes(canvas: Canvas) {
        // The list is drawn in order, so later shapes cover earlier ones. This matches the
        // reversed hit-test order in onTouchEvent.
        viewModel?.shapes?.forEach {
            if (it != null)
                drawShape(canvas, it!!)
        }
        // The current annotation is drawn again on top. A shape that is both in the list and
        // current is painted twice, and a shape taken out of the list for scaling still shows.
        viewModel?.currentAnnotation?.let { drawShape(canvas, it) }
    }

    /**
     * Applies the current zoom factors to a shape and draws it.
     *
     * @param canvas Canvas that shapes draw on.
     * @param shape  Shape to draw.
     */
    private fun drawShape(canvas: Canvas, shape: com.beltalia.emismobile.entities.annotation.Shape) {
        // Before it draws, each shape gets the view model's zoom factors, defaulting to 1 on an
        // axis without one, so all shapes share the same scale in a frame.
        shape.setScale(viewModel?.xAxisZoomFactor ?: 1.0f, viewModel?.yAxisZoomFactor ?: 1.0f)
        shape.draw(canvas)
    }

    /**
     * Changes color of annotation when a color is selected.
     */
    fun applyColor() {
        // Affects only the current annotation; with none, only the repaint happens. Black is used
        // when no paint color is set.
        viewModel?.currentAnnotation?.setStrokeColor(viewModel?.paintColor ?: Color.BLACK)
        invalidate()
    }

    /**
     * Changes stroke width of annotation when a stroke width is selected.
     */
    fun applyStrokeWidth() {
        // 6 is the fallback stroke width when the view model has none.
        viewModel?.currentAnnotation?.setStrokeWidth(viewModel?.paintStrokeWidth ?: 6.0f)
        invalidate()
    }

    /**
     * Removes currently selected shape from list.
     */
    fun removeSelectedShape() {
        // An explicit iterator allows removal while walking the list. After the first match,
        // currentAnnotation is null, so later entries match only if they are null.
        viewModel?.shapes?.let {
            val shapesIterator = it.iterator()
            while (shapesIterator.hasNext()) {
                val next = shapesIterator.next()
                if (next == viewModel?.currentAnnotation) {
                    // A text annotation also has its view removed through the fragment and stops
                    // being the current text. Without the fragment, the list entry is still
                    // removed.
                    if (next is DrawingAnnotation) {
                        val fragment =
                            (context as BaseDrawerActivity).supportFragmentManager.findFragmentByTag("EditImageFragment") as EditImageFragment?
                        if (fragment != null) {
                            fragment.removeTextView(next)
                            viewModel?.currentText = null
                        }
                    }
                    shapesIterator.remove()
                    viewModel?.currentAnnotation = null
                }
            }
        }
    }

    /**
     *  Ends scaling: puts the scaled shape back into the shapes list and returns to move mode.
     */
    private fun endScale() {
        // The shape goes back into the list only while scaling is under way. In every case the
        // mode returns to Move and the gesture state resets.
        if (viewModel?.currentMode == AnnotationMode.Scale) {
            // The shape re-added is the current annotation, or scaleShape when no move has
            // restored one. It is appended at the end, so after a pinch it lies on top of all
            // other shapes.
            var shapes = viewModel?.shapes ?: ArrayList()
            (viewModel?.currentAnnotation ?: scaleShape)?.let { shapes.add(it) }
            viewModel?.shapes = shapes
            viewModel?.currentAnnotation = null
            this.scaleShape = null
        }
        viewModel?.currentMode = AnnotationMode.Move
        this.moveCount = 0
        // Clearing isShapeSelected lets the next touch hit-test again.
        this.isShapeSelected = false
    }

    /**
     * Geometry helpers for hit-testing shapes and measuring pinch gestures.
     */

    companion object {

        /**
         * Indicates whether or not a shape is selected.
         *
         * @param x1         X-coordinate of one corner of a shape.
         * @param x2         X-coordinate of the opposite corner of a shape.
         * @param y1         Y-coordinate of one corner of a shape.
         * @param y2         Y-coordinate of the opposite corner of a shape.
         * @param x          X-coordinate of a point where a user has clicked in relation to the shape.
         * @param y          Y-coordinate of a point where a user has clicked in relation to the shape.
         * @param isLineShape Indicates whether or not an annotation is a line.
         * @return Boolean that lets program determine whether or not a shape is selected when clicked.
         */

        private fun isPointInRect(x1: Float, x2: Float, y1: Float, y2: Float, x: Float, y: Float,
                                  isLineShape: Boolean): Boolean {
            // The corners are sorted so either order works, then truncated toward zero to whole
            // pixels.
            val topLeftPoint = Point(minOf(x1, x2).toInt(), minOf(y1, y2).toInt())
            val bottomRightPoint = Point(maxOf(x1, x2).toInt(), maxOf(y1, y2).toInt())
            val rect = Rect(topLeftPoint.x, topLeftPoint.y, bottomRightPoint.x, bottomRightPoint.y)
            // Rect.contains accepts the left and top edges but excludes right and bottom, and it
            // is false for an empty rect. The 10-pixel margin keeps a horizontal or vertical line,
            // whose box has zero height or width, hittable.
            val boundingRect = if (isLineShape)
                Rect(topLeftPoint.x - 10, topLeftPoint.y - 10, bottomRightPoint.x + 10, bottomRightPoint.y + 10)
                else rect
            return boundingRect.contains(x.toInt(), y.toInt())
        }


        /**
         * Obtains the distance between two fingers when created or moved.
         *
         * @param pinchWidth  Width of a pinch motion.
         * @param pinchHeight Height of a pinch motion.
         * @return Distance to scale a shape.
         */
        private fun distance(pinchWidth: Float, pinchHeight: Float): Double {
            // This is the straight-line length of the finger span: a 30 by 40 pixel span gives 50.
            return sqrt(pinchWidth.toDouble().pow(2) + pinchHeight.toDouble().pow(2))
        }
    }
}
