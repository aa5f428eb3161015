/*
 * Renders a stored, encrypted background image with its annotations for one template component.
 * onDraw reads and decodes the image for the session user's cdb, scales it to the view, writes the
 * view-to-image zoom factors into the shared AnnotationStoreViewModel's saved state, and then
 * calls drawAnnotations. Annotations for the current componentId are rebuilt from stored JSON or
 * from the shape factory and scaled by the zoom factors. Text annotations become inflated overlay
 * layouts inside the bound RelativeLayout, and other shapes paint onto the canvas. setImageGuid,
 * setComponentId and bindViews must be called before drawing, since each step is skipped while its
 * input is null, and a delayed companion routine then pulls each text overlay back inside the
 * view.
 */
package com.beltalia.emismobile.templates.customview.drawingView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.beltalia.emismobile.entities.annotation.AnnotationTypeEnum
import com.beltalia.emismobile.entities.annotation.Shape
import com.beltalia.emismobile.framework.activity.BaseDrawerActivity
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.util.JsonUtils
import com.beltalia.emismobile.framework.util.UserSessionCache
import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.templates.R
import com.beltalia.emismobile.templates.drawingstate.AnnotationStoreViewModel
import com.beltalia.emismobile.templates.format.AnnotationShapeFactory
import com.beltalia.emismobile.templates.dialogs.TemplatePagerFragment

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * Draws the decoded image and non-text shapes directly on its canvas, and manages text overlays as
 * children of the bound container.
 */
class AnnotationBaseView(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {
    /**
     * Key of the encrypted document holding the background image; while null, onDraw reads no
     * image and leaves the bound views' visibility unchanged.
     */
    private var imageGuid: String? = null
    /**
     * Key into the map returned by getAnnotations(); selects which annotation list is drawn.
     */
    private var componentId: String? = null
    /**
     * Container whose first child is kept and whose later children are the text overlays rebuilt
     * on each draw; it is also shown or hidden along with the image.
     */
    private var containerLayout: RelativeLayout? = null
    /**
     * Shown in place of the container when the image document is missing or empty.
     */
    private var placeholderText: TextView? = null
    private var viewModel: AnnotationStoreViewModel? = null

    /**
     * Set to true once a non-empty image document has been read; nothing in this class sets it
     * back to false.
     */
    var imageExists = false

    /**
     * Only a BaseDrawerActivity context gets a view model. That activity must hold a
     * TemplatePagerFragment tagged "Template", or the cast fails. With any other context the view model
     * stays null and no annotations are drawn.
     */
    init {
        when (context) {
            is BaseDrawerActivity -> {
                val fragmentManager = context.supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag("Template") as TemplatePagerFragment
                val templatesVmProvider = ViewModelProvider(fragment)
                viewModel = templatesVmProvider.get(AnnotationStoreViewModel::class.java)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The wanted width is only the horizontal padding plus the suggested minimum, so the
        // parent's spec decides the real width under EXACTLY, and under AT_MOST the smaller of the
        // two values wins.
        val realWidth = View.resolveSizeAndState(paddingLeft + paddingRight + suggestedMinimumWidth, widthMeasureSpec, 1)
        // Height follows the resolved width, with getSize stripping the state bits first: an exact
        // 400 px width with top padding 10 and bottom padding 20 asks for 400 - 20 + 10 = 390 px,
        // then resolved against the height spec.
        val realHeight = View.resolveSizeAndState(View.MeasureSpec.getSize(realWidth) - paddingBottom + paddingTop, heightMeasureSpec, 0)
        setMeasuredDimension(realWidth, realHeight)
    }

    override fun onDraw(canvas: Canvas) {
        // Without a logged-in user the image step is skipped, but annotations are still drawn
        // below.
        val user = UserSessionCache.user
        if (user != null) {
            val cdb = user.cdb

            imageGuid?.let { guid ->
                val encString = EncryptedDocumentStore.readEncryptedDocument(cdb, guid, true)
                // A null or empty document counts as no image: the container hides and the
                // placeholder shows instead.
                if (encString != null && encString.isNotEmpty()) {
                    containerLayout?.visibility = View.VISIBLE
                    placeholderText?.visibility = View.GONE
                    imageExists = true
                    // The stored text is decoded to raw bytes and then to a bitmap;
                    // decodeByteArray returns null for bytes it cannot parse, which skips the
                    // drawing and the zoom update below.
                    val decodedBitmap = StringCodec.decodeToBytes(encString).let { decodedArray -> BitmapFactory.decodeByteArray(decodedArray, 0, decodedArray.size) }
                    val bounds = Rect(0, 0, width, height)

                    decodedBitmap?.let { bitmap ->
                        val drawBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
                        // Scaled to exactly the view size, the bitmap is drawn without filtering
                        // and fills the whole view whatever its aspect ratio.
                        canvas.drawBitmap(drawBitmap, null, bounds, null)

                        // Zoom factors map image pixels to view pixels: an 800x600 view over a
                        // 1600x1200 image gives 0.5 on each axis, stored under these two keys in
                        // the view model's saved state.
                        val xZoom = width.toFloat() / bitmap.width
                        val yZoom = height.toFloat() / bitmap.height
                        viewModel?.savedState?.set("xZoomFactor", xZoom)
                        viewModel?.savedState?.set("yZoomFactor", yZoom)
                    }
                }
                else {
                    containerLayout?.visibility = View.GONE
                    placeholderText?.visibility = View.VISIBLE
                }
            }
        }

        // Runs on every draw, after the image, so shapes paint over the background.
        drawAnnotations(canvas)
    }

    /**
     * Rebuilds the annotation visuals for componentId on each call: first it gathers one Shape per
     * stored annotation, then it scales, deselects and renders each one.
     */
    private fun drawAnnotations(canvas: Canvas) {
        // Drop all children except the first one
        val childCount = containerLayout?.childCount  ?: 0
        // Removing the previous draw's overlays keeps text layouts from piling up, because each
        // call adds a fresh layout per text annotation.
        containerLayout?.removeViews(1, childCount- 1)

        viewModel?.let { vm ->
            componentId?.let { id ->
                val shapes: MutableList<Shape?> = ArrayList()
                // A missing component entry leaves the list empty, so only the image is drawn.
                vm.getAnnotations()?.get(id)?.let {
                    for (annotation in it) {
                        val annotationType = annotation.annotationType
                        val shapeJson = annotation.shapeCollectionJson
                        var shape: Shape? = null

                        // Each type follows one rule: with no stored JSON the shape is built from
                        // the annotation's own fields and the current zoom factors, otherwise it
                        // is deserialized from the JSON with that type's token. A type matching no
                        // branch leaves shape null, which is still added to the list and later
                        // skipped.
                        when (annotationType) {
                            AnnotationTypeEnum.LINE.value -> {
                                shape = when (shapeJson) {
                                    null ->
                                        AnnotationShapeFactory.createLineShape(annotation, vm.getXZoomFactor(), vm.getYZoomFactor()) as LineShape
                                    else ->
                                        JsonUtils.fromJson<LineShape>(shapeJson, AnnotationStoreViewModel.LineTypeToken().type)
                                }
                            }
                            AnnotationTypeEnum.PENCIL.value -> {
                                shape = when (shapeJson) {
                                    null ->
                                        AnnotationShapeFactory.createPolylineShape(annotation, vm.getXZoomFactor(), vm.getYZoomFactor()) as PathShape
                                    else ->
                                        JsonUtils.fromJson<PathShape>(shapeJson, AnnotationStoreViewModel.PencilTypeToken().type)
                                }
                            }
                            // Rectangle and filled rectangle share one factory call that differs
                            // only in the fill flag; the two ellipse branches below do the same.
                            AnnotationTypeEnum.RECTANGLE.value -> {
                                shape = when (shapeJson) {
                                    null ->
                                        AnnotationShapeFactory.createRectangleShape(annotation, false, vm.getXZoomFactor(), vm.getYZoomFactor()) as DrawingShape
                                    else ->
                                        JsonUtils.fromJson<DrawingShape>(shapeJson, AnnotationStoreViewModel.RectangleTypeToken().type)
                                }
                            }
                            AnnotationTypeEnum.FILLED_RECTANGLE.value -> {
                                shape = when (shapeJson) {
                                    null ->
                                        AnnotationShapeFactory.createRectangleShape(annotation, true, vm.getXZoomFactor(), vm.getYZoomFactor()) as DrawingShape
                                    else ->
                                        JsonUtils.fromJson<DrawingShape>(shapeJson, AnnotationStoreViewModel.FilledRectangleTypeToken().type)
                                }
                            }
                            AnnotationTypeEnum.ELLIPSE.value -> {
                                shape = when (shapeJson) {
                                    null ->
                                        AnnotationShapeFactory.createEllipseShape(annotation, false, vm.getXZoomFactor(), vm.getYZoomFactor()) as OvalShape
                                    else ->
                                        JsonUtils.fromJson<OvalShape>(shapeJson, AnnotationStoreViewModel.EllipseTypeToken().type)
                                }
                            }
                            AnnotationTypeEnum.FILLED_ELLIPSE.value -> {
                                shape = when (shapeJson) {
                                    null ->
                                        AnnotationShapeFactory.createEllipseShape(annotation, true, vm.getXZoomFactor(), vm.getYZoomFactor()) as OvalShape
                                    else ->
                                        JsonUtils.fromJson<OvalShape>(shapeJson, AnnotationStoreViewModel.FilledEllipseTypeToken().type)
                                }
                            }
                            AnnotationTypeEnum.TEXT.value -> {
                                when (shapeJson) {
                                    null -> {
                                        // A text shape built fresh is marked highlighted and one
                                        // read from JSON is not; keepLayoutInView uses this flag
                                        // to choose between the shape's bounds and its anchor for
                                        // placement.
                                        shape = AnnotationShapeFactory.createTextShape(annotation, vm.getXZoomFactor(), vm.getYZoomFactor()) as DrawingAnnotation
                                        shape.highlighted = true
                                    }
                                    else -> {
                                        shape = JsonUtils.fromJson<DrawingAnnotation>(shapeJson, AnnotationStoreViewModel.TextTypeToken().type)
                                        shape.highlighted = false
                                    }
                                }
                            }
                        }

                        shapes.add(shape)
                    }
                }

                for (shape in shapes) {
                    shape?.let {
                        // A missing zoom factor falls back to 1, which leaves the shape at its
                        // stored coordinates.
                        it.setScale(vm.getXZoomFactor() ?: 1F, vm.getYZoomFactor() ?: 1F)
                        it.deselect()

                        // Text annotations are not painted on the canvas; each becomes its own
                        // inflated layout added to the container.
                        if (it is DrawingAnnotation) {
                            val inflater = LayoutInflater.from(context)
                            val conLayout = inflater.inflate(R.layout.annotation_text_layout, null) as ConstraintLayout?
                            val textview = conLayout?.findViewById<TextView>(R.id.annotation_text)
                            textview?.setPadding(12, 12, 12, 12)
                            val deletebutton = conLayout?.findViewById<Button>(R.id.annotation_delete_button)
                            // Hiding the delete button leaves the overlay with no delete action in
                            // this view.
                            deletebutton?.visibility = View.GONE

                            AnnotationShapeFactory.applyTextStyle(textview, it.tag, it.groupId, context)
                            textview?.text = it.label

                            // A fresh id per overlay keeps the inflated layouts distinct inside
                            // the RelativeLayout.
                            conLayout?.id = View.generateViewId()

                            // The order value is used as the text color, and -1 keeps the color
                            // set by applyTextStyle.
                            it.order?.let { color ->
                                if (it.order != -1) {
                                    textview?.setTextColor(color)
                                }
                            }

                            // Each overlay starts centered, and keepLayoutInView later moves it
                            // with translations measured from this centered position.
                            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                            containerLayout?.addView(conLayout, layoutParams)

                            when (context) {
                                is BaseDrawerActivity -> {
                                    val fragmentManager = (context as BaseDrawerActivity).supportFragmentManager
                                    val fragment = fragmentManager.findFragmentByTag("Template") as TemplatePagerFragment
                                    // The 200 ms delay lets the container lay out the new child
                                    // first, so its left, top, right and bottom hold real values
                                    // when it is positioned; the coroutine is cancelled with the
                                    // fragment's view lifecycle.
                                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                                        delay(200)
                                        keepLayoutInView(this@AnnotationBaseView, it, conLayout)
                                    }
                                }
                                else -> {}
                            }
                        } else
                            it.draw(canvas)
                    }
                }
            }
        }
    }

    /**
     * Must be set before drawing, or drawAnnotations skips every annotation.
     */
    fun setComponentId(componentId: String) {
        this.componentId = componentId
    }

    /**
     * Takes effect on the next onDraw; without it no image is read.
     */
    fun setImageGuid(imageGuid: String) {
        this.imageGuid = imageGuid
    }

    /**
     * Links the container and placeholder; until this is called, visibility changes and text
     * overlays are skipped because each use is null-safe.
     */
    fun bindViews(view: RelativeLayout, placeholderText: TextView?) {
        containerLayout = view
        this.placeholderText = placeholderText
    }

    companion object {
        /**
         * Moves one text overlay to its annotation's position and shifts it back inside the view
         * if it would cross an edge; called once per overlay after the delay in drawAnnotations.
         */
        private fun keepLayoutInView(
            view: AnnotationBaseView,
            shape: DrawingAnnotation?,
            layout: ConstraintLayout?
        ) {
            if (shape == null) return

            val translationX: Float
            val translationY: Float

            // For a highlighted shape with bounds, the translation moves the centered layout's
            // top-left onto the bounds' top-left: bounds left 40 with layout left 200 gives -160.
            if (shape.highlighted && shape.bounds != null && layout != null) {
                val shapeBounds = shape.bounds
                if (shapeBounds != null) {
                    translationX =  shapeBounds.left  - layout.left
                    translationY =  shapeBounds.top  - layout.top
                } else {
                    translationX = 0F
                    translationY = 0F
                }
            } else {
                // Otherwise the anchor is scaled by the zoom factors and Y is raised by half the
                // scaled text size: anchor (100, 200), size 40 and zoom 0.5 give (50, 100 - 10 =
                // 90).
                val originX = shape.anchorX * (view.viewModel?.getXZoomFactor() ?: 1F)
                val originY = shape.anchorY * (view.viewModel?.getYZoomFactor() ?: 1F) -
                        shape.scaledSize * (view.viewModel?.getYZoomFactor() ?: 1F)/ 2F

                translationX = originX
                translationY = originY
            }

            layout?.let {
                val bounds = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())

                // mapVectors applies the layout's scale and rotation but not its translation to
                // the offset; the mapped offset plus the current translation is then tested
                // against the view's rectangle.
                val matrix = FloatArray(2)
                matrix[0] = translationX
                matrix[1] = translationY
                it.matrix.mapVectors(matrix)

                val translationAdjustX = it.translationX + matrix[0]
                val translationAdjustY = it.translationY + matrix[1]

                // contains is true only when the whole moved box lies within 0..width and
                // 0..height; if it fails and shape.bounds is null, the layout's translation is
                // left as it was.
                if(bounds.contains(
                        it.left + translationAdjustX,
                        it.top + translationAdjustY,
                        it.right + translationAdjustX,
                        it.bottom + translationAdjustY
                    )) {
                    // Fits inside the view
                    it.translationX = translationX
                    it.translationY = translationY

                } else if(shape.bounds != null) {
                    // Corner cases are tested before single edges so both axes are corrected at
                    // once. Each correction shifts by the overflow: width 500, right 300 and
                    // translation 250 put the right edge at 550, so translationX becomes 250 - 50
                    // = 200; left 10 with translation -30 sits at -20, so translationX becomes -30
                    // + 20 = -10.
                    when {
                        (view.overflowsRight(it, translationX) && view.overflowsBottom(it, translationY)) -> {
                            // Overflow to the right and bottom
                            it.translationX = translationX - abs(view.width - (it.right + translationX))
                            it.translationY = translationY - abs( view.height - (it.bottom + translationY))
                        }
                        view.overflowsRight(it, translationX) && overflowsTop(it, translationY) -> {
                            // Overflow to the right and top
                            it.translationX = translationX - abs(view.width - (it.right + translationX))
                            it.translationY = translationY + abs( it.top + translationY)
                        }
                        overflowsLeft(it, translationX) && overflowsTop(it, translationY) -> {
                            // Overflow to the left and top
                            it.translationX = translationX + abs(it.left + translationX)
                            it.translationY = translationY + abs( it.top + translationY)
                        }
                        overflowsLeft(it, translationX) && view.overflowsBottom(it, translationY) -> {
                            // Overflow to the left & bottom
                            it.translationX = translationX + abs(it.left + translationX)
                            it.translationY = translationY - abs(view.height - (it.bottom + translationY))
                        }
                        view.overflowsRight(it, translationX) -> {
                            // Overflow to the right
                            it.translationX = translationX - abs(view.width - (it.right + translationX))
                            it.translationY = translationY
                        }
                        overflowsLeft(it, translationX) -> {
                            // Overflow to the left
                            it.translationX = translationX + abs(it.left + translationX)
                            it.translationY = translationY
                        }
                        view.overflowsBottom(it, translationY) -> {
                            // Overflow to the bottom
                            it.translationX = translationX
                            it.translationY = translationY - abs(view.height - (it.bottom + translationY))
                        }
                        overflowsTop(it, translationY) -> {
                            // Overflow to the top
                            it.translationX = translationX
                            it.translationY = translationY + abs( it.top + translationY)
                        }
                        else -> {
                            // Reached when the mapped fit test failed but no edge check on the
                            // unmapped values fires; the raw translation is applied unchanged.
                            it.translationX = translationX
                            it.translationY = translationY
                        }
                    }
                }
            }
        }

        /**
         * Edge tests compare the layout's own edges plus the unmapped translation against the
         * view's limits.
         */
        private fun overflowsLeft(it: ConstraintLayout, translationX: Float) =
            it.left + translationX < 0

        private fun overflowsTop(it: ConstraintLayout, translationY: Float) =
            it.top + translationY < 0

        /**
         * Bottom and right are extensions on the view so they can compare against its height and
         * width.
         */
        private fun AnnotationBaseView.overflowsBottom(it: ConstraintLayout, translationY: Float) =
            it.bottom + translationY > height

        private fun AnnotationBaseView.overflowsRight(it: ConstraintLayout, translationX: Float) =
            it.right + translationX > width
    }
}
