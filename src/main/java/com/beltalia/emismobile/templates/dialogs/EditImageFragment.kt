package com.beltalia.emismobile.templates.dialogs

import androidx.constraintlayout.widget.ConstraintLayout
import com.beltalia.emismobile.templates.customview.drawingView.DrawingAnnotation
import kotlinx.coroutines.delay

/**
 * Waits 500 ms and then adds the text shape. A null layout adds nothing.
 */
internal suspend fun EditImageFragment.delayedLayoutUpdate(
  customLayout: ConstraintLayout?,
  label: String,
  id: Int,
  text: String?,
  textSize: Int?,
)
{
  delay(500)

  customLayout?.let { addTextShape(label, id, customLayout, text, textSize) }
}

/**
 * Waits 100 ms and then places the text layout. The text is applied and redrawn even when the
 * layout is null.
 */
internal suspend fun EditImageFragment.delayedPositionUpdate(
  layout: ConstraintLayout?,
  textAnnotation: DrawingAnnotation,
  text: String?,
  annotation: DrawingAnnotation,
)
{
  delay(100)

  layout?.let {
    val customBounds = annotation.bounds

    val anchorX: Float
    val anchorY: Float

    // A highlighted annotation with bounds is placed from those bounds relative to the layout's
    // own left and top.
    if (annotation.highlighted && customBounds != null)
    {
      anchorX = customBounds.left - layout.left
      anchorY = customBounds.top - layout.top
    }
    else
    {
      // Scales the anchor by the zoom factor, using 1 when there is no view model. For example,
      // anchorX 50 at zoom 2 gives 100.
      anchorX = textAnnotation.anchorX * (getViewModel()?.xAxisZoomFactor ?: 1f)
      anchorY = textAnnotation.anchorY * (getViewModel()?.yAxisZoomFactor ?: 1f)
    }

    if (isLayoutWithinBounds(layout, anchorX, anchorY))
    {
      layout.translationX = anchorX
      layout.translationY = anchorY

      textAnnotation.syncTextShapeBounds(layout)
    }
    else
    {
      // An out-of-bounds anchor is clamped. The shape bounds are synced after either placement.
      clampLayoutPosition(layout, anchorX, anchorY)

      textAnnotation.syncTextShapeBounds(layout)
    }
  }

  // Apply the text and redraw the annotations
  textAnnotation.text = text

  editImageBinding.annotationView.invalidate()
}
